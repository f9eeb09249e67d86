/*
 * Shows an alert that either reports the current position or, when location services are off,
 * warns that no position is available. In both cases a positive click goes to the single
 * registered listener as onLocated. The host sets a mode flag before showing the dialog and reads
 * it back in onLocated to choose the next screen. Fixes arrive through updateWithLocation, which
 * rewrites the visible message and keeps the fix so that a dialog built later opens with it.
 */
package edu.nornedor.birds.ebird.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;

/**
 * A Dialog for communicating the progress of GPS Locating and allowing the user to begin using it. The
 * coordinates of the location can be passed in to this Dialog and will be shown in the
 * message at runtime.
 */
public class GPSLocatingDialogFragment extends DialogFragment {
    /**
     * These are the two values of offlineMode; they are only compared for equality, so their
     * numbers need only be distinct.
     */
    private static final int FULL_TAXONOMY = 0;
    private static final int RECENT_CHECKLIST = 1;
    private AlertDialog alertDialog;
    private FragmentActivity activity;
    /**
     * Starts as full taxonomy, so isFullTaxonomy is true until setRecentChecklist is called.
     */
    private int offlineMode = FULL_TAXONOMY;

    /**
     * Holds at most one listener at a time; registerListener and unregisterListener enforce this
     * by throwing.
     */
    private GPSLocatingDialogListener listener;
    /**
     * Holds the last fix passed to updateWithLocation; onCreateDialog reads it so that a dialog
     * created after a fix shows coordinates instead of the waiting message.
     */
    private Location cachedLocation;


    /**
     * Callbacks for the buttons; the dialog itself is passed back so the receiver can query its
     * mode.
     */
    public interface GPSLocatingDialogListener {
        void onLocated(GPSLocatingDialogFragment dialog);
        void onCancelled(GPSLocatingDialogFragment dialog);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Captured because inside the anonymous click listeners this refers to the listener, not
        // the fragment.
        final GPSLocatingDialogFragment dialogFragment = this;

        // With location services on, OK reports a located position and Cancel reports a
        // cancellation; otherwise only Continue reaches the listener.
        if (Utilities.isLocationEnabled(activity)) {
            builder.setTitle(R.string.dialog_fragment_gps_locating_title)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (GPSLocatingDialogFragment.this.listener != null) {
                                        GPSLocatingDialogFragment.this.listener
                                                .onLocated(dialogFragment);
                                    }
                                }
                            }).setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (GPSLocatingDialogFragment.this.listener != null) {
                                GPSLocatingDialogFragment.this.listener
                                        .onCancelled(dialogFragment);
                            }
                        }
                    });
            // With no fix yet, a waiting message is shown; later fixes replace it through
            // updateWithLocation.
            if (cachedLocation == null) {
                builder.setMessage(R.string.determining_position);
            } else {
                // The format string receives latitude, longitude, altitude and accuracy in that
                // order, the same order updateWithLocation uses.
                builder.setMessage(getString(R.string.dialog_fragment_gps_locating_message,
                        cachedLocation.getLatitude(), cachedLocation.getLongitude(),
                        cachedLocation.getAltitude(), cachedLocation
                                .getAccuracy()));
            }
        } else {
            // A null click listener makes Cancel just dismiss the dialog, so this branch never
            // calls onCancelled.
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.continue_string,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // As in the enabled branch, a click with no listener registered is
                            // ignored.
                            if (GPSLocatingDialogFragment.this.listener != null) {
                                GPSLocatingDialogFragment.this.listener
                                        .onLocated(dialogFragment);
                            }
                        }
                    });
            builder.setMessage(R.string.offline_location_disabled);
        }
        alertDialog = builder.create();

        return alertDialog;
    }

    /**
     * Caches the fix first, then rewrites the message only if the dialog currently exists as an
     * AlertDialog; before onCreateDialog, getDialog returns null and the instanceof test fails, so
     * the cached fix is shown when the dialog is next built.
     */
    public void updateWithLocation(Location location) {
        Dialog alertDialog = getDialog();
        Log.d("updateWithLocation");
        cachedLocation = location;
        if (alertDialog instanceof AlertDialog) {
            Log.d("updateWithLocation:AlertDialog");
            ((AlertDialog) alertDialog).setMessage(getString(R.string.dialog_fragment_gps_locating_message, location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy()));
        }
    }

    public void setFullTaxonomy() {
        offlineMode = FULL_TAXONOMY;
    }

    public void setRecentChecklist() {
        offlineMode = RECENT_CHECKLIST;
    }

    public boolean isFullTaxonomy() {
        return offlineMode == FULL_TAXONOMY;
    }

    public boolean isRecentChecklist() {
        return offlineMode == RECENT_CHECKLIST;
    }

    /**
     * Throws if a listener is already set, so each register must be matched by an unregister, as
     * the host does in onResume and onPause.
     */
    public void registerListener(GPSLocatingDialogListener listener) {
        if (this.listener != null) {
            throw new IllegalStateException("There is already a listener registered");
        }
        this.listener = listener;
    }

    /**
     * Requires the same instance that was registered, compared by reference; unregistering twice
     * or with another object throws.
     */
    public void unregisterListener(GPSLocatingDialogListener listener) {
        if (this.listener == null) {
            throw new IllegalStateException("No listener register");
        }
        if (this.listener != listener) {
            throw new IllegalArgumentException("Attempting to unregister the wrong listener");
        }
        this.listener = null;
    }
}

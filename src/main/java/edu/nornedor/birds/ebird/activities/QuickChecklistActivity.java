/*
 * Starts a new checklist from the device's current position. On creation it checks fine-location
 * permission, asks for it at most once, then requests a single high-accuracy fix from the fused
 * location provider. A fix is saved as a new BirdingLocation and matched to the nearest centroid.
 * That centroid yields a checklist and an offline Submission, and an intent opens
 * SubmissionActivity before this screen finishes. If there is no fix, a sheet appears that
 * finishes the activity when dismissed; if no centroid is found under the pack restriction, a
 * second sheet offers a baseline retry or the packs screen.
 */
package edu.nornedor.birds.ebird.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.NumberUtils;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.packs.PacksActivity;
import edu.nornedor.birds.ebird.util.LocationUtils;
import edu.nornedor.birds.ebird.util.PackUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.Checklist$Table;
import edu.nornedor.birds.ebirdcore.models.Portal;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.User;

import java.util.Date;
import java.util.NoSuchElementException;
import java.util.TimeZone;

/**
 * Uses GPS on client to generate a new Random sightings checklist
 */
public class QuickChecklistActivity extends BaseActivity {

    /**
     * Created only in setupLocationTracker, so it stays null until fine-location permission has
     * been granted.
     */
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Cancels the single getCurrentLocation call; onDestroy cancels it so a request still pending
     * when the screen closes is dropped. It is null if the tracker was never set up, which is why
     * onDestroy checks it.
     */
    private CancellationTokenSource cancellationTokenSource;
    /**
     * Kept in a field so the click listeners built in showGPSnotFoundWarning can dismiss the
     * sheet.
     */
    private BottomSheetDialog noGPSBottomSheet  = null;
    /**
     * Kept in a field so the baseline button can dismiss the sheet and clear its dismiss listener.
     */
    private BottomSheetDialog noPackBottomSheet = null;

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this activity's own
     * location prompt.
     */
    private static final int REQUEST_CODE_LOCATION = 2;
    /**
     * Limits the system prompt to one showing per instance: a second pass through
     * startLocationServices without a grant shows the warning instead of asking again.
     */
    private boolean permissionRequested = false;
    /**
     * Always this activity, set in onCreate; the anonymous listeners use it as their Context.
     */
    private Activity activity;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_start);
        activity = this;
        // Either prompts for permission or goes straight to the location request when permission
        // is already held.
        startLocationServices();
    }

    @Override
    protected void onDestroy() {
        if (cancellationTokenSource != null) {
            cancellationTokenSource.cancel();
        }
        super.onDestroy();
    }

    private void startLocationServices() {
        // After a grant, onRequestPermissionsResult calls this method again, and this check then
        // takes the else branch into setupLocationTracker.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (permissionRequested) {
                LocationUtils.showPrecisePermissionWarning(activity);
            } else {
                permissionRequested = true;
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
            }
        } else {
            setupLocationTracker();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_LOCATION) {
            // Only one permission is requested, so a grant means exactly one result that is
            // PERMISSION_GRANTED. A denial, an approximate-only grant or a cancelled prompt (empty
            // array) shows the precise-permission warning.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationServices();
            } else {
                LocationUtils.showPrecisePermissionWarning(activity);
            }
        }
    }

    /**
     * Builds a new client and token source on each call, so the token that onDestroy cancels is
     * always the one for the latest request.
     */
    private void setupLocationTracker() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        cancellationTokenSource = new CancellationTokenSource();
        // The permission is checked again right before the call; if it is not held, no request is
        // made and the screen stays open with no sheet.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // A one-shot request, not continuous updates. Passing the activity to the listeners
            // scopes them to its lifecycle, so the Tasks API removes them when the activity stops.
            fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY,cancellationTokenSource.getToken())
                    .addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // no fix available at the moment
                            if (location == null) {
                                showGPSnotFoundWarning();
                                return;
                            }
                            BirdingLocation bl = new BirdingLocation();
                            bl.latitude = location.getLatitude();
                            bl.longitude = location.getLongitude();
                            bl.setUser(User.getCurrentUser(activity));
                            bl.setAutoSelectedName(activity.getResources().getString(R.string.auto_selected_location));
                            // Prefixes "RS" to a number from NumberUtils.randomWithRange(10000,
                            // 99999); for example, a draw of 48213 gives "RS48213".
                            bl.locationID = "RS" + NumberUtils.randomWithRange(10000, 99999);
                            // Saved before the centroid lookup, so the location row exists even
                            // when the no-pack sheet is shown and no checklist is started.
                            bl.save();
                            Log.d();
                            processGPSfix(bl);
                        }
                    }).addOnFailureListener(activity, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d("Failed to find current location");
                            showGPSnotFoundWarning();
                        }
                    });
        }
    }

    /**
     * Builds a new sheet on each call. All three buttons only dismiss it, and the dismiss listener
     * finishes the activity, so any choice, or swiping the sheet away, closes this screen.
     */
    public void showGPSnotFoundWarning() {
        noGPSBottomSheet = new BottomSheetDialog(activity);
        View v = activity.getLayoutInflater().inflate(R.layout.gps_no_signal_warning, null);

        TextView chooseLocation = v.findViewById(R.id.gpsOffChooseLocation);
        TextView tryAgain = v.findViewById(R.id.gpsOffTryAgain);
        TextView cancel = v.findViewById(R.id.gpsOffCancel);

        chooseLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noGPSBottomSheet.dismiss();
            }
        });

        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noGPSBottomSheet.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noGPSBottomSheet.dismiss();
            }
        });

        noGPSBottomSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        noGPSBottomSheet.setContentView(v);
        // setContentView wraps the view in the sheet's container, so the behavior is taken from
        // the parent and must come after setContentView. Opening expanded with a peek height of 0
        // means that collapsing the sheet hides it completely.
        BottomSheetBehavior<View> mBehavior = BottomSheetBehavior.from((View) v.getParent());
        mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        mBehavior.setPeekHeight(0);

        // Not shown once the activity is finishing, because showing a dialog over a closing window
        // can fail.
        if (!activity.isFinishing()) {
            noGPSBottomSheet.show();
        }
    }

    /**
     * The first lookup passes true, and that same flag goes on as hasPack, so the checklist is
     * unpacked from pack data. A NoSuchElementException from the lookup means no centroid matched,
     * and the no-pack sheet is offered instead.
     */
    private void processGPSfix(BirdingLocation bl) {
        try {
            Centroid c = Utils.getNearestCentroidImproved(bl, true);
            Log.d(c.getChecklistId() + " " + c.getPackId() + " " + c.getChecklistName());
            setupRapidChecklist(c, bl, true);
        } catch (NoSuchElementException e) {
            Log.d("error: " + e.toString());
            getNoPackBottomSheet(bl);
        }
    }

    /**
     * Displays a dialog in the event the user doesn't have any installed Regional Packs
     */
    public void getNoPackBottomSheet(BirdingLocation bl) {
        // Each call builds a new sheet and replaces the field, and the listeners below act on
        // whatever the field holds at click time.
        noPackBottomSheet = new BottomSheetDialog(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_no_pack_installed, null);

        TextView baseline = dialogView.findViewById(R.id.baseline_textview);
        TextView localPack = dialogView.findViewById(R.id.local_pack_textview);

        baseline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Centroid c = null;
                try {
                    // Retries without the pack restriction. If this also fails, the sheet is
                    // dismissed and no checklist is started.
                    c = Utils.getNearestCentroidImproved(bl, false);
                } catch (NoSuchElementException e2) {
                    Log.d("error: " + e2.toString());
                    noPackBottomSheet.dismiss();
                    return;
                }
                // The Home-forwarding listener is removed first, so this dismissal does not bring
                // Home forward while the checklist is being started.
                noPackBottomSheet.setOnDismissListener(null);
                noPackBottomSheet.dismiss();
                setupRapidChecklist(c, bl, false);
            }
        });

        localPack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the packs screen does not dismiss the sheet, so it is still showing when
                // the user comes back.
                Intent packs = new Intent(activity, PacksActivity.class);
                activity.startActivity(packs);
            }
        });

        // Every dismissal brings Home forward, except the one done by the baseline button just
        // before it starts the checklist. REORDER_TO_FRONT reuses an existing Home instance
        // instead of stacking a new one.
        noPackBottomSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Intent homeIntent = new Intent(activity, HomeActivity.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(homeIntent);
            }
        });

        noPackBottomSheet.setContentView(dialogView);
        // As in showGPSnotFoundWarning, the behavior comes from the container that setContentView
        // created, and the sheet opens fully with no peek height.
        BottomSheetBehavior<View> mBehavior = BottomSheetBehavior.from((View) dialogView.getParent());
        mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        mBehavior.setPeekHeight(0);
        if (!activity.isFinishing()) {
            noPackBottomSheet.show();
        }
    }

    /**
     * Reuses a stored checklist whose ID matches the centroid's checklist ID. Otherwise it unpacks
     * one from regional pack data when hasPack is true, or from country data when it is false.
     */
    private void setupRapidChecklist(Centroid c, BirdingLocation bl, boolean hasPack) {
        Log.d();
        final Checklist randomCL = SQLite.select()
                .from(Checklist.class)
                .where(Checklist$Table.checklistID.eq(c.getChecklistId()))
                .querySingle();

        Checklist cl = randomCL;
        if (randomCL == null) {
            if (hasPack) {
                Log.d();
                cl = PackUtils.unpackCoreDataRow(c);
            } else {
                Log.d();
                cl = PackUtils.unpackCountryCoreDataRow(c);
            }
        }

        // The centroid's frequency cache key is saved on the location. A value of 0 means no key,
        // and the FREQUENCY_LOCID extra is then left out.
        int locID = c.getFreqCacheKey();
        bl.setChecklist(cl);
        bl.freqCacheKey = locID;
        // Second save of the same row, this time storing the checklist link and the cache key set
        // just above.
        bl.save();
        //construct the submission to be handed off the SubmissionActivity
        Submission submission = returnCreatedSubmission(bl);

        final Intent submissionActivity = new Intent(activity, SubmissionActivity.class);
        // The submission's _ID is only available because returnCreatedSubmission saved the
        // submission before returning it.
        submissionActivity.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", submission._ID);
        submissionActivity.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.location_name", bl.name);
        submissionActivity.putExtra("edu.nornedor.birds.ebird.intent.extra.offline.submission.id", submission.offline);
        submissionActivity.putExtra("EXISTING_SUB", false);
        submissionActivity.putExtra("TRACK_ENABLED", true);
        submissionActivity.putExtra("EDIT_MODE", false);
        if(locID != 0) {
            submissionActivity.putExtra("FREQUENCY_LOCID", locID);
        }

        // Pass Submission Type to Submission Activity
        submissionActivity.putExtra("edu.nornedor.birds.ebird.intent.offline.rapid.checklist", true);
        submissionActivity.putExtra("edu.nornedor.birds.ebird.intent.offline.submission.fast.forward", false);
        submissionActivity.putExtra("ORIGIN", 0);
        // Two events are logged, a general start and a track-on start, which matches TRACK_ENABLED
        // being true above.
        Utils.logEvent("Checklist_Started", new Bundle());
        Utils.logEvent("Checklist_Started_Track_On", new Bundle());
        startActivity(submissionActivity);
        // Called right after startActivity, so the submission screen slides up while this one
        // stays in place.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_stay);
        // Finishing here removes this screen from the back stack, so leaving the submission screen
        // does not return to it.
        finish();
    }

    /**
     * Builds and saves an offline submission for the location. The portal ID comes from
     * preferences and falls back to "EBIRD" when none is stored.
     */
    private Submission returnCreatedSubmission(BirdingLocation bl) {
        //sub-checklist creation process
        SharedPreferences settings = Utilities.getPrefs(activity);
        final Portal portal = Portal.getPortal(settings.getString(activity.getString(R.string.preference_portals_portal_id), "EBIRD"));

        final Submission submission = new Submission();
        submission.setPortal(portal);
        submission.setUser(User.getCurrentUser(activity));
        // Keeps the coordinates of the fix on the submission itself, apart from the linked
        // location.
        submission.originalLat = bl.latitude;
        submission.originalLng = bl.longitude;
        submission.setLocation(bl);
        submission.startTime = new Date();
        // Stores the device zone's ID string, for example "Europe/Oslo", alongside the local start
        // time.
        submission.timeZone = TimeZone.getDefault().getID();
        submission.offline = true;
        submission.save();

        return submission;
    }

}

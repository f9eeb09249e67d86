package edu.nornedor.birds.ebird.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import edu.nornedor.birds.ebird.R;

/**
 * Dialog offering a choice of default checklist while offline.
 */
public class OfflineDefaultChecklistDialogFragment extends DialogFragment {

	/** Reference to the listener registered. */
	private OfflineDefaultChecklistDialogListener listener;

	/**
	 * Zero-based indices corresponding to the options in the R.array.dialog_fragment_offline_default_checklist_options
	 * String array.
	 */
	private final static int RECENT_CHECKLIST = 0, FULL_TAXONOMY = 1;



	/**
	 * The listener is read when a click happens, not when the dialog is built. A listener
	 * registered after creation still gets events; with none registered, clicks do nothing.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Use the Builder class for convenient dialog construction

		FragmentActivity activity = getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		// Captured because inside the anonymous listeners `this` is the click listener, not the
		// fragment.
		final OfflineDefaultChecklistDialogFragment dialogFragment = this;
		
		builder
		.setTitle(R.string.dialog_fragment_offline_default_checklist_title)
		.setItems(R.array.dialog_fragment_offline_default_checklist_options, new DialogInterface.OnClickListener() {           

			public void onClick(DialogInterface dialog, int which) {
				// which is the zero-based index into the options array; an index other than the
				// two constants is ignored.
				switch(which) {
				case(RECENT_CHECKLIST):
					if(listener != null) listener.onRecentChecklistSelected(dialogFragment);
					break;
				case(FULL_TAXONOMY):
					if(listener != null) listener.onFullTaxonomySelected(dialogFragment);
					break;
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			// Only the Cancel button reaches onCancelled here; other ways of dismissing the dialog
			// do not call the listener.
			public void onClick(DialogInterface dialog, int id) {
				if(listener != null) listener.onCancelled(dialogFragment);
			}
		});

		// Create the AlertDialog object and return it
		return builder.create();
	}



	/**
	 * Register a listener that will receive option selection events.
	 */
	public void registerListener(OfflineDefaultChecklistDialogListener listener) {
		// Only one listener at a time; the current one must be unregistered before another can be
		// registered.
		if(this.listener != null) throw new IllegalStateException("There is already a listener registered");
		this.listener = listener;
	}

	/**
	 * Unregister listener; will throw an exception if the listener parameter is
	 * not the registered listener.
	 */
	public void unregisterListener(OfflineDefaultChecklistDialogListener listener) {
		if(this.listener == null) throw new IllegalStateException("No listener register");
		// Compared by identity, so an equal but different instance is rejected.
		if(this.listener != listener) throw new IllegalArgumentException("Attempting to unregister the wrong listener");
		this.listener = null;
	}

	/**
	 * Interface implemented by the option selection listener.
	 */
	public interface OfflineDefaultChecklistDialogListener {
		public void onRecentChecklistSelected(OfflineDefaultChecklistDialogFragment dialogFragment);
		public void onFullTaxonomySelected(OfflineDefaultChecklistDialogFragment dialogFragment);
		public void onCancelled(OfflineDefaultChecklistDialogFragment dialogFragment);
	}


}

/*
 * Shows the first screen of pack onboarding as a full-screen dialog that back presses cannot
 * dismiss. Creating it records in shared preferences that onboarding has started and that this is
 * no longer the first visit. The nearby button opens PackNearbyFragment on top of this dialog. The
 * browse button opens PacksActivity and finishes the host activity.
 */
package edu.nornedor.birds.ebird.fragments.packs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.packs.PacksActivity;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

public class PackWelcomeFragment extends DialogFragment {

    public final static String TAG = "PackWelcomeFragment";
    private Activity activity;
    private Dialog alertDialog;
    private MaterialButton nearbyPacks, browsePacks;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The two onboarding flags are written on each creation, including a recreation, through
        // two separate asynchronous edits.
        final SharedPreferences mPrefs = Utilities.getPrefs(getActivity());
        activity = getActivity();
        mPrefs.edit().putBoolean("edu.nornedor.birds.pack_onboarding_flag", true).apply();
        mPrefs.edit().putBoolean("edu.nornedor.birds.pack_onboarding_first_visit", false).apply();

        // Back presses do nothing, so the user must pick one of the two buttons.
        alertDialog = new Dialog(requireContext(), R.style.FullScreenDialogStyle) {
            @Override
            public void onBackPressed() {
                // back press is ignored
            }
        };
        alertDialog.create();

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.pack_welcome_fragment, null);

        LinearLayout container = view.findViewById(R.id.rootLayout);
        EdgeToEdgeUtil.insetEdges(container, true, true);

        nearbyPacks = view.findViewById(R.id.viewNearbyPacksButton);
        browsePacks = view.findViewById(R.id.browseAllPacksButton);

        nearbyPacks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logEvent("Packs_Suggested_Clicked", new Bundle());
                startPackInstallFragment();
            }
        });

        browsePacks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logEvent("Packs_Browse_All_Clicked", new Bundle());
                // Same path as browse all in the nearby dialog: the FROM_PACK_WELCOME extra is
                // set, and the host is finished so back does not return to it.
                Intent intent = new Intent(activity, PacksActivity.class);
                intent.putExtra("FROM_PACK_WELCOME", true);
                activity.startActivity(intent);
                activity.finish();
            }
        });

        alertDialog.setContentView(view);
        alertDialog.show();

        return alertDialog;
    }

    /**
     * Shows a new PackNearbyFragment under its TAG. This welcome dialog is not dismissed here, so
     * the nearby dialog appears above it.
     */
    public void startPackInstallFragment() {
        PackNearbyFragment nearbyFragment = new PackNearbyFragment();
        nearbyFragment.show(getFragmentManager(), PackNearbyFragment.TAG);
    }
}

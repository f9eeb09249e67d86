/*
 * Shows a full-screen list of localized common-name sets in a RecyclerView, built from
 * DatabaseUtilities.correctedCommonNamesCollection and handed to SettingsCommonNamesRecycler
 * together with the locale passed in the fragment arguments. The back key and the close icon both
 * dismiss it, and an info icon opens a help page through an ACTION_VIEW intent.
 */
package edu.nornedor.birds.ebird.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.adapters.SettingsCommonNamesRecycler;
import edu.nornedor.birds.ebirdcore.DatabaseUtilities;
import edu.nornedor.birds.ebirdcore.models.CommonNames;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.util.List;

public class SettingsCommonNamesDialogFragment extends DialogFragment {

    private Dialog alertDialog;
    public static String TAG = "SettingsCommonNamesDialogFragment";
    private String originalLocale;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The caller must supply an arguments bundle holding originalLocale; with no arguments at
        // all, getString is called on null and dialog creation fails.
        Bundle args = getArguments();
        originalLocale = args.getString("originalLocale");

        // Unlike the reduced settings dialog, the back key here closes the dialog.
        alertDialog =  new Dialog(requireContext(), R.style.FullScreenDialogStyle) {
                public void onBackPressed() {
                    alertDialog.dismiss();
                }
        };
        alertDialog.create();

        View dialogView = getLayoutInflater().inflate(R.layout.settings_common_names_dialog_frag, null);
        LinearLayout ll = (LinearLayout) dialogView.findViewById(R.id.setting_common_name_dialog);
        RecyclerView commonNamesRecyclerView = (RecyclerView) dialogView.findViewById(R.id.common_names_recyclerview);


        EdgeToEdgeUtil.insetEdges(ll, true, false);
        EdgeToEdgeUtil.padViewBottom(commonNamesRecyclerView);

        //get the correct collection of localized names to show in the recycler view
        List<CommonNames> commonNamesList = DatabaseUtilities.correctedCommonNamesCollection();

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        commonNamesRecyclerView.setLayoutManager(mLayoutManager);

        SettingsCommonNamesRecycler adapter = new SettingsCommonNamesRecycler(getActivity(), commonNamesList, originalLocale);
        commonNamesRecyclerView.setAdapter(adapter);

        // Turning off change animations stops a row from cross-fading when the adapter rebinds it
        // in place; the cast assumes the RecyclerView still has its default animator, which is a
        // SimpleItemAnimator.
        RecyclerView.ItemAnimator animator = commonNamesRecyclerView.getItemAnimator();
        ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);

        ImageView closeDialog = dialogView.findViewById(R.id.closeCommonNameDialog);
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        ImageView infoButton =  dialogView.findViewById(R.id.infoCommonNameDialog);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the help page in whatever app handles web links; nothing comes back to
                // this fragment.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://support.ebird.org/en/support/solutions/articles/48000804865-bird-names-in-ebird"));
                startActivity(intent);
            }
        });

        alertDialog.setContentView(dialogView);
        alertDialog.show();
        return alertDialog;
    }

}

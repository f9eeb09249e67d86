/*
 * Builds a full-screen dialog that shows the icon legend sections suited to the calling screen.
 * The "icon_legend_layout" string in the fragment arguments selects the sections through a switch
 * on four known values; any other value leaves every section as the layout defines it. The back
 * key and the close icon both dismiss the same dialog held in a field.
 */
package edu.nornedor.birds.ebird.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

public class IconLegendDialogFragment extends DialogFragment {

    /**
     * Tag used when the dialog is shown with a FragmentManager.
     */
    public static String TAG = "IconLegendDialogFragment";
    private Dialog alertDialog;
    private String icon_legend_layout;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The arguments must carry this key; a null value makes the switch below throw
        // NullPointerException.
        icon_legend_layout = getArguments().getString("icon_legend_layout");

        // The subclass makes the back key dismiss this same dialog.
        alertDialog = new Dialog(requireContext(),
                R.style.FullScreenDialogStyle) {
            @Override
            public void onBackPressed() {
                alertDialog.dismiss();
            }
        };

        alertDialog.create();
        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.icon_legend_dialog_fragment, null);

        // Apply insets
        LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.rootLayout);
        // Pads the root layout for system bars so content stays clear of them in the full-screen
        // style.
        EdgeToEdgeUtil.insetEdges(rootLayout, true, true);

        LinearLayout frequencyLegendContainer = view.findViewById(R.id.frequency_legend_container);
        LinearLayout targetLegendContainer = view.findViewById(R.id.target_legend_container);
        LinearLayout unusualLegendContainer = view.findViewById(R.id.unusual_legend_container);
        LinearLayout exoticLegendContainer = view.findViewById(R.id.exotic_legend_container);
        // The splitter shows only in the two explore cases, where the target section is visible.
        View legendSplitter = view.findViewById(R.id.icon_legend_container_splitter);

        // Choose which legend sections to show for the calling screen.
        switch (icon_legend_layout) {
            case "checklist": {
                // The frequency and unusual icons show, the target and exotic icons are hidden.
                frequencyLegendContainer.setVisibility(View.VISIBLE);
                targetLegendContainer.setVisibility(View.GONE);
                unusualLegendContainer.setVisibility(View.VISIBLE);
                legendSplitter.setVisibility(View.GONE);
                exoticLegendContainer.setVisibility(View.GONE);
                break;
            }
            // Legend for the personal screen.
            case "myebird": {
                // Only the exotic icons show.
                frequencyLegendContainer.setVisibility(View.GONE);
                targetLegendContainer.setVisibility(View.GONE);
                unusualLegendContainer.setVisibility(View.GONE);
                legendSplitter.setVisibility(View.GONE);
                exoticLegendContainer.setVisibility(View.VISIBLE);
                break;
            }
            case "explore_hotspot":
                // We are on the hotspot screen.
                /* Show the frequency icons */
                frequencyLegendContainer.setVisibility(View.VISIBLE);
                /* Show target and exotic icons */
                targetLegendContainer.setVisibility(View.VISIBLE);
                unusualLegendContainer.setVisibility(View.GONE);
                legendSplitter.setVisibility(View.VISIBLE);
                exoticLegendContainer.setVisibility(View.VISIBLE);
                break;
            case "explore_species":
                // We are on the species screen.
                /* No frequency icons needed */
                frequencyLegendContainer.setVisibility(View.GONE);
                /* Show target and exotic icons */
                targetLegendContainer.setVisibility(View.VISIBLE);
                unusualLegendContainer.setVisibility(View.GONE);
                legendSplitter.setVisibility(View.VISIBLE);
                exoticLegendContainer.setVisibility(View.VISIBLE);
                break;
        }

        // The close icon dismisses the same dialog as the back key.
        ImageView iconLegendCloser = view.findViewById(R.id.icon_legend_closer);
        iconLegendCloser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });


        // The inflated view becomes the dialog content before the dialog is shown and returned.
        alertDialog.setContentView(view);
        alertDialog.show();

        return alertDialog;
    }
}

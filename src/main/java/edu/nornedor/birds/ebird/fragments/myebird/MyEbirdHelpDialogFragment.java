/*
 * Builds a full-screen help dialog that shows five HTML-formatted string resources with tappable
 * links and a close icon. onCreateDialog creates the dialog and inflates the help layout. It then
 * applies edge-to-edge insets, fills each text view, and wires both the close icon and the back
 * key to dismiss the dialog. Finally it returns the dialog to the DialogFragment.
 */
package edu.nornedor.birds.ebird.fragments.myebird;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

public class MyEbirdHelpDialogFragment extends DialogFragment {

  public static String			TAG	= "IconLegendDialogFragment";
  /**
   * Shared by the back-press override and the close-icon listener, so both dismiss the same dialog
   * instance this method returns.
   */
  private Dialog	alertDialog;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The anonymous subclass replaces default back handling with a direct dismiss of the stored
    // dialog.
    alertDialog = new Dialog(requireContext(), R.style.FullScreenDialogStyle) {
      @Override
      public void onBackPressed() {
        alertDialog.dismiss();
      }
    };
    alertDialog.create();
    FragmentActivity activity = getActivity();
    TextView paragraph1;
    TextView paragraph2;
    TextView paragraph3;
    TextView imageText1;
    TextView imageText2;
    ScrollView scrollView;
    // Inflated with no parent because the view is handed to the dialog later through
    // setContentView.
    View rootLayout = getLayoutInflater().inflate(R.layout.myebird_help_container, null);
    LinearLayout rootLinearLayout = rootLayout.findViewById(R.id.rootLayout);
    scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView);
    EdgeToEdgeUtil.insetEdges(rootLinearLayout, true, false);
    EdgeToEdgeUtil.padViewBottom(scrollView);

    paragraph1 = (TextView) rootLayout.findViewById(R.id.paragraph1);
    paragraph2 = (TextView) rootLayout.findViewById(R.id.paragraph2);
    paragraph3 = (TextView) rootLayout.findViewById(R.id.paragraph3);
    imageText1 = (TextView) rootLayout.findViewById(R.id.myebird_help_image_text1);
    imageText2 = (TextView) rootLayout.findViewById(R.id.myebird_help_image_text2);

    // Html.fromHtml turns the resource markup into spans, and LinkMovementMethod makes link spans
    // react to taps. Without it, links would render but not open. The same three steps repeat for
    // each text view below.
    paragraph1.setText(Html.fromHtml(activity.getString(R.string.myebird_help_text1)));
    paragraph1.setMovementMethod(LinkMovementMethod.getInstance());
    paragraph1.setClickable(true);

    paragraph2.setText(Html.fromHtml(activity.getString(R.string.myebird_help_text2)));
    paragraph2.setMovementMethod(LinkMovementMethod.getInstance());
    paragraph2.setClickable(true);

    imageText1.setText(Html.fromHtml(activity.getString(R.string.myebird_help_image_text1)));
    imageText1.setMovementMethod(LinkMovementMethod.getInstance());
    imageText1.setClickable(true);

    imageText2.setText(Html.fromHtml(activity.getString(R.string.myebird_help_image_text2)));
    imageText2.setMovementMethod(LinkMovementMethod.getInstance());
    imageText2.setClickable(true);

    paragraph3.setText(Html.fromHtml(activity.getString(R.string.myebird_help_text3)));
    paragraph3.setMovementMethod(LinkMovementMethod.getInstance());
    paragraph3.setClickable(true);

    ImageView closeBtn = rootLayout.findViewById(R.id.icon_legend_closer);
    closeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        alertDialog.dismiss();
      }
    });

    alertDialog.setContentView(rootLayout);
    alertDialog.show();

    // The DialogFragment takes this returned dialog as the one it manages.
    return alertDialog;
  }
}

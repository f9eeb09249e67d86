/*
 * Hands a taxon off to an external bird-identification app whose package id is hard-coded.
 * merlinClickListener builds the click handler. When that package is installed, the handler opens
 * a deep link for the taxon, and if no activity answers the link it falls back to
 * showMerlinUpdater. When the package is missing, it calls showMerlinOption instead. Both dialog
 * methods inflate the same dialog_merlin_linkage layout and wire a Play Store row plus a positive
 * button that opens a web page. showMerlinUpdater changes the intro text and hides the email row.
 */
package edu.nornedor.birds.ebird.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;

public class UtilsMerlin {

    /**
     * Builds and shows the install-options dialog. The dialog is created first and captured as
     * final so that each row's click handler can dismiss it after acting.
     */
    public static void showMerlinOption(final Activity activity) {
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(activity.getResources().getString(R.string.merlin_options_title));

        View view = View.inflate(activity, R.layout.dialog_merlin_linkage, null);
        final LinearLayout playStoreLayout = view.findViewById(R.id.merlin_play_store_layout);
        final LinearLayout emailReminder = view.findViewById(R.id.merlin_email_reminder_layout);
        playStoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market: scheme is handled by the Play Store app. On a device without one,
                // startActivity throws ActivityNotFoundException, which is caught below and shown
                // as a short toast instead of crashing.
                Uri uri = Uri.parse("market://details?id=com.labs.merlinbirdid.app");
                Intent goToPlayStore = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(goToPlayStore);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.play_store_not_found, Toast.LENGTH_SHORT).show();
                }

                // Dismissed whether or not the store opened, so a failed launch still closes the
                // dialog.
                alertDialog.dismiss();
            }
        });
        emailReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The body is built as paragraphs separated by blank lines: three localized text
                // blocks around the two store links, ending with a label and a web link.
                String body = activity.getResources().getString(R.string.merlin_email_body_1) + "\n\n";
                body += activity.getResources().getString(R.string.merlin_email_body_2) + "\n\n";
                body += "Android: https://play.google.com/store/apps/details?id=com.labs.merlinbirdid.app\n\n";
                body += "iOS: https://itunes.apple.com/us/app/merlin-bird-id/idAPP_STORE_ID?mt=8&at=AFFILIATE_TOKEN\n\n";
                body += activity.getResources().getString(R.string.merlin_email_body_3) + "\n\n";
                body += activity.getResources().getString(R.string.new_feature_text_likely_lists_2) + ": " ;
                body += "http://merlin.example/";

                // ACTION_SENDTO with an empty mailto: address limits the handlers to email apps
                // and leaves the recipient for the user to fill in.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.merlin_email_subject));
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);

                // Wrapped in a chooser with a localized title, so the user picks the mail app each
                // time.
                activity.startActivity(Intent.createChooser(emailIntent, activity.getResources().getString(R.string.merlin_email_chooser)));

                alertDialog.dismiss();
            }
        });
        // The button is labelled with the likely-lists string. AlertDialog buttons close the
        // dialog themselves, so this handler needs no dismiss call.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(R.string.new_feature_text_likely_lists_2), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("http://merlin.example/");
                Intent openUrl = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(openUrl);
            }
        });

        alertDialog.setView(view);
        alertDialog.show();
    }

    /**
     * Used when the package is installed but cannot open the deep link. The intro text is swapped
     * for a version alert, leaving only the Play Store row and the web button.
     */
    public static void showMerlinUpdater(final Activity activity) {
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(activity.getResources().getString(R.string.merlin_options_title));

        View view = View.inflate(activity, R.layout.dialog_merlin_linkage, null);
        final LinearLayout playStoreLayout = view.findViewById(R.id.merlin_play_store_layout);
        final LinearLayout emailReminder = view.findViewById(R.id.merlin_email_reminder_layout);
        final TextView introText = view.findViewById(R.id.merlin_dialog_intro_text);
        introText.setText(R.string.merlin_version_alert);
        // GONE rather than INVISIBLE, so the hidden row takes no space in the layout.
        emailReminder.setVisibility(View.GONE);

        playStoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("market://details?id=com.labs.merlinbirdid.app");
                Intent goToPlayStore = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(goToPlayStore);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.play_store_not_found, Toast.LENGTH_SHORT).show();
                }

                alertDialog.dismiss();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(R.string.new_feature_text_likely_lists_2), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("http://merlin.example/");
                Intent openUrl = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(openUrl);
            }
        });

        alertDialog.setView(view);
        alertDialog.show();
    }

    /**
     * Returns a listener bound to one taxon. The install check runs on every click, not when the
     * listener is created, so installing the app later takes effect without rebuilding the view.
     */
    public static View.OnClickListener merlinClickListener(final Activity activity, final ObservationTaxon taxon) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isPackageInstalled("com.labs.merlinbirdid.app", activity.getPackageManager())) {
                    String speciesCode = taxon.speciesCode;

                    Uri uri = Uri.parse("merlinbirdid://birds/" + (taxon.reportAs.length() > 0 && !taxon.reportAs.equals(taxon.speciesCode) ? taxon.reportAs : speciesCode));

                    try {
                        // The event is logged before the launch, so it is recorded even when the
                        // launch then throws.
                        Utils.logEvent("Merlin_Clicked", new Bundle());
                        Intent deeplink = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(deeplink);
                    } catch (ActivityNotFoundException e) {
                        // An installed package that does not handle the deep link is treated as
                        // needing an update.
                        showMerlinUpdater(activity);
                    }
                } else {
                    showMerlinOption(activity);
                }
            }
        };
    }

}

/*
 * Information dialogs whose text is HTML (help texts, protocol and breeding code descriptions):
 * the markup is rendered and its links open on tap.
 */
package edu.nornedor.birds.ebird.util;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import edu.nornedor.birds.ebird.R;

public class HtmlDialogUtils {

    /**
     * A Material dialog with a title, the rendered HTML message and an OK button. Nothing is shown
     * when the context is not a running activity.
     */
    public static void htmlInfoMaterialDialog(Context context, String title, String html) {
        if (!activityRunning(context)) {
            return;
        }
        AlertDialog dialog = new MaterialAlertDialogBuilder(context, R.style.MaterialAlertDialog_Rounded)
                .setTitle(title)
                .setMessage(fromHtml(html))
                .setPositiveButton(R.string.ok, null)
                .show();
        makeLinksClickable(dialog);
    }

    /**
     * The same information dialog in the plain AlertDialog style, for the older screens.
     */
    public static void htmlInfoDialog(Context context, String title, String html) {
        if (!activityRunning(context)) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(fromHtml(html))
                .setPositiveButton(R.string.ok, null)
                .show();
        makeLinksClickable(dialog);
    }

    /**
     * The My eBird help: its three help paragraphs under the given title.
     */
    public static void htmlMyEbirdHelpDialog(Context context, String title) {
        if (context == null) {
            return;
        }
        String html = context.getString(R.string.myebird_help_text1) + "<br><br>"
                + context.getString(R.string.myebird_help_text2) + "<br><br>"
                + context.getString(R.string.myebird_help_text3);
        htmlInfoMaterialDialog(context, title, html);
    }

    /**
     * Only a live activity can host a dialog window.
     */
    private static boolean activityRunning(Context context) {
        return context instanceof Activity && !((Activity) context).isFinishing();
    }

    private static Spanned fromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * The message view exists only once the dialog is shown.
     */
    private static void makeLinksClickable(AlertDialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}

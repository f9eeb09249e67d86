package edu.nornedor.birds.ebird.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers that show Material alert dialogs; every entry point first checks that the context
 * is a live Activity, so calls from a service, application context or finishing screen silently do
 * nothing.
 */
public class MaterialDialogUtils {

    /**
     * Checks if an activity is going away
     *
     * @param context - Context to check
     */
    public static boolean activityRunning(Context context) {
        // Only an Activity can host a dialog window; any other Context, including null, counts as
        // not running.
        if (context instanceof Activity) {
            // A finishing Activity would reject a new window, so showing a dialog here could throw
            // a window token error.
            return !((Activity) context).isFinishing();
        }
        return false;
    }

    /**
     * Dialog to display an alert with a single force OK option
     * Use the default colors defined for the app
     *
     * @param context - Activity to show this dialog
     */
    public static void materialAlert(Context context, String title, String message) {
        // Returning early means no dialog and no callback; callers must not rely on the OK action
        // to continue a flow.
        if (!activityRunning(context)) {
            return;
        }
        // The rounded style is applied here but not in every overload below, so dialogs can look
        // different depending on which one is called.
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context, R.style.MaterialAlertDialog_Rounded);
        alertDialogBuilder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getResources().getString(R.string.ok), null);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * A null title leaves the dialog without a title area.
     */
    public static void materialAlert(Context context, String message) {
        materialAlert(context, null, message);
    }

    /**
     * Dialog to display an alert with a single force OK option
     * Use the default colors defined for the app
     *
     * @param context - Activity to show this dialog
     */
    public static void materialAlert(Context context, String message, DialogInterface.OnClickListener listener) {
        if (!activityRunning(context)) {
            return;
        }
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context, R.style.MaterialAlertDialog_Rounded);
        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(context.getResources().getString(edu.nornedor.birds.android.commons.R.string.ok).toUpperCase(), listener);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Dialog to display an alert with a single force OK option
     * Use the default colors defined for the app
     *
     * @param context - Activity to show this dialog
     */
    public static void materialAlert(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        if (!activityRunning(context)) {
            return;
        }
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context, R.style.MaterialAlertDialog_Rounded);
        alertDialogBuilder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getResources().getString(edu.nornedor.birds.android.commons.R.string.ok).toUpperCase(), listener);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Dialog to display an alert with a single force OK option
     * Use the default colors defined for the app
     *
     * @param context    - Activity to show this dialog
     * @param messageRes - String message to display
     */
    public static void materialAlert(Context context, int messageRes) {
        // getString throws if messageRes is not a valid string resource, and it runs before the
        // running-Activity check.
        materialAlert(context, context.getString(messageRes));
    }

    /**
     * Dialog to display an alert with a single force OK option
     * Use the default colors defined for the app
     *
     * @param context    - Activity to show this dialog
     * @param messageRes - String message to display
     */
    public static void materialAlert(Context context, int messageRes, DialogInterface.OnClickListener listener) {
        materialAlert(context, context.getString(messageRes), listener);
    }

    /**
     * Dialog to display an alert with cancel & ok options.
     * Use the default colors defined for the app
     *
     * @param context    - Activity to show this dialog
     * @param message    - String message to display
     * @param listener   - Event for the positive (ok) button
     * @param okBtnLabel - String for the ok button label
     */
    public static void materialAlertWithTwoOptions(Context context, String title, String message, DialogInterface.OnClickListener listener, String okBtnLabel) {
        // This variant builds without the rounded style, so it uses the theme's default dialog
        // shape.
        if (!activityRunning(context)) {
            return;
        }
        // Only the positive button runs the caller's listener; Cancel just dismisses.
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context);
        alertDialogBuilder
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(context.getResources().getString(edu.nornedor.birds.android.commons.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(okBtnLabel, listener);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Dialog to display an alert with cancel & ok options.
     * Use the default colors defined for the app
     *
     * @param context    - Activity to show this dialog
     * @param message    - String message to display
     * @param listener   - Event for the positive (ok) button
     * @param okBtnLabel - String for the ok button label
     */
    public static void materialAlertWithTwoOptions(Context context, String message, DialogInterface.OnClickListener listener, String okBtnLabel) {
        // Here the message is shown as the title, with no body text.
        if (!activityRunning(context)) {
            return;
        }
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context, R.style.MaterialAlertDialog_Rounded);
        alertDialogBuilder
                .setTitle(message)
                .setNegativeButton(context.getResources().getString(edu.nornedor.birds.android.commons.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(okBtnLabel, listener);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Dialog that asks one question, at a time, with selectable answers
     * Use the default colors defined for the app
     *
     * @param context       - Activity to show this dialog
     * @param optionsList   - List of options to show
     * @param clickListener - Event for selecting an option
     */
    public static void showSingleSelectDialog(Context context, String[] optionsList, DialogInterface.OnClickListener clickListener) {
        if (!activityRunning(context)) {
            return;
        }

        // The raw ArrayAdapter uses toString of each array entry; the index passed to
        // clickListener matches the position in optionsList.
        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.select_dialog_item, optionsList);
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context);
        alertDialogBuilder.setAdapter(adapter, clickListener);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Dialog to display an alert with a single force OK option
     * Use the default colors defined for the app
     *
     * @param context    - Activity to show this dialog
     * @param titleRes   - String resource for the title of the dialog
     * @param messageRes - String resource for the message display in the dialog
     */
    public static void materialAlert(Context context, int titleRes, int messageRes, DialogInterface.OnClickListener listener) {
        // Both strings are resolved before the running check, so bad resource ids throw even when
        // no dialog would be shown.
        materialAlert(context, context.getString(titleRes), context.getString(messageRes), listener);
    }

    /**
     * Dialog to display an alert with a single force OK option
     * Use the default colors defined for the app
     *
     * @param context    - Activity to show this dialog
     * @param titleRes   - String resource for the title of the dialog
     * @param messageRes - String resource for the message display in the dialog
     */
    public static void materialAlert(Context context, int titleRes, int messageRes) {
        materialAlert(context, context.getString(titleRes), context.getString(messageRes));
    }

    /**
     * Dialog to display an alert with a single force OK option
     * Use the default colors defined for the app
     * Save Last known error in the preferences
     */
    public static void materialAlertWithSavedError(Context context, String title, String message,
                                        String errorDetails, String requestUrl, String stacktrace) {
        // On a non-running context the error is not stored either, unlike the overload below.
        if (!activityRunning(context)) {
            return;
        }
        storeLastError(context,stacktrace,errorDetails,requestUrl);
        materialAlert(context,title,message);
    }

    /**
     * Dialog to display an alert with a single force OK option
     * Use the default colors defined for the app
     * Save Last known error in the preferences
     */
    public static void materialAlertWithSavedError(Context context, String message,
                                        String errorDetails, String requestUrl, String stacktrace) {
        // The error is stored even when no dialog can be shown; the dialog call then checks the
        // Activity itself.
        storeLastError(context, stacktrace, errorDetails, requestUrl);
        materialAlert(context, message);
    }

    /**
     * Keeps only the most recent error: each call overwrites the same two preference keys.
     */
    private static void storeLastError(Context context, String stacktrace, String errorDetails, String requestUrl) {
        Date date = new Date();
        // Uses the device default time zone and locale, so the stored date has no zone, for
        // example "2024-03-05 14:07".
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SharedPreferences.Editor editor = Utilities.getPrefs(context).edit();
        StringBuilder stringBuilder = new StringBuilder();
        // Null arguments are appended as the text "null" rather than skipped.
        stringBuilder.append(stacktrace);
        stringBuilder.append("\n\n");
        stringBuilder.append(errorDetails);
        stringBuilder.append("\n\n");
        stringBuilder.append(requestUrl);
        String format = dateformat.format(date);
        editor.putString("LAST_KNOWN_ERROR", stringBuilder.toString());
        editor.putString("LAST_KNOWN_ERROR_DATE", format);
        // apply writes asynchronously, so a read straight after this may run before the value
        // reaches disk but sees it in memory.
        editor.apply();
    }
}

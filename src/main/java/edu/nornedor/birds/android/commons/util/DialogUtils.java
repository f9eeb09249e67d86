/*
 * Builds and shows the library's standard dialogs: a password prompt, spinner and horizontal-bar
 * progress dialogs, and one-button alerts. The make methods only build and return a dialog; the
 * show methods call the matching make method, show it and then size its window to Utilities'
 * default width and height. The many alert overloads resolve string resources and funnel into
 * three builders, each of which first checks activityRunning, so nothing appears for a
 * non-Activity Context or a finishing Activity.
 */
package edu.nornedor.birds.android.commons.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import edu.nornedor.birds.android.commons.R;

/**
 * A collection of utilities for constructing and displaying tastefully
 * formatted standard dialogs.
 */

public class DialogUtils {

    /**
     * Returns an unshown dialog whose single-line password field has the id R.id.edittext, so the
     * positive-click listener can look the field up on the dialog by that id to read the entered
     * text.
     */
    public static AlertDialog makeSecureEditTextDialog(Context context, int titleResource, int messageResource, DialogInterface.OnClickListener onPositiveClick, DialogInterface.OnClickListener onCancel) {
        AppCompatEditText editText = new AppCompatEditText(context);
        editText.setId(R.id.edittext);
        editText.setSingleLine();
        editText.setHint(context.getString(R.string.password));
        // Setting a password input type switches the field to a monospace font, which is why the
        // typeface is reset to default and the masking transformation set explicitly after it.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setTypeface(Typeface.DEFAULT);
        editText.setTransformationMethod(new PasswordTransformationMethod());

        // The dimension is already resolved to pixels by the resources; the result pads
        // the field on the left and right only.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.dialog_padding);

        return new AlertDialog.Builder(context, R.style.M3AlertDialog_Rounded)
                .setTitle(context.getString(titleResource))
                .setMessage(context.getString(messageResource))
                .setPositiveButton(R.string.retry, onPositiveClick)
                .setNegativeButton(R.string.cancel, onCancel)
                .setView(editText, padding, 0, padding, 0)
                .create();
    }

    @SuppressWarnings("deprecation")
    public static ProgressDialog makeIndeterminateProgressDialog(Context context, String title, String message) {
        // Back press and outside touches cannot cancel it, so the caller must dismiss it when the
        // work ends.
        final ProgressDialog dialog = new ProgressDialog(context, R.style.M3AlertDialog_Rounded);
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        //  Intent is to match available (Holo?) color, but revert to default if it's
        //  not working.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface interfaceDialog) {
                // The progress view can only be found once the dialog is shown, which is why
                // tinting happens in onShow; the null checks leave the default color when the view
                // or its drawable is absent.
                ProgressBar spinner = dialog.findViewById(android.R.id.progress);
                if (spinner != null) {
                    if (spinner.getIndeterminateDrawable() != null) {
                        // MULTIPLY blends the action bar color into the drawable's existing colors
                        // instead of painting over them.
                        spinner.getIndeterminateDrawable().setColorFilter(
                                context.getResources().getColor(R.color.core_action_bar),
                                PorterDuff.Mode.MULTIPLY);
                    }
                }
            }
        });
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.inset_background);
        return dialog;
    }

    @SuppressWarnings("deprecation")
    public static ProgressDialog makeCancellableIndeterminateProgressDialog(Context context, String title, String message) {
        // Differs from makeIndeterminateProgressDialog only by the Cancel button and by keeping
        // the default window background; back press and outside touches still cannot cancel it.
        final ProgressDialog dialog = new ProgressDialog(context, R.style.M3AlertDialog_Rounded);
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        //  Intent is to match available (Holo?) color, but revert to default if it's
        //  not working.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface interfaceDialog) {
                ProgressBar spinner = dialog.findViewById(android.R.id.progress);
                if (spinner != null) {
                    if (spinner.getIndeterminateDrawable() != null) {
                        spinner.getIndeterminateDrawable().setColorFilter(
                                context.getResources().getColor(R.color.core_action_bar),
                                PorterDuff.Mode.MULTIPLY);
                    }
                }
            }
        });
        dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Calls dismiss, not cancel, so an OnCancelListener set by the caller does not
                // fire from this button; an OnDismissListener does.
                dialogInterface.dismiss();
            }
        });
        return dialog;
    }

    public static ProgressDialog showIndeterminateProgressDialog(Context context, String title, String message) {
        ProgressDialog dialog = makeIndeterminateProgressDialog(context, title, message);
        dialog.show();
        // Window sizing is done after show(), using the 90 percent width and default height from
        // Utilities.
        dialog.getWindow().setLayout(Utilities.defaultDialogWidth_90Percent(context), Utilities.defaultDialogHeight());
        return dialog;
    }

    @SuppressWarnings("deprecation")
    public static ProgressDialog makeDeterminateProgressDialog(Context context, String title, String message) {
        Log.d("makeDeterminateProgressDialog");
        final ProgressDialog dialog = new ProgressDialog(context, R.style.M3AlertDialog_Rounded);
        // Null number and percent formats hide the count and percentage text, leaving only the bar
        // and message.
        dialog.setProgressNumberFormat(null);
        dialog.setProgressPercentFormat(null);
        dialog.setCancelable(false);
        // The caller drives the bar with setMax and setProgress after this returns.
        dialog.setIndeterminate(false);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        return dialog;
    }

    @SuppressWarnings("deprecation")
    public static ProgressDialog showDeterminateProgressDialog(Context context, String title, String message) {
        ProgressDialog dialog = makeDeterminateProgressDialog(context, title, message);
        dialog.show();
        dialog.getWindow().setLayout(Utilities.defaultDialogWidth_90Percent(context), Utilities.defaultDialogHeight());
        return dialog;
    }

    public static void alert(Context context, String topic, String details) {
        // Returns silently when the Context is not a running Activity, so callers cannot assume
        // the alert appeared.
        if (!DialogUtils.activityRunning(context)) return;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(topic);
        builder.setMessage(details)
                .setPositiveButton(context.getResources().getString(R.string.ok).toUpperCase(), null);

        AlertDialog alert = builder.create();

        // Show the dialog
        alert.show();
        alert.getWindow().setLayout(Utilities.defaultDialogWidth_90Percent(context), Utilities.defaultDialogHeight());
    }

    public static void alert(Context context, String details, DialogInterface.OnClickListener listener) {
        if (!DialogUtils.activityRunning(context)) return;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setMessage(details)
                .setPositiveButton(context.getResources().getString(R.string.ok).toUpperCase(), listener);

        AlertDialog alert = builder.create();

        // Show the dialog
        alert.show();
        alert.getWindow().setLayout(Utilities.defaultDialogWidth_90Percent(context), Utilities.defaultDialogHeight());
    }

    public static void alert(Context context, String topic, String details, DialogInterface.OnClickListener listener) {
        if (!DialogUtils.activityRunning(context)) return;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(topic)
                .setMessage(details)
                .setPositiveButton(context.getResources().getString(R.string.ok).toUpperCase(), listener);

        AlertDialog alert = builder.create();

        // Show the dialog
        alert.show();
        alert.getWindow().setLayout(Utilities.defaultDialogWidth_90Percent(context), Utilities.defaultDialogHeight());
    }

    public static void alert(Context context, String details) {
        // The null topic reaches setTitle, giving an alert with no title text.
        alert(context, null, details);
    }


    public static void alert(Context context, int detailsId) {
        // The resource-id overloads call getString before the activityRunning check, so an invalid
        // id throws even when no alert would be shown.
        alert(context, context.getString(detailsId));
    }


    public static void alert(Context context, int detailsId, DialogInterface.OnClickListener listener) {
        alert(context, context.getString(detailsId), listener);

    }

    public static void alert(Context context, int topicId, int detailsId, DialogInterface.OnClickListener listener) {
        alert(context, context.getString(topicId), context.getString(detailsId), listener);
    }

    public static void alert(Context context, int topicId, int detailsId) {
        alert(context, context.getString(topicId), context.getString(detailsId));
    }

    public static boolean activityRunning(Context context) {
        // Yields false for application or service Contexts and for any Context wrapper, even one
        // around an Activity.
        return context instanceof Activity && !((Activity) context).isFinishing();
    }
}

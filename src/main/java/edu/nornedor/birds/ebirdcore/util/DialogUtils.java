/*
 * Static helpers that build or show dialogs: a password prompt, spinner and bar progress dialogs,
 * a single-choice list and several alert overloads. The int overloads resolve string resources and
 * pass them to the String versions. The list and alert helpers first call activityRunning and show
 * nothing unless the context is an Activity that is not finishing. The password and progress
 * helpers have no such check.
 */
package edu.nornedor.birds.ebirdcore.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.widget.NoLabelProgressDialog;

public class DialogUtils {

    /**
     * Returns the dialog unshown; the password field carries the id R.id.edittext so it can be
     * looked up from the dialog.
     */
    public static AlertDialog makeSecureEditTextDialog(final Context context, int titleID,
                                                       int messageID,
                                                       DialogInterface.OnClickListener onPositiveClickListener,
                                                       DialogInterface.OnClickListener onNegativeClickListener)
    {
        // Make a password EditText
        AppCompatEditText editText = new AppCompatEditText(context);
        editText.setId(R.id.edittext);
        editText.setSingleLine();
        editText.setHint(context.getString(R.string.password));
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Resets the font, because the password input type switches the field to a monospace face.
        editText.setTypeface(Typeface.DEFAULT);
        // The transformation masks each typed character.
        editText.setTransformationMethod(new PasswordTransformationMethod());

        // The dimension is already resolved to pixels by the resources.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.dialog_padding);

        // The padding goes on the left and right of the field only, with none above or below.
        return new AlertDialog.Builder(context)
                .setTitle(context.getString(titleID))
                .setMessage(context.getString(messageID))
                .setPositiveButton(R.string.retry, onPositiveClickListener)
                .setNegativeButton(R.string.cancel, onNegativeClickListener)
                .setView(editText, padding, 0, padding, 0)
                .create();
    }


    public static ProgressDialog makeIndeterminateProgressDialog(final Context context,
                                                                 String title, String message)
    {
        final ProgressDialog dialog = new ProgressDialog(context);
        // The dialog is not cancelable, so back and outside taps cannot close it; the caller must
        // dismiss it.
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // The progress bar view exists only once the dialog is shown, so the tint is applied on
        // show rather than at build time.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ProgressBar progressBar = (ProgressBar) dialog.findViewById(android.R.id.progress);
                if (progressBar != null && progressBar.getIndeterminateDrawable() != null)
                {
                    // Multiplies the spinner drawable's colors by the core action bar color; a
                    // missing bar or drawable is skipped.
                    progressBar.getIndeterminateDrawable().setColorFilter(
                            context.getResources().getColor(R.color.core_action_bar),
                            PorterDuff.Mode.MULTIPLY);
                }
            }
        });

        return dialog;
    }


    public static ProgressDialog showIndeterminateProgressDialog(Context context, String title,
                                                                 String message)
    {

        final ProgressDialog progressDialog = makeIndeterminateProgressDialog(
                context, title, message);
        progressDialog.show();

        return progressDialog;
    }


    public static ProgressDialog showDeterminateProgressDialog(Context context, String title,
                                                               String message)
    {

        ProgressDialog progressDialog;
        // On API 11 and above, passing null formats turns off the number and percent labels; older
        // releases use NoLabelProgressDialog.
        if (Build.VERSION.SDK_INT > 10)
        {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setProgressPercentFormat(null);
        }
        else // Create a progress dialog that hides the progress text
        {
            progressDialog = new NoLabelProgressDialog(context);
        }

        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // A horizontal bar with the default range of 0 to 100 unless setMax is called. The caller
        // advances it with setProgress and must dismiss it.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        progressDialog.show();

        return progressDialog;
    }


    public static void showSingleSelectDialog(Context context, String[] items,
                                              DialogInterface.OnClickListener listener)
    {

        if (activityRunning(context))
        {
            // Make the ArrayAdapter for the AlertDialog
            int layout = android.R.layout.select_dialog_item;

            // Uses select_dialog_item rows; the tapped row's index reaches the listener as its
            // which argument.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, layout, items);

            // Show the dialog
            new AlertDialog.Builder(context)
                    .setAdapter(adapter, listener)
                    .create()
                    .show();
        }
    }


    public static void alert(Context context, String message) {
        // A null title gives an alert with only the message and an OK button that just closes it.
        alert(context, null, message);
    }


    public static void alert(Context context, String title, String message) {

        if (activityRunning(context))
        {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .create()
                    .show();
        }
    }


    public static void alert(Context context, String message,
                             DialogInterface.OnClickListener onClickListener)
    {

        // Same check; here the OK button also calls onClickListener.
        if (activityRunning(context))
        {
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, onClickListener)
                    .create()
                    .show();
        }
    }


    public static void alert(Context context, int messageID) {
        String message = context.getString(messageID);
        alert(context, message);
    }


    public static void alert(Context context, int messageID,
                             DialogInterface.OnClickListener onClickListener)
    {

        String message = context.getString(messageID);
        alert(context, message, onClickListener);
    }


    public static void alert(Context context, int titleID, int messageID) {
        String title = context.getString(titleID);
        String message = context.getString(messageID);
        alert(context, title, message);
    }


    /**
     * True only for an Activity that is not finishing; an application or service context returns
     * false.
     */
    private static boolean activityRunning(Context context) {
        return context instanceof Activity && !((Activity) context).isFinishing();
    }
}

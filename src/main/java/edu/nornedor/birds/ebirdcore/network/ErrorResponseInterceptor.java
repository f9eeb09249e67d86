/*
 * Error listener put between an authorised request and its caller: a rejected password becomes a
 * prompt for the new one, every other error goes straight through.
 */
package edu.nornedor.birds.ebirdcore.network;

import android.app.Activity;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.models.User;

public class ErrorResponseInterceptor implements Response.ErrorListener {

    private final Activity activity;
    private final EnhancedErrorResponseListener listener;

    public ErrorResponseInterceptor(Activity activity, EnhancedErrorResponseListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * An authentication failure (HTTP 401/403) while the activity is still on screen is handed to
     * the listener as a password dialog, for it to show; any other error, or one that arrives
     * after the activity finished, is passed on as it is.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        if (error instanceof AuthFailureError && activity != null && !activity.isFinishing()) {
            listener.onAuthenticationPrompt(passwordPrompt(error));
        } else {
            listener.onErrorResponse(error);
        }
    }

    /**
     * The dialog asking for the current user's password. Update stores it and tells the listener
     * to try again; Cancel, or backing out, reports the original error.
     */
    private AlertDialog passwordPrompt(final VolleyError error) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_update_password, null);
        final EditText passwordEditText = view.findViewById(R.id.updatePasswordEditText);
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(activity.getString(R.string.update).toUpperCase(), (d, which) -> {
                    User user = User.getCurrentUser(activity);
                    if (user == null) {
                        listener.onErrorResponse(error);
                        return;
                    }
                    user.changePassword(passwordEditText.getText().toString(), activity);
                    listener.onAuthCredentialsUpdated();
                })
                .setNegativeButton(R.string.cancel, (d, which) -> d.cancel())
                .create();
        dialog.setOnCancelListener(d -> listener.onErrorResponse(error));
        return dialog;
    }
}

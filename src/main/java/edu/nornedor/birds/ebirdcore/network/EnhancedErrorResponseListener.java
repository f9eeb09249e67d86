/*
 * Extends Volley's error listener with callbacks for showing an authentication prompt dialog and
 * for reporting updated credentials.
 */
package edu.nornedor.birds.ebirdcore.network;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;

public interface EnhancedErrorResponseListener extends Response.ErrorListener {
    void onAuthenticationPrompt(AlertDialog alertDialog);

    void onAuthCredentialsUpdated();
}

/*
 * VolleyError subtype so token failures travel through the same error callbacks.
 */
package edu.nornedor.birds.ebirdcore.errors;

import com.android.volley.VolleyError;

public class AuthTokenObtainError extends VolleyError {
    public AuthTokenObtainError() {}

    public AuthTokenObtainError(Throwable cause) {
        super(cause);
    }
}

/*
 * VolleyError subtype with three constructors (empty, cause-wrapping or response-carrying), each
 * forwarding to VolleyError's matching one so callbacks handle it like other failures.
 */
package edu.nornedor.birds.ebirdcore.errors;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class UnrecoverableProcessingError extends VolleyError {
    public UnrecoverableProcessingError(){}

    public UnrecoverableProcessingError(Throwable cause) {
        super(cause);
    }

    public UnrecoverableProcessingError(NetworkResponse networkResponse) {
        super(networkResponse);
    }
}

/*
 * Turns a Volley error into readable text for error dialogs and the saved last-error details.
 */
package edu.nornedor.birds.ebirdcore.util;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public class ErrorHandlingUtils {

    /**
     * The body the server sent with the error (for example a JSON array of error objects),
     * decoded with the charset of its Content-Type; without a body, the error's own message, or
     * its class name. Never null, so callers may search the result directly.
     */
    public static String getVolleyErrorResponseMessage(VolleyError error) {
        if (error == null) {
            return "";
        }
        NetworkResponse response = error.networkResponse;
        if (response != null && response.data != null && response.data.length > 0) {
            try {
                return new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                return new String(response.data);
            }
        }
        if (error.getMessage() != null) {
            return error.getMessage();
        }
        return response != null ? error.getClass().getSimpleName() + " (HTTP " + response.statusCode + ")"
                : error.getClass().getSimpleName();
    }
}

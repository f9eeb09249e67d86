/*
 * Fetches the signed-in user's preferences as text. It first asks AuthenticationManager for the
 * HTTP basic token, then queues a GET to the URL from NetworkUtils.urlForRequest_PrefsUpdate with
 * the API key and Basic headers. Request errors and a missing token both reach
 * VolleyCallback.onError, so callers handle every failure in one place.
 */
package edu.nornedor.birds.ebird.operations;

import android.app.Activity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.util.NetworkUtils;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * We have a method to return user preferences when they are logged in
 */

public class PrefsUpdateRequest {

    /**
     * Used both to get the AuthenticationManager instance and as the context for the token
     * request.
     */
    private Activity activity;

    public PrefsUpdateRequest(Activity activity) {
        this.activity = activity;
    }

    public void grabJsonObjectData(final VolleyCallback callback) {

        // The request is queued only once the token has been obtained; if that fails, a debug
        // log line is written and the callback receives an error.
        AuthenticationManager.getInstance(activity).getCurrentUserAuthToken("edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic", activity, new AuthenticationManager.OnAuthTokenObtainedListener() {
            @Override
            public void onAuthTokenObtained(final String authToken) {
                // This class adds no path or parameters; NetworkUtils supplies the whole URL.
                StringRequest jsonObjectRequest = new StringRequest(Request.Method.GET, NetworkUtils.urlForRequest_PrefsUpdate(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The body is passed on as the received text, without parsing.
                                callback.onSuccess(response.toString());
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are logged at debug level and then forwarded, so the caller
                        // learns of the failure as well.
                        Log.d(error.toString());
                        callback.onError(error);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                        // The token captured from onAuthTokenObtained goes after "Basic " without
                        // encoding.
                        headers.put("Authorization", "Basic " + authToken);
                        return headers;
                    }
                };
                // 15 * 500 gives a 7500 ms initial timeout, used with Volley's default retry count
                // and backoff.
                int TIMEOUT = 15 * 500;
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                        TIMEOUT,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Queuing returns at once; the result comes later through the listeners above.
                EBirdRequestQueue.getInstance().getRequestQueue().add(jsonObjectRequest);
            }

            @Override
            public void onAuthTokenObtainFailed() {
                Log.d("No Authentication Token available");
                // Wrapping the same message in a VolleyError lets callers treat a missing token
                // like any other request failure.
                callback.onError(new VolleyError("No Authentication Token available"));
            }
        });
    }

    /**
     * One of the two methods runs for each call to grabJsonObjectData, once the token lookup or
     * the request completes.
     */
    public interface VolleyCallback {
        void onSuccess(String result);
        void onError(VolleyError error);
    }
}

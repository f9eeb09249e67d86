/*
 * Fetches the list of packs near a location from the eBird API and returns the raw response text
 * to a caller's callback. An HTTP basic auth token is obtained first, and the request is built and
 * queued only inside that token callback, so its headers carry both the API key and the token. The
 * URL is built from the location's latitude and longitude, and the request goes on the shared
 * Volley queue.
 */
package edu.nornedor.birds.ebird.packs;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.activities.packs.PackWelcomeActivity;
import edu.nornedor.birds.ebird.activities.packs.PacksActivity;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.network.EBirdJsonRequest;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads pack list JSON object
 */
public class PackListDownloadRequest {

    private Location location;

    private Activity activity;

    public PackListDownloadRequest(Activity activity, Location location) {
        this.activity = activity;

        this.location = location;
    }

    /**
     * Receives the outcome of grabJsonObjectData; onSuccess gets the response body as a string.
     */
    public interface VolleyCallback{
        void onSuccess(String result);
        void onError(VolleyError error);
    }

    /**
     * The request is sent only once an auth token has been obtained. If no token is available,
     * an error is logged and the callback's onError is called.
     */
    public void grabJsonObjectData(final VolleyCallback callback) {

        // The token type string selects the basic auth token, which is placed after the word Basic
        // in the Authorization header below.
        AuthenticationManager.getInstance(activity)
                .getCurrentUserAuthToken("edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic",
                        activity,
                        new AuthenticationManager.OnAuthTokenObtainedListener() {
                            @Override
                            public void onAuthTokenObtained(final String authToken) {

                                 StringRequest request = new StringRequest(Request.Method.GET,
                                        urlForRequest(location),
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                // StringRequest already delivers the body as a
                                                // String, and it is passed on unchanged.
                                                callback.onSuccess(response.toString());
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // HTTP and network errors are handled here rather
                                                // than through the callback: the error is logged and
                                                // shown on a PacksActivity or PackWelcomeActivity,
                                                // and any other activity shows nothing.
                                                Log.d(error.toString());
                                                if (activity instanceof PacksActivity) {
                                                    ((PacksActivity) activity).showErrorMessage(error);
                                                } else if (activity instanceof PackWelcomeActivity) {
                                                    ((PackWelcomeActivity) activity).showErrorMessage();
                                                }
                                            }
                                        }
                                ) {

                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        Map<String, String> headers = new HashMap<>();

                                        headers.put("X-eBirdApiToken",
                                                EBirdCoreConstants.getApiKey());

                                        headers.put("Authorization", "Basic " + authToken);

                                        return headers;
                                    }
                                };

                                 // 7500 ms is the initial timeout per attempt, with Volley's
                                 // default retry count and backoff multiplier.
                                 request.setRetryPolicy(new DefaultRetryPolicy(7500,
                                         DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                         DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                                 EBirdRequestQueue.getInstance().getRequestQueue().add(request);
                            }

                            @Override
                            public void onAuthTokenObtainFailed() {
                                Log.e("No Authentication Token available");
                                callback.onError(new VolleyError("No Authentication Token available"));
                            }

                        });
    }

    /* Uri creator for request */
    private static String urlForRequest(Location location) {
        // The path after the version base becomes product/packs/nearby/{lat}/{lng}.
        Uri.Builder uriBuilder = EBirdJsonRequest.uriBuilder(EBirdJsonRequest.EBirdApiVersion.VERSION_2_0);
        uriBuilder.appendPath("product");
        uriBuilder.appendPath("packs");
        uriBuilder.appendPath("nearby");
        // Locale.US keeps a dot as the decimal mark under any device locale, and ten fixed
        // decimals are written, so a latitude of 42.5 becomes 42.5000000000.
        uriBuilder.appendPath(String.format(Locale.US, "%.10f", location.getLatitude()));
        uriBuilder.appendPath(String.format(Locale.US, "%.10f", location.getLongitude()));

        Uri builtUri = uriBuilder.build();

        return builtUri.toString();
    }
}

/*
 * Sends GET requests to the eBird API using a token supplied by the caller, adding the API key and
 * a Basic Authorization header in each request's getHeaders. urlForRequest builds the v2.0 URL
 * from the slash-separated path and optional params, and grabJSONArrayData uses it. grabStringData
 * passes path to the request unchanged. Both methods queue the request on the shared
 * EBirdRequestQueue and return at once; successes reach VolleyCallback as strings, while errors
 * are only written to the debug log.
 */
package edu.nornedor.birds.ebird.operations;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.network.EBirdJsonRequest;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The following class downloads data associated with the app. It takes an authentication token and sends it as a Basic auth header.
 */

public class GenericDownloadWithAuthToken {

    private Context context;
    private String path;

    /**
     * Taken from the caller and read in each request's getHeaders; no token lookup happens in this
     * class.
     */
    private String authToken;
    /**
     * Null with the three-argument constructor, so building a URL then requires isClean to be
     * false.
     */
    private HashMap<String, String> params;

    /**
     * Basic constructor, used for getting data
     */

    public GenericDownloadWithAuthToken(Context context, String path, String authToken) {
        this.context = context;
        this.path = path;
        this.authToken = authToken;
    }

    /**
     *  Additional query parameters that need to be added to the URL
     */

    public GenericDownloadWithAuthToken(Context context, String path, String authToken, HashMap<String, String> params) {
        this.context = context;
        this.path = path;
        this.params = params;
        this.authToken = authToken;
    }

    /**
     * Builds the URL the same way as GenericDownloadErrorInterface: segments from path, then
     * params as query pairs only when includeParams is true and the map is non-empty.
     */
    private String urlForRequest(boolean includeParams) {
        // The `path` parameter has to consist of only the path, i.e., it should not include a slash
        // after the API version in the path parameter.
        Uri.Builder path = EBirdJsonRequest.uriBuilder(EBirdJsonRequest.EBirdApiVersion.VERSION_2_0);

        String[] chunks = this.path.split("\\/");
        for (String chunk : chunks) {
            path.appendPath(chunk);
        }

        if (includeParams && !this.params.isEmpty()) {
            List<String> keys = new ArrayList<>(this.params.keySet());
            for (String key : keys) {
                path.appendQueryParameter(key, this.params.get(key));
            }
        }

        return path.build().toString();
    }

    public void grabStringData(final VolleyCallback callback, boolean isClean) {
        // The request goes to this.path as given rather than through urlForRequest, so path must
        // be a complete URL for this method.
        StringRequest jsonObjectRequest = new Utf8StringRequest(Request.Method.GET, this.path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onSuccess(response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors only reach the debug log, and VolleyCallback has no error method, so the
                // caller is not told of a failure.
                Log.d(error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                // authToken is read when Volley builds the headers, which happens after the
                // request has been queued.
                headers.put("Authorization", "Basic " + authToken);
                return headers;
            }
        };
        // 15 * 500 gives a 7500 ms initial timeout, used with Volley's default retries and
        // backoff.
        int TIMEOUT = 15 * 500;
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EBirdRequestQueue.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * JSON array request with authentication token
     */

    public void grabJSONArrayData(final VolleyCallback callback, boolean isClean) {
        // Volley parses the body as a JSONArray; a body that is not a JSON array goes to the error
        // listener and is only logged.
        JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.GET, urlForRequest(isClean), null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The parsed array is serialized back to text for the callback.
                        callback.onSuccess(response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                headers.put("Authorization", "Basic " + authToken);
                return headers;
            }
        };
        int TIMEOUT = 15 * 500;
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EBirdRequestQueue.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Success-only callback; failures in this class are logged, not delivered.
     */
    public interface VolleyCallback {
        void onSuccess(String result);
    }
}

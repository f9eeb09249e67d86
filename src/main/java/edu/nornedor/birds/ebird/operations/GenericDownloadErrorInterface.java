/*
 * Fetches data from the eBird API version 2.0 after asking AuthenticationManager for the current
 * user's HTTP basic token. Each grab method waits for the token callback, then builds a Volley GET
 * request whose getHeaders adds the API key and the token, sets a retry timeout, and adds it to
 * the shared EBirdRequestQueue. Results come back as strings through VolleyCallback, and JSON
 * responses are turned back into text first. The four-argument grabStringData stores a
 * ProgressDialog in a field that closeDialog later dismisses. If no token is obtained, an alert is
 * shown instead of calling the callback.
 */
package edu.nornedor.birds.ebird.operations;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.network.EBirdJsonRequest;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 * The following class downloads data associated with the app using the current user's authentication token.
 */

public class GenericDownloadErrorInterface {

    /**
     * Used as the context for the token lookup, the progress dialog, string resources and the
     * alert, and checked for finishing or destroyed state before dialog changes.
     */
    private Activity activity;
    /**
     * Slash-separated API path that urlForRequest splits into segments, so "product/lists/US"
     * becomes three appended segments.
     */
    private String path;

    private String authToken;
    /**
     * Query parameters, added only when a grab method is called with isClean true; this stays null
     * with the two-argument constructor, so isClean must then be false.
     */
    private HashMap<String, String> params;
    /**
     * Set only by the four-argument grabStringData and shared with closeDialog, which every error
     * path calls whether or not that same call created the dialog.
     */
    private ProgressDialog progressDialog;

    /**
     *
     * Normal constructor for getting data from the repo.
     */

    public GenericDownloadErrorInterface(Activity context, String path) {
        this.activity = context;
        this.path = path;
    }

    /**
     * The map reference is kept as given, so later changes by the caller show up in URLs built
     * afterwards.
     */
    public GenericDownloadErrorInterface(Activity context, String path, HashMap<String, String> params) {
        this.activity = context;
        this.path = path;
        this.params = params;
    }

    /**
     *
     * Gets string data while showing a progress dialog; an authentication failure shows an error dialog.
     */

    public void grabStringData(final VolleyCallback callback, final boolean isClean, String title, String message) {
        // The dialog is created only while the activity is not finishing; otherwise progressDialog
        // keeps its earlier value (null on a fresh instance), and closeDialog's null check turns
        // the later dismissals into no-ops.
        if (!activity.isFinishing()) {
            progressDialog = DialogUtils.makeIndeterminateProgressDialog(activity, title, message);
            progressDialog.show();
        }

        // Getting the token is asynchronous and the request is built only inside
        // onAuthTokenObtained, so the token the header needs is captured as a final parameter.
        AuthenticationManager.getInstance(activity).getCurrentUserAuthToken("edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic", activity, new AuthenticationManager.OnAuthTokenObtainedListener() {
            @Override
            public void onAuthTokenObtained(final String authToken) {
                StringRequest jsonObjectRequest = new StringRequest(Request.Method.GET, urlForRequest(isClean),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The callback runs before the dialog is dismissed, so it still
                                // sees the dialog on screen.
                                callback.onSuccess(response.toString());
                                closeDialog();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                        closeDialog();
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                        // The token is placed after "Basic " exactly as received; no encoding is
                        // done here.
                        headers.put("Authorization", "Basic " + authToken);

                        return headers;
                    }
                };
                // 15 * 500 gives an initial timeout of 7500 ms, used with Volley's default retry
                // count and backoff multiplier.
                int TIMEOUT = 15 * 500;
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                        TIMEOUT,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Adding the request to the shared queue starts it; the listeners above fire
                // later, so this method returns before any result arrives.
                EBirdRequestQueue.getInstance().getRequestQueue().add(jsonObjectRequest);
            }

            @Override
            public void onAuthTokenObtainFailed() {
                // On token failure the callback is not called; the progress dialog is closed and
                // the user sees an alert built from string resources.
                Log.e("No Authentication Token available");
                closeDialog();
                MaterialDialogUtils.materialAlert(activity, activity.getString(R.string.auth_error), activity.getString(R.string.auth_error_message));
            }
        });
    }

    /**
     * Gets string data without a progress dialog; request errors are passed to the callback.
     */

    public void grabStringData(final VolleyCallback callback, final boolean isClean) {

        // Same token-then-request flow as the four-argument version, but this call creates no
        // dialog.
        AuthenticationManager.getInstance(activity).getCurrentUserAuthToken("edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic", activity, new AuthenticationManager.OnAuthTokenObtainedListener() {
            @Override
            public void onAuthTokenObtained(final String authToken) {
                StringRequest jsonObjectRequest = new StringRequest(Request.Method.GET, urlForRequest(isClean),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Success does not call closeDialog, while the error path below
                                // does, acting on any dialog stored by an earlier four-argument
                                // call on this instance.
                                callback.onSuccess(response.toString());
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                        closeDialog();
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

            @Override
            public void onAuthTokenObtainFailed() {
                Log.e("No Authentication Token available");
                closeDialog();
                // As above, a missing token reaches the user only through this alert and never
                // through the callback.
                MaterialDialogUtils.materialAlert(activity, activity.getString(R.string.auth_error), activity.getString(R.string.auth_error_message));
            }
        });
    }

    /**
     * Like the two-argument grabStringData, but Volley parses the body as a JSONObject; a body
     * that is not a JSON object arrives through onError instead.
     */
    public void grabJSONData(final VolleyCallback callback, final boolean isClean) {

        AuthenticationManager.getInstance(activity).getCurrentUserAuthToken("edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic", activity, new AuthenticationManager.OnAuthTokenObtainedListener() {
            @Override
            public void onAuthTokenObtained(final String authToken) {
                // The null body argument makes this a plain GET with no JSON payload.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, urlForRequest(isClean), null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The parsed object is serialized back to text, so callers get a
                                // string just as from grabStringData.
                                callback.onSuccess(response.toString());
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                        closeDialog();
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
                // 10 * 1000 gives a 10000 ms initial timeout, longer than the 7500 ms used for the
                // string requests.
                int TIMEOUT = 10 * 1000;
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                        TIMEOUT,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                EBirdRequestQueue.getInstance().getRequestQueue().add(jsonObjectRequest);
            }

            @Override
            public void onAuthTokenObtainFailed() {
                Log.e("No Authentication Token available");
                closeDialog();
                MaterialDialogUtils.materialAlert(activity, activity.getString(R.string.auth_error), activity.getString(R.string.auth_error_message));
            }
        });
    }

    /**
     * Starts from the v2.0 base given by EBirdJsonRequest.uriBuilder and appends each path
     * segment. When includeParams is true and params is non-empty, it also adds each parameter as
     * an encoded query pair. For example, path "data/obs/US" with params {back=7} ends in
     * data/obs/US?back=7.
     */
    private String urlForRequest(boolean includeParams) {
        // The `path` parameter has to consist of only the path, i.e., it should not include a slash
        // after the API version in the path parameter.
        Uri.Builder path = EBirdJsonRequest.uriBuilder(EBirdJsonRequest.EBirdApiVersion.VERSION_2_0);

        // The regex "\\/" matches a single slash; a leading slash in path would yield an empty
        // first chunk.
        String[] chunks = this.path.split("\\/");
        for (String chunk : chunks) {
            path.appendPath(chunk);
        }

        if (includeParams && !this.params.isEmpty()) {
            // Keys are copied into a list and visited in HashMap iteration order, so the order of
            // parameters in the URL is not fixed.
            List<String> keys = new ArrayList<>(this.params.keySet());
            for (String key : keys) {
                path.appendQueryParameter(key, this.params.get(key));
            }
        }

        return path.build().toString();
    }

    /**
     * Does nothing when no dialog was stored, when it is already hidden, or when the activity is
     * destroyed.
     */
    public void closeDialog() {
        if (progressDialog != null && progressDialog.isShowing() && !activity.isDestroyed())
            progressDialog.dismiss();
    }

    /**
     * Receives either the response body as text or the VolleyError; the token-failure path calls
     * neither method.
     */
    public interface VolleyCallback {
        void onSuccess(String result);
        void onError(VolleyError error);
    }
}

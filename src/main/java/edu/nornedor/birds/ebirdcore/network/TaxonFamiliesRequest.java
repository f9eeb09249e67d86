/*
 * Fetches eBird species group names for one locale as a raw JSON string. grabJsonObjectData first
 * obtains the current user's basic-auth token, then queues a Volley StringRequest to the API 2.0
 * ref/sppgroup/ebird endpoint with both an API key header and an Authorization header. Only a
 * successful response reaches the caller's VolleyCallback. Request errors and token failures are
 * logged, and the callback is not called for them.
 */
package edu.nornedor.birds.ebirdcore.network;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;

import java.util.HashMap;
import java.util.Map;

public class TaxonFamiliesRequest {

    /**
     * Has only a success method, so failures have no way to reach the caller through it.
     */
    public interface VolleyCallback{
        void onSuccess(String result);
    }

    /**
     * activity is passed to getCurrentUserAuthToken, while context is used to get the
     * AuthenticationManager instance.
     */
    private Activity activity;
    private Context context;
    /**
     * Sent as the groupNameLocale query parameter.
     */
    private String locale;

    public TaxonFamiliesRequest(Activity activity, Context context, String locale) {
        this.activity = activity;
        this.context = context;
        this.locale = locale;
    }

    public void grabJsonObjectData(final VolleyCallback callback) {

        final AuthenticationManager manager = AuthenticationManager.getInstance(this.context);
        manager.getCurrentUserAuthToken(
                "edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic",
                activity,
                new AuthenticationManager.OnAuthTokenObtainedListener() {
                    @Override
                    public void onAuthTokenObtained(final String authToken) {
                        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                                urlForRequest(locale),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // response is already a String, so toString returns the
                                        // same text.
                                        callback.onSuccess(response.toString());
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Errors end here; the callback is not invoked.
                                        Log.d("error: " + error.toString());
                                    }
                                })

                        {
                            @Override
                            public Map<String,String> getHeaders() throws AuthFailureError {
                                Map<String,String> mHeaders = new HashMap<String,String>();
                                mHeaders.put("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                                mHeaders.put("Authorization", "Basic " + authToken);
                                return mHeaders;
                            }
                        };

                        // Sets a 7500 ms initial timeout with Volley's default retry count and
                        // backoff multiplier, unlike the no-retry policy RESTClient uses for
                        // location creation.
                        final Integer requestTimeoutMillis = 7500;
                        stringRequest.setRetryPolicy(
                                new DefaultRetryPolicy(
                                        requestTimeoutMillis,
                                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        EBirdRequestQueue.getInstance().getRequestQueue().add(stringRequest);
                    }

                    @Override
                    public void onAuthTokenObtainFailed() {
                        // No request is sent when no token is available.
                        Log.e("No Authentication Token available");
                    }
                }
        );
    }

    /**
     * For locale en this gives the API 2.0 base followed by
     * /ref/sppgroup/ebird?groupNameLocale=en, and Uri.Builder encodes the locale value.
     */
    private static String  urlForRequest(String locale) {
        Uri.Builder builder = EBirdJsonRequest.uriBuilder(EBirdJsonRequest.EBirdApiVersion.VERSION_2_0);
        builder.appendPath("ref")
               .appendPath("sppgroup")
               .appendPath("ebird")
               .appendQueryParameter("groupNameLocale", locale);

        return builder.build().toString();
    }
}

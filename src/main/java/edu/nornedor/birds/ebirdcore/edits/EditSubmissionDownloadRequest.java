package edu.nornedor.birds.ebirdcore.edits;

import android.app.Activity;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.errors.AuthTokenObtainError;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.network.EBirdJsonRequest;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;

import java.util.HashMap;
import java.util.Map;

/*
* Downloads an existing submission from the server.
*/
public class EditSubmissionDownloadRequest {
    private Activity activity;
    private String subId;

    public EditSubmissionDownloadRequest(Activity activity, String subId){
         this.activity = activity;
         this.subId = subId;
    }

    /**
     * Function to selectively grab an existing submission from the server
     * @param callback VolleyCallback
     */
    public void grabJsonObjectData(final VolleyCallback callback){
        // The request is only built once a token arrives; if none is available, the callback
        // receives an AuthTokenObtainError.
        AuthenticationManager.getInstance(activity).getCurrentUserAuthToken(
                "edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic",
                activity,
                new AuthenticationManager.OnAuthTokenObtainedListener() {
                    @Override
                    public void onAuthTokenObtained(final String authToken) {
                        //logic for fetching a single submission
                        StringRequest stringRequest = new StringRequest(Request.Method.GET,urlForRequest(subId),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // The Volley response is already a String, so toString
                                        // returns the same text.
                                        callback.onSuccess(response.toString());
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                callback.onError(error);
                            }
                        }){

                            // Headers are rebuilt on each call, carrying both the API key and the
                            // user's Basic token obtained above.
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                // Basic Authentication
                                Map<String, String> headers = new HashMap<>();
                                headers.put("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                                headers.put("Authorization", "Basic " + authToken);
                                return headers;
                            }
                        };
                        // 7500 ms initial timeout, one retry, backoff multiplier 1: two attempts,
                        // each waiting 7500 ms.
                        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                                7500,
                                1,
                                1));
                        // Volley delivers onResponse and onErrorResponse on the main thread.
                        EBirdRequestQueue.getInstance().getRequestQueue().add(stringRequest);
                    }

                    @Override
                    public void onAuthTokenObtainFailed() {
                        Log.e("No Authentication Token available");
                        callback.onError(new AuthTokenObtainError());
                    }
                });
    }


    /**
     * Function that generates the URL based on the SubmissionID
     * @param subId String containing the SubmissionID
     * @return String URL
     */
    private static String urlForRequest(String subId) {
        // Path resolves to product/checklist/view/<subId> under the 2.0 API base; appendPath
        // encodes subId as a single segment.
        Uri.Builder builder = EBirdJsonRequest.uriBuilder(EBirdJsonRequest.EBirdApiVersion.VERSION_2_0);
        builder.appendPath("product");
        builder.appendPath("checklist");
        builder.appendPath("view");
        builder.appendPath(subId);
        return builder.build().toString();
    }

    public interface VolleyCallback{
        /**
        * Function returns the raw string of the json for parsing
        * @param result raw string of json object
        */
        void onSuccess(String result);
        void onError(VolleyError error);
    }
}

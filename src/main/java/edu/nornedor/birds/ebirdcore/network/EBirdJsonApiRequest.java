/*
 * Base of the reference-data requests (breeding codes, portals, protocols, submission metadata):
 * they carry the API key and, where they ask for it, the language header of EBirdJsonRequest, and
 * hand the raw NetworkResponse to their listener, which parses and stores it.
 */
package edu.nornedor.birds.ebirdcore.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public abstract class EBirdJsonApiRequest extends EBirdJsonRequest<NetworkResponse> {

    public EBirdJsonApiRequest(int method, String url, String requestBody,
                               Response.Listener<NetworkResponse> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }

    /** Passes the response on whole; the cache headers still apply. */
    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }
}

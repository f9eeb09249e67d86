/*
 * Builds a GET request with no body for /v2/ref/protocols and passes a listener typed on
 * NetworkResponse to EBirdJsonApiRequest.
 */
package edu.nornedor.birds.ebirdcore.network;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

public class ProtocolsRequest extends EBirdJsonApiRequest {

    public ProtocolsRequest(final Response.Listener<NetworkResponse> listener,
                            final Response.ErrorListener errorListener) {
        super(Method.GET, urlForRequest(), null, listener, errorListener);
    }

    /**
     * Returning true makes getHeaders add Accept-Language with the default locale's language code,
     * such as en.
     */
    @Override
    protected boolean requiresLocaleFlag() {
        return true;
    }

    private static String urlForRequest() {
        Uri.Builder uriBuilder = uriBuilder(EBirdApiVersion.VERSION_2_0);
        uriBuilder.appendPath("ref");
        uriBuilder.appendPath("protocols");

        return uriBuilder.build().toString();
    }
}

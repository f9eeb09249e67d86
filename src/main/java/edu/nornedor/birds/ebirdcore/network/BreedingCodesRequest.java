/*
 * Builds a GET request with no body for /v2/breedingcodes and passes a listener typed on
 * NetworkResponse up to EBirdJsonApiRequest.
 */
package edu.nornedor.birds.ebirdcore.network;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

public class BreedingCodesRequest extends EBirdJsonApiRequest {
    public BreedingCodesRequest(final Response.Listener<NetworkResponse> listener,
                                final Response.ErrorListener errorListener) {
        super(Method.GET, urlForRequest(), null, listener, errorListener);
    }

    /**
     * Returning true makes getHeaders in EBirdJsonRequest add Accept-Language with the default
     * locale's language code, for example "de" for a German locale.
     */
    @Override
    protected boolean requiresLocaleFlag() {
        return true;
    }

    private static String urlForRequest() {
        Uri.Builder uriBuilder = uriBuilder(EBirdApiVersion.VERSION_2_0);
        uriBuilder.appendPath("breedingcodes");
        return uriBuilder.build().toString();
    }
}

/*
 * Builds a GET request with no body for /v2/portals?includeDetail=true and passes a listener typed
 * on NetworkResponse to EBirdJsonApiRequest. It leaves requiresLocaleFlag as inherited.
 */
package edu.nornedor.birds.ebirdcore.network;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

public class PortalsRequest extends EBirdJsonApiRequest {
    public PortalsRequest(final Response.Listener<NetworkResponse> listener,
                          final Response.ErrorListener errorListener) {
        super(Method.GET, urlForRequest(), null, listener, errorListener);
    }

    private static String urlForRequest() {
        Uri.Builder uriBuilder = uriBuilder(EBirdApiVersion.VERSION_2_0);
        uriBuilder.appendPath("portals");
        uriBuilder.appendQueryParameter("includeDetail", "true");

        return uriBuilder.build().toString();
    }
}

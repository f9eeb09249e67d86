/*
 * Creates a personal location on the server with an authorized POST whose body is null. The
 * project ID, name and coordinates all travel as query parameters on /v2/loc/personal/create. The
 * reply is expected to be a single JSON object, which the bracket-wrapping parser turns into a
 * one-element list of BirdingLocation.
 */
package edu.nornedor.birds.ebirdcore.network;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import edu.nornedor.birds.ebirdcore.errors.UnrecoverableProcessingError;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;

import java.util.List;
import java.util.Locale;

public class CreatePersonalLocationRequest extends EBirdJsonArrayRequest<BirdingLocation> {
    public CreatePersonalLocationRequest(final BirdingLocation personalLocation,
                                         final String homeProjectId,
                                         final Response.Listener<List<BirdingLocation>> listener,
                                         final Response.ErrorListener errorListener) {
        super(Method.POST, urlForRequest(personalLocation, homeProjectId), null,
                listener, errorListener);
    }

    /**
     * Makes getHeaders add an Authorization header from the token set through addCredentials or
     * setAuthenticationToken. That token must be set before the request is sent.
     */
    @Override
    protected boolean requiresAuthorization() {
        return true;
    }

    @Override
    protected Response<List<BirdingLocation>> parseNetworkResponse(NetworkResponse networkResponse) {
        Class modelClass;
        try {
            modelClass = Class.forName(BirdingLocation.class.getName());
        } catch (ClassNotFoundException e) {
            return Response.error(new UnrecoverableProcessingError(e));
        }

        return processResponseAsJsonArrayOfClassWithAddedBraces(networkResponse, modelClass);
    }

    private static String urlForRequest(BirdingLocation personalLocation,
                                        String homeProjectId) {
        Uri.Builder uriBuilder = uriBuilder(EBirdApiVersion.VERSION_2_0);
        uriBuilder.appendPath("loc");
        uriBuilder.appendPath("personal");
        uriBuilder.appendPath("create");

        uriBuilder.appendQueryParameter("homeProjId", homeProjectId);
        // The builder percent-encodes the name, so "Back Yard" is sent as Back%20Yard.
        uriBuilder.appendQueryParameter("name", personalLocation.name);
        // Locale.US keeps a period as the decimal separator, and ten decimal places are always
        // written.
        uriBuilder.appendQueryParameter("lat",
                String.format(Locale.US,"%.10f", personalLocation.latitude));
        uriBuilder.appendQueryParameter("lng",
                String.format(Locale.US,"%.10f", personalLocation.longitude));

        return uriBuilder.build().toString();
    }
}

/*
 * Fetches personal locations with an authorized GET to /v2/ref/personal/world?fmt=json and parses
 * the JSON array reply into BirdingLocation models. The User given to the constructor is attached
 * to each model as it is created. The Authorization header comes from the token set on the
 * request, not from that User.
 */
package edu.nornedor.birds.ebirdcore.network;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.errors.UnrecoverableProcessingError;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.User;

import java.util.List;

public class PersonalLocationsRequest extends EBirdJsonArrayRequest<BirdingLocation> {

    /**
     * May be null, in which case models are returned without a user set.
     */
    private User user;

    public PersonalLocationsRequest(User user, final Response.Listener<List<BirdingLocation>> listener,
                                    final Response.ErrorListener errorListener) {
        super(Method.GET, urlForRequest(), null, listener, errorListener);
        this.user = user;
    }

    @Override
    protected boolean requiresAuthorization() {
        return true;
    }

    @Override
    protected Response<List<BirdingLocation>> parseNetworkResponse(NetworkResponse response) {
        Class modelClass;
        try {
            modelClass = Class.forName(BirdingLocation.class.getName());
        } catch (ClassNotFoundException e) {
            Log.d(getClass().getSimpleName(), e.toString());
            return Response.error(new UnrecoverableProcessingError(e));
        }

        return processResponseAsJsonArrayOfClass(response, modelClass);
    }

    private static String urlForRequest() {
        Uri.Builder uriBuilder = uriBuilder(EBirdApiVersion.VERSION_2_0);
        uriBuilder.appendPath("ref");
        uriBuilder.appendPath("personal");
        uriBuilder.appendPath("world");

        uriBuilder.appendQueryParameter("fmt", "json");

        return uriBuilder.build().toString();
    }

    /**
     * Runs for each parsed model before addModelToResponse, which keeps all of them here.
     */
    @Override
    protected void modelCreated(BirdingLocation model) {
        if (this.user != null) {
            model.setUser(this.user);
        }
    }
}

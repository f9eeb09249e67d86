/*
 * A GET to the API 2.0 ref/taxonomy/versions endpoint whose JSON array response becomes a list of
 * Taxonomy objects. It takes no parameters and does not override the authorization requirement.
 */
package edu.nornedor.birds.ebirdcore.network;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import edu.nornedor.birds.ebirdcore.errors.UnrecoverableProcessingError;
import edu.nornedor.birds.ebirdcore.models.Taxonomy;

import java.util.List;

public class TaxonomyVersionsRequest extends EBirdJsonArrayRequest<Taxonomy>{
    
    public TaxonomyVersionsRequest(Response.Listener<List<Taxonomy>> responseListener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, urlForRequest(), null, responseListener, errorListener);
    }

    @Override
    protected Response<List<Taxonomy>> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the same lookup as the upload requests: the name resolves to Taxonomy itself,
            // and a lookup failure becomes an UnrecoverableProcessingError response rather than an
            // exception.
            Class<?> responseClass = Class.forName(Taxonomy.class.getName());
            return processResponseAsJsonArrayOfClass(response, responseClass);
        } catch (ClassNotFoundException e) {
            return Response.error(new UnrecoverableProcessingError(e));
        }
    }

    /**
     * Has no query parameters; the URL is the API 2.0 base plus /ref/taxonomy/versions.
     */
    private static String urlForRequest() {
        Uri.Builder builder = EBirdJsonRequest.uriBuilder(EBirdJsonRequest.EBirdApiVersion.VERSION_2_0);
        builder.appendPath("ref")
                .appendPath("taxonomy")
                .appendPath("versions");
        return builder.build().toString();
    }

}

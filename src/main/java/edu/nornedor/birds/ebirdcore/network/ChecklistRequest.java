/*
 * Fetches the taxa of one checklist. The URL /v2/ref/checklist/detail/{id}?fmt=json is built from
 * the Checklist's ID. The reply must be a JSON array of objects, and the shared array parser turns
 * it into a list of ChecklistTaxon models.
 */
package edu.nornedor.birds.ebirdcore.network;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import edu.nornedor.birds.ebirdcore.errors.UnrecoverableProcessingError;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxon;

import java.util.List;

public class ChecklistRequest extends EBirdJsonArrayRequest<ChecklistTaxon> {

    private static boolean useApi2 = true;

    public ChecklistRequest(Checklist checklist, Response.Listener<List<ChecklistTaxon>> listener,
            Response.ErrorListener errorListener) {
        super(Method.GET, urlForRequest(checklist), null, listener, errorListener);
    }

    @Override
    protected Response<List<ChecklistTaxon>> parseNetworkResponse(NetworkResponse response) {
        Class modelClass;
        try {
            // Any failure here ends the parse early with an UnrecoverableProcessingError and no
            // list.
            modelClass = Class.forName(ChecklistTaxon.class.getName());
        } catch (ClassNotFoundException e) {
            return Response.error(new UnrecoverableProcessingError(e));
        }
        return processResponseAsJsonArrayOfClass(response, modelClass);
    }

    private static String urlForRequest(Checklist checklist) {
        Uri.Builder uriBuilder;

        uriBuilder = uriBuilder(EBirdApiVersion.VERSION_2_0);
        uriBuilder.appendPath("ref");
        uriBuilder.appendPath("checklist");
        uriBuilder.appendPath("detail");
        // appendPath encodes the ID as a single path segment, so a character such as a slash is
        // escaped rather than adding a segment.
        uriBuilder.appendPath(checklist.getChecklistID());
        uriBuilder.appendQueryParameter("fmt", "json");
        return uriBuilder.build().toString();
    }

}

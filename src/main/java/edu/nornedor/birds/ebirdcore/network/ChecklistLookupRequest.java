/*
 * Asks the server which checklists match a point. The constructor turns a Location into a GET URL
 * of the form /v2/ref/checklist/lookup/{lat}/{lng}?thr=25, and parseNetworkResponse maps the reply
 * to a list of Checklist models. While useApi2 is true, the body is wrapped in brackets before
 * parsing, so a single JSON object comes back as a one-element list.
 */
package edu.nornedor.birds.ebirdcore.network;

import android.location.Location;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import edu.nornedor.birds.ebirdcore.errors.UnrecoverableProcessingError;
import edu.nornedor.birds.ebirdcore.models.Checklist;

import java.util.List;
import java.util.Locale;

public class ChecklistLookupRequest extends EBirdJsonArrayRequest<Checklist> {

    /**
     * Chooses the parse path and is read on every parse. No shown code changes it from true.
     */
    private static boolean useApi2 = true;

    public ChecklistLookupRequest(final Location location,
                                  final Response.Listener<List<Checklist>> listener,
                                  final Response.ErrorListener errorListener) {
        super(Method.GET, urlForRequest(location), null, listener, errorListener);
    }

    @Override
    protected Response<List<Checklist>> parseNetworkResponse(NetworkResponse response) {
        Class modelClass;
        try {
            modelClass = Class.forName(Checklist.class.getName());
        } catch (ClassNotFoundException e) {
            // A failed class lookup becomes an UnrecoverableProcessingError rather than a
            // ParseError, and no list is delivered.
            return Response.error(new UnrecoverableProcessingError(e));
        }

        if (useApi2) {
            return processResponseAsJsonArrayOfClassWithAddedBraces(response, modelClass);
        }
        return processResponseAsJsonArrayOfClass(response, modelClass);
    }

    private static String urlForRequest(Location location) {
        Uri.Builder uriBuilder = uriBuilder(EBirdApiVersion.VERSION_2_0);
        uriBuilder.appendPath("ref");
        uriBuilder.appendPath("checklist");
        uriBuilder.appendPath("lookup");
        // Locale.US keeps a period as the decimal separator whatever the device locale, so a
        // latitude of 42.5 becomes 42.5000000000.
        uriBuilder.appendPath(String.format(Locale.US, "%.10f", location.getLatitude()));
        uriBuilder.appendPath(String.format(Locale.US, "%.10f", location.getLongitude()));
        uriBuilder.appendQueryParameter("thr", String.valueOf(25));
        return uriBuilder.build().toString();
    }
}

/*
 * Looks up hotspots near a Location with a GET to /v2/ref/hotspot/geo. The URL carries fmt=json, a
 * distance and the coordinates as query parameters. The JSON array reply is parsed into
 * BirdingLocation models, with debug logging around the class lookup.
 */
package edu.nornedor.birds.ebirdcore.network;

import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebirdcore.errors.UnrecoverableProcessingError;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;

import java.util.List;
import java.util.Locale;

public class HotspotsRequest extends EBirdJsonArrayRequest<BirdingLocation> {
    public HotspotsRequest(final Location location,
                           final Response.Listener<List<BirdingLocation>> listener,
                           final Response.ErrorListener errorListener) {
        super(Method.GET, urlForRequest(location), null, listener, errorListener);
    }

    @Override
    protected Response<List<BirdingLocation>> parseNetworkResponse(NetworkResponse response) {
        Class modelClass;
        Log.d(getClass().getSimpleName(), "parseNetworkResponse: BEGIN");
        try {
            modelClass = Class.forName(BirdingLocation.class.getName());
        } catch (ClassNotFoundException e) {
            // The lookup failure is logged at debug level before it is returned as an
            // UnrecoverableProcessingError.
            Log.d(getClass().getSimpleName(), e.toString());
            return Response.error(new UnrecoverableProcessingError(e));
        }

        Log.d(getClass().getSimpleName(), "parseNetworkResponse: END");
        return processResponseAsJsonArrayOfClass(response, modelClass);
    }

    private static String urlForRequest(Location location) {
        Uri.Builder uriBuilder = uriBuilder(EBirdApiVersion.VERSION_2_0);
        uriBuilder.appendPath("ref");
        uriBuilder.appendPath("hotspot");
        uriBuilder.appendPath("geo");

        uriBuilder.appendQueryParameter("fmt", "json");
        uriBuilder.appendQueryParameter("dist",
                String.valueOf(Double.valueOf(Utilities.milesToKm(10.0)).intValue()));
        // Locale.US keeps a period as the decimal separator, so -33.8688 is sent as -33.8688000000
        // even on a device whose locale uses a comma.
        uriBuilder.appendQueryParameter("lat",
                String.format(Locale.US,"%.10f", location.getLatitude()));
        uriBuilder.appendQueryParameter("lng",
                String.format(Locale.US,"%.10f", location.getLongitude()));

        return uriBuilder.build().toString();
    }
}

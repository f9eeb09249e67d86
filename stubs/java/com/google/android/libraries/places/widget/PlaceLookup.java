/*
 * Part of the stand-in for the Places autocomplete widgets, written for this project (the Places
 * library needs Google's servers and the Play services app). Resolves typed text on the device:
 * "lat,lng" is taken as it stands; other text goes to android.location.Geocoder when the device
 * has one. The answer comes back on the main looper.
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each answer is posted to the main looper as one call to found or failed. The id it builds is the
 * coordinates to six decimals; the library gives a Places place id instead.
 */
final class PlaceLookup {

    interface Answer {
        void found(Place place);

        void failed(Status status);
    }

    private static final Pattern COORDINATES =
            Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");

    private PlaceLookup() {
    }

    static void find(Context context, String text, List<Place.Field> fields, Answer answer) {
        Handler main = new Handler(Looper.getMainLooper());
        String query = text == null ? "" : text.trim();
        Matcher m = COORDINATES.matcher(query);
        if (m.matches()) {
            double lat = Double.parseDouble(m.group(1)), lng = Double.parseDouble(m.group(2));
            if (Math.abs(lat) <= 90 && Math.abs(lng) <= 180) {
                Place place = new Place(fields, String.format(Locale.US, "%.6f,%.6f", lat, lng), query, new LatLng(lat, lng));
                main.post(() -> answer.found(place));
                return;
            }
        }
        if (query.isEmpty() || !Geocoder.isPresent()) {
            main.post(() -> answer.failed(new Status(CommonStatusCodes.ERROR, "No place matches \"" + query + "\"")));
            return;
        }
        Context app = context.getApplicationContext();
        new Thread(() -> {
            Place place = null;
            String error = "No place matches \"" + query + "\"";
            try {
                @SuppressWarnings("deprecation")
                List<Address> found = new Geocoder(app).getFromLocationName(query, 1);
                if (found != null && !found.isEmpty() && found.get(0).hasLatitude() && found.get(0).hasLongitude()) {
                    Address a = found.get(0);
                    String name = a.getFeatureName() != null ? a.getFeatureName() : query;
                    place = new Place(fields, String.format(Locale.US, "%.6f,%.6f", a.getLatitude(), a.getLongitude()),
                            name, new LatLng(a.getLatitude(), a.getLongitude()));
                }
            } catch (IOException | RuntimeException e) {
                error = "Place lookup failed: " + e.getMessage();
            }
            Place result = place;
            Status status = new Status(CommonStatusCodes.ERROR, error);
            main.post(() -> {
                if (result != null) answer.found(result); else answer.failed(status);
            });
        }, "place-lookup").start();
    }
}

/*
 * Part of the stand-in for Play services location, written for this project (the fused location
 * provider needs the Play services app, which Robolectric lacks). The device position is what the
 * system property stub.location says: "lat,lng" or "lat,lng,accuracyMeters" (accuracy 5 m when
 * left out). Unset or blank: there is no fix. Read at each request, so a test may move the device.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.SystemClock;

public final class StubLocationFix {

    public static final String PROPERTY = "stub.location";

    private StubLocationFix() {
    }

    /** The fix now, from the given provider, or null when stub.location is unset. */
    public static Location current(String provider) {
        String value = System.getProperty(PROPERTY);
        if (value == null || value.trim().isEmpty()) return null;
        String[] parts = value.trim().split("\\s*,\\s*");
        if (parts.length < 2 || parts.length > 3) {
            throw new IllegalArgumentException(PROPERTY + " must be \"lat,lng\" or \"lat,lng,accuracyMeters\": " + value);
        }
        Location fix = new Location(provider);
        fix.setLatitude(Double.parseDouble(parts[0]));
        fix.setLongitude(Double.parseDouble(parts[1]));
        fix.setAccuracy(parts.length == 3 ? Float.parseFloat(parts[2]) : 5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }
}

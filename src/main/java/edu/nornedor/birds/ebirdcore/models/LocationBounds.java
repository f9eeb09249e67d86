/*
 * A latitude/longitude box given by its northeast and southwest corners, used to query the
 * locations inside a map region or around a point.
 */
package edu.nornedor.birds.ebirdcore.models;

import android.location.Location;

/**
 * When the box spans the 180th meridian its southwest longitude is greater than its northeast
 * longitude, and a longitude is inside when it lies east of the southwest corner or west of the
 * northeast corner.
 */
public class LocationBounds {

    private static final double EARTH_RADIUS_MILES = 3958.8;

    private final Location northeastBounds;

    private final Location southwestBounds;

    public LocationBounds(Location northeast, Location southwest) {
        this.northeastBounds = northeast;
        this.southwestBounds = southwest;
    }

    /**
     * The box reaching distanceMiles north, south, east and west of center. Latitudes stop at the
     * poles and longitudes wrap into -180 to 180, so a box near the antimeridian spans it.
     */
    public LocationBounds(Location center, double distanceMiles) {
        double latDelta = Math.toDegrees(distanceMiles / EARTH_RADIUS_MILES);
        double cosLat = Math.cos(Math.toRadians(center.getLatitude()));
        // Near a pole a small distance covers every longitude.
        double lonDelta = cosLat > 1e-9 ? Math.toDegrees(distanceMiles / (EARTH_RADIUS_MILES * cosLat)) : 180.0;
        if (lonDelta >= 180.0) {
            northeastBounds = location(Math.min(90.0, center.getLatitude() + latDelta), 180.0);
            southwestBounds = location(Math.max(-90.0, center.getLatitude() - latDelta), -180.0);
        } else {
            northeastBounds = location(Math.min(90.0, center.getLatitude() + latDelta),
                    wrapLongitude(center.getLongitude() + lonDelta));
            southwestBounds = location(Math.max(-90.0, center.getLatitude() - latDelta),
                    wrapLongitude(center.getLongitude() - lonDelta));
        }
    }

    public Location getNortheastBounds() {
        return northeastBounds;
    }

    public Location getSouthwestBounds() {
        return southwestBounds;
    }

    public boolean contains180DegreeMeridian() {
        return southwestBounds.getLongitude() > northeastBounds.getLongitude();
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static double wrapLongitude(double longitude) {
        double wrapped = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        // 180 itself is kept rather than turned into -180.
        return (wrapped == -180.0 && longitude > 0) ? 180.0 : wrapped;
    }
}

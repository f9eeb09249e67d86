/*
 * Stand-in for com.google.maps.android.SphericalUtil of android-maps-utils, written for this
 * project: the library is built on Play services maps, which need the Play services app. Great
 * circle math on a sphere of the library's radius (6371009 m), for the members the code calls.
 */
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public final class SphericalUtil {

    static final double EARTH_RADIUS = 6371009.0;

    private SphericalUtil() {
    }

    /** Central angle between two points, in radians (haversine). */
    static double angleBetween(double lat1, double lng1, double lat2, double lng2) {
        double sinLat = Math.sin((lat2 - lat1) / 2), sinLng = Math.sin((lng2 - lng1) / 2);
        double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLng * sinLng;
        return 2 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /** Initial bearing from the first point to the second, in radians clockwise from north. */
    static double heading(double lat1, double lng1, double lat2, double lng2) {
        double dLng = lng2 - lng1;
        return Math.atan2(Math.sin(dLng) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng));
    }

    /** Distance in metres along the great circle. */
    public static double computeDistanceBetween(LatLng from, LatLng to) {
        return EARTH_RADIUS * angleBetween(Math.toRadians(from.latitude), Math.toRadians(from.longitude),
                Math.toRadians(to.latitude), Math.toRadians(to.longitude));
    }

    /** Length in metres of a path of great circle segments; 0 for fewer than two points. */
    public static double computeLength(List<LatLng> path) {
        double length = 0;
        for (int i = 1; i < path.size(); i++) length += computeDistanceBetween(path.get(i - 1), path.get(i));
        return length;
    }

    /** The point reached going distance metres from from, starting on heading degrees from north. */
    public static LatLng computeOffset(LatLng from, double distance, double heading) {
        double d = distance / EARTH_RADIUS, h = Math.toRadians(heading);
        double lat = Math.toRadians(from.latitude), lng = Math.toRadians(from.longitude);
        double sinLat2 = Math.sin(lat) * Math.cos(d) + Math.cos(lat) * Math.sin(d) * Math.cos(h);
        double lat2 = Math.asin(Math.max(-1, Math.min(1, sinLat2)));
        double lng2 = lng + Math.atan2(Math.sin(h) * Math.sin(d) * Math.cos(lat), Math.cos(d) - Math.sin(lat) * sinLat2);
        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lng2));
    }
}

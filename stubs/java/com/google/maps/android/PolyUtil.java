/*
 * Stand-in for com.google.maps.android.PolyUtil of android-maps-utils, written for this project:
 * the library is built on Play services maps, which need the Play services app. For the members
 * the code calls:
 * - containsLocation: a ray from the point due north, counting the polygon edges it crosses (the
 *   polygon is closed, last point to first). Edges are great circle arcs when geodesic, else rhumb
 *   lines (straight on the Mercator map). Polygons around a pole are not handled.
 * - isLocationOnEdge / isLocationOnPath: whether the point is within tolerance metres of a
 *   segment of the closed polygon / open path. Distances to segments are measured across the
 *   great circle (cross-track and along-track); for a rhumb segment this differs from the library
 *   only on long segments far from the equator.
 */
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public final class PolyUtil {

    private PolyUtil() {
    }

    public static boolean containsLocation(LatLng point, List<LatLng> polygon, boolean geodesic) {
        return containsLocation(point.latitude, point.longitude, polygon, geodesic);
    }

    public static boolean containsLocation(double latitude, double longitude, List<LatLng> polygon, boolean geodesic) {
        int n = polygon.size();
        if (n == 0) return false;
        boolean inside = false;
        LatLng prev = polygon.get(n - 1);
        for (LatLng next : polygon) {
            double l1 = wrap(prev.longitude - longitude), l2 = wrap(next.longitude - longitude);
            // the edge crosses the point's meridian (not its opposite meridian)
            if ((l1 > 0) != (l2 > 0) && Math.abs(l2 - l1) < 180) {
                double crossLat = geodesic
                        ? greatCircleLatitudeAtZero(prev.latitude, l1, next.latitude, l2)
                        : rhumbLatitudeAtZero(prev.latitude, l1, next.latitude, l2);
                if (crossLat > latitude) inside = !inside;
            }
            prev = next;
        }
        return inside;
    }

    /** Longitude difference wrapped to (-180, 180]. */
    private static double wrap(double lng) {
        double w = ((lng + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        return w == -180.0 ? 180.0 : w;
    }

    /** Latitude (degrees) at relative longitude 0 of the great circle through two points. */
    private static double greatCircleLatitudeAtZero(double lat1, double lng1, double lat2, double lng2) {
        double t1 = Math.tan(Math.toRadians(lat1)), t2 = Math.tan(Math.toRadians(lat2));
        double a1 = Math.toRadians(lng1), a2 = Math.toRadians(lng2);
        return Math.toDegrees(Math.atan((t1 * Math.sin(a2) - t2 * Math.sin(a1)) / Math.sin(a2 - a1)));
    }

    /** Latitude (degrees) at relative longitude 0 of the rhumb line through two points. */
    private static double rhumbLatitudeAtZero(double lat1, double lng1, double lat2, double lng2) {
        double y1 = mercator(lat1), y2 = mercator(lat2);
        double y = y1 + (y2 - y1) * (0 - lng1) / (lng2 - lng1);
        return Math.toDegrees(2 * Math.atan(Math.exp(y)) - Math.PI / 2);
    }

    private static double mercator(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    public static boolean isLocationOnEdge(LatLng point, List<LatLng> polygon, boolean geodesic, double tolerance) {
        return onSegments(point, polygon, true, tolerance);
    }

    public static boolean isLocationOnPath(LatLng point, List<LatLng> polyline, boolean geodesic, double tolerance) {
        return onSegments(point, polyline, false, tolerance);
    }

    private static boolean onSegments(LatLng point, List<LatLng> points, boolean closed, double tolerance) {
        int n = points.size();
        if (n == 0) return false;
        if (n == 1) return SphericalUtil.computeDistanceBetween(point, points.get(0)) <= tolerance;
        for (int i = closed ? 0 : 1; i < n; i++) {
            LatLng a = points.get(i == 0 ? n - 1 : i - 1), b = points.get(i);
            if (distanceToSegment(point, a, b) <= tolerance) return true;
        }
        return false;
    }

    /** Metres from p to the great circle segment a-b. */
    private static double distanceToSegment(LatLng p, LatLng a, LatLng b) {
        double R = SphericalUtil.EARTH_RADIUS;
        double pLat = Math.toRadians(p.latitude), pLng = Math.toRadians(p.longitude);
        double aLat = Math.toRadians(a.latitude), aLng = Math.toRadians(a.longitude);
        double bLat = Math.toRadians(b.latitude), bLng = Math.toRadians(b.longitude);
        double ab = SphericalUtil.angleBetween(aLat, aLng, bLat, bLng);
        double ap = SphericalUtil.angleBetween(aLat, aLng, pLat, pLng);
        if (ab == 0) return R * ap;
        double bp = SphericalUtil.angleBetween(bLat, bLng, pLat, pLng);
        double dHeading = SphericalUtil.heading(aLat, aLng, pLat, pLng) - SphericalUtil.heading(aLat, aLng, bLat, bLng);
        double crossTrack = Math.asin(Math.max(-1, Math.min(1, Math.sin(ap) * Math.sin(dHeading))));
        double alongTrack = Math.cos(dHeading) < 0 ? -1
                : Math.acos(Math.max(-1, Math.min(1, Math.cos(ap) / Math.cos(crossTrack))));
        if (alongTrack >= 0 && alongTrack <= ab) return R * Math.abs(crossTrack);
        return R * Math.min(ap, bp);
    }
}

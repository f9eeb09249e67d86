/*
 * Maps coordinates onto a grid of 5-arc-minute cells. getPentadId and getPentadPolygon both work
 * on absolute latitude and longitude, rounding down to the cell's corner nearest the equator and
 * prime meridian, and then restore the signs per hemisphere. getPentadsNear walks every grid cell
 * in a box around a point, keeps the cells whose centres lie within the radius, and builds each
 * PentadCell by passing that centre to both helpers.
 */
package edu.nornedor.birds.ebird.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PentadUtils {

    /**
     * 5 / 60 = 0.08333... degrees, the side length of one cell.
     */
    public static final double PENTAD_DEGREES = 5.0 / 60.0; // 5 minutes as decimal degrees

    /**
     * One grid cell: its ID text, its closed five-point outline and its centre, all set once
     * through final fields.
     */
    public static class PentadCell {
        public final String id;
        public final List<LatLng> polygon;
        public final LatLng center;

        PentadCell(String id, List<LatLng> polygon, LatLng center) {
            this.id = id;
            this.polygon = polygon;
            this.center = center;
        }
    }

    /**
     * Returns the pentad ID string for a given lat/lng.
     * Format: lat degrees, lat minutes, hemisphere character, lng degrees, lng minutes
     * (each number zero-padded to at least 2 digits).
     */
    public static String getPentadId(double lat, double lng) {
        double absLat = Math.abs(lat);
        double absLng = Math.abs(lng);
        int latDeg = (int) Math.floor(absLat);
        int lngDeg = (int) Math.floor(absLng);
        // The minutes are rounded down to a multiple of 5, giving 0, 5, ... 55. Example: lat
        // -33.95 gives latDeg 33 and 0.95 * 60 = 57 minutes, which becomes 55; lng 18.47 gives 18
        // and 28.2 minutes, which becomes 25, so the ID is "3355_1825".
        int latPentad = (int) (Math.floor((absLat - latDeg) * 60.0 / 5.0) * 5);
        int lngPentad = (int) (Math.floor((absLng - lngDeg) * 60.0 / 5.0) * 5);
        char hemisphere;
        // Latitude 0 or longitude 0 falls into the southern or western branch here, as it does
        // in getPentadPolygon.
        if (lat > 0 && lng > 0) hemisphere = 99; // 'c' - NE
        else if (lat > 0 && lng <= 0) hemisphere = 98; // 'b' - NW
        else if (lat <= 0 && lng > 0) hemisphere = 95; // '_' - SE
        else hemisphere = 97; // 'a' - SW

        return String.format("%02d%02d%c%02d%02d", latDeg, latPentad, hemisphere, lngDeg, lngPentad);
    }

    /**
     * Returns the corner LatLng points for a pentad polygon as a closed loop.
     */
    public static List<LatLng> getPentadPolygon(double lat, double lng) {
        double absLat = Math.abs(lat);
        double absLng = Math.abs(lng);
        int latDeg = (int) Math.floor(absLat);
        int lngDeg = (int) Math.floor(absLng);

        // The base is the cell corner nearest zero in absolute terms; for lat -33.95 it is 33 +
        // 55/60 = 33.9167.
        double baseLat = latDeg + (int) (Math.floor((absLat - latDeg) * 60.0 / 5.0) * 5) / 60.0;
        double baseLng = lngDeg + (int) (Math.floor((absLng - lngDeg) * 60.0 / 5.0) * 5) / 60.0;

        double southLat, northLat, westLng, eastLng;

        if (lat > 0) {
            southLat = baseLat;
            northLat = baseLat + PENTAD_DEGREES;
        } else {
            // South of the equator the base is the northern edge, so the cell extends one step
            // further from zero: for lat -33.95 the south edge is -34.0 and the north edge is
            // -33.9167.
            southLat = -(baseLat + PENTAD_DEGREES);
            northLat = -baseLat;
        }
        if (lng > 0) {
            westLng = baseLng;
            eastLng = baseLng + PENTAD_DEGREES;
        } else {
            westLng = -(baseLng + PENTAD_DEGREES);
            eastLng = -baseLng;
        }

        List<LatLng> polygon = new ArrayList<>();
        // The points run north-west, north-east, south-east, south-west, and then north-west
        // again, five points in all.
        polygon.add(new LatLng(northLat, westLng));
        polygon.add(new LatLng(northLat, eastLng));
        polygon.add(new LatLng(southLat, eastLng));
        polygon.add(new LatLng(southLat, westLng));
        polygon.add(new LatLng(northLat, westLng)); // close the polygon
        return polygon;
    }

    /**
     * Returns all pentads whose center falls within the given radius (km) of (lat, lng).
     */
    public static List<PentadCell> getPentadsNear(double lat, double lng, double radiusKm) {
        // Convert radius to degrees (approximate)
        double latDelta = radiusKm / 111.0;
        // A degree of latitude is treated as 111 km, and degrees of longitude shrink with
        // cos(lat). For example, 11.1 km at lat 60 gives latDelta 0.1 and lngDelta 0.2.
        double lngDelta = radiusKm / (111.0 * Math.cos(Math.toRadians(lat)));

        // The box edges are moved outward to whole multiples of the cell size, so the loops below
        // step exactly along cell boundaries.
        double minLat = Math.floor((lat - latDelta) / PENTAD_DEGREES) * PENTAD_DEGREES;
        double maxLat = Math.ceil((lat + latDelta) / PENTAD_DEGREES) * PENTAD_DEGREES;
        double minLng = Math.floor((lng - lngDelta) / PENTAD_DEGREES) * PENTAD_DEGREES;
        double maxLng = Math.ceil((lng + lngDelta) / PENTAD_DEGREES) * PENTAD_DEGREES;

        List<PentadCell> pentads = new ArrayList<>();

        Location centerLoc = new Location("");
        centerLoc.setLatitude(lat);
        centerLoc.setLongitude(lng);

        for (double cellLat = minLat; cellLat < maxLat; cellLat += PENTAD_DEGREES) {
            for (double cellLng = minLng; cellLng < maxLng; cellLng += PENTAD_DEGREES) {
                double centerCellLat = cellLat + PENTAD_DEGREES / 2.0;
                double centerCellLng = cellLng + PENTAD_DEGREES / 2.0;

                Location cellLoc = new Location("");
                cellLoc.setLatitude(centerCellLat);
                cellLoc.setLongitude(centerCellLng);
                // distanceTo returns metres, so the value is divided by 1000 to compare in km; a
                // centre exactly on the radius is excluded.
                double distKm = centerLoc.distanceTo(cellLoc) / 1000.0;

                if (distKm < radiusKm) {
                    // The centre lies strictly inside the cell, so the rounding down in both
                    // helpers lands on this cell and not on a neighbouring one.
                    String id = getPentadId(centerCellLat, centerCellLng);
                    List<LatLng> polygon = getPentadPolygon(centerCellLat, centerCellLng);
                    LatLng center = new LatLng(centerCellLat, centerCellLng);
                    pentads.add(new PentadCell(id, polygon, center));
                }
            }
        }
        return pentads;
    }
}

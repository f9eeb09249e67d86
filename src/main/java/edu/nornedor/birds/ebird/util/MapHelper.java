/*
 * Map drawing helpers: the shading that dims everything outside a search radius.
 */
package edu.nornedor.birds.ebird.util;

import android.content.Context;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import edu.nornedor.birds.ebird.R;

import java.util.ArrayList;
import java.util.List;

public class MapHelper {

    private static final double EARTH_RADIUS_KM = 6371.0088;
    private static final int CIRCLE_POINTS = 72;

    /**
     * A polygon that covers the whole map with a circular hole of the given radius around the
     * centre, so the searched area stays clear and the rest is dimmed.
     *
     * @param radiusKm radius of the hole in kilometres
     */
    public static PolygonOptions createPolygonWithCircle(Context context, LatLng center, double radiusKm) {
        List<LatLng> world = new ArrayList<>();
        world.add(new LatLng(85, -180));
        world.add(new LatLng(85, 0));
        world.add(new LatLng(85, 179.99));
        world.add(new LatLng(-85, 179.99));
        world.add(new LatLng(-85, 0));
        world.add(new LatLng(-85, -180));

        int outline = ContextCompat.getColor(context, R.color.base_color_primary_default);
        int shade = ColorUtils.setAlphaComponent(
                ContextCompat.getColor(context, R.color.base_color_outline_darkest), 0x40);

        return new PolygonOptions()
                .addAll(world)
                .addHole(circle(center, radiusKm))
                .fillColor(shade)
                .strokeColor(outline)
                .strokeWidth(3f);
    }

    /**
     * Points of a geodesic circle: the destination of each bearing at the radius on a sphere.
     */
    private static List<LatLng> circle(LatLng center, double radiusKm) {
        double angular = radiusKm / EARTH_RADIUS_KM;
        double lat = Math.toRadians(center.latitude);
        double lng = Math.toRadians(center.longitude);
        List<LatLng> points = new ArrayList<>(CIRCLE_POINTS);
        for (int i = 0; i < CIRCLE_POINTS; i++) {
            double bearing = 2 * Math.PI * i / CIRCLE_POINTS;
            double pointLat = Math.asin(Math.sin(lat) * Math.cos(angular)
                    + Math.cos(lat) * Math.sin(angular) * Math.cos(bearing));
            double pointLng = lng + Math.atan2(Math.sin(bearing) * Math.sin(angular) * Math.cos(lat),
                    Math.cos(angular) - Math.sin(lat) * Math.sin(pointLat));
            points.add(new LatLng(Math.toDegrees(pointLat), Math.toDegrees(pointLng)));
        }
        return points;
    }
}

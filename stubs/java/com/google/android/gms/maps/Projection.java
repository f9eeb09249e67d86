/*
 * Stand-in for com.google.android.gms.maps.Projection of Play services maps, written for this
 * project (the library needs the Play services app). Web Mercator, as the library projects: the
 * world is 256 dp wide at zoom 0 and doubles with each zoom level; the camera target sits at the
 * centre of the map view less its padding. The projection is fixed when getProjection() is called.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final double worldPx;
    private final double centreX, centreY;
    private final double targetX, targetY;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.width = width;
        this.height = height;
        worldPx = worldSize(camera.zoom, density);
        centreX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        centreY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
        targetX = x(camera.target.longitude);
        targetY = y(camera.target.latitude);
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** Mercator x of a longitude, 0..1 across the world. */
    static double mercatorX(double lng) {
        return (lng + 180.0) / 360.0;
    }

    /** Mercator y of a latitude, 0 at the top (about 85.05 N) to 1 at the bottom. */
    static double mercatorY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }

    private double x(double lng) {
        return mercatorX(lng) * worldPx;
    }

    private double y(double lat) {
        return mercatorY(lat) * worldPx;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - targetX;
        // take the shorter way round the world
        if (dx > worldPx / 2) dx -= worldPx;
        if (dx < -worldPx / 2) dx += worldPx;
        return new Point((int) Math.round(centreX + dx), (int) Math.round(centreY + y(location.latitude) - targetY));
    }

    public LatLng fromScreenLocation(Point point) {
        double mx = (targetX + point.x - centreX) / worldPx;
        double my = (targetY + point.y - centreY) / worldPx;
        return new LatLng(latitudeOf(Math.max(0, Math.min(1, my))), mx * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLngBounds bounds = new LatLngBounds(nearLeft, farRight);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}

/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory of Play services maps, written for
 * this project (the library needs the Play services app). newLatLngBounds fits the bounds into the
 * map view less the padding, as the library does (the largest zoom at which they fit, centred).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(target, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(target, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((c, w, h, d) -> fit(bounds, w, h, padding, d));
    }

    static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double x0 = Projection.mercatorX(bounds.southwest.longitude);
        double x1 = Projection.mercatorX(bounds.northeast.longitude);
        if (x1 < x0) x1 += 1.0; // across the antimeridian
        double yTop = Projection.mercatorY(bounds.northeast.latitude);
        double yBottom = Projection.mercatorY(bounds.southwest.latitude);
        LatLng centre = new LatLng(Projection.latitudeOf((yTop + yBottom) / 2), (x0 + x1) / 2 * 360.0 - 180.0);
        double spanX = x1 - x0, spanY = yBottom - yTop;
        double room = Math.max(1, width - 2 * padding), roomY = Math.max(1, height - 2 * padding);
        double zoom = 21;
        if (spanX > 0) zoom = Math.min(zoom, log2(room / (256.0 * density * spanX)));
        if (spanY > 0) zoom = Math.min(zoom, log2(roomY / (256.0 * density * spanY)));
        return new CameraPosition(centre, (float) Math.max(2, zoom), 0f, 0f);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}

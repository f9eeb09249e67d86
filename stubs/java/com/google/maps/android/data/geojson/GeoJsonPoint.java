/*
 * Stand-in for com.google.maps.android.data.geojson.GeoJsonPoint of android-maps-utils, written
 * for this project (the library is built on Play services maps, which need the Play services app).
 */
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Geometry;

public class GeoJsonPoint implements Geometry<LatLng> {

    private final LatLng coordinates;

    public GeoJsonPoint(LatLng coordinates) {
        if (coordinates == null) throw new IllegalArgumentException("Coordinates cannot be null");
        this.coordinates = coordinates;
    }

    @Override
    public String getGeometryType() {
        return "Point";
    }

    @Override
    public LatLng getGeometryObject() {
        return coordinates;
    }

    public LatLng getCoordinates() {
        return coordinates;
    }

    @Override
    public String toString() {
        return "Point{coordinates=" + coordinates + "}";
    }
}

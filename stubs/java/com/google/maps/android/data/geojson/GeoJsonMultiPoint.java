/*
 * Stand-in for com.google.maps.android.data.geojson.GeoJsonMultiPoint of android-maps-utils, written
 * for this project (the library is built on Play services maps, which need the Play services app).
 */
package com.google.maps.android.data.geojson;

import com.google.maps.android.data.Geometry;

import java.util.List;

public class GeoJsonMultiPoint implements Geometry<List<GeoJsonPoint>> {

    private final List<GeoJsonPoint> points;

    public GeoJsonMultiPoint(List<GeoJsonPoint> points) {
        if (points == null) throw new IllegalArgumentException("Geometries cannot be null");
        this.points = points;
    }

    @Override
    public String getGeometryType() {
        return "MultiPoint";
    }

    @Override
    public List<GeoJsonPoint> getGeometryObject() {
        return points;
    }

    public List<GeoJsonPoint> getPoints() {
        return points;
    }

    @Override
    public String toString() {
        return "MultiPoint{points=" + points + "}";
    }
}

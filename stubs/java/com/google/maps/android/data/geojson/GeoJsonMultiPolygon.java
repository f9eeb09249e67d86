/*
 * Stand-in for com.google.maps.android.data.geojson.GeoJsonMultiPolygon of android-maps-utils, written
 * for this project (the library is built on Play services maps, which need the Play services app).
 */
package com.google.maps.android.data.geojson;

import com.google.maps.android.data.Geometry;

import java.util.List;

public class GeoJsonMultiPolygon implements Geometry<List<GeoJsonPolygon>> {

    private final List<GeoJsonPolygon> polygons;

    public GeoJsonMultiPolygon(List<GeoJsonPolygon> polygons) {
        if (polygons == null) throw new IllegalArgumentException("Geometries cannot be null");
        this.polygons = polygons;
    }

    @Override
    public String getGeometryType() {
        return "MultiPolygon";
    }

    @Override
    public List<GeoJsonPolygon> getGeometryObject() {
        return polygons;
    }

    public List<GeoJsonPolygon> getPolygons() {
        return polygons;
    }

    @Override
    public String toString() {
        return "MultiPolygon{polygons=" + polygons + "}";
    }
}

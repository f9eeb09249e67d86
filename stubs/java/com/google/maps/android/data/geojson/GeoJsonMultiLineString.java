/*
 * Stand-in for com.google.maps.android.data.geojson.GeoJsonMultiLineString of android-maps-utils, written
 * for this project (the library is built on Play services maps, which need the Play services app).
 */
package com.google.maps.android.data.geojson;

import com.google.maps.android.data.Geometry;

import java.util.List;

public class GeoJsonMultiLineString implements Geometry<List<GeoJsonLineString>> {

    private final List<GeoJsonLineString> lineStrings;

    public GeoJsonMultiLineString(List<GeoJsonLineString> lineStrings) {
        if (lineStrings == null) throw new IllegalArgumentException("Geometries cannot be null");
        this.lineStrings = lineStrings;
    }

    @Override
    public String getGeometryType() {
        return "MultiLineString";
    }

    @Override
    public List<GeoJsonLineString> getGeometryObject() {
        return lineStrings;
    }

    public List<GeoJsonLineString> getLineStrings() {
        return lineStrings;
    }

    @Override
    public String toString() {
        return "MultiLineString{lineStrings=" + lineStrings + "}";
    }
}

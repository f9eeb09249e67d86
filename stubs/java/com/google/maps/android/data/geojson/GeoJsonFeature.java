/*
 * Stand-in for com.google.maps.android.data.geojson.GeoJsonFeature of android-maps-utils, written
 * for this project (the library is built on Play services maps, which need the Play services app):
 * a GeoJSON feature's id, geometry (null when it has none or of a type not read) and properties,
 * kept as strings as the library keeps them.
 */
package com.google.maps.android.data.geojson;

import com.google.maps.android.data.Geometry;

import java.util.Map;

public class GeoJsonFeature {

    private final Geometry geometry;
    private final String id;
    private final Map<String, String> properties;

    public GeoJsonFeature(Geometry geometry, String id, Map<String, String> properties) {
        this.geometry = geometry;
        this.id = id;
        this.properties = properties;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public String getProperty(String property) {
        return properties.get(property);
    }

    @Override
    public String toString() {
        return "Feature{id=" + id + ", geometry=" + geometry + ", properties=" + properties + "}";
    }
}

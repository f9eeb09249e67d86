/*
 * Stand-in for com.google.maps.android.data.geojson.GeoJsonPolygon of android-maps-utils, written
 * for this project (the library is built on Play services maps, which need the Play services app).
 * Rings as in GeoJSON: the first is the outer boundary, the others are holes.
 */
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Geometry;

import java.util.List;

public class GeoJsonPolygon implements Geometry<List<? extends List<LatLng>>> {

    private final List<? extends List<LatLng>> coordinates;

    public GeoJsonPolygon(List<? extends List<LatLng>> coordinates) {
        if (coordinates == null) throw new IllegalArgumentException("Coordinates cannot be null");
        this.coordinates = coordinates;
    }

    @Override
    public String getGeometryType() {
        return "Polygon";
    }

    @Override
    public List<? extends List<LatLng>> getGeometryObject() {
        return coordinates;
    }

    public List<? extends List<LatLng>> getCoordinates() {
        return coordinates;
    }

    @Override
    public String toString() {
        return "Polygon{coordinates=" + coordinates + "}";
    }
}

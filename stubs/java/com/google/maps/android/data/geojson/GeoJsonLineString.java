/*
 * Stand-in for com.google.maps.android.data.geojson.GeoJsonLineString of android-maps-utils,
 * written for this project (the library is built on Play services maps, which need the Play
 * services app).
 */
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Geometry;

import java.util.List;

public class GeoJsonLineString implements Geometry<List<LatLng>> {

    private final List<LatLng> coordinates;

    public GeoJsonLineString(List<LatLng> coordinates) {
        if (coordinates == null) throw new IllegalArgumentException("Coordinates cannot be null");
        this.coordinates = coordinates;
    }

    @Override
    public String getGeometryType() {
        return "LineString";
    }

    @Override
    public List<LatLng> getGeometryObject() {
        return coordinates;
    }

    public List<LatLng> getCoordinates() {
        return coordinates;
    }

    @Override
    public String toString() {
        return "LineString{coordinates=" + coordinates + "}";
    }
}

/*
 * Stand-in for com.google.maps.android.data.Geometry of android-maps-utils, written for this
 * project (the library is built on Play services maps, which need the Play services app).
 */
package com.google.maps.android.data;

public interface Geometry<T> {

    /** The GeoJSON type name, such as "Point" or "MultiPolygon". */
    String getGeometryType();

    T getGeometryObject();
}

/*
 * Stand-in for com.google.maps.android.data.geojson.GeoJsonLayer of android-maps-utils, written
 * for this project (the library is built on Play services maps, which need the Play services app).
 * Parses a GeoJSON object as the library does: a FeatureCollection, a single Feature or a bare
 * geometry (Point, MultiPoint, LineString, MultiLineString, Polygon, MultiPolygon; positions are
 * [longitude, latitude]). A feature whose geometry is missing, invalid or of another type keeps a
 * null geometry. The code only reads the features and never draws a layer, so the map it is given
 * is not kept.
 */
package com.google.maps.android.data.geojson;

import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Geometry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parses the whole object in the constructor into a feature list, which getFeatures hands out
 * read-only. Nothing is drawn, and the library's addLayerToMap and removeLayerFromMap have no
 * counterpart here.
 */
public class GeoJsonLayer {

    private static final String TAG = "GeoJsonLayer";

    private final List<GeoJsonFeature> features = new ArrayList<>();

    public GeoJsonLayer(GoogleMap map, JSONObject geoJsonFile) {
        if (geoJsonFile == null) throw new IllegalArgumentException("GeoJSON file cannot be null");
        parse(geoJsonFile);
    }

    public Iterable<GeoJsonFeature> getFeatures() {
        return Collections.unmodifiableList(features);
    }

    private void parse(JSONObject json) {
        String type = json.optString("type");
        if ("FeatureCollection".equals(type)) {
            JSONArray list = json.optJSONArray("features");
            if (list == null) {
                Log.w(TAG, "FeatureCollection without a features array");
                return;
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject f = list.optJSONObject(i);
                if (f != null && "Feature".equals(f.optString("type"))) features.add(feature(f));
            }
        } else if ("Feature".equals(type)) {
            features.add(feature(json));
        } else {
            Geometry g = geometry(json);
            if (g != null) features.add(new GeoJsonFeature(g, null, new HashMap<>()));
        }
    }

    private static GeoJsonFeature feature(JSONObject f) {
        Map<String, String> properties = new HashMap<>();
        JSONObject props = f.optJSONObject("properties");
        if (props != null) {
            for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
                String key = keys.next();
                properties.put(key, props.isNull(key) ? null : props.optString(key));
            }
        }
        String id = f.has("id") && !f.isNull("id") ? f.optString("id") : null;
        JSONObject g = f.optJSONObject("geometry");
        return new GeoJsonFeature(g == null ? null : geometry(g), id, properties);
    }

    private static Geometry geometry(JSONObject g) {
        String type = g.optString("type");
        try {
            JSONArray c = g.getJSONArray("coordinates");
            switch (type) {
                case "Point":
                    return new GeoJsonPoint(position(c));
                case "MultiPoint": {
                    List<GeoJsonPoint> points = new ArrayList<>();
                    for (int i = 0; i < c.length(); i++) points.add(new GeoJsonPoint(position(c.getJSONArray(i))));
                    return new GeoJsonMultiPoint(points);
                }
                case "LineString":
                    return new GeoJsonLineString(positions(c));
                case "MultiLineString": {
                    List<GeoJsonLineString> lines = new ArrayList<>();
                    for (int i = 0; i < c.length(); i++) lines.add(new GeoJsonLineString(positions(c.getJSONArray(i))));
                    return new GeoJsonMultiLineString(lines);
                }
                case "Polygon":
                    return new GeoJsonPolygon(rings(c));
                case "MultiPolygon": {
                    List<GeoJsonPolygon> polygons = new ArrayList<>();
                    for (int i = 0; i < c.length(); i++) polygons.add(new GeoJsonPolygon(rings(c.getJSONArray(i))));
                    return new GeoJsonMultiPolygon(polygons);
                }
                default:
                    // A GeometryCollection lands here and gets a null geometry, whereas the
                    // library reads it as a GeoJsonGeometryCollection.
                    Log.w(TAG, "geometry type not read: " + type);
                    return null;
            }
        } catch (JSONException e) {
            Log.w(TAG, "invalid " + type + " geometry: " + e.getMessage());
            return null;
        }
    }

    private static LatLng position(JSONArray p) throws JSONException {
        return new LatLng(p.getDouble(1), p.getDouble(0));
    }

    private static List<LatLng> positions(JSONArray list) throws JSONException {
        List<LatLng> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) out.add(position(list.getJSONArray(i)));
        return out;
    }

    private static List<List<LatLng>> rings(JSONArray list) throws JSONException {
        List<List<LatLng>> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) out.add(positions(list.getJSONArray(i)));
        return out;
    }
}

/*
 * Stand-in for com.google.android.gms.maps.model.Polygon of Play services maps, written for this
 * project (the library needs the Play services app): a polygon kept by the stand-in GoogleMap.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final Runnable onRemove;
    private final List<LatLng> points;
    private final List<List<LatLng>> holes;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;
    private boolean removed;
    private boolean clickable;

    /** Made by the stand-in GoogleMap; onRemove takes the polygon off that map. */
    public Polygon(PolygonOptions options, Runnable onRemove) {
        this.onRemove = onRemove;
        points = new ArrayList<>(options.getPoints());
        holes = new ArrayList<>(options.getHoles());
        strokeWidth = options.getStrokeWidth();
        strokeColor = options.getStrokeColor();
        fillColor = options.getFillColor();
    }

    public void remove() {
        if (removed) return;
        removed = true;
        onRemove.run();
    }

    /** Whether a tap on the polygon is its own click rather than the map's (the stand-in map reports neither). */
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public List<List<LatLng>> getHoles() {
        return new ArrayList<>(holes);
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}

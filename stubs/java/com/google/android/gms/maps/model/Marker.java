/*
 * Stand-in for com.google.android.gms.maps.model.Marker of Play services maps, written for this
 * project (the library needs the Play services app): a marker kept by the stand-in GoogleMap, with
 * what the code set on it; remove() takes it off its map.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final Runnable onRemove;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private float zIndex;
    private boolean removed;

    /** Made by the stand-in GoogleMap; onRemove takes the marker off that map. */
    public Marker(MarkerOptions options, Runnable onRemove) {
        if (options.getPosition() == null) throw new IllegalArgumentException("a marker needs a position");
        this.onRemove = onRemove;
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
    }

    public void remove() {
        if (removed) return;
        removed = true;
        onRemove.run();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) throw new IllegalArgumentException("latlng cannot be null");
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    @Override
    public String toString() {
        return "Marker{" + position + (title != null ? " '" + title + "'" : "") + "}";
    }
}

/*
 * Stand-in for com.google.android.gms.maps.model.Marker of Play services maps, written for this
 * project (the library needs the Play services app): a marker kept by the stand-in GoogleMap, with
 * what the code set on it; remove() takes it off its map.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final String id;
    private final Runnable onRemove;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float alpha;
    private float zIndex;
    private boolean visible;
    private boolean draggable;
    private Object tag;
    private boolean infoWindowShown;
    private boolean removed;

    /** Made by the stand-in GoogleMap; onRemove takes the marker off that map. */
    public Marker(String id, MarkerOptions options, Runnable onRemove) {
        if (options.getPosition() == null) throw new IllegalArgumentException("a marker needs a position");
        this.id = id;
        this.onRemove = onRemove;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        alpha = options.getAlpha();
        zIndex = options.getZIndex();
        visible = options.isVisible();
        draggable = options.isDraggable();
    }

    public String getId() {
        return id;
    }

    public void remove() {
        if (removed) return;
        removed = true;
        infoWindowShown = false;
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

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) infoWindowShown = false;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        if (!removed && visible) infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    @Override
    public String toString() {
        return "Marker{" + id + " " + position + (title != null ? " '" + title + "'" : "") + "}";
    }
}

/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of Play services maps, written for this
 * project: the library needs the Play services app, which Robolectric lacks, so its map never
 * calls back. This map draws nothing; it keeps what the code gives it (markers, lines, polygons,
 * camera, map type, padding, UI settings, listeners) and gives it back. Camera moves take effect at
 * once; the camera listeners and animation callbacks run on the next pass of the main looper, as
 * they do after a real move, and once after the map is first ready. Taps come from code:
 * performMarkerClick and performMapClick (stand-in only, for tests and the start command).
 */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /** @deprecated as in the library; still called after every camera move. */
    @Deprecated
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View host;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraChangeListener cameraChangeListener;

    /** host: the view the map fills (its size and density place the camera); may be null. */
    GoogleMap(View host) {
        this.host = host;
    }

    /** Called by MapView / SupportMapFragment once the map is handed out: the first camera settle. */
    void settled() {
        cameraMoved(null);
    }

    private static final String SAVED_CAMERA = "com.google.android.gms.maps.stub.camera";

    void save(Bundle out) {
        out.putDoubleArray(SAVED_CAMERA, new double[]{camera.target.latitude, camera.target.longitude, camera.zoom});
    }

    void restore(Bundle in) {
        double[] c = in.getDoubleArray(SAVED_CAMERA);
        if (c != null) camera = new CameraPosition(new LatLng(c[0], c[1]), (float) c[2], 0f, 0f);
    }

    // ----- shapes -----

    public Marker addMarker(MarkerOptions options) {
        Marker[] made = new Marker[1];
        made[0] = new Marker(options, () -> markers.remove(made[0]));
        markers.add(made[0]);
        return made[0];
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline[] made = new Polyline[1];
        made[0] = new Polyline(options, () -> polylines.remove(made[0]));
        polylines.add(made[0]);
        return made[0];
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon[] made = new Polygon[1];
        made[0] = new Polygon(options, () -> polygons.remove(made[0]));
        polygons.add(made[0]);
        return made[0];
    }

    /** Removes every marker, line and polygon. */
    public void clear() {
        for (Marker m : new ArrayList<>(markers)) m.remove();
        for (Polyline p : new ArrayList<>(polylines)) p.remove();
        for (Polygon p : new ArrayList<>(polygons)) p.remove();
    }

    /** Stand-in only: the markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Stand-in only: the lines now on the map. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** Stand-in only: the polygons now on the map. */
    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    // ----- camera -----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition before = camera;
        apply(update);
        // As on a device, a move to where the camera already is changes nothing and reports nothing.
        if (!camera.equals(before)) cameraMoved(null);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0) throw new IllegalArgumentException("durationMs must be positive");
        apply(update);
        cameraMoved(callback);
    }

    private void apply(CameraUpdate update) {
        int w = width() - padding[0] - padding[2], h = height() - padding[1] - padding[3];
        camera = update.move.apply(camera, Math.max(1, w), Math.max(1, h), density());
    }

    private void cameraMoved(CancelableCallback callback) {
        main.post(() -> {
            if (callback != null) callback.onFinish();
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), padding.clone(), density());
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    private DisplayMetrics metrics() {
        return host != null ? host.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    private int width() {
        return host != null && host.getWidth() > 0 ? host.getWidth() : metrics().widthPixels;
    }

    private int height() {
        return host != null && host.getHeight() > 0 ? host.getHeight() : metrics().heightPixels;
    }

    private float density() {
        return metrics().density;
    }

    // ----- settings -----

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    // ----- listeners -----

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    @Deprecated
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /**
     * Stand-in only: a tap on a marker of this map. As in the library, when no listener consumes it
     * the camera centres on the marker.
     */
    public void performMarkerClick(Marker marker) {
        if (!markers.contains(marker)) throw new IllegalArgumentException(marker + " is not on this map");
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /** Stand-in only: a tap on the map away from markers. */
    public void performMapClick(LatLng point) {
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    /** Stand-in only: a long press on the map. */
    public void performMapLongClick(LatLng point) {
        if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(point);
    }
}

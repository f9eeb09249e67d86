/*
 * Stand-in for com.google.android.gms.maps.MapView of Play services maps, written for this
 * project: the library needs the Play services app, which Robolectric lacks, so its MapView never
 * calls back. This view draws only a plain land-coloured background; getMapAsync hands its
 * stand-in GoogleMap to the callback on the main looper. The lifecycle calls the library requires
 * are accepted; the camera is kept across onSaveInstanceState / onCreate as the library keeps it.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final Handler main = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    private Bundle restored;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(0xFFE8E4DC);
    }

    public MapView(Context context, GoogleMapOptions options) {
        this(context, (AttributeSet) null);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        main.post(() -> {
            if (destroyed) return;
            boolean first = map == null;
            if (first) {
                map = new GoogleMap(this);
                if (restored != null) map.restore(restored);
            }
            callback.onMapReady(map);
            if (first) map.settled();
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        restored = savedInstanceState;
    }

    // Nothing renders, so there is nothing to resume, pause or free.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map != null) map.save(outState);
    }

    /** After this, pending and later getMapAsync calls are dropped. */
    public void onDestroy() {
        destroyed = true;
    }
}

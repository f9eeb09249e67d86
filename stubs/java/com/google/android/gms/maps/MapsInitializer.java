/*
 * Stand-in for com.google.android.gms.maps.MapsInitializer of Play services maps, written for this
 * project (the library needs the Play services app). Nothing needs loading: the stand-in answers
 * with the renderer asked for (LATEST when none), on the main looper as the library does.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MapsInitializer {

    public enum Renderer {
        LEGACY, LATEST
    }

    private MapsInitializer() {
    }

    /** Returns ConnectionResult.SUCCESS (0). */
    public static synchronized int initialize(Context context) {
        return 0;
    }

    public static synchronized int initialize(Context context, Renderer preferred, OnMapsSdkInitializedCallback callback) {
        Renderer renderer = preferred != null ? preferred : Renderer.LATEST;
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onMapsSdkInitialized(renderer));
        return 0;
    }
}

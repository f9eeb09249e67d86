/*
 * Stand-in for com.google.android.gms.maps.OnMapsSdkInitializedCallback of Play services maps,
 * written for this project (the library needs the Play services app).
 */
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}

/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback of Play services maps, written for
 * this project (the library needs the Play services app).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

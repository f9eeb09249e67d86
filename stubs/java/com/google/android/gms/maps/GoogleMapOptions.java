/*
 * Stand-in for com.google.android.gms.maps.GoogleMapOptions of Play services maps, written for this
 * project (the library needs the Play services app). The code only passes options through to a
 * map view and sets none of them, so the stand-in carries none.
 */
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}

/*
 * Stand-in for com.google.android.gms.location.LocationListener of Play services location, written
 * for this project (the library needs the Play services app).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of Play services maps, written for this
 * project (the library needs the Play services app): a move of the camera, applied by the
 * stand-in GoogleMap to its current camera and view size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current, int width, int height, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}

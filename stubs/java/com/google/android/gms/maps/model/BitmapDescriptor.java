/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Play services maps, written
 * for this project (the library needs the Play services app): names the image of a marker, as a
 * drawable resource or a bitmap. The stand-in map draws nothing, so the image is only kept.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    @Override
    public String toString() {
        return bitmap != null ? "BitmapDescriptor{bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "}"
                : "BitmapDescriptor{resource 0x" + Integer.toHexString(resourceId) + "}";
    }
}

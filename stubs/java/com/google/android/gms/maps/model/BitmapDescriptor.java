/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Play services maps, written
 * for this project (the library needs the Play services app): names the image of a marker, as a
 * drawable resource, a bitmap or a default pin hue. The stand-in map draws nothing, so the image
 * is only kept.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final int resourceId;
    final Bitmap bitmap;
    final float hue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.hue = hue;
    }

    @Override
    public String toString() {
        if (bitmap != null) return "BitmapDescriptor{bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "}";
        if (resourceId != 0) return "BitmapDescriptor{resource 0x" + Integer.toHexString(resourceId) + "}";
        return "BitmapDescriptor{hue " + hue + "}";
    }
}

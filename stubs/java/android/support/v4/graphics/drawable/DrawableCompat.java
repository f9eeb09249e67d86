/*
 * Stand-in for android.support.v4.graphics.drawable.DrawableCompat of the pre-AndroidX support
 * library, written for this project: io.apptik.widget:multislider 1.2 calls it, and the support
 * library is not served. Only the members MultiSlider calls, passed on to AndroidX.
 */
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

public final class DrawableCompat {

    private DrawableCompat() {
    }

    public static Drawable wrap(Drawable drawable) {
        return androidx.core.graphics.drawable.DrawableCompat.wrap(drawable);
    }

    public static void setTint(Drawable drawable, int tint) {
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, tint);
    }
}

/*
 * Stand-in for android.support.v4.content.ContextCompat of the pre-AndroidX support library,
 * written for this project: io.apptik.widget:multislider 1.2 calls it, and the support library is
 * not served. Only the member MultiSlider calls, passed on to AndroidX.
 */
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {

    public static Drawable getDrawable(Context context, int id) {
        return androidx.core.content.ContextCompat.getDrawable(context, id);
    }
}

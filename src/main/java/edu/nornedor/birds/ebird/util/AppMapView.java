/*
 * The track map of the review and submitted-checklist screens. Those screens scroll, so while a
 * finger is on the map the scrolling parent is asked to leave the gesture to the map.
 */
package edu.nornedor.birds.ebird.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.google.android.gms.maps.MapView;

public class AppMapView extends MapView {

    public AppMapView(Context context) {
        super(context);
    }

    public AppMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The parent may intercept again once the finger is lifted, so the page scrolls normally when
     * a drag starts outside the map.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ViewParent parent = getParent();
        if (parent != null) {
            int action = ev.getActionMasked();
            parent.requestDisallowInterceptTouchEvent(
                    action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(ev);
    }
}

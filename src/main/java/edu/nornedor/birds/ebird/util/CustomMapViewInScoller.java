/*
 * A MapView that can sit inside a scrolling parent. On each touch event it asks its parent not to
 * intercept, so drags pan the map instead of scrolling the container.
 */
package edu.nornedor.birds.ebird.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

public class CustomMapViewInScoller extends MapView {
  public CustomMapViewInScoller(Context context) {
    super(context);
  }

  public CustomMapViewInScoller(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomMapViewInScoller(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CustomMapViewInScoller(Context context, GoogleMapOptions options) {
    super(context, options);
  }

  /**
   * The request is repeated for every event because a ViewGroup clears the disallow flag at the
   * start of each new gesture. getParent() requires the view to be attached.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Disallow ScrollView to intercept touch events on the view
    this.getParent().requestDisallowInterceptTouchEvent(true);

    // Handle MapView's touch events
    return super.dispatchTouchEvent(ev);
  }
}

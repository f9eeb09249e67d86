/*
 * ListView that measures itself at the full height of all its rows and stores that height in its
 * layout params, so it shows every row at once instead of scrolling.
 */
package edu.nornedor.birds.ebird.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class NonScrollList extends ListView {

    public NonScrollList(Context context) {
        super(context);
    }
    public NonScrollList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public NonScrollList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with an unbounded height so every row is laid out and the list never scrolls
        int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightSpec);
        ViewGroup.LayoutParams params = getLayoutParams();
        // This needs layout params to be set already, that is, the view must have a parent;
        // storing the height makes later layout passes keep the full content height.
        params.height = getMeasuredHeight();
    }
}

/*
 * Edge-to-edge helpers: let screens drawn behind the status and navigation bars keep their content
 * clear of them by turning the system-bar insets into padding.
 */
package edu.nornedor.birds.ebirdcore.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class EdgeToEdgeUtil {

    private static final int BARS = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();

    /**
     * Pads the view by the system-bar insets: always on the left and right, on the top when top is
     * true (status bar) and on the bottom when bottom is true (navigation bar). The padding the
     * view had when this was called is kept and added to, so repeated inset passes do not pile up.
     * The insets are passed on unconsumed, so children can still pad themselves.
     */
    public static void insetEdges(View view, final boolean top, final boolean bottom) {
        if (view == null) return;
        final int left0 = view.getPaddingLeft();
        final int top0 = view.getPaddingTop();
        final int right0 = view.getPaddingRight();
        final int bottom0 = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(BARS);
            v.setPadding(left0 + bars.left,
                    top0 + (top ? bars.top : 0),
                    right0 + bars.right,
                    bottom0 + (bottom ? bars.bottom : 0));
            return windowInsets;
        });
        requestApplyInsetsWhenAttached(view);
    }

    /**
     * Pads the bottom of scrolling content (a list, recycler or scroll view, or the last view of a
     * screen) by the navigation-bar height. A view group stops clipping to its padding, so its
     * content still scrolls behind the bar while the last item can be scrolled clear of it.
     */
    public static void padViewBottom(View view) {
        if (view == null) return;
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setClipToPadding(false);
        }
        padBottom(view);
    }

    /**
     * Pads the bottom of a bar pinned to the bottom of the screen by the navigation-bar height, so
     * its background runs under the navigation bar and its buttons sit above it.
     */
    public static void padBottomBar(View view) {
        if (view == null) return;
        padBottom(view);
    }

    /**
     * Asks for the insets to be dispatched again once the view is in a window: a view inflated
     * after the last dispatch (a new pager page, for instance) would otherwise never get them.
     */
    public static void requestApplyInsetsWhenAttached(View view) {
        if (view == null) return;
        if (view.isAttachedToWindow()) {
            ViewCompat.requestApplyInsets(view);
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    ViewCompat.requestApplyInsets(v);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    private static void padBottom(View view) {
        final int bottom0 = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom0 + bars.bottom);
            return windowInsets;
        });
        requestApplyInsetsWhenAttached(view);
    }
}

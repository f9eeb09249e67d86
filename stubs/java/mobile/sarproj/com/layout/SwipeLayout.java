/*
 * Stand-in for mobile.sarproj.com.layout.SwipeLayout, written for this project: the library is not
 * served by the registries. A FrameLayout whose last child is the dragged item, drawn over the
 * other children (the actions). Actions with layout_gravity start/left are revealed by a swipe to
 * the right; the others (end/right, or no gravity) by a swipe to the left. A horizontal drag moves
 * the item; on release it opens when dragged past half the actions' width, else closes.
 * openLeft() / openRight() / close() do the same from code. onOpen reports LEFT (1) when the item
 * went left (right actions showing) and RIGHT (2) when it went right. As with the library's drag
 * helper, a new layout pass (such as a list rebinding its rows) puts the item back closed.
 */
package mobile.sarproj.com.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    public static final int LEFT = 1;
    public static final int RIGHT = 2;

    public interface SwipeActionsListener {
        void onOpen(int direction, boolean isContinuous);

        void onClose();
    }

    private final int touchSlop;
    private SwipeActionsListener listener;
    private boolean enabledSwipe = true;
    private float downX, downY, startTranslation;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnActionsListener(SwipeActionsListener listener) {
        this.listener = listener;
    }

    public void setEnabledSwipe(boolean enabled) {
        enabledSwipe = enabled;
    }

    /** Shows the right-hand actions (the item moves left). */
    public void openRight() {
        int width = actionsWidth(false);
        if (width > 0) settle(-width);
    }

    /** Shows the left-hand actions (the item moves right). */
    public void openLeft() {
        int width = actionsWidth(true);
        if (width > 0) settle(width);
    }

    public void close() {
        settle(0);
    }

    private View draggedItem() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /** Widest action on the given side (left: gravity start/left). */
    private int actionsWidth(boolean left) {
        int width = 0;
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int g = Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity, getLayoutDirection())
                    & Gravity.HORIZONTAL_GRAVITY_MASK;
            if ((g == Gravity.LEFT) == left) width = Math.max(width, child.getWidth());
        }
        return width;
    }

    private void settle(float translation) {
        View item = draggedItem();
        if (item == null) return;
        boolean wasClosed = item.getTranslationX() == 0;
        item.setTranslationX(translation);
        if (listener == null) return;
        if (translation != 0) listener.onOpen(translation < 0 ? LEFT : RIGHT, false);
        else if (!wasClosed) listener.onClose();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View item = draggedItem();
        if (item != null) item.setTranslationX(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enabledSwipe || draggedItem() == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startTranslation = draggedItem().getTranslationX();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX, dy = ev.getY() - downY;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View item = draggedItem();
        if (!enabledSwipe || item == null) return super.onTouchEvent(ev);
        int rightWidth = actionsWidth(false), leftWidth = actionsWidth(true);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startTranslation = item.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                float t = startTranslation + ev.getX() - downX;
                item.setTranslationX(Math.max(-rightWidth, Math.min(leftWidth, t)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return super.onTouchEvent(ev);
                dragging = false;
                float now = item.getTranslationX();
                item.setTranslationX(startTranslation);
                if (now < 0 && -now > rightWidth / 2f) settle(-rightWidth);
                else if (now > 0 && now > leftWidth / 2f) settle(leftWidth);
                else settle(0);
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}

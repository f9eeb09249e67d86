/*
 * Stand-in for it.sephiroth.android.library.tooltip.Tooltip (the 1.x builder API), written for this
 * project: the library is not served by the registries. A small real tooltip: a PopupWindow with
 * the text (a TextView styled with the builder's style resource; a dark rounded bubble when the
 * style gives no background) and, when asked, an arrow towards the anchor. It is placed beside the
 * anchor by gravity (CENTER: over its centre), closes on touches inside and/or outside as the close
 * policy says, and after the policy's time. The overlay the library can draw is not drawn.
 * As in the library, a tooltip is not shown while another with the same builder id is showing.
 * make() returns a TooltipView, which is also a Tooltip.
 */
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public abstract class Tooltip {

    public enum Gravity {
        LEFT, RIGHT, TOP, BOTTOM, CENTER
    }

    private static final int BUBBLE_COLOR = 0xEE1F3A5F;
    private static final java.util.Set<Integer> SHOWING = new java.util.HashSet<>();

    Tooltip() {
    }

    public abstract void show();

    public abstract void hide();

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    public static final class ClosePolicy {
        boolean insideClose, outsideClose, outsideConsume;

        /**
         * The consume flag is ignored in this stub, while in the library it decides whether a
         * touch inside the tooltip is consumed.
         */
        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            outsideConsume = consume;
            return this;
        }
    }

    public static final class Builder {
        final int id;
        View anchor;
        Gravity gravity = Gravity.BOTTOM;
        ClosePolicy closePolicy = new ClosePolicy();
        long showDuration;
        CharSequence text;
        int maxWidth;
        int styleId;
        boolean arrow = true;
        Typeface typeface;
        boolean built;

        public Builder(int id) {
            this.id = id;
        }

        /**
         * Only a view can be the anchor in this stub, while the library also accepts a point on
         * the screen.
         */
        public Builder anchor(View view, Gravity gravity) {
            anchor = view;
            this.gravity = gravity;
            return this;
        }

        /** milliseconds: how long the tooltip stays; 0 or less keeps it until a touch closes it. */
        public Builder closePolicy(ClosePolicy policy, long milliseconds) {
            closePolicy = policy;
            showDuration = milliseconds;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        /** The stand-in draws no overlay. */
        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        /**
         * Setters still change the builder after build() in this stub, whereas the library throws
         * when a built builder is modified.
         */
        public Builder build() {
            built = true;
            return this;
        }
    }

    /**
     * The library's TooltipView also offers calls such as remove() that this stub lacks.
     */
    public static class TooltipView extends Tooltip {
        private final Context context;
        private final Builder b;
        private final Handler main = new Handler(Looper.getMainLooper());
        private PopupWindow popup;

        TooltipView(Context context, Builder builder) {
            if (!builder.built) throw new IllegalStateException("Builder not closed");
            this.context = context;
            this.b = builder;
        }

        @Override
        public void show() {
            // With no anchor there is nowhere to point: nothing is shown.
            if (popup != null || b.anchor == null) return;
            if (b.anchor.getWindowToken() == null) {
                b.anchor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View v) {
                        v.removeOnAttachStateChangeListener(this);
                        v.post(TooltipView.this::show);
                    }
                    @Override public void onViewDetachedFromWindow(View v) { }
                });
                return;
            }
            if (!SHOWING.add(b.id)) return;
            TextView text = new TextView(context, null, 0, b.styleId);
            text.setText(b.text);
            if (b.typeface != null) text.setTypeface(b.typeface);
            if (b.maxWidth > 0) text.setMaxWidth(b.maxWidth);
            int bubbleColor = BUBBLE_COLOR;
            if (text.getBackground() == null) {
                GradientDrawable bubble = new GradientDrawable();
                bubble.setColor(BUBBLE_COLOR);
                bubble.setCornerRadius(dp(8));
                text.setBackground(bubble);
                text.setTextColor(0xFFFFFFFF);
                text.setPadding(dp(12), dp(8), dp(12), dp(8));
            } else if (text.getBackground() instanceof ColorDrawable) {
                bubbleColor = ((ColorDrawable) text.getBackground()).getColor();
            }
            LinearLayout content = new LinearLayout(context);
            boolean vertical = b.gravity == Gravity.TOP || b.gravity == Gravity.BOTTOM || b.gravity == Gravity.CENTER;
            content.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            content.setGravity(android.view.Gravity.CENTER);
            View arrow = b.arrow && b.gravity != Gravity.CENTER ? new Arrow(context, b.gravity, bubbleColor) : null;
            int arrowSize = dp(8);
            boolean arrowFirst = b.gravity == Gravity.BOTTOM || b.gravity == Gravity.RIGHT;
            if (arrow != null && arrowFirst) content.addView(arrow, arrowParams(vertical, arrowSize));
            content.addView(text);
            if (arrow != null && !arrowFirst) content.addView(arrow, arrowParams(vertical, arrowSize));
            if (b.closePolicy.insideClose) content.setOnClickListener(v -> hide());

            content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int w = content.getMeasuredWidth(), h = content.getMeasuredHeight();
            int[] at = new int[2];
            b.anchor.getLocationOnScreen(at);
            int ax = at[0], ay = at[1], aw = b.anchor.getWidth(), ah = b.anchor.getHeight();
            int x, y;
            switch (b.gravity) {
                case TOP: x = ax + (aw - w) / 2; y = ay - h; break;
                case BOTTOM: x = ax + (aw - w) / 2; y = ay + ah; break;
                case LEFT: x = ax - w; y = ay + (ah - h) / 2; break;
                case RIGHT: x = ax + aw; y = ay + (ah - h) / 2; break;
                default: x = ax + (aw - w) / 2; y = ay + (ah - h) / 2; break;
            }
            popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            popup.setBackgroundDrawable(new ColorDrawable(0));
            popup.setOutsideTouchable(b.closePolicy.outsideClose);
            popup.setFocusable(b.closePolicy.outsideClose && b.closePolicy.outsideConsume);
            popup.setOnDismissListener(() -> {
                popup = null;
                SHOWING.remove(b.id);
            });
            popup.showAtLocation(b.anchor, android.view.Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
            if (b.showDuration > 0) main.postDelayed(this::hide, b.showDuration);
        }

        /**
         * Closes at once with no fade in this stub, while the library fades the tooltip out before
         * removing it.
         */
        @Override
        public void hide() {
            main.removeCallbacksAndMessages(null);
            if (popup != null) popup.dismiss();
        }

        private int dp(int v) {
            return Math.round(v * context.getResources().getDisplayMetrics().density);
        }

        private static LinearLayout.LayoutParams arrowParams(boolean vertical, int size) {
            return vertical ? new LinearLayout.LayoutParams(size * 2, size) : new LinearLayout.LayoutParams(size, size * 2);
        }
    }

    /** A triangle pointing from the bubble towards the anchor. */
    private static final class Arrow extends View {
        private final Gravity gravity;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        Arrow(Context context, Gravity gravity, int color) {
            super(context);
            this.gravity = gravity;
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            path.reset();
            switch (gravity) {
                case BOTTOM: path.moveTo(0, h); path.lineTo(w / 2, 0); path.lineTo(w, h); break;
                case TOP: path.moveTo(0, 0); path.lineTo(w / 2, h); path.lineTo(w, 0); break;
                case RIGHT: path.moveTo(w, 0); path.lineTo(0, h / 2); path.lineTo(w, h); break;
                default: path.moveTo(0, 0); path.lineTo(w, h / 2); path.lineTo(0, h); break;
            }
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}

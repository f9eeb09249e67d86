/*
 * Tab strip over a ViewPager: one title per page, laid out in a horizontally scrolling row, with
 * an indicator under the selected tab that slides along while the pager is being swiped.
 */
package edu.nornedor.birds.android.commons.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * setViewPager registers a page-change listener on the pager and builds one TextView per adapter
 * page inside TabStrip, the LinearLayout that is this scroll view's only child. While pages are
 * swiped, PageListener passes the page position and its fractional offset to TabStrip, which
 * redraws the indicator between the two tabs. It also passes them to scrollToTab, which keeps the
 * moving tab in view. distributeEvenly is read only as tabs are built, so it must be set before
 * setViewPager. The colorizer and setTitleColorStateList also reach tabs that already exist.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Chooses the indicator colour drawn under the tab at a position. */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * This gap stays to the left of any target tab but the first, so part of the previous tab
     * remains visible.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_PADDING_DIPS = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;

    private final TabStrip tabStrip;
    /**
     * TITLE_OFFSET_DIPS is converted to pixels once, when the view is constructed.
     */
    private final int titleOffset;
    private ViewPager viewPager;
    private boolean distributeEvenly;
    private ColorStateList titleColors;
    /**
     * A single listener instance is kept so that setViewPager can remove that same object from a
     * previous pager.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new PageListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to the full width when the tabs are narrower than the
        // view, which the equal weights of distributeEvenly need.
        setFillViewport(true);
        titleOffset = dp(TITLE_OFFSET_DIPS);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** Replaces the single default indicator colour with a colour per tab. */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.colorizer = tabColorizer;
        tabStrip.invalidate();
    }

    /** When true, the tabs share the full width equally instead of taking their text's width. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /** Title colours; the selected tab's title takes the colour of the selected state. */
    public void setTitleColorStateList(ColorStateList colors) {
        titleColors = colors;
        // This loop recolours tabs that are already built; createTabView applies the colours to
        // any built later.
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            ((TextView) tabStrip.getChildAt(i)).setTextColor(colors);
        }
    }

    /** Builds one tab per page of the pager's adapter and follows the pager from then on. */
    public void setViewPager(ViewPager pager) {
        // Detaching from the old pager comes first; otherwise its page changes would keep moving
        // this strip.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        // The old tabs are removed even when pager is null, which leaves an empty strip.
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(pageChangeListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // With no adapter, no tabs are built, and an adapter set later is only picked up by
        // calling setViewPager again.
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = createTabView(adapter.getPageTitle(i));
            if (distributeEvenly) {
                // Zero width with weight 1 splits the strip equally, so three tabs on a 900 px
                // strip get 300 px each whatever their titles.
                tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
            final int position = i;
            // Each click listener captures its own copy of the loop index as the page it selects.
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tab.setSelected(i == viewPager.getCurrentItem());
            tabStrip.addView(tab);
        }
        // Puts the indicator under the current page at once, with no swipe offset.
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    private TextView createTabView(CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setAllCaps(true);
        tab.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TypedValue background = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
            tab.setBackgroundResource(background.resourceId);
        }
        int padding = dp(TAB_PADDING_DIPS);
        // Vertical padding is three quarters of the horizontal padding, in integer division: 44 px
        // sides give 33 px top and bottom.
        tab.setPadding(padding, padding * 3 / 4, padding, padding * 3 / 4);
        if (titleColors != null) {
            tab.setTextColor(titleColors);
        }
        return tab;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // Each time the view is attached to a window, the strip is realigned to the pager's
            // current page.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /** Scrolls so that the tab at position (plus an offset into it) shows near the left edge. */
    private void scrollToTab(int position, int positionOffset) {
        // Positions with no matching tab are ignored, for example when the adapter has grown since
        // the tabs were built.
        if (position < 0 || position >= tabStrip.getChildCount()) return;
        int targetScrollX = tabStrip.getChildAt(position).getLeft() + positionOffset;
        // Only the first tab with no offset stays flush left. Every other target shifts by
        // titleOffset, so a tab at left 400 px scrolls to 400 − 66 = 334 at density 2.75.
        if (position > 0 || positionOffset > 0) {
            targetScrollX -= titleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private int dp(int dips) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 24 dp at
        // density 2.75 is 66.5, which gives 66.
        return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        /**
         * Holds the last scroll state the pager reported, which onPageSelected reads.
         */
        private int scrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position < 0 || position >= tabStrip.getChildCount()) return;
            tabStrip.onPageScrolled(position, positionOffset);
            View tab = tabStrip.getChildAt(position);
            // The swipe fraction times this tab's width scrolls the strip part of the way along,
            // so 0.5 of a 200 px tab adds 100 px.
            scrollToTab(position, (int) (positionOffset * tab.getWidth()));
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag or a settle, onPageScrolled is already moving the indicator and the
            // scroll. Only a selection made while idle, such as setCurrentItem without smooth
            // scrolling, jumps them here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0);
            }
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                // The selected state picks each title's colour from titleColors.
                tabStrip.getChildAt(i).setSelected(i == position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }
    }

    /** The row of tabs; draws a hairline along its bottom and the indicator under the selection. */
    private static class TabStrip extends LinearLayout {
        /**
         * This colour is used for every tab whenever no colorizer is set.
         */
        private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
        private final int indicatorThickness;
        private final int borderThickness;
        private final Paint indicatorPaint = new Paint();
        private final Paint borderPaint = new Paint();
        TabColorizer colorizer;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default, so drawing is turned on here for the
            // hairline and indicator to appear.
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            // This is 3 dp rounded to the nearest pixel.
            indicatorThickness = (int) (3 * density + 0.5f);
            // Half a dp, truncated but never below one pixel: density 3 gives 1 and density 4
            // gives 2.
            borderThickness = Math.max(1, (int) (density / 2));
            borderPaint.setColor(0x26000000);
        }

        void onPageScrolled(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        private int indicatorColor(int position) {
            return colorizer != null ? colorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            canvas.drawRect(0, height - borderThickness, getWidth(), height, borderPaint);
            // The hairline is drawn first, so the indicator paints over it. With no tabs, or a
            // position past the last tab, only the hairline shows.
            if (getChildCount() == 0 || selectedPosition >= getChildCount()) return;

            View selected = getChildAt(selectedPosition);
            int left = selected.getLeft();
            int right = selected.getRight();
            int color = indicatorColor(selectedPosition);
            // The last tab is skipped because it has no next tab to slide toward.
            if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
                // Slide toward the next tab and blend into its colour as the page is swiped.
                View next = getChildAt(selectedPosition + 1);
                // The edges are interpolated linearly. At offset 0.25, moving from a tab at 0–200
                // to the next at 200–350 gives left 50 and right 237 (237.5 truncated).
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
                color = blend(indicatorColor(selectedPosition + 1), color, selectionOffset);
            }
            indicatorPaint.setColor(color);
            canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
        }

        /**
         * Each ARGB channel is mixed separately: ratio 0 gives from and ratio 1 gives to. For
         * example, a red channel of 200 going to 100 at ratio 0.25 gives 175.
         */
        private static int blend(int to, int from, float ratio) {
            float inverse = 1f - ratio;
            return Color.argb(
                    (int) (Color.alpha(to) * ratio + Color.alpha(from) * inverse),
                    (int) (Color.red(to) * ratio + Color.red(from) * inverse),
                    (int) (Color.green(to) * ratio + Color.green(from) * inverse),
                    (int) (Color.blue(to) * ratio + Color.blue(from) * inverse));
        }
    }
}

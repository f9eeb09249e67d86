/*
 * Runs a four-page swipeable introduction and then hands off to HomeActivity. onCreate connects a
 * ViewPager to the inner adapter, which inflates one layout per entry of screens. It also
 * registers a page-change listener that redraws the dot indicators through pageMarkers and
 * relabels the next button on the last page. The next button moves forward one page through
 * setItem until the index passes the end; launchMain then starts HomeActivity and finishes this
 * activity. The screens array is shared state: the adapter count, the dot count and the
 * end-of-tour check all read its length, so it must be assigned before the adapter is attached.
 */
package edu.nornedor.birds.ebird.activities.appintro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.button.MaterialButton;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.HomeActivity;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

public class IntroActivity extends AppCompatActivity {

    private ViewPager vp;
    private MyViewPagerAdapter myvpAdapter;
    private int[] screens;
    private LinearLayout layoutBarsContainer;
    private TextView[] bottomBars;
    private ImageView[] bottomImages;
    private MaterialButton skipButton, nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.appintro_controller);

        Utils.logEvent("Tutorial_Started", new Bundle());

        getIntent().getExtras();

        vp = findViewById(R.id.view_pager);
        final RelativeLayout viewPagerControls = findViewById(R.id.view_pager_controls);
        layoutBarsContainer = findViewById(R.id.layoutBars);
        skipButton = findViewById(R.id.skip);
        // Hidden from the start; no code in this class changes its visibility later.
        skipButton.setVisibility(View.INVISIBLE);
        nextButton = findViewById(R.id.next);

        // Applies the EdgeToEdgeUtil inset handling to the control bar, as the adapter also does
        // for each page's content.
        EdgeToEdgeUtil.insetEdges(viewPagerControls, false, true);

        // layouts of all welcome sliders
        screens = new int[] {
            R.layout.intro_screen_new_user1,
            R.layout.intro_screen_new_user2,
            R.layout.intro_screen_new_user3,
            R.layout.intro_screen_new_user4
        };

        // The adapter reads screens, so the array has to be assigned before setAdapter lets the
        // pager ask for pages.
        myvpAdapter = new MyViewPagerAdapter();
        vp.setAdapter(myvpAdapter);
        vp.addOnPageChangeListener(viewPagerPageChangeListener);

        nextButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves one page forward, or leaves the tour when already on the last page.
                    setItem();
                }
            }
        );

        skipButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves directly, without the Tutorial_Skipped event that skip(View) logs.
                    launchMain();
                }
            }
        );

        // The page-change listener only fires on later page changes, so the first set of dots is
        // drawn here explicitly.
        pageMarkers(0);
    }

    /**
     * Uses the same paging rule as setItem but logs Tutorial_Finished before leaving. Example: on
     * the last page, index 3, getItem(1) gives 4, which is not below 4, so the tour ends.
     */
    public void next(View view){
        int current = getItem(1);
        if (current < screens.length) {
            vp.setCurrentItem(current);
        } else {
            Utils.logEvent("Tutorial_Finished", new Bundle());
            launchMain();
        }
    }

    /**
     * Logs Tutorial_Skipped, then leaves the tour the same way the skip button does.
     */
    public void skip(View view) {
        Utils.logEvent("Tutorial_Skipped", new Bundle());
        launchMain();
    }

    /**
     * Rebuilds every dot on each call: it clears the container, adds one off-dot per screen with
     * 32dp of bottom padding, then switches the dot at currentPos on. currentPos must lie in 0 to
     * screens.length - 1, or the array access throws.
     */
    private void pageMarkers(int currentPos) {
        bottomBars = new TextView[screens.length];
        bottomImages = new ImageView[screens.length];
        layoutBarsContainer.removeAllViews();

        for (int i = 0; i< bottomImages.length; i++) {
            bottomImages[i] = new ImageView(this);
            bottomImages[i].setPadding(10, 10, 10, Utils.convertDpToPx(32, getResources().getDisplayMetrics()));
            bottomImages[i].setImageResource(R.drawable.ic_page_dot_off);
            layoutBarsContainer.addView(bottomImages[i]);
        }

        // Guards against an empty screens array, where there is no dot to mark.
        if (bottomBars.length > 0) {
            bottomImages[currentPos].setImageResource(R.drawable.ic_page_dot_on);
        }
    }


    /**
     * This field is initialized before onCreate runs, but its callbacks read screens and
     * nextButton only later, after onCreate has set them.
     */
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            pageMarkers(position);

            // changing button text
            if (position == screens.length - 1) {
                // last page, show get started text
                nextButton.setText(R.string.get_started);
            } else {
                // not the last page, show continue button
                nextButton.setText(R.string.continue_string);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {}

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    /**
     * Returns the index i pages past the current one without range-checking it, so callers compare
     * the result with screens.length.
     */
    private int getItem(int i) {
        return vp.getCurrentItem() + i;
    }

    private void setItem() {
        int current = getItem(1);
        if (current < screens.length) {
            // move to next screen
            vp.setCurrentItem(current);
        } else {
            launchMain();
        }
    }

    /**
     * Because finish removes the intro from the back stack, pressing back in HomeActivity does not
     * reopen the tour.
     */
    private void launchMain() {
        Intent homeIntent = new Intent(this, HomeActivity.class);
        startActivity(homeIntent);
        finish();
    }

    /**
     * View pager adapter
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public MyViewPagerAdapter() {}

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflates with attachToRoot false so the page can be added explicitly below and also
            // returned as its own key.
            View v = inflater.inflate(screens[position], container, false);
            RelativeLayout parentLayout = v.findViewById(R.id.content);

            EdgeToEdgeUtil.insetEdges(parentLayout, false, true);
            EdgeToEdgeUtil.requestApplyInsetsWhenAttached(parentLayout);

            // ViewPager expects instantiateItem to add the view itself; the returned view is the
            // key later passed to isViewFromObject and destroyItem.
            container.addView(v);
            return v;
        }

        @Override
        public int getCount() {
            return screens.length;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            View v = (View) object;
            container.removeView(v);
        }

        @Override
        public boolean isViewFromObject(@NonNull View v, @NonNull Object obj) {
            // An identity check is enough because instantiateItem returns the page view itself as
            // its key.
            return v == obj;
        }
    }
}

/*
 * Lets the user start a checklist without a GPS fix by picking a pack region (centroid) from the
 * recently picked ones or from all of them. The pick is returned to the caller (HomeActivity) by
 * PackNoGPSListAdapterRecyclerview: result code 100 with the centroid id as CENTROID_ID.
 */
package edu.nornedor.birds.ebird.activities.packs;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.BaseActivity;
import edu.nornedor.birds.ebird.fragments.packs.PackNoGPSAllFragment;
import edu.nornedor.birds.ebird.fragments.packs.PackNoGPSRecentFragment;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

public class PacksNoGPSActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_packs_no_gps);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.choose_location);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.lichen_ic_arrow_left);
        EdgeToEdgeUtil.insetEdges(findViewById(R.id.rootLayout), false, true);

        ViewPager2 pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return position == 0 ? new PackNoGPSRecentFragment() : new PackNoGPSAllFragment();
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        TabLayout tabs = findViewById(R.id.tabs);
        new TabLayoutMediator(tabs, pager, (tab, position) ->
                tab.setText(position == 0 ? R.string.recent_locations : R.string.all_regions)).attach();

        // With nothing picked before, the list of all regions comes first.
        int recentCount = getSharedPreferences(EBirdConstants.RECENT_NO_GPS_CENTROIDS_PREFS_ARCHIVE, Context.MODE_PRIVATE)
                .getInt("Status_size", 0);
        if (savedInstanceState == null && recentCount == 0) {
            pager.setCurrentItem(1, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves without a pick, so the caller gets RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

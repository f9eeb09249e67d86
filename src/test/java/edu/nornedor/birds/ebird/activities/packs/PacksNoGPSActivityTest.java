/*
 * Robolectric test of the region picker that quick start opens when there is no location fix. The
 * test goes from the home screen's no-fix sheet into PacksNoGPSActivity and filters the
 * all-regions page with its search view. It taps a region and checks the result that is handed
 * back to home, which then starts a checklist. It opens the picker a second time to check the
 * recent page. The list helper settles the UI first and then finds a page's recycler view through
 * the fragment manager, because the pages are fragments inside a ViewPager2.
 */
package edu.nornedor.birds.ebird.activities.packs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import edu.nornedor.birds.ebird.AppFlow;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.Waits;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.fragments.packs.PackNoGPSAllFragment;
import edu.nornedor.birds.ebird.fragments.packs.PackNoGPSRecentFragment;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.Centroid$Table;

@RunWith(RobolectricTestRunner.class)
public class PacksNoGPSActivityTest {

    /**
     * Without a fix, a region found by name among all of them starts the checklist there, and
     * comes first among the recent ones next time.
     */
    @Test
    public void aRegionPickedWithoutAFixStartsTheChecklistAndIsRecentNextTime() throws Exception {
        Activity home = new AppFlow().startToHome();
        // With the property cleared there is no fix, so the quick start shows the no-fix sheet.
        System.clearProperty("stub.location");
        home.findViewById(R.id.rapidstart_button).performClick();
        Waits.until("no-fix sheet", () -> AppFlow.dialogView(R.id.gpsOffChooseLocation) != null);
        AppFlow.dialogView(R.id.gpsOffChooseLocation).performClick();
        Intent toPicker = AppFlow.nextStarted(home);
        PacksNoGPSActivity picker = (PacksNoGPSActivity) AppFlow.open(toPicker);
        // With no recent regions yet, the pager opens on page 1, the all-regions list.
        assertEquals(1, ((ViewPager2) picker.findViewById(R.id.pager)).getCurrentItem());
        RecyclerView all = list(picker, PackNoGPSAllFragment.class);
        // There are two regions before the search; the query "york" narrows them to the single New
        // York row.
        assertEquals(2, all.getAdapter().getItemCount());
        ((SearchView) ((View) all.getParent()).findViewById(R.id.simpleSearchView)).setQuery("york", false);
        // Lets the search filter apply before the adapter count is read.
        AppFlow.settle();
        assertEquals(1, all.getAdapter().getItemCount());
        TextView first = all.getChildAt(0).findViewById(R.id.centroid_name);
        String region = first.getText().toString();
        assertEquals("New York", region);
        first.performClick();
        // The tap sets result code 100 and a CENTROID_ID extra; the same code is handed to home
        // below.
        assertEquals(100, shadowOf(picker).getResultCode());
        Intent picked = shadowOf(picker).getResultIntent();
        // Resolves the returned id to its Centroid row, whose checklist name must equal the tapped
        // label.
        Centroid centroid = SQLite.select().from(Centroid.class)
                .where(Centroid$Table._ID.eq(picked.getLongExtra("CENTROID_ID", -1))).querySingle();
        assertEquals(region, centroid.getChecklistName());
        // This region's centroid has pack id 0.
        assertEquals(0, centroid.getPackId());

        shadowOf(home).receiveResult(toPicker, 100, picked);
        Waits.until("checklist started", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent checklist = AppFlow.nextStarted(home);
        assertEquals(SubmissionActivity.class.getName(), checklist.getComponent().getClassName());

        // Reopens the same intent; now that the region is recent, the pager starts on page 0.
        PacksNoGPSActivity again = (PacksNoGPSActivity) AppFlow.open(toPicker);
        assertEquals(0, ((ViewPager2) again.findViewById(R.id.pager)).getCurrentItem());
        // The region just picked is the first row of the recent list.
        TextView recent = list(again, PackNoGPSRecentFragment.class).getChildAt(0).findViewById(R.id.centroid_name);
        assertEquals(region, recent.getText().toString());
    }

    /**
     * Settling first lets the pager attach its fragments; the loop then returns the recycler view
     * of the first fragment of the given class and fails if there is none.
     */
    private static RecyclerView list(PacksNoGPSActivity picker, Class<? extends Fragment> page) {
        AppFlow.settle();
        for (Fragment f : picker.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) return f.getView().findViewById(R.id.no_gps_centroid_recyclerview);
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }
}

/*
 * Runs the MyEbird tab through Robolectric from the app's start, against data served locally.
 * openMyEbird taps home's MyEbird entry, pauses home, opens the next screen and waits for the
 * summary and the year rows. The tests then drive menus, dialogs and list rows. Before checking,
 * they wait for text, rows or fragments, by tag or by the frameLayout container, with Waits.until
 * and AppFlow.settle. The recent locations are read from shared preferences. The @After method
 * pauses what is left resumed so one test's receivers can't act in the next.
 */
package edu.nornedor.birds.ebird.activities.myebird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import edu.nornedor.birds.ebird.AppFlow;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.Waits;
import edu.nornedor.birds.ebird.fragments.IconLegendDialogFragment;
import edu.nornedor.birds.ebird.fragments.myebird.MyEbirdExoticsMainFragment;
import edu.nornedor.birds.ebird.fragments.myebird.MyEbirdHelpDialogFragment;
import edu.nornedor.birds.ebird.fragments.myebird.MyEbirdLocationDialogFragment;
import edu.nornedor.birds.ebird.fragments.myebird.MyEbirdSingleSpeciesFragment;
import edu.nornedor.birds.ebird.fragments.myebird.MyEbirdSpeciesListFragment;
import edu.nornedor.birds.ebird.myebird.LifeListSpecies;
import edu.nornedor.birds.ebirdcore.models.Taxonomy;

/** The MyEbird tab: region summary and trends, region change, life and year lists. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyEbirdExoticsActivityTest {

    /** Activities a test leaves resumed would keep their receivers of app-wide broadcasts into the next test. */
    @After
    public void pauseWhatIsLeftOpen() {
        // Pausing through the instrumentation runs each activity's onPause as the lifecycle would.
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        }
    }

    /** From the start, the MyEbird tab of the home screen's bottom menu, once the region summary shows. */
    private static Activity openMyEbird() throws Exception {
        Activity home = new AppFlow().startToHome();
        Waits.until("the taxonomy", () -> Taxonomy.getActiveVersion() != null);
        home.findViewById(R.id.bottomMenuMyEbirdContainer).performClick();
        Intent next = AppFlow.nextStarted(home);
        // Home is paused before the MyEbird screen is opened, as Android does on a tap that starts
        // an activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        Activity myEbird = AppFlow.open(next);
        // The summary text stays empty until the region's data have come.
        Waits.until("the summary", () -> ((TextView) myEbird.findViewById(R.id.numSpecies)).getText().length() > 0);
        // The region's codes, which the lists ask for, are stored when the trends come.
        rows(myEbird, R.id.myebird_year_recyclerview);
        return myEbird;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The rows of a list once it has some. */
    private static RecyclerView rows(Activity activity, int id) {
        Waits.until("rows of " + activity.getResources().getResourceEntryName(id), () -> {
            RecyclerView list = activity.findViewById(id);
            // Unlike the Explore helper, any row at all is enough here.
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        AppFlow.settle();
        return activity.findViewById(id);
    }

    @Test
    public void myEbirdShowsTheRegionSummaryTrendsHelpAndAYearList() throws Exception {
        Activity myEbird = openMyEbird();
        AppFlow.save(myEbird, "myebird-summary");
        // The count must start with a nonzero digit; checklists? also allows "1 checklist".
        assertTrue(text(myEbird, R.id.numSpecies), text(myEbird, R.id.numSpecies).matches("[1-9]\\d* species"));
        assertTrue(text(myEbird, R.id.numChecklists), text(myEbird, R.id.numChecklists).matches("[1-9]\\d* checklists?"));
        assertTrue(rows(myEbird, R.id.myebird_year_recyclerview).getAdapter().getItemCount() > 0);
        myEbird.findViewById(R.id.myebird_help_button).performClick();
        AppFlow.settle();
        // The help dialog is a child of the main fragment, so it is looked up in that fragment's
        // child manager.
        Fragment main = ((FragmentActivity) myEbird).getSupportFragmentManager().findFragmentByTag("MyEbirdExoticsMainFragment");
        // instanceof also fails the test when no fragment has that tag.
        assertTrue(main.getChildFragmentManager().findFragmentByTag(IconLegendDialogFragment.TAG) instanceof MyEbirdHelpDialogFragment);
        ((MyEbirdHelpDialogFragment) main.getChildFragmentManager().findFragmentByTag(IconLegendDialogFragment.TAG)).dismiss();

        // A past year's total opens that year's list.
        RecyclerView years = myEbird.findViewById(R.id.myebird_year_recyclerview);
        // The year and total are read from the row at index 1 before it is tapped, to check the
        // opened list against them.
        String year = ((TextView) years.getChildAt(1).findViewById(R.id.yearLabel)).getText().toString();
        String total = ((TextView) years.getChildAt(1).findViewById(R.id.maxSpeciesValue)).getText().toString();
        years.getChildAt(1).findViewById(R.id.maxSpeciesValue).performClick();
        rows(myEbird, R.id.species_list_recycler_view);
        AppFlow.save(myEbird, "myebird-year");
        // The year list's total must equal the total shown on the tapped row.
        assertEquals(total, text(myEbird, R.id.exoticTotalCount));
        // The toolbar's title must hold the year followed by "Year list".
        assertTrue(((CollapsingToolbarLayout) myEbird.findViewById(R.id.myebirdSpeciesCollapsingToolbar)).getTitle().toString().contains(year + " Year list"));
    }

    @Test
    public void aRegionChosenChangesTheSummary() throws Exception {
        Activity myEbird = openMyEbird();
        // The summary of the starting region, Tompkins County, which later steps compare against.
        String before = text(myEbird, R.id.numSpecies);
        shadowOf(myEbird).clickMenuItem(R.id.change_location);
        AppFlow.settle();
        AutoCompleteTextView search = (AutoCompleteTextView) AppFlow.dialogView(R.id.MyEbirdSpeciesFilter);
        search.setText("Monte");
        // The adapter may still be null before the first filtering, so null is checked first.
        Waits.until("suggestions", () -> search.getAdapter() != null && search.getAdapter().getCount() == 1);
        // The suggestion tapped.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // A changed species count shows that the Monterey summary has come.
        Waits.until("the Monterey summary", () -> !text(myEbird, R.id.numSpecies).equals(before));
        AppFlow.save(myEbird, "myebird-monterey");
        assertTrue(text(myEbird, R.id.numSpecies).matches("[1-9]\\d* species"));
        // The stored entry holds the region's name in quotes.
        Waits.until("Monterey among the recent locations", () -> recentLocation(myEbird, 1).contains("\"Monterey\""));

        // Back to Tompkins County through the recent tab (newest first: Monterey, then Tompkins).
        RecyclerView recent = locationDialog(myEbird, R.id.recent_locations_recycler_view);
        // Row 1 is Tompkins, since Monterey, the newer one, is row 0.
        View tompkins = row(recent, 1);
        assertEquals("Tompkins, New York", ((TextView) tompkins.findViewById(R.id.recent_loc_name)).getText().toString());
        tompkins.performClick();
        // Both the summary and the stored entry at index 1 must show Tompkins again.
        Waits.until("the Tompkins summary again", () -> text(myEbird, R.id.numSpecies).equals(before)
                && recentLocation(myEbird, 1).contains("\"Tompkins\""));

        // A hotspot of the nearby tab, nearest first; it then joins the recent locations.
        RecyclerView nearby = locationDialog(myEbird, R.id.nearby_list_recycler_view);
        // The dialog's myebird_location_button2 is clicked to show the nearby tab.
        AppFlow.dialogView(R.id.myebird_location_button2).performClick();
        // Row 0 is the nearest hotspot.
        View nearest = row(nearby, 0);
        String hotspot = ((TextView) nearest.findViewById(R.id.nearby_loc_item_name)).getText().toString();
        // The county's checklist count is kept, so a change shows that the hotspot's summary has
        // come.
        String countyLists = text(myEbird, R.id.numChecklists);
        nearest.performClick();
        // The hotspot must also be stored at index 2 of the recent locations.
        Waits.until("the hotspot's summary, the hotspot among the recent locations", () -> !text(myEbird, R.id.numChecklists).equals(countyLists)
                && recentLocation(myEbird, 2).contains(hotspot));
        AppFlow.save(myEbird, "myebird-hotspot");
    }

    /** A list's row, scrolled to as a person would on this small screen. */
    private static View row(RecyclerView list, int position) {
        // A row off the screen has no view holder, so the list is scrolled and settled before the
        // lookup.
        list.scrollToPosition(position);
        AppFlow.settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The i-th of the recent locations kept (oldest first). */
    private static String recentLocation(Activity myEbird, int i) {
        // A missing key gives an empty string, so the callers' contains checks are false rather
        // than failing on null.
        return myEbird.getSharedPreferences("RECENT_LOCATIONS_PREFS_ARCHIVE", 0).getString("Status_" + i, "");
    }

    /** The location dialog opened from the menu, once its nearby hotspots have come; the list asked for. */
    private static RecyclerView locationDialog(Activity myEbird, int list) {
        shadowOf(myEbird).clickMenuItem(R.id.change_location);
        AppFlow.settle();
        // The dialog is found through its fragment's tag in the activity's fragment manager.
        Dialog dialog = ((DialogFragment) ((FragmentActivity) myEbird).getSupportFragmentManager().findFragmentByTag(MyEbirdLocationDialogFragment.TAG)).getDialog();
        // Both tabs are read only after the nearby list has rows, whichever list was asked for.
        Waits.until("nearby locations", () -> ((RecyclerView) dialog.findViewById(R.id.nearby_list_recycler_view)).getAdapter().getItemCount() > 0);
        AppFlow.settle();
        return dialog.findViewById(list);
    }

    @Test
    public void theLifeListSortsShowsItsBinsAndOpensASpecies() throws Exception {
        Activity myEbird = openMyEbird();
        String summary = text(myEbird, R.id.numSpecies);
        myEbird.findViewById(R.id.numSpeciesLink).performClick();
        RecyclerView list = rows(myEbird, R.id.species_list_recycler_view);
        AppFlow.save(myEbird, "myebird-life");
        String total = text(myEbird, R.id.exoticTotalCount);
        // The subtitle is the total followed by " species".
        assertEquals(total + " species", text(myEbird, R.id.myebird_species_list_subtitle));
        // The list counts what the summary counts (a subspecies group is its species).
        assertEquals(summary, total + " species");
        // Each sort is applied in turn, ending on the taxonomic order.
        for (int sort : new int[] {R.id.location_sort, R.id.first_seen_sort, R.id.last_seen_sort, R.id.taxonomic_sort}) {
            shadowOf(myEbird).clickMenuItem(sort);
        }
        AppFlow.settle();
        // The info icon of the first row opens the legend in the activity's own fragment manager,
        // not in a child one.
        list.getChildAt(0).findViewById(R.id.myebird_exotics_info).performClick();
        AppFlow.settle();
        assertTrue(((FragmentActivity) myEbird).getSupportFragmentManager().findFragmentByTag(IconLegendDialogFragment.TAG) instanceof IconLegendDialogFragment);
        ((IconLegendDialogFragment) ((FragmentActivity) myEbird).getSupportFragmentManager().findFragmentByTag(IconLegendDialogFragment.TAG)).dismiss();

        // The life list fragment is kept before a species replaces it, to be called directly
        // later.
        MyEbirdSpeciesListFragment lifeList = (MyEbirdSpeciesListFragment) ((FragmentActivity) myEbird).getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        // The row at index 1 opens the species view that replaces the life list in frameLayout.
        list.getChildAt(1).findViewById(R.id.myebird_species_item_container).performClick();
        AppFlow.settle();
        assertTrue(((FragmentActivity) myEbird).getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof MyEbirdSingleSpeciesFragment);
        rows(myEbird, R.id.species_list_recycler_view);
        AppFlow.save(myEbird, "myebird-species");

        // A species that the taxonomy on the device doesn't know yet opens under its code.
        LifeListSpecies unknown = new LifeListSpecies();
        // A code that the local taxonomy doesn't hold, so the title can't come from a species
        // name.
        unknown.setSpeciesCode("newspe1");
        lifeList.startSpeciesListView(unknown, new Bundle());
        AppFlow.settle();
        // The title falls back to the code.
        assertEquals("newspe1", ((CollapsingToolbarLayout) myEbird.findViewById(R.id.myebirdSingleSpeciesCollapsingToolbar)).getTitle().toString());

        // The life list asked for again, and the screen gone before the list comes.
        MyEbirdExoticsMainFragment main = (MyEbirdExoticsMainFragment) ((FragmentActivity) myEbird).getSupportFragmentManager().findFragmentByTag("MyEbirdExoticsMainFragment");
        // The call only queues the fragment transaction; executePendingTransactions on the next
        // line runs it at once.
        main.startSpeciesListView("life", null);
        ((FragmentActivity) myEbird).getSupportFragmentManager().executePendingTransactions();
        // The activity is ended while the request for the list is still out.
        AppFlow.end(myEbird);
        // The wait lets the late reply arrive within this test, against a screen already gone.
        Waits.until("the list's late reply", () -> !Waits.requestsOut());
    }
}

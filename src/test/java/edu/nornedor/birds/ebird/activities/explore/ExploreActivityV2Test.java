/*
 * Drives the Explore tab through Robolectric from the app's start, against a local server whose
 * hotspots, species and checklists the assertions name by code. openExplore goes from home through
 * the intro screen to ExploreActivityV2. Each test then waits with Waits.until for the map's
 * markers, the lists' rows or a progress bar to be gone before it checks them. tap and
 * AppFlow.open hand control from one activity to the next, pausing the one left as Android would.
 * The @After method pauses whatever is still resumed, so one test's receivers can't act in the
 * next.
 */
package edu.nornedor.birds.ebird.activities.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.slider.Slider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Set;
import java.util.TreeSet;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.AppFlow;
import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.Waits;
import edu.nornedor.birds.ebirdcore.models.Taxonomy;

/** The Explore tab: map and lists, hotspot detail, region choice. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExploreActivityV2Test {

    /** Activities a test leaves resumed would keep their receivers of app-wide broadcasts into the next test. */
    @After
    public void pauseWhatIsLeftOpen() {
        // Only activities still in the RESUMED stage are paused; ones already paused or finished
        // are left alone.
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        }
    }

    /** A tap on a view that starts an activity: Android pauses the one tapped and shows the next. */
    private static Activity tap(Activity from, int id) throws ClassNotFoundException {
        // The click comes first so that nextStarted can read the intent it started; the tapped
        // activity is then paused before the next one is opened, the order Android keeps.
        from.findViewById(id).performClick();
        Intent next = AppFlow.nextStarted(from);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        return AppFlow.open(next);
    }

    /** From the start to Explore: the intro shows on the first visit, its Get started opens Explore. */
    private static Activity openExplore() throws Exception {
        // Each test starts from a fresh home screen, so the intro shows on every call, as on a
        // first visit.
        Activity home = new AppFlow().startToHome();
        Waits.until("the taxonomy", () -> Taxonomy.getActiveVersion() != null);
        // The Explore entry starts a first activity that finishes at once, which the next line
        // asserts; that activity itself starts the intro.
        Activity first = tap(home, R.id.bottomMenuExploreContainer);
        assertTrue(first.isFinishing());
        Activity intro = AppFlow.open(AppFlow.nextStarted(first));
        assertEquals("ExploreStartScreen", intro.getClass().getSimpleName());
        intro.findViewById(R.id.getStartedButton).performClick();
        Intent next = AppFlow.nextStarted(intro);
        // Get started may start another screen before Explore; when the first intent read is not
        // ExploreActivityV2, the next started one is taken.
        if (!next.getComponent().getClassName().endsWith("ExploreActivityV2")) next = AppFlow.nextStarted(intro);
        return AppFlow.open(next);
    }

    /**
     * The map comes through a callback, so a one-element array carries it out of the lambda, which
     * can only capture effectively final locals.
     */
    private static GoogleMap mapOf(Activity explore) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) explore.findViewById(R.id.exploreMapView)).getMapAsync(m -> map[0] = m);
        // Returns only once the callback has run, so the map is never null here.
        Waits.until("the map", () -> map[0] != null);
        return map[0];
    }

    private static Set<String> titles(GoogleMap map) {
        // A TreeSet drops duplicate titles and ignores marker order, so the result can be compared
        // with Set.of directly.
        Set<String> out = new TreeSet<>();
        for (Marker m : map.getMarkers()) out.add(m.getTitle());
        return out;
    }

    /** The rows of a list once it holds n or more. */
    private static RecyclerView rows(Activity activity, int id, int n) {
        // The resource entry name of the id makes the wait's message readable when it fails.
        Waits.until("rows of " + activity.getResources().getResourceEntryName(id), () -> {
            RecyclerView list = activity.findViewById(id);
            // The list view or its adapter may not exist yet, so both are checked for null before
            // the count is read.
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() >= n;
        });
        // Settling after the wait lets the rows be laid out, so callers can read children with
        // getChildAt.
        AppFlow.settle();
        return activity.findViewById(id);
    }

    @Test
    public void exploreShowsNearbyHotspotsSpeciesAndWhereEachWasSeen() throws Exception {
        Activity explore = openExplore();
        GoogleMap map = mapOf(explore);
        // Only the two hotspots within the default radius show at first.
        Waits.until("hotspot markers", () -> map.getMarkers().size() == 2);
        assertEquals(Set.of("L100201", "L100202"), titles(map));

        explore.findViewById(R.id.explore_1_hotspots).performClick();
        assertEquals(2, rows(explore, R.id.hotspot_list_recyclerview, 2).getAdapter().getItemCount());
        // Back closes the hotspot list and leaves Explore open for the species list.
        explore.onBackPressed();

        // A species of the list shows where it was seen, on the map and in the list.
        explore.findViewById(R.id.explore_1_species).performClick();
        RecyclerView species = rows(explore, R.id.species_list_recyclerview, 2);
        // The row at index 1, the second species of the list, is the one opened.
        species.getChildAt(1).findViewById(R.id.speciesItemContainer).performClick();
        // L100201 leaving the map shows the markers have switched from hotspots to the places
        // where this species was seen.
        Waits.until("sightings of the species", () -> !titles(map).contains("L100201"));
        RecyclerView places = rows(explore, R.id.species_locs_list_recyclerview, 1);
        // Each sighting is both a marker and a row, so the two counts must match.
        assertEquals(map.getMarkers().size(), places.getAdapter().getItemCount());
        AppFlow.save(explore, "explore-species-locs");

        // The sighting's card opens its checklist page, served by the server.
        map.performMarkerClick(map.getMarkers().get(0));
        // A marker's card list has to be filled before its card can be tapped.
        rows(explore, R.id.hRecyclerView, 1);
        Activity page = tap(explore, R.id.speciesObservedContainerB);
        String url = shadowOf((WebView) page.findViewById(R.id.explore_webview)).getLastLoadedUrl();
        // The page must come from the local server on any port, with an S and digits as the
        // checklist id.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/checklist/S\\d+"));
    }

    /** Moves a slider by steps with the arrow keys, as a person does on a focused slider. */
    private static void slide(Activity activity, int id, int steps) {
        Slider slider = activity.findViewById(id);
        // The sign of steps picks the direction; zero steps sends no key at all.
        int key = steps > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        for (int i = 0; i < Math.abs(steps); i++) {
            // Each down and up pair moves the slider by one step.
            slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    /** Robolectric draws no frames; the drawer's slide goes on as each frame's drawing would move it. */
    private static void slid(DrawerLayout drawer, boolean open) {
        // computeScroll advances the slide once on each check, so the wait goes on until the
        // drawer has finished moving.
        Waits.withClock("the drawer " + (open ? "open" : "closed"), () -> {
            drawer.computeScroll();
            // Open means fully open; closed means not visible at all, since a drawer partly slid
            // is neither.
            return open ? drawer.isDrawerOpen(GravityCompat.END) : !drawer.isDrawerVisible(GravityCompat.END);
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theDrawerSettingsChangeTheSearchAndAHotspotOpensItsDetail() throws Exception {
        Activity explore = openExplore();
        GoogleMap map = mapOf(explore);
        Waits.until("hotspot markers", () -> map.getMarkers().size() == 2);
        // The count is read only once its progress bar is gone, when the text is a number.
        Waits.until("the species count", () -> explore.findViewById(R.id.explore_1_species_pBar).getVisibility() == View.GONE);
        // The 7-day count is kept, so that the 4-day count can be checked against it.
        int speciesIn7Days = Integer.parseInt(text(explore, R.id.explore_1_species));

        // The drawer: 10 miles instead of 5 and 4 days back instead of 7; closing it searches again.
        DrawerLayout drawer = explore.findViewById(R.id.exploreDrawerLayout);
        shadowOf(explore).clickMenuItem(R.id.explore_filter);
        slid(drawer, true);
        // Five steps to the right take the radius from 5 miles to 10.
        slide(explore, R.id.exploreDrawerRadiusSlider, 5);
        // Three steps to the left take the days from 7 to 4.
        slide(explore, R.id.exploreDrawerDaysSlider, -3);
        // The preference holds the new days while the drawer is still open, before any search.
        assertEquals(4, Utilities.getPrefs(explore).getInt(EBirdConstants.EXPLORE_DAYS_KEY, 0));
        explore.onBackPressed();
        slid(drawer, false);
        // Four markers and both progress bars gone show that the wider search has finished.
        Waits.until("the wider search", () -> titles(map).size() == 4
                && explore.findViewById(R.id.explore_1_visited_pBar).getVisibility() == View.GONE
                && explore.findViewById(R.id.explore_1_species_pBar).getVisibility() == View.GONE);
        AppFlow.settle();
        // Within 10 miles: Myers Point and Taughannock Falls too; in 4 days only Cass Park was visited,
        // and the Bufflehead, seen only at Stewart Park 6 days ago, is no longer among the species.
        assertEquals(Set.of("L100201", "L100202", "L100203", "L100204"), titles(map));
        assertEquals("1", text(explore, R.id.explore_1_visited));
        assertEquals(speciesIn7Days - 1, Integer.parseInt(text(explore, R.id.explore_1_species)));
        assertEquals("10 mi 4 days", text(explore, R.id.exploreSubTitleRadius) + " " + text(explore, R.id.exploreSubTitleDays));
        float[] metres = new float[1];
        // The first point of the polygon's hole lies on the edge of the search circle.
        LatLng edge = map.getPolygons().get(0).getHoles().get(0).get(0);
        Location.distanceBetween(42.45, -76.48, edge.latitude, edge.longitude, metres);
        // 10 miles is about 16.09 km, so the edge must lie that far from 42.45, -76.48, within 50
        // m.
        assertEquals(16.09, metres[0] / 1000, 0.05);

        // L100201 is the hotspot the next lines expect to be Stewart Park.
        for (Marker m : map.getMarkers()) if (m.getTitle().equals("L100201")) map.performMarkerClick(m);
        // The card list holds two or more cards; the card at position 0 is the marker clicked.
        View card = rows(explore, R.id.hRecyclerView, 2).getLayoutManager().findViewByPosition(0);
        assertEquals("Stewart Park", ((TextView) card.findViewById(R.id.hotspotMarkerName)).getText().toString());
        card.findViewById(R.id.hotspotMarkerButton).performClick();

        RecyclerView species = rows(explore, R.id.explore_species_list_recyclerview, 1);
        AppFlow.save(explore, "explore-detail");
        assertEquals("Stewart Park", ((TextView) explore.findViewById(R.id.locationTitle)).getText().toString());
        assertTrue(Integer.parseInt(((TextView) explore.findViewById(R.id.explore_all_time_species_count)).getText().toString()) > 0);
        // The directions icon starts a map intent for the hotspot.
        explore.findViewById(R.id.directionsIcon).performClick();
        Intent directions = AppFlow.nextStarted(explore);
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The data holds the hotspot's coordinates and its name, with the space encoded as %20.
        assertTrue(directions.getDataString(), directions.getDataString().contains("q=42.461,-76.505(Stewart%20Park)"));
    }

    @Test
    public void aMapPointOrARegionChosenMovesExploreThere() throws Exception {
        Activity explore = openExplore();
        GoogleMap map = mapOf(explore);
        Waits.until("hotspot markers", () -> map.getMarkers().size() == 2);

        // A point picked on the map: the hotspots around it.
        shadowOf(explore).clickMenuItem(R.id.change_location);
        AppFlow.settle();
        // This button turns the dialog to picking a point on a map.
        AppFlow.dialogView(R.id.exploreMapButtonContainer).performClick();
        AppFlow.settle();
        GoogleMap[] picker = new GoogleMap[1];
        ((MapView) AppFlow.dialogView(R.id.mapView)).getMapAsync(m -> picker[0] = m);
        Waits.until("the picker's map", () -> picker[0] != null);
        // A point near Pacific Grove, which the wait below checks by its two hotspots.
        picker[0].performMapClick(new LatLng(36.62, -121.92));
        AppFlow.dialogView(R.id.confirm_location_button).performClick();
        // The main map shows only the hotspots around the picked point.
        Waits.until("hotspots near Pacific Grove", () -> titles(map).equals(Set.of("L100101", "L100102")));

        // A region searched by name: all its hotspots, and species with their bar charts; no match, no suggestion.
        shadowOf(explore).clickMenuItem(R.id.change_location);
        AppFlow.settle();
        AppFlow.dialogView(R.id.explore_region).performClick();
        AutoCompleteTextView search = (AutoCompleteTextView) AppFlow.dialogView(R.id.explore_location_region_search);
        // With "zzz" the adapter is empty at once, with no wait.
        search.setText("zzz");
        assertEquals(0, search.getAdapter().getCount());
        search.setText("Monte");
        Waits.until("suggestions", () -> search.getAdapter().getCount() == 1);
        // The listener is called as a tap on the first suggestion would call it, with position 0.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Choosing the region shows all four of its hotspots, the two seen near the picked point
        // among them.
        Waits.until("the Monterey hotspots", () -> titles(map).equals(Set.of("L100101", "L100102", "L100103", "L100104")));
        AppFlow.settle();
        explore.findViewById(R.id.explore_1_species).performClick();
        RecyclerView species = rows(explore, R.id.species_list_recyclerview, 2);
        AppFlow.save(explore, "explore-region-species");
        // The second species row shows its bar chart once the region's species are listed.
        assertEquals(View.VISIBLE, species.getChildAt(1).findViewById(R.id.barchart).getVisibility());
    }
}

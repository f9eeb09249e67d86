/*
 * Tests picking the location of an open checklist, starting from a checklist and two places saved
 * locally that the picker's map tab must list. A long press on the map is named in a dialog as a
 * new place. The test then reloads the checklist by its id and checks the stored location's name,
 * latitude, checklist link and offline flag. Last, it reopens the checklist and the picker and
 * expects the new place at the top of the recent-places tab. Between actions, AppFlow.settle and
 * Waits.until let queued UI work finish before anything is read.
 */
package edu.nornedor.birds.ebird.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import edu.nornedor.birds.ebird.AppFlow;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.Waits;
import edu.nornedor.birds.ebird.fragments.HomeFragmentTest;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.SubmissionSession;
import edu.nornedor.birds.ebirdcore.models.User;

import java.util.ArrayList;
import java.util.List;

/** Picking the location of an open checklist. */
@RunWith(RobolectricTestRunner.class)
public class TabbedSelectLocationActivityTest {

    @Test
    public void longPressOnTheMapCreatesANamedPersonalLocationForTheChecklist() throws Exception {
        SubmissionActivity checklist = HomeFragmentTest.startChecklist();
        // The id comes back as 0 if the extra is missing; it is kept so the checklist can be
        // reloaded by id after the picker has changed it.
        long id = checklist.getIntent().getLongExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", 0);
        // Two places saved without an id yet, as places made offline are.
        for (String name : new String[] {"Old oak", "Beaver pond"}) {
            // Only name, coordinates and owner are set, and both places share one point about 50 m
            // from the spot pressed later.
            BirdingLocation place = new BirdingLocation();
            place.name = name;
            place.latitude = 42.4515;
            place.longitude = -76.4785;
            place.setUser(User.getCurrentUser(checklist));
            place.save();
        }
        checklist.findViewById(R.id.actionbarLocationName).performClick();
        // nextStarted returns the intent the checklist launched, so the class check proves the tap
        // opens the picker.
        Intent next = AppFlow.nextStarted(checklist);
        assertEquals(TabbedSelectLocationActivity.class.getName(), next.getComponent().getClassName());
        TabbedSelectLocationActivity picker = (TabbedSelectLocationActivity) AppFlow.open(next);
        AppFlow.settle();

        // A one-slot array lets the getMapAsync callback hand the map out of the lambda once
        // settle has run it.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) picker.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        AppFlow.settle();
        // The map tab lists both.
        RecyclerView onMap = picker.getSupportFragmentManager().findFragmentByTag("fragmenttwo").getView()
                .findViewById(R.id.nearby_list_recyclerview);
        List<String> names = new ArrayList<>();
        // The lambda is polled until it returns true, so the list is measured and read again on
        // each pass.
        Waits.until("the map tab's list", () -> {
            // Laid out tall enough for every row.
            onMap.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            // A 20000 px tall layout gives every row a child view, because getChildCount counts
            // only the rows that were laid out.
            onMap.layout(0, 0, 1080, 20000);
            // Cleared on each pass so that names from an earlier poll are not counted twice.
            names.clear();
            for (int i = 0; i < onMap.getChildCount(); i++) {
                names.add(((TextView) onMap.getChildAt(i).findViewById(R.id.nearby_loc_item_name)).getText().toString());
            }
            // containsAll ignores order and allows extra rows.
            return names.containsAll(List.of("Old oak", "Beaver pond"));
        });
        // Zoomed in close, the person presses and holds a spot beside the path.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(42.4512, -76.4790), 17));
        AppFlow.settle();
        // The long press lands on the same point the camera was centred on.
        map[0].performMapLongClick(new LatLng(42.4512, -76.4790));
        AppFlow.settle();
        // The dialog opened by the long press is used in two steps: first the create button, then
        // the name field.
        AppFlow.dialogView(R.id.createLocationButton).performClick();
        AppFlow.settle();
        ((EditText) AppFlow.dialogView(R.id.editAutoSelectedLocation)).setText("Creek bend");
        AppFlow.dialogView(R.id.saveLocation).performClick();
        Intent[] reopen = new Intent[1];
        // Saving makes the picker start the checklist again; that intent is captured for reopening
        // later.
        Waits.until("the checklist reopens", () -> (reopen[0] = AppFlow.nextStarted(picker)) != null);

        // Built from the stored id, so the assertions read the saved state rather than the
        // activity's copy.
        Submission s = new SubmissionSession(id).getSubmission();
        BirdingLocation place = s.getLocation();
        assertEquals("Creek bend", place.name);
        // Compared to within 1e-6 degrees.
        assertEquals(42.4512, place.latitude, 1e-6);
        assertNotNull(place.getChecklist());
        assertTrue(!s.offline);

        // The picker opened again from the checklist lists the new place among the recent ones.
        SubmissionActivity reopened = (SubmissionActivity) AppFlow.open(reopen[0]);
        AppFlow.settle();
        reopened.findViewById(R.id.actionbarLocationName).performClick();
        TabbedSelectLocationActivity again = (TabbedSelectLocationActivity) AppFlow.open(AppFlow.nextStarted(reopened));
        // This button switches the picker to the tab whose fragment is tagged fragmentone.
        again.findViewById(R.id.location_button1).performClick();
        AppFlow.settle();
        RecyclerView recent = again.getSupportFragmentManager().findFragmentByTag("fragmentone").getView()
                .findViewById(R.id.nearby_list_recycler_view);
        // Row 0 is the first child laid out, so the new place must sort ahead of the two older
        // ones.
        assertEquals("Creek bend", ((TextView) recent.getChildAt(0).findViewById(R.id.nearby_loc_item_name)).getText().toString());
    }
}

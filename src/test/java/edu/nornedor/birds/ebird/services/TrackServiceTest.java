package edu.nornedor.birds.ebird.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import io.apptik.widget.MultiSlider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import edu.nornedor.birds.ebird.AppFlow;
import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.Waits;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.fragments.HomeFragment;
import edu.nornedor.birds.ebird.fragments.HomeFragmentTest;
import edu.nornedor.birds.ebird.util.LocationUtils;
import edu.nornedor.birds.ebirdcore.models.AtlasGeoJSON;
import edu.nornedor.birds.ebirdcore.models.AtlasGeoJSON$Table;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;

/** Recording the track of a checklist started with tracking on, and an atlas block's boundary warning. */
@RunWith(RobolectricTestRunner.class)
public class TrackServiceTest {

    /** Robolectric lists no running services; Android lists a started one until it stops. */
    public static void listRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(RuntimeEnvironment.getApplication(), TrackService.class);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(running ? List.of(info) : Collections.emptyList());
    }

    /** The service openTracked started. */
    public ServiceController<TrackService> service;

    /** Opens the tracked checklist home has just started, and the service recording its track. */
    public SubmissionActivity openTracked(Activity home) {
        AppFlow.settle();
        Intent open = AppFlow.nextStarted(home);
        assertTrue(open.getBooleanExtra("TRACK_ENABLED", false));
        ActivityController<SubmissionActivity> controller = Robolectric.buildActivity(SubmissionActivity.class, open).create();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TrackService.class.getName(), started.getComponent().getClassName());
        // Android lists the service as running from the moment it is started; it runs just after.
        listRunning(true);
        SubmissionActivity checklist = controller.start().postCreate(null).resume().visible().get();
        service = Robolectric.buildService(TrackService.class, started).create().startCommand(0, 1);
        return checklist;
    }

    @Test
    public void recordsTheWalkAndStopsWhenTheChecklistEnds() throws Exception {
        Activity home = HomeFragmentTest.startToHome();
        home.findViewById(R.id.rapidstart_button).performClick();
        SubmissionActivity checklist = openTracked(home);
        long id = checklist.getSubmissionSession().getSubmission()._ID;

        TextView timer = checklist.findViewById(R.id.actionbarElapsedTimer);
        // The person walks north along a path; each fix the device gives is recorded.
        for (String fix : new String[] {"42.4500,-76.48", "42.4510,-76.48", "42.4520,-76.48"}) {
            System.setProperty("stub.location", fix);
            AppFlow.settle();
        }
        // ...and stands still for a minute (a fix at the same spot adds no point).
        for (int i = 0; i < 10; i++) AppFlow.settle();
        List<LocationTrack> points = LocationUtils.getTracksUtility(id);
        assertEquals(3, points.size());
        assertEquals(42.452, points.get(2).getLat(), 1e-6);
        // The elapsed time shows in minutes (how many depends on how fast the machine runs the fixes).
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("00:0[01]"));
        assertTrue(((TextView) checklist.findViewById(R.id.actionbarTrackDistance)).getText().toString().matches(".*0\\.[12]\\d.*"));

        // Ending the checklist asks first; confirming stops the recording.
        checklist.findViewById(R.id.button_review_submit).performClick();
        AppFlow.settle();
        AppFlow.dialogView(R.id.stopTrackChecklist).performClick();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(TrackService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(checklist.isTrackEnabled());
        // The track is closed at the last spot and every point is marked valid.
        points = LocationUtils.getTracksUtility(id);
        assertEquals(4, points.size());
        for (LocationTrack point : points) assertEquals(1, point.getValid());
    }

    @Test
    public void warnsWhenTheTrackLeavesTheAtlasBlock() throws Exception {
        Activity home = HomeFragmentTest.startToHome();
        // The daily sync stores the atlas's boundary version, its blocks and the user's projects;
        // home then offers the projects (it rebuilds that control each time it shows).
        Waits.until("the atlas blocks", () -> EBirdConstants.listOfBoundaries().contains("1002") && atlasStored());
        ((HomeFragment) ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.homeFragment)).setProjectContainer();
        home.findViewById(R.id.project_button).performClick();
        // The person ticks the atlas and starts (its protocols need no choice).
        Waits.until("the projects dialog", () -> AppFlow.dialogView(R.id.projectsRecycler) != null);
        RecyclerView rows = (RecyclerView) AppFlow.dialogView(R.id.projectsRecycler);
        Waits.until("the projects listed", () -> rows.getAdapter() != null);
        AppFlow.settle();
        assertEquals(2, rows.getChildCount());
        for (int row = 0; row < rows.getChildCount(); row++) {
            View project = rows.getChildAt(row);
            TextView name = project.findViewById(R.id.projectItemTitle);
            if (name.getText().toString().equals("Tompkins Breeding Bird Atlas")) project.findViewById(R.id.projectItemContainer).performClick();
        }
        AppFlow.settle();
        AppFlow.dialogView(R.id.projectStartButton).performClick();
        SubmissionActivity checklist = openTracked(home);
        // The checklist loads the blocks again; the one holding its location is its block.
        Waits.until("the block", TrackServiceTest::atlasStored);

        // Walking inside the block (lat 42.44..42.48) shows nothing; near its north edge a notice
        // shows; north out of it a warning, which goes when the person walks back in.
        TextView warning = checklist.findViewById(R.id.gridWarning);
        String[][] walk = {{"42.4600,-76.47", null}, {"42.4795,-76.47", checklist.getString(R.string.near_boundary_edge)},
                {"42.4900,-76.47", checklist.getString(R.string.outside_boundary_edge)}, {"42.4700,-76.47", null}};
        for (String[] step : walk) {
            System.setProperty("stub.location", step[0]);
            AppFlow.settle();
            assertEquals(step[0], step[1] == null ? View.GONE : View.VISIBLE, warning.getVisibility());
            if (step[1] != null) assertEquals(step[1], warning.getText().toString());
        }
    }

    @Test
    public void showsTheTrackAndTrimsItsStart() throws Exception {
        Activity home = HomeFragmentTest.startToHome();
        home.findViewById(R.id.rapidstart_button).performClick();
        SubmissionActivity checklist = openTracked(home);
        long id = checklist.getSubmissionSession().getSubmission()._ID;
        for (String fix : new String[] {"42.4500,-76.48", "42.4510,-76.48", "42.4520,-76.48"}) {
            System.setProperty("stub.location", fix);
            AppFlow.settle();
        }
        // Tapping the elapsed time and distance shows the walk on a map; while recording it can't be edited.
        checklist.findViewById(R.id.time_and_distance_layout_container).performClick();
        AppFlow.settle();
        assertEquals(3, mapOf((MapView) AppFlow.dialogView(R.id.mapView)).getPolylines().get(0).getPoints().size());
        assertEquals(null, AppFlow.dialogView(R.id.editTrackContainer));
        AppFlow.dialogView(R.id.map_modal_closer).performClick();

        // Once the checklist ends, the track view offers editing; the person trims off the first point.
        checklist.findViewById(R.id.button_review_submit).performClick();
        AppFlow.settle();
        AppFlow.dialogView(R.id.stopTrackChecklist).performClick();
        listRunning(false);
        AppFlow.settle();
        // The review shows the track on a small map; a tap on it opens the track view.
        mapOf(checklist.findViewById(R.id.mapView)).performMapClick(new LatLng(42.451, -76.48));
        AppFlow.settle();
        AppFlow.dialogView(R.id.editTrackContainer).performClick();
        Activity edit = AppFlow.open(AppFlow.nextStarted(checklist));
        ((MultiSlider) edit.findViewById(R.id.range_slider5)).getThumb(0).setValue(1);
        edit.findViewById(R.id.primaryDoneButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.settle();
        List<LocationTrack> points = LocationUtils.getTracksUtility(id);
        assertEquals(3, points.size());
        assertEquals(42.451, points.get(0).getLat(), 1e-6);
    }

    /** The map a map view shows, once it is ready. */
    public static GoogleMap mapOf(MapView view) {
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(ready -> map[0] = ready);
        AppFlow.settle();
        return map[0];
    }

    private static boolean atlasStored() {
        return SQLite.select().from(AtlasGeoJSON.class).where(AtlasGeoJSON$Table.portalID.eq("1002")).querySingle() != null;
    }
}

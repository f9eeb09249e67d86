/*
 * Drives the submitted-checklist screen through three full paths under Robolectric with native
 * graphics. The first opens a checklist from the My Checklists list, fires its share and browser
 * menu items, and then reopens it from an app link after its local row is deleted. The second
 * edits a just-submitted checklist and saves it back to the server. The third submits a checklist
 * with a recorded track and opens that track from the map preview. AppFlow, Waits and the helpers
 * of SubmissionReviewFragmentTest and TrackServiceTest move between screens and wait for
 * background work, and the assertions read the database rows those flows write.
 */
package edu.nornedor.birds.ebird.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import edu.nornedor.birds.ebird.AppFlow;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.Waits;
import edu.nornedor.birds.ebird.fragments.HomeFragmentTest;
import edu.nornedor.birds.ebird.fragments.SubmissionReviewFragmentTest;
import edu.nornedor.birds.ebird.services.TrackServiceTest;
import edu.nornedor.birds.ebird.util.LocationUtils;
import edu.nornedor.birds.ebirdcore.models.Observation$Table;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;

/**
 * A submitted checklist opened from the My Checklists list: its location, species and counts, and
 * the menu's share link and web page, its recorded track; editing one: downloaded again, changed, saved
 * on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AcceptedSubmissionActivityTest {

    @Test
    public void submittedChecklistOpensFromTheListAndSharesItsLink() throws Exception {
        Activity home = new AppFlow().startToHome();
        home.findViewById(R.id.bottomMenuChecklistsContainer).performClick();
        // AppFlow.open builds and shows the activity that the bottom-menu click asked to start.
        Activity my = AppFlow.open(AppFlow.nextStarted(home));
        my.findViewById(R.id.checklist_button2).performClick();
        // A child count alone can be met before a row is filled; the first row's shimmer container
        // turning GONE is taken as its data having arrived.
        Waits.asOnADevice("the submitted list", () -> {
            RecyclerView list = my.findViewById(R.id.submitted_checklists_recycler_view);
            return list != null && list.getChildCount() > 0
                    && list.getChildAt(0).findViewById(R.id.shimmer_view_container).getVisibility() == View.GONE;
        });
        // A row tapped before its checklist's place is stored opens with a stand-in place.
        Waits.withClock("the places stored", () -> SQLite.select().from(Submission.class).queryList().stream().allMatch(s -> s.getLocation() != null));
        // Fetched again outside the lambda, since the lambda's local is not visible here.
        RecyclerView list = my.findViewById(R.id.submitted_checklists_recycler_view);
        // The first row's place name is the value both the opened screen and the linked screen at
        // the end must show.
        String place = ((TextView) list.getChildAt(0).findViewById(R.id.textview_location_name)).getText().toString();
        list.getChildAt(0).findViewById(R.id.drag_item).performClick();
        // A one-slot array lets the lambda hand back the intent, because a lambda can only capture
        // effectively final locals.
        Intent[] opened = new Intent[1];
        Waits.withClock("the checklist opened", () -> (opened[0] = AppFlow.nextStarted(my)) != null);
        assertEquals(AcceptedSubmissionActivity.class.getName(), opened[0].getComponent().getClassName());
        // The submission is looked up by the id extra, which defaults to 0; with no extra the
        // query finds no row and the test fails at shown._ID.
        Submission shown = SQLite.select().from(Submission.class).where(Submission$Table._ID
                .eq(opened[0].getLongExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", 0))).querySingle();
        // Counts the observation rows stored under this submission, for comparison with its
        // numSpecies.
        int observed = SQLite.select().from(Observation.class).where(Observation$Table.submissionId.eq(shown._ID)).queryList().size();

        Activity accepted = AppFlow.open(opened[0]);
        assertEquals(place, ((TextView) accepted.findViewById(R.id.location_name)).getText().toString());
        // The checklist's observations are on the device; the species rows name them from the
        // taxonomy that the taxonomy worker loads.
        assertEquals(shown.numSpecies, observed);
        assertTrue(accepted.findViewById(R.id.listview).isShown());
        AppFlow.save(accepted, "AcceptedSubmissionActivity");

        // The share text and the browser's data must both equal this string: the screen's base
        // constant followed by the upload id.
        String link = AcceptedSubmissionActivity.GO_TO_CHECKLIST_URL + shown.uploadId;
        // Robolectric's clickMenuItem sends the item through the activity's options-menu handling,
        // as a tap on the item would.
        shadowOf(accepted).clickMenuItem(R.id.share_link);
        Intent chooser = AppFlow.nextStarted(accepted);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent in its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(accepted).clickMenuItem(R.id.browser_link);
        Intent web = AppFlow.nextStarted(accepted);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(link, web.getDataString());

        // The checklist's app link, opened where the checklist isn't stored: it is downloaded
        // first, and here the download outlasts the screen's first look for it.
        shown.delete();
        RequestQueue queue = EBirdRequestQueue.getInstance().getRequestQueue();
        // Volley holds requests added to a stopped queue until start, so the download cannot
        // finish during the idle below.
        queue.stop();
        Activity linked = Robolectric.buildActivity(AcceptedSubmissionActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ebirdapp://checklist?subId=" + shown.uploadId))).setup().get();
        // Three seconds pass on the main looper while the download is held, so the screen's first
        // look for the checklist finds nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Restarting the queue sends the held request, and the wait below polls until the screen
        // has built its location view.
        queue.start();
        Waits.withClock("the linked checklist", () -> linked.findViewById(R.id.location_name) != null);
        assertEquals(place, ((TextView) linked.findViewById(R.id.location_name)).getText().toString());
    }


    @Test
    public void anEditedChecklistIsSavedOnTheServer() throws Exception {
        // Has to run before the edit is saved, because the save goes out as PATCH.
        allowPatch();
        SubmissionActivity sub = SubmissionReviewFragmentTest.reviewAtNewLocation();
        // A stationary count lasting 123 minutes; the edit below must read the duration back
        // unchanged.
        sub.findViewById(R.id.stationaryProtocol).performClick();
        ((EditText) sub.findViewById(R.id.edittext_duration)).setText("123");
        SubmissionReviewFragmentTest.submit(sub);
        Submission first = SubmissionReviewFragmentTest.submitted(sub);
        // A new checklist leads to HomeActivity; the edited one at the end leads to My Checklists
        // instead.
        assertEquals(HomeActivity.class.getName(), AppFlow.nextStarted(sub).getComponent().getClassName());

        // The checklist as My Checklists opens it; its edit button downloads the latest version.
        Intent open = new Intent(sub, AcceptedSubmissionActivity.class)
                .putExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", first._ID);
        AcceptedSubmissionActivity accepted = Robolectric.buildActivity(AcceptedSubmissionActivity.class, open).setup().get();
        AppFlow.settle();
        accepted.findViewById(R.id.edit_species).performClick();
        SubmissionActivity edit = (SubmissionActivity) SubmissionReviewFragmentTest.next(accepted);
        assertTrue(edit.editMode);
        ListView list = edit.findViewById(R.id.list_view);
        // More than four rows have to be in the adapter before the search below starts.
        Waits.until("species list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 4);
        // The loop has no bound of its own. It ends only at the first visible count button that
        // reads "+". Rows that are not laid out are built from the adapter with getView.
        for (int i = 0; ; i++) {
            TextView count = (i < list.getChildCount() ? list.getChildAt(i) : list.getAdapter().getView(i, null, list)).findViewById(R.id.button_count);
            if (count != null && count.getVisibility() == View.VISIBLE && count.getText().toString().equals("+")) {
                // The click changes the checklist's species, and the server view checked at the
                // end must then hold four species.
                count.performClick();
                break;
            }
        }
        SubmissionReviewFragmentTest.toReview(edit);
        // The server keeps hours (2.050 for 123 minutes); the edit reads them back as whole minutes.
        assertEquals("123", ((EditText) edit.findViewById(R.id.edittext_duration)).getText().toString());
        // In edit mode the submit button is labelled with the save string.
        assertEquals(edit.getString(R.string.save), ((TextView) edit.findViewById(R.id.button_submit)).getText().toString());
        SubmissionReviewFragmentTest.submit(edit);
        SubmissionReviewFragmentTest.submitted(edit);
        assertEquals(MyChecklistsTabbedActivity.class.getName(), AppFlow.nextStarted(edit).getComponent().getClassName());
        String view = SubmissionReviewFragmentTest.get("/v2/product/checklist/view/" + first.uploadId, "testbirder:chickadee");
        // Splitting on the key gives one more piece than its occurrences; for example
        // "x\"speciesCode\"y\"speciesCode\"z" gives 3 pieces, which is 2 species. The message
        // shows the whole response if the count is off.
        assertEquals(view, 4, view.split("\"speciesCode\"").length - 1);
    }

    @Test
    public void aChecklistSubmittedWithItsTrackShowsTheTrack() throws Exception {
        Activity home = HomeFragmentTest.startToHome();
        home.findViewById(R.id.rapidstart_button).performClick();
        TrackServiceTest tracking = new TrackServiceTest();
        SubmissionActivity sub = tracking.openTracked(home);
        Observation seen = new Observation();
        // The observation is tied straight to the tracked checklist's row, so the checklist has a
        // species without any screen taps.
        seen.submissionId = sub.getSubmissionSession().getSubmission()._ID;
        seen.speciesCode = "amecro";
        seen.count = 2;
        seen.save();
        // Each value of the stub.location property is a new position fix, and settling lets the
        // tracker record it. The second fix is the one the last assertion expects to close the
        // track.
        for (String fix : new String[] {"42.4510,-76.48", "42.4520,-76.48"}) {
            System.setProperty("stub.location", fix);
            AppFlow.settle();
        }
        SubmissionReviewFragmentTest.toReview(sub);
        // The track service is destroyed after the review screen opens, so no further fixes join
        // the track.
        tracking.service.destroy();
        TrackServiceTest.listRunning(false);
        // atNewPlace returns the activity that now holds the checklist, and the later steps use
        // that one.
        sub = SubmissionReviewFragmentTest.atNewPlace(sub, new LatLng(42.4515, -76.48), "Meadow path");
        // A walk is a traveling count; its distance and time come from the track.
        sub.findViewById(R.id.travelingProtocol).performClick();
        SubmissionReviewFragmentTest.submit(sub);
        Submission done = SubmissionReviewFragmentTest.submitted(sub);
        String view = SubmissionReviewFragmentTest.get("/v2/product/checklist/view/" + done.uploadId, "testbirder:chickadee");
        // The message prints the server's reply if it has no track.
        assertTrue(view, view.contains("\"track\""));

        // The submitted checklist shows its track on a small map; a tap opens the track view.
        Intent open = new Intent(sub, AcceptedSubmissionActivity.class)
                .putExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", done._ID);
        AcceptedSubmissionActivity accepted = Robolectric.buildActivity(AcceptedSubmissionActivity.class, open).setup().get();
        AppFlow.settle();
        MapView preview = accepted.findViewById(R.id.mapView);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The click goes to the preview's map, and settling lets the track view open in a dialog.
        TrackServiceTest.mapOf(preview).performMapClick(new LatLng(42.451, -76.48));
        AppFlow.settle();
        List<LatLng> shown = TrackServiceTest.mapOf((MapView) AppFlow.dialogView(R.id.mapView)).getPolylines().get(0).getPoints();
        // The polyline has exactly as many points as the track stored on the device for this
        // submission.
        assertEquals(LocationUtils.getTracksUtility(done._ID).size(), shown.size());
        // The last polyline point is the last fix recorded, at latitude 42.452, within 1e-6.
        assertEquals(42.452, shown.get(shown.size() - 1).latitude, 1e-6);
    }

    /**
     * Checklist edits go out as PATCH, which a device's HttpURLConnection sends but the JVM's
     * refuses; its list of methods gains PATCH, as on a device.
     */
    private static void allowPatch() throws Exception {
        // The Unsafe singleton is read from its private static field by reflection.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        // HttpURLConnection keeps the request methods it accepts in a private static array.
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        // Through the static field's base and offset, Unsafe replaces the array even though the
        // field is private and final.
        Object base = unsafe.staticFieldBase(methods);
        long offset = unsafe.staticFieldOffset(methods);
        String[] known = (String[]) unsafe.getObject(base, offset);
        // Checking for PATCH first keeps later calls in the same JVM from adding it a second time.
        if (!Arrays.asList(known).contains("PATCH")) {
            // Copies the array into one with a spare last slot, which PATCH fills.
            String[] more = Arrays.copyOf(known, known.length + 1);
            more[known.length] = "PATCH";
            unsafe.putObject(base, offset, more);
        }
    }
}

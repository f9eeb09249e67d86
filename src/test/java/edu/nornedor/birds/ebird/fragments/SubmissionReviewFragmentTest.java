package edu.nornedor.birds.ebird.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import edu.nornedor.birds.ebird.AppFlow;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.Waits;
import edu.nornedor.birds.ebird.activities.HomeActivity;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.models.Submission;
import stubserver.StubServer;

/**
 * Review and submit a checklist started from home: the review's checks, a new personal
 * location created on the stand-in, the checklist posted and marked submitted. The helpers are
 * shared with the sharing and edit tests.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmissionReviewFragmentTest {

    @Test
    public void reviewRefusesAMissingDurationThenSubmitsToANewPersonalLocation() throws Exception {
        SubmissionActivity sub = reviewAtNewLocation();
        sub.findViewById(R.id.stationaryProtocol).performClick();
        ((TextView) sub.findViewById(R.id.edittext_duration)).setText("");
        sub.findViewById(R.id.button_submit).performClick();
        AppFlow.settle();
        assertTrue(dialogMessage().contains(sub.getString(R.string.duration_invalid)));
        ShadowDialog.getLatestDialog().dismiss();

        // No connection: the server can't be reached, the checklist stays unsubmitted on the device.
        ((TextView) sub.findViewById(R.id.edittext_duration)).setText("45");
        String base = System.getProperty(StubServer.PROPERTY);
        StubServer.stop();
        System.setProperty(StubServer.PROPERTY, base);
        try {
            submit(sub);
            Waits.until("no-connection message", () -> dialogMessage().equals(sub.getString(R.string.submission_failed_no_internet)));
        } finally {
            StubServer.start();
        }
        Submission queued = sub.getSubmissionSession().getSubmission();
        assertEquals("unsubmitted", queued.status);
        assertNull(queued.uploadId);
        ShadowDialog.getLatestDialog().dismiss();

        submit(sub);
        Submission done = submitted(sub);
        assertTrue(done.getLocation().locationID.startsWith("L"));
        String view = get("/v2/product/checklist/view/" + done.uploadId, "testbirder:chickadee");
        assertTrue(view, view.contains("\"locId\":\"" + done.getLocation().locationID + "\"") && view.contains("\"durationHrs\":0.75"));
        Intent home = AppFlow.nextStarted(sub);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    // ---- steps shared with the sharing and edit tests

    /**
     * From the program's start: the home screen's start button with the run's location fix, three
     * species counted, review, then on submit the location picker, where a long press on the map
     * names a new location; the checklist comes back in review.
     */
    public static SubmissionActivity reviewAtNewLocation() throws Exception {
        Activity home = new AppFlow().startToHome();
        // The taxonomy that the onboarding asked for is in before the person starts.
        for (int i = 0; i < 6 && !taxonomyLoaded(); i++) {
            try {
                Waits.until("taxonomy", SubmissionReviewFragmentTest::taxonomyLoaded);
            } catch (AssertionError stillLoading) {
                // keeps waiting, up to two minutes
            }
        }
        home.findViewById(R.id.rapidstart_button).performClick();
        SubmissionActivity sub = (SubmissionActivity) next(home);
        ListView list = sub.findViewById(R.id.list_view);
        Waits.until("species list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
        for (int i = 0, counted = 0; counted < 3; i++) {
            View count = (i < list.getChildCount() ? list.getChildAt(i) : list.getAdapter().getView(i, null, list)).findViewById(R.id.button_count);
            if (count != null && count.getVisibility() == View.VISIBLE) {
                count.performClick();
                counted++;
            }
        }
        toReview(sub);
        return atNewPlace(sub, new LatLng(42.4512, -76.4788), "Back meadow");
    }

    /**
     * Submit from the review of a checklist with no named location: the location picker opens,
     * a long press on the map at the spot names a new location, and the checklist comes back in
     * review.
     */
    public static SubmissionActivity atNewPlace(SubmissionActivity review, LatLng spot, String name) throws Exception {
        review.findViewById(R.id.button_submit).performClick();
        AppFlow.settle();
        Activity pick = next(review);
        AppFlow.settle();
        java.lang.reflect.Field field = TabbedSelectLocMapFrag.class.getDeclaredField("gmap");
        field.setAccessible(true);
        GoogleMap map = (GoogleMap) field.get(((androidx.fragment.app.FragmentActivity) pick).getSupportFragmentManager().findFragmentByTag("fragmenttwo"));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(spot, 17));
        AppFlow.settle();
        map.performMapLongClick(spot);
        AppFlow.settle();
        AppFlow.dialogView(R.id.createLocationButton).performClick();
        AppFlow.settle();
        ((EditText) AppFlow.dialogView(R.id.editAutoSelectedLocation)).setText(name + " " + System.currentTimeMillis() % 100000);
        AppFlow.dialogView(R.id.saveLocation).performClick();
        SubmissionActivity back = (SubmissionActivity) next(pick);
        AppFlow.settle();
        return back;
    }

    /** The checklist's Review button; a running track is stopped from its sheet. */
    public static void toReview(SubmissionActivity sub) {
        sub.findViewById(R.id.button_review_submit).performClick();
        AppFlow.settle();
        View stop = AppFlow.dialogView(R.id.stopTrackChecklist);
        if (stop != null) {
            stop.performClick();
            AppFlow.settle();
        }
    }

    /** Submit in review, answering the complete-checklist question with yes when it is asked. */
    public static void submit(SubmissionActivity sub) {
        sub.findViewById(R.id.button_submit).performClick();
        AppFlow.settle();
        View yes = AppFlow.dialogView(R.id.completeChecklistYes);
        if (yes != null) yes.performClick();
    }

    /** Waits for the server's answer, then confirms the "submitted" message. */
    public static Submission submitted(SubmissionActivity sub) {
        Waits.until("checklist submitted", () -> "complete".equals(sub.getSubmissionSession().getSubmission().status)
                && dialogMessage().equals(sub.getString(R.string.checklist_submitted)));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.settle();
        return sub.getSubmissionSession().getSubmission();
    }

    public static Activity next(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        Waits.until("next screen from " + from.getClass().getSimpleName(), () -> (next[0] = AppFlow.nextStarted(from)) != null);
        return AppFlow.open(next[0]);
    }

    /** The message of the topmost showing dialog, or "". */
    public static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView m = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return m == null ? "" : String.valueOf(m.getText());
    }

    /** What the stand-in server answers to a signed-in GET ("user:password"). */
    public static String get(String path, String account) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.baseUrl() + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(account.getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static boolean taxonomyLoaded() {
        android.database.Cursor c = EBirdDatabase.getDatabase().rawQuery("SELECT 1 FROM LocalizedTaxon LIMIT 1", null);
        boolean loaded = c.getCount() > 0;
        c.close();
        return loaded;
    }
}

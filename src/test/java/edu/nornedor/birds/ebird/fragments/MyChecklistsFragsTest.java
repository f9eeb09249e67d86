/*
 * Robolectric tests of the My Checklists screen, each opened from home through the bottom menu
 * with openChecklists. The tests seed or read Submission, Observation and LocationTrack rows
 * through DBFlow and then wait on the screen with Waits.withClock. The filter tests share one
 * rule: every count comes from the text of the filter dialog's R.id.showChecklists button.
 * openFilter waits for that text to show the current count, and waitForCount waits for it to
 * change. The test that removes a checklist from StubServer puts it back in a finally block, so
 * the server's list is whole again even when an assertion fails.
 */
package edu.nornedor.birds.ebird.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import edu.nornedor.birds.ebird.AppFlow;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.Waits;
import edu.nornedor.birds.ebird.activities.MyChecklistsTabbedActivity;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.services.TrackService;
import edu.nornedor.birds.ebird.services.TrackServiceTest;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation$Table;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import stubserver.StubServer;

/**
 * My Checklists from the bottom menu: the not-submitted tab (resume, delete, stop a recording one), the submitted tab
 * (the stand-in's list kept on the device, copies of checklists gone from the server removed by
 * DeleteAllSubsWorker) and the filter dialog (region type-ahead, location, date, sort order).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyChecklistsFragsTest {

    @Test
    public void notSubmittedChecklistResumesAndIsDeletedWithItsObservationsAndTrack() throws Exception {
        // The rows added below hang off the only Submission row, the one the quick start created.
        Activity home = new AppFlow().startToHome();
        // A checklist started from home and left.
        home.findViewById(R.id.rapidstart_button).performClick();
        AppFlow.settle();
        // Opening the checklist and pressing back leaves a local, unsubmitted submission behind.
        Activity started = AppFlow.open(AppFlow.nextStarted(home));
        started.onBackPressed();
        Submission local = SQLite.select().from(Submission.class).querySingle();
        // An observation and a valid track point are attached, so the delete must clear all three
        // tables.
        Observation seen = new Observation();
        seen.submissionId = local._ID;
        seen.speciesCode = "amecro";
        seen.count = 2;
        seen.save();
        LocationTrack point = new LocationTrack();
        point.setSubmissionID(local._ID);
        point.setLat(42.45);
        point.setLon(-76.48);
        point.setValid(1);
        point.save();

        MyChecklistsTabbedActivity my = openChecklists(home);
        RecyclerView list = my.findViewById(R.id.not_submitted_checklists_recycler_view);
        // The adapter is set once the local list loads; the test waits for exactly one row.
        Waits.withClock("the local checklist listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        AppFlow.settle();
        // Tapping the row resumes the checklist; the intent must carry the local submission's id.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.drag_item).performClick();
        Intent resume = AppFlow.nextStarted(my);
        assertEquals(SubmissionActivity.class.getName(), resume.getComponent().getClassName());
        assertEquals(local._ID, resume.getLongExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", 0));

        // The delete button asks first; the latest dialog is that confirmation.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_button_View).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(my.getString(R.string.delete_unsubmitted_checklist_confirm), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait is on the track table, then the submission and observation tables must already
        // be empty.
        Waits.withClock("the track deleted", () -> SQLite.select().from(LocationTrack.class).queryList().isEmpty());
        assertTrue(SQLite.select().from(Submission.class).queryList().isEmpty());
        assertTrue(SQLite.select().from(Observation.class).queryList().isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        // An empty list shows the go-birding message.
        assertEquals(View.VISIBLE, my.findViewById(R.id.go_birding_message).getVisibility());
    }

    @Test
    public void recordingChecklistIsMarkedAndDeletingItStopsTheRecording() throws Exception {
        // Uses the start that pauses and stops activities hidden behind others.
        Activity home = HomeFragmentTest.startToHome();
        home.findViewById(R.id.rapidstart_button).performClick();
        TrackServiceTest tracking = new TrackServiceTest();
        SubmissionActivity checklist = tracking.openTracked(home);
        // A new fix while the checklist is open gives the tracking something to record.
        System.setProperty("stub.location", "42.4510,-76.48");
        AppFlow.settle();
        // The person leaves the checklist recording; My Checklists marks it and offers the way back.
        checklist.onBackPressed();
        MyChecklistsTabbedActivity my = openChecklists(home);
        // The warning bar shows while a checklist is recording.
        assertEquals(View.VISIBLE, my.findViewById(R.id.track_warning_layout).getVisibility());
        RecyclerView list = my.findViewById(R.id.not_submitted_checklists_recycler_view);
        Waits.withClock("the recording checklist listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        AppFlow.settle();
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        TextView status = row.findViewById(R.id.textview_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(my.getString(R.string.track_enabled_text), status.getText().toString());
        row.findViewById(R.id.drag_item).performClick();
        // Resuming a recording checklist passes TRACK_ENABLED as true.
        assertTrue(AppFlow.nextStarted(my).getBooleanExtra("TRACK_ENABLED", false));

        // Deleting it stops the recording; once the system has ended the service, new fixes add nothing.
        row.findViewById(R.id.delete_button_View).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.withClock("the checklist deleted", () -> SQLite.select().from(Submission.class).queryList().isEmpty());
        // The delete asks the system to stop TrackService; the shadow application records that
        // request.
        assertEquals(TrackService.class.getName(), shadowOf(my.getApplication()).getNextStoppedService().getComponent().getClassName());
        tracking.service.destroy();
        TrackServiceTest.listRunning(false);
        System.setProperty("stub.location", "42.4520,-76.48");
        AppFlow.settle();
        assertTrue(SQLite.select().from(LocationTrack.class).queryList().isEmpty());
    }

    @Test
    public void submittedListIsKeptOnTheDeviceAndLosesChecklistsGoneFromTheServer() throws Exception {
        Activity home = new AppFlow().startToHome();
        MyChecklistsTabbedActivity my = openChecklists(home);
        RecyclerView list = openSubmittedTab(my);
        int total = list.getAdapter().getItemCount();
        // The submitted list has at least 43 rows before anything is removed.
        assertTrue(total >= 43);
        // Each listed checklist is fetched in batches and kept, with the user's personal locations.
        Waits.withClock("the checklists kept", () -> completeCount() == total);
        assertNotNull(SQLite.select().from(BirdingLocation.class).where(BirdingLocation$Table.locationID.eq("L900001")).querySingle());

        // Picks one stored, complete checklist and removes it from the server; the returned data
        // is what restoreChecklist needs.
        String gone = SQLite.select().from(Submission.class).where(Submission$Table.status.eq("complete")).querySingle().uploadId;
        Map<String, Object> removed = StubServer.removeChecklist(gone);
        try {
            home.findViewById(R.id.bottomMenuChecklistsContainer).performClick();
            MyChecklistsTabbedActivity again = (MyChecklistsTabbedActivity) AppFlow.open(AppFlow.nextStarted(home));
            // A fresh screen lists one fewer checklist, taken straight from the server.
            assertEquals(total - 1, openSubmittedTab(again).getAdapter().getItemCount());
            for (int i = 0; i < 3; i++) {
                AppFlow.settle();
            }
            Waits.withClock("DeleteAllSubsWorker removing the local copy",
                    () -> SQLite.select().from(Submission.class).where(Submission$Table.uploadId.eq(gone)).querySingle() == null);
            // Exactly one local copy goes; the wait fails if the worker removes more.
            Waits.withClock("the others kept", () -> completeCount() == total - 1);
        } finally {
            StubServer.restoreChecklist(removed);
        }
    }

    @Test
    public void filterNarrowsByRegionLocationAndDateAndSorts() throws Exception {
        Activity home = new AppFlow().startToHome();
        MyChecklistsTabbedActivity my = openChecklists(home);
        RecyclerView list = openSubmittedTab(my);
        int total = list.getAdapter().getItemCount();

        // Region by type-ahead.
        openFilter(my, total);
        AppFlow.dialogView(R.id.myChecklistsFilterRegionField).performClick();
        // The count must fall strictly between 0 and total, so the region really narrows the list.
        int inTompkins = pickRegion("Tomp", total);
        assertTrue(inTompkins > 0 && inTompkins < total);
        AppFlow.dialogView(R.id.showChecklists).performClick();
        // The count alone is not enough, because shimmer placeholders can fill the rows before the
        // data arrives.
        Waits.withClock("the Tompkins list", () -> list.getAdapter().getItemCount() == inTompkins && !hasShimmer(list));
        // The toolbar title takes the form "<count> <checklists string>".
        assertEquals(inTompkins + " " + my.getString(R.string.checklists), title(my));
        AppFlow.settle();
        assertTrue(rowText(list, 0, R.id.textview_location_region).startsWith("Tompkins"));

        // Oldest first, then one of the user's locations and a year.
        openFilter(my, inTompkins);
        // Sort button 2 sets the oldest-first order, which the date comparison at the end checks.
        AppFlow.dialogView(R.id.mychecklistSortOrderButton2).performClick();
        AppFlow.dialogView(R.id.myChecklistsFilterYourLocsField).performClick();
        Waits.withClock("the user's locations", () -> AppFlow.dialogView(R.id.loc_list_recycler_view) != null);
        RecyclerView locations = (RecyclerView) AppFlow.dialogView(R.id.loc_list_recycler_view);
        AppFlow.settle();
        View feeder = null;
        for (int i = 0; i < locations.getChildCount(); i++) {
            if (((TextView) locations.getChildAt(i).findViewById(R.id.hotspotName)).getText().toString().equals("Backyard feeder")) {
                feeder = locations.getChildAt(i);
            }
        }
        feeder.performClick();
        // Picking the feeder changes the dialog's count; the result is read once it differs from
        // inTompkins.
        int atFeeder = waitForCount(inTompkins);
        assertTrue(atFeeder > 0 && atFeeder < inTompkins);
        ((android.widget.Spinner) AppFlow.dialogView(R.id.myChecklistsFilterYearSpinner)).setSelection(1);
        // Year index 1 must narrow the feeder count further.
        int thisYear = waitForCount(atFeeder);
        assertTrue(thisYear < atFeeder);
        AppFlow.dialogView(R.id.showChecklists).performClick();
        Waits.withClock("the feeder list", () -> list.getAdapter().getItemCount() == thisYear && !hasShimmer(list));
        AppFlow.settle();
        assertEquals("Backyard feeder", rowText(list, 0, R.id.textview_location_name));
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("EEE, MMM d, yyyy", java.util.Locale.US);
        // With dates in the "EEE, MMM d, yyyy" form, the first row's start must not fall after the
        // second's.
        assertFalse(day.parse(rowText(list, 0, R.id.textview_start_date)).after(day.parse(rowText(list, 1, R.id.textview_start_date))));
    }

    @Test
    public void regionWithoutChecklistsCannotBeShown() throws Exception {
        Activity home = new AppFlow().startToHome();
        MyChecklistsTabbedActivity my = openChecklists(home);
        RecyclerView list = openSubmittedTab(my);
        int total = list.getAdapter().getItemCount();
        openFilter(my, total);
        AppFlow.dialogView(R.id.myChecklistsFilterRegionField).performClick();
        // A region with no checklists gives a count of 0.
        assertEquals(0, pickRegion("Cayu", total));
        AppFlow.dialogView(R.id.showChecklists).performClick();
        // Pressing show then only raises the no-data toast: the dialog stays open and the list
        // keeps all its rows.
        assertEquals(my.getString(R.string.no_api_data), ShadowToast.getTextOfLatestToast());
        assertNotNull(AppFlow.dialogView(R.id.showChecklists));
        assertEquals(total, list.getAdapter().getItemCount());
    }

    private static MyChecklistsTabbedActivity openChecklists(Activity home) throws Exception {
        // The bottom-menu tap makes home start the checklists screen; settling lets it load before
        // the caller reads it.
        home.findViewById(R.id.bottomMenuChecklistsContainer).performClick();
        MyChecklistsTabbedActivity my = (MyChecklistsTabbedActivity) AppFlow.open(AppFlow.nextStarted(home));
        AppFlow.settle();
        return my;
    }

    /** Chooses the submitted tab and waits for the stand-in's list, as many rows as the title counts. */
    private static RecyclerView openSubmittedTab(MyChecklistsTabbedActivity my) {
        my.findViewById(R.id.checklist_button2).performClick();
        Waits.withClock("the submitted tab", () -> my.findViewById(R.id.submitted_checklists_recycler_view) != null);
        RecyclerView list = my.findViewById(R.id.submitted_checklists_recycler_view);
        // The title must agree with the adapter's count, so a half-loaded list with a stale title
        // keeps the wait going.
        Waits.withClock("the submitted list", () -> list.getAdapter() != null && !hasShimmer(list)
                && title(my).equals(list.getAdapter().getItemCount() + " " + my.getString(R.string.checklists)));
        return list;
    }

    private static void openFilter(MyChecklistsTabbedActivity my, int count) {
        // The tune menu item opens the filter dialog.
        shadowOf(my).clickMenuItem(R.id.menu_item_tune);
        // The wait ends only when the show button's text is show_num_of_checklists formatted with
        // the expected count; for 43 that is the string built from 43.
        Waits.withClock("the filter's count", () -> AppFlow.dialogView(R.id.showChecklists) != null
                && showText().equals(String.format(my.getString(R.string.show_num_of_checklists), count)));
    }

    /** Types into the region type-ahead, picks the first suggestion, and returns the count shown. */
    private static int pickRegion(String typed, int before) {
        Waits.withClock("the region picker", () -> AppFlow.dialogView(R.id.regionTypeahead) != null);
        AutoCompleteTextView typeahead = (AutoCompleteTextView) AppFlow.dialogView(R.id.regionTypeahead);
        typeahead.requestFocus();
        typeahead.setText(typed);
        Waits.withClock("suggestions", () -> typeahead.getAdapter().getCount() > 0);
        // Calls the listener directly with position 0 instead of clicking the dropdown; the parent
        // and view are null, so only the position is passed.
        typeahead.getOnItemClickListener().onItemClick(null, null, 0, 0);
        return waitForCount(before);
    }

    private static int waitForCount(int before) {
        // Surrounding the old count with spaces stops partial matches: with before = 4, a label
        // that holds 43 does not contain " 4 ", so it counts as new.
        Waits.withClock("a new count", () -> AppFlow.dialogView(R.id.showChecklists) != null && !showText().contains(" " + before + " "));
        // Keeps only the digits, so a label whose only number is 12 parses to 12.
        return Integer.parseInt(showText().replaceAll("\\D", ""));
    }

    private static String showText() {
        return ((TextView) AppFlow.dialogView(R.id.showChecklists)).getText().toString();
    }

    private static String title(MyChecklistsTabbedActivity my) {
        // String.valueOf turns a null title into "null", so comparisons with it simply fail
        // instead of throwing.
        return String.valueOf(((CollapsingToolbarLayout) my.findViewById(R.id.checklistsCollapsingToolbar)).getTitle());
    }

    private static boolean hasShimmer(RecyclerView list) {
        // Only the first row's shimmer container is checked; an empty list counts as having no
        // shimmer.
        return list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.shimmer_view_container).getVisibility() == View.VISIBLE;
    }

    private static String rowText(RecyclerView list, int row, int id) {
        // Reads the row through its view holder at that adapter position, so the row must be laid
        // out.
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }


    private static int completeCount() {
        // Counts only submissions with status "complete", the ones stored for the submitted tab.
        return SQLite.select().from(Submission.class).where(Submission$Table.status.eq("complete")).queryList().size();
    }
}

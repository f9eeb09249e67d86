/*
 * Walks a checklist at a new location from its review through sharing to upload. The test fills in
 * stationary-protocol details, opens the sharing screen, adds one observer name and passes that
 * screen's result back to the checklist by hand, then submits. It checks that the name is stored
 * lowercase on the submission and that the other observer's checklist list on the server includes
 * the new location.
 */
package edu.nornedor.birds.ebird.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import edu.nornedor.birds.ebird.AppFlow;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.Waits;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.fragments.SubmissionReviewFragmentTest;
import edu.nornedor.birds.ebirdcore.models.Submission;

/** Sharing a checklist with other observers from its review. */
@RunWith(RobolectricTestRunner.class)
public class ShareChecklistActivityTest {

    @Test
    public void aSharedChecklistReachesTheOtherObserver() throws Exception {
        SubmissionActivity sub = SubmissionReviewFragmentTest.reviewAtNewLocation();
        sub.findViewById(R.id.stationaryProtocol).performClick();
        ((EditText) sub.findViewById(R.id.edittext_duration)).setText("30");
        ((EditText) sub.findViewById(R.id.edittext_number_of_observers)).setText("2");
        sub.findViewById(R.id.sharingLayout).performClick();
        Intent asked = AppFlow.nextStarted(sub);
        ShareChecklistActivity share = (ShareChecklistActivity) AppFlow.open(asked);
        EditText name = share.findViewById(R.id.add_chips);
        name.setText("FieldBuddy");
        // The done action on the keyboard commits the typed text as an entered name.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(share).clickMenuItem(R.id.close_sharing);
        assertTrue(share.isFinishing());
        // Robolectric does not deliver activity results by itself, so the sharing screen's result
        // code and intent are given to the checklist against the intent that started it.
        shadowOf(sub).receiveResult(asked, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        AppFlow.settle();
        // The name typed as "FieldBuddy" is stored as "fieldbuddy".
        assertEquals("fieldbuddy", sub.getSubmissionSession().getSubmission().buddies);

        SubmissionReviewFragmentTest.submit(sub);
        // Once the new location is created, the names are shown for a last check before the upload.
        Waits.until("names check", () -> SubmissionReviewFragmentTest.dialogMessage().startsWith("fieldbuddy\n"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Submission done = SubmissionReviewFragmentTest.submitted(sub);
        // Reads the other observer's checklist list from the server. Finding the submitted
        // checklist's location id in it shows the shared checklist reached them.
        String buddyList = SubmissionReviewFragmentTest.get("/v2/product/region/world/mychecklists", "fieldbuddy:nuthatch");
        assertTrue(buddyList, buddyList.contains("\"locId\":\"" + done.getLocation().locationID + "\""));
    }
}

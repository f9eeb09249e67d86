/*
 * Launches the quick-start shortcut activities as a launcher would, with an explicit VIEW intent.
 * shortcut() lets the activity run and returns the SubmissionActivity intent it started, which
 * must have tracking on. One test compares the two shortcuts at the default position fix. The
 * other moves the fix by a system property, then denies location permission and closes the
 * resulting error dialog.
 */
package edu.nornedor.birds.ebird.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import edu.nornedor.birds.ebird.AppFlow;
import edu.nornedor.birds.ebird.fragments.HomeFragmentTest;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.SubmissionSession;

/** The launcher shortcuts that start a checklist at once. */
@RunWith(RobolectricTestRunner.class)
public class QuickTrackStartActivityTest {

    /** Opens the shortcut's screen as the launcher does and returns the new checklist's intent. */
    private static Intent shortcut(Activity home, Class<? extends Activity> target) {
        Activity quick = Robolectric.buildActivity(target, new Intent(Intent.ACTION_VIEW).setClass(home, target)).setup().get();
        // Settling lets the shortcut get its fix and create the checklist before its next intent
        // is read.
        AppFlow.settle();
        Intent next = AppFlow.nextStarted(quick);
        assertEquals(SubmissionActivity.class.getName(), next.getComponent().getClassName());
        // The extra defaults to false, so an intent without it fails here.
        assertTrue("tracking is on", next.getBooleanExtra("TRACK_ENABLED", false));
        return next;
    }

    @Test
    public void bothShortcutsOpenANewTrackedChecklistAtTheFix() throws Exception {
        Activity home = HomeFragmentTest.startToHome();
        // The submission id extra defaults to 0 when it is missing.
        long first = shortcut(home, QuickChecklistActivity.class).getLongExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", 0);
        long second = shortcut(home, QuickTrackStartActivity.class).getLongExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", 0);
        // Each launch has to create its own checklist, not reuse the first one.
        assertNotEquals(first, second);
        for (long id : new long[] {first, second}) {
            Submission s = new SubmissionSession(id).getSubmission();
            assertTrue(s.offline);
            // The checklist's original longitude is the fix's, within 1e-6.
            assertEquals(-76.48, s.originalLng, 1e-6);
            assertTrue(s.getLocation().getChecklist() != null);
        }
    }

    /**
     * Far from every installed pack, the track shortcut starts the checklist on the country's
     * baseline; after the person refuses the location, it explains and closes.
     */
    @Test
    public void theTrackShortcutFallsBackToTheBaselineAndExplainsARefusal() throws Exception {
        Activity home = HomeFragmentTest.startToHome();
        // Moves the position fix that the next launch gets; the assertion on longitude below shows
        // it was used.
        System.setProperty("stub.location", "36.62,-121.92");
        long id = shortcut(home, QuickTrackStartActivity.class).getLongExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", 0);
        Submission s = new SubmissionSession(id).getSubmission();
        assertEquals(-121.92, s.originalLng, 1e-6);
        assertNotNull(s.getLocation().getChecklist());

        // Location is denied on the application before the next activity is built, so that
        // activity asks for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launch = new Intent(Intent.ACTION_VIEW).setClass(home, QuickTrackStartActivity.class);
        Activity refused = Robolectric.buildActivity(QuickTrackStartActivity.class, launch).setup().get();
        // Hands back a denial under the request code the activity last used, as the system would
        // after a refusal.
        refused.onRequestPermissionsResult(shadowOf(refused).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        // The negative button closes the dialog, and the shortcut activity finishes after it.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppFlow.settle();
        assertTrue(refused.isFinishing());
    }
}

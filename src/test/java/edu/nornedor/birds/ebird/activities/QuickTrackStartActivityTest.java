package edu.nornedor.birds.ebird.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        AppFlow.settle();
        Intent next = AppFlow.nextStarted(quick);
        assertEquals(SubmissionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("tracking is on", next.getBooleanExtra("TRACK_ENABLED", false));
        return next;
    }

    @Test
    public void bothShortcutsOpenANewTrackedChecklistAtTheFix() throws Exception {
        Activity home = HomeFragmentTest.startToHome();
        long first = shortcut(home, QuickChecklistActivity.class).getLongExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", 0);
        long second = shortcut(home, QuickTrackStartActivity.class).getLongExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", 0);
        assertNotEquals(first, second);
        for (long id : new long[] {first, second}) {
            Submission s = new SubmissionSession(id).getSubmission();
            assertTrue(s.offline);
            assertEquals(-76.48, s.originalLng, 1e-6);
            assertTrue(s.getLocation().getChecklist() != null);
        }
    }
}

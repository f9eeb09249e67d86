/*
 * Drives an open checklist through both sound-ID entry points: a broadcast that sets the
 * submission's soundId flag and the on-screen indicator, then a view link that Android resolves
 * back to the running checklist, which opens that species' dialog. AppFlow.settle runs the queued
 * work after each step so the assertions see its effects.
 */
package edu.nornedor.birds.ebird.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import edu.nornedor.birds.ebird.AppFlow;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.fragments.HomeFragmentTest;
import edu.nornedor.birds.ebirdcore.models.Submission;

/** The sound-ID app's broadcast marks the open checklist, and its link opens a species there. */
@RunWith(RobolectricTestRunner.class)
public class SoundIdReceiverTest {

    @Test
    public void soundIdBroadcastMarksTheOpenChecklistAndItsLinkOpensTheSpecies() throws Exception {
        SubmissionActivity checklist = HomeFragmentTest.startChecklist();
        // The same submission instance is checked after the broadcast, so the receiver has to
        // change the session's current submission in place for the later assertion to pass.
        Submission open = checklist.getMainFragment().getSubmissionSession().getSubmission();
        assertFalse(open.soundId);
        checklist.sendBroadcast(new Intent("com.labs.merlinbirdid.app.SOUND_ID"));
        AppFlow.settle();
        assertTrue(open.soundId);
        assertEquals("T", checklist.activeSoundIdDetected.getText().toString());

        // The link as another app sends it: Android hands it to the open checklist.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ebirdapp://soundid?code=norcar"));
        // resolveActivity picks the activity whose intent filter claims this scheme. Naming that
        // class on the link lets AppFlow.open deliver it, and assertSame shows the link reached
        // the existing checklist.
        ResolveInfo target = checklist.getPackageManager().resolveActivity(link, 0);
        assertSame(checklist, AppFlow.open(link.setClassName(checklist, target.activityInfo.name)));
        AppFlow.settle();
        assertEquals("Northern Cardinal", ((TextView) AppFlow.dialogView(R.id.textview_common_name)).getText().toString().trim());
    }
}

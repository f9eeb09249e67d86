package edu.nornedor.birds.ebird.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import edu.nornedor.birds.ebird.AppFlow;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.fragments.HomeFragmentTest;
import edu.nornedor.birds.ebirdcore.models.Submission;

/** The sound-ID app's broadcast marks the open checklist (JOBS D4). */
@RunWith(RobolectricTestRunner.class)
public class SoundIdReceiverTest {

    @Test
    public void soundIdBroadcastMarksTheOpenChecklist() throws Exception {
        SubmissionActivity checklist = HomeFragmentTest.startChecklist();
        Submission open = checklist.getMainFragment().getSubmissionSession().getSubmission();
        assertFalse(open.soundId);
        checklist.sendBroadcast(new Intent("com.labs.merlinbirdid.app.SOUND_ID"));
        AppFlow.settle();
        assertTrue(open.soundId);
        assertEquals("T", checklist.activeSoundIdDetected.getText().toString());
    }
}

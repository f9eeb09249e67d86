/*
 * Listens, while a new checklist is open, for the sound-ID app's broadcast
 * (com.labs.merlinbirdid.app.SOUND_ID) that it identified birds by sound during this outing; the
 * checklist then records that sound ID was used.
 */
package edu.nornedor.birds.ebird.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;

import java.lang.ref.WeakReference;

public class SoundIdReceiver extends BroadcastReceiver {

    /**
     * Weak, so a receiver the activity forgot to unregister does not keep the activity alive.
     */
    private WeakReference<SubmissionActivity> submissionActivity = new WeakReference<>(null);

    public void setSubmissionActivityHandler(SubmissionActivity activity) {
        submissionActivity = new WeakReference<>(activity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!EBirdConstants.MERLIN_SOUNDID_BROADCAST_ACTION.equals(intent.getAction())) {
            return;
        }
        SubmissionActivity activity = submissionActivity.get();
        if (activity != null && !activity.isFinishing()) {
            activity.setSoundIdRunning();
        }
    }
}

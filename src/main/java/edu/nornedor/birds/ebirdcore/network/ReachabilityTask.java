/*
 * Checks on a background thread whether the eBird API 2.0 host answers within two seconds, then
 * hands the result to a listener and logs how long the check took. The check starts as soon as the
 * object is constructed; there is no separate start call.
 */
package edu.nornedor.birds.ebirdcore.network;

import edu.nornedor.birds.android.commons.util.Log;

import java.io.IOException;
import java.net.InetAddress;

import needle.Needle;
import needle.UiRelatedTask;

public class ReachabilityTask {

    private static final int TIMEOUT_MS = 2000;

    public interface ReachabilityListener {
        /**
         * Receives 1 when the host was reachable and -1 otherwise, including when the lookup or
         * the probe throws an IOException.
         */
        void onReachabilityStatusObtained(int reachabilityStatus);
    }

    private ReachabilityListener listener;
    private long startTime;

    public ReachabilityTask(ReachabilityListener listener) {
        this.listener = listener;
        // Recorded before the background work is submitted, so the logged duration covers the name
        // lookup and the probe.
        startTime = System.currentTimeMillis();
        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
            @Override
            protected Integer doWork() {
                int reachable = -1;
                try {
                    if (InetAddress.getByName(EBirdRequestQueueDefaults.EBIRD_API_2_0_HOSTNAME).isReachable(TIMEOUT_MS)) {
                        reachable = 1;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return reachable;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer reachabilityStatus) {
                Log.d("ReachabilityTask took " + (System.currentTimeMillis() - startTime) + "ms");
                // A null listener is allowed; the check still runs and only the timing is logged.
                if (listener != null) {
                    listener.onReachabilityStatusObtained(reachabilityStatus);
                }
            }
        });


    }
}

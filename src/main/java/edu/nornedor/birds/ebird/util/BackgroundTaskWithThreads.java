/*
 * A small replacement for AsyncTask: doInBackground runs on a worker thread, then onPostExecute
 * runs on the activity's UI thread.
 */
package edu.nornedor.birds.ebird.util;

import android.app.Activity;

import edu.nornedor.birds.android.commons.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BackgroundTaskWithThreads {

    /**
     * Tasks run one at a time, in the order they were started, as AsyncTask's default executor
     * does; several tasks touching the same tables then never overlap.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Activity activity;

    public BackgroundTaskWithThreads(Activity activity) {
        this.activity = activity;
    }

    public abstract void doInBackground();

    public abstract void onPostExecute();

    /**
     * onPostExecute is skipped when the activity has finished meanwhile, since it usually touches
     * views. An exception in doInBackground is logged and also skips it.
     */
    public void execute() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    doInBackground();
                } catch (RuntimeException e) {
                    Log.e("Background task failed", e);
                    return;
                }
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                onPostExecute();
                            }
                        }
                    });
                }
            }
        });
    }
}

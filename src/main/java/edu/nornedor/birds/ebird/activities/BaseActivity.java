/*
 * Base for the app's activities: applies a resource-driven portrait lock at creation and offers an
 * opt-in, in-process finish signal. A subclass calls setUpFinishBroadcastReceiver to listen for
 * the finish action. Any activity can then call sendFinishBroadcast, and every listening instance
 * closes itself. The receiver field is the only shared state: it stays null until set-up, and
 * onDestroy uses that to decide whether to unregister.
 */
package edu.nornedor.birds.ebird.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.R;

public class BaseActivity extends AppCompatActivity {

    private BroadcastReceiver finishBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lock the orientation
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Null means set-up was never called, so there is nothing to unregister; this runs before
        // super.onDestroy.
        if (finishBroadcastReceiver != null) {
            tearDownFinishBroadcastReceiver();
        }

        super.onDestroy();
    }

    /**
     * Registers a receiver that finishes this Activity when a finish broadcast arrives. The
     * receiver is unregistered in {@link #onDestroy()}.
     *
     * After calling this, call {@link #sendFinishBroadcast()} to finish this Activity and all
     * others that registered the same receiver.
     */
    protected void setUpFinishBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("edu.nornedor.birds.ebird.intent.action.finish");
        finishBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("Finishing " + BaseActivity.this.getClass().getSimpleName());
                // The qualified this is needed because inside the anonymous receiver a bare this
                // is the receiver, not the activity.
                BaseActivity.this.finish();
            }
        };

        // LocalBroadcastManager keeps delivery inside this app's process, so only the app's own
        // sendFinishBroadcast calls reach the receiver.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(finishBroadcastReceiver, filter);
    }

    protected void tearDownFinishBroadcastReceiver() {
        Log.d("Tearing down finishBroadcastReceiver");
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(finishBroadcastReceiver);
    }

    /**
     * Sends a broadcast with action "edu.nornedor.birds.ebird.intent.action.finish", with no other
     * arguments. The receiver registered in {@link #setUpFinishBroadcastReceiver()} handles this
     * event by closing its Activity.
     */
    protected void sendFinishBroadcast() {
        Intent intent = new Intent();
        intent.setAction("edu.nornedor.birds.ebird.intent.action.finish");

        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent);
    }
}

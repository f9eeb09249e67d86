/*
 * Reacts to the device's time zone changing (ACTION_TIMEZONE_CHANGED) while the home screen is
 * open: start times and dates on screen were worked out in the old zone, so the app restarts from
 * its start screen.
 */
package edu.nornedor.birds.ebird.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.activities.HomeActivity;

public class TimezoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
            return;
        }
        Log.d("Time zone changed to " + intent.getStringExtra(Intent.EXTRA_TIMEZONE));
        HomeActivity home = HomeActivity.getInstance();
        if (home != null && !home.isFinishing()) {
            home.updateAfterTimezoneChange();
        }
    }
}

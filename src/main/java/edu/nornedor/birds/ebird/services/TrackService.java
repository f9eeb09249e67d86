/*
 * Records the GPS track of the checklist being entered. Started (as a foreground service, with a
 * notification) by SubmissionActivity with the submission's id in "SUB_ID" and, when the checklist
 * began more than a minute earlier, the milliseconds since then in "START_TIME". While it runs it
 * saves a LocationTrack row (valid = -1, recording) for each new fix, and broadcasts locally:
 *   "tracks_update" with "unique_distance", the track's length in miles without ground walked
 *   twice, after each new point;
 *   "timer_update" with "long_time", the checklist's elapsed milliseconds, every second.
 * Stopping the service ends the recording; the checklist screen then closes the track.
 */
package edu.nornedor.birds.ebird.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnSuccessListener;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.util.TrackDistanceUtils;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;
import edu.nornedor.birds.ebirdcore.models.LocationTrack$Table;

import java.util.ArrayList;
import java.util.List;

public class TrackService extends Service {

    private static final String ACTION_TRACKS_UPDATE = "tracks_update";
    private static final String ACTION_TIMER_UPDATE = "timer_update";
    private static final String EXTRA_UNIQUE_DISTANCE = "unique_distance";
    private static final String EXTRA_LONG_TIME = "long_time";

    private static final String CHANNEL_ID = "edu.nornedor.birds.ebird.track";
    private static final int NOTIFICATION_ID = 4242;
    /** A fix is asked for this often. */
    private static final long FIX_INTERVAL_MS = 5000;
    private static final long TIMER_INTERVAL_MS = 1000;
    /** Fixes less accurate than this (metres) are not recorded. */
    private static final float MAX_ACCURACY_M = 50f;
    /** A fix closer than this (metres) to the last point adds nothing to the track. */
    private static final float MIN_STEP_M = 1f;
    /** The recording in progress, kept so a restarted service continues the same clock. */
    private static final String PREF_SUB_ID = "edu.nornedor.birds.ebird.track.submission_id";
    private static final String PREF_BASE_TIME = "edu.nornedor.birds.ebird.track.base_time";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FusedLocationProviderClient locationClient;
    private CancellationTokenSource cancellationTokenSource;
    private long submissionId;
    /** Wall-clock time at which the elapsed timer reads 0. */
    private long baseTime;
    private boolean running;
    /** The submission's track points, oldest first, recorded ones included. */
    private final List<LocationTrack> points = new ArrayList<>();

    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            Intent update = new Intent(ACTION_TIMER_UPDATE);
            update.putExtra(EXTRA_LONG_TIME, System.currentTimeMillis() - baseTime);
            LocalBroadcastManager.getInstance(TrackService.this).sendBroadcast(update);
            handler.postDelayed(this, TIMER_INTERVAL_MS);
        }
    };

    private final Runnable fixRequest = new Runnable() {
        @Override
        public void run() {
            requestFix();
            handler.postDelayed(this, FIX_INTERVAL_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A second start while recording (the activity checks first, but may race) changes nothing.
     * The intent is redelivered if the system restarts the service, so a recording survives that.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (running) {
            return START_REDELIVER_INTENT;
        }
        long subId = intent == null ? 0 : intent.getLongExtra("SUB_ID", 0);
        if (subId == 0) {
            Log.e("TrackService started without a submission id");
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        running = true;
        submissionId = subId;

        SharedPreferences prefs = Utilities.getPrefs(this);
        if (prefs.getLong(PREF_SUB_ID, 0) == subId && (flags & START_FLAG_REDELIVERY) != 0) {
            baseTime = prefs.getLong(PREF_BASE_TIME, System.currentTimeMillis());
        } else {
            baseTime = System.currentTimeMillis() - intent.getLongExtra("START_TIME", 0);
            prefs.edit().putLong(PREF_SUB_ID, subId).putLong(PREF_BASE_TIME, baseTime).apply();
        }

        goForeground();

        points.addAll(SQLite.select().from(LocationTrack.class)
                .where(LocationTrack$Table.submissionID.eq(submissionId))
                .orderBy(LocationTrack$Table.time, true)
                .queryList());
        if (!points.isEmpty()) {
            broadcastDistance();
        }
        handler.post(timerTick);

        locationClient = LocationServices.getFusedLocationProviderClient(this);
        cancellationTokenSource = new CancellationTokenSource();
        handler.post(fixRequest);
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(timerTick);
        handler.removeCallbacks(fixRequest);
        if (cancellationTokenSource != null) {
            cancellationTokenSource.cancel();
        }
        Utilities.getPrefs(this).edit().remove(PREF_SUB_ID).remove(PREF_BASE_TIME).apply();
        running = false;
        super.onDestroy();
    }

    /**
     * Without the location permission the clock still runs; the track just gets no points.
     */
    private void requestFix() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.getToken())
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            onFix(location);
                        }
                    });
        } catch (SecurityException e) {
            Log.e("Location permission was withdrawn", e);
        }
    }

    private void onFix(Location fix) {
        if (!running || fix == null) {
            return;
        }
        if (fix.hasAccuracy() && fix.getAccuracy() > MAX_ACCURACY_M) {
            return;
        }
        if (!points.isEmpty()) {
            LocationTrack last = points.get(points.size() - 1);
            float[] step = new float[1];
            Location.distanceBetween(last.getLat(), last.getLon(), fix.getLatitude(), fix.getLongitude(), step);
            if (step[0] < MIN_STEP_M) {
                return;
            }
        }
        LocationTrack point = new LocationTrack();
        point.setSubmissionID(submissionId);
        point.setLat(fix.getLatitude());
        point.setLon(fix.getLongitude());
        point.setAccuracy(fix.getAccuracy());
        point.setElevation(fix.hasAltitude() ? fix.getAltitude() : 0);
        point.setTime(fix.getTime() > 0 ? fix.getTime() : System.currentTimeMillis());
        point.setValid(-1);
        point.save();
        points.add(point);
        broadcastDistance();
    }

    /**
     * The same measure the checklist screen shows: metres of unique path, sent in miles.
     */
    private void broadcastDistance() {
        double metres = points.isEmpty() ? 0
                : TrackDistanceUtils.getUniqueDistance(TrackDistanceUtils.getLatLngs(new ArrayList<>(points)));
        Intent update = new Intent(ACTION_TRACKS_UPDATE);
        update.putExtra(EXTRA_UNIQUE_DISTANCE, Utilities.kmToMiles(metres / 1000));
        LocalBroadcastManager.getInstance(this).sendBroadcast(update);
    }

    /**
     * The notification opens the checklist being recorded.
     */
    private void goForeground() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.track), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, SubmissionActivity.class);
        open.putExtra("TRACK_ENABLED", true);
        open.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", submissionId);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_kiwi_bird1600)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.track_enabled_text))
                .setContentIntent(content)
                .setOngoing(true)
                .setSilent(true)
                .build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException e) {
            // Android 14 refuses a location service without the location permission; the timer
            // still runs, but the system may stop the service in the background.
            Log.e("Track recording could not run in the foreground", e);
        }
    }
}

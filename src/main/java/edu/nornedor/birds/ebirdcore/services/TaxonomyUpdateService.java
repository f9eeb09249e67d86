/*
 * Runs as an Android service that decides whether the locally stored bird taxonomy must be fetched
 * again and, if so, downloads and parses the latest version in the background. onStartCommand
 * records the intent's locale-change flag and categories, then starts one worker thread. With the
 * override extra, that thread goes straight to downloadAndParseTaxonomy with the latest stored
 * version; otherwise checkLocalTaxonomyStatus decides whether checkTaxonomyVersion should ask the
 * server for versions. Each stage is reported as a local broadcast carrying a
 * TaxonomyUpdateNotificationType, and each finishing branch calls stopSelf.
 */
package edu.nornedor.birds.ebirdcore.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import edu.nornedor.birds.android.commons.ApplicationInformation;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.database.ModelSynchronizer;
import edu.nornedor.birds.ebirdcore.models.Taxonomy;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;
import edu.nornedor.birds.ebirdcore.network.TaxonomyVersionsRequest;

import java.util.List;

import org.joda.time.DateTime;

public class TaxonomyUpdateService extends Service {
    /**
     * Boolean extra; when true, the local and server version checks are skipped and the latest
     * stored version is downloaded directly.
     */
    public static final String TAXONOMY_UPDATE_OVERRIDE = "edu.nornedor.birds.ebird.taxonomy.override";
    /**
     * String extra, passed unchanged to Taxonomy.updateFromNetwork when a download starts.
     */
    public static final String TAXONOMY_CATEGORIES_INTENT_KEY = "edu.nornedor.birds.ebird.taxonomy.categories";
    /**
     * Boolean extra; when true, a download happens even if the active version already equals the
     * latest one.
     */
    public static final String TAXONOMY_LOCALE_CHANGE_INTENT_KEY = "edu.nornedor.birds.ebird.locale_change";

    /**
     * Action of every broadcast sent by sendNotification and sendProgressNotification, so
     * receivers register for this action.
     */
    public static final String TAXONOMY_UPDATE_NOTIFICATION = "edu.nornedor.birds.ebird.notifications.taxonomy_update";

    /**
     * Extra key holding the enum value, stored as a Serializable extra.
     */
    public static final String TAXONOMY_UPDATE_NOTIFICATION_TYPE = "TAXONOMY_UPDATE_NOTIFICATION_TYPE";
    /**
     * This and the total count are long extras present only on UPDATE_IN_PROGRESS broadcasts.
     */
    public static final String TAXONOMY_UPDATE_PROGRESS_CURRENT_COUNT = "TAXONOMY_UPDATE_PROGRESS_CURRENT_COUNT";
    public static final String TAXONOMY_UPDATE_PROGRESS_TOTAL_COUNT = "TAXONOMY_UPDATE_PROGRESS_TOTAL_COUNT";

    /**
     * Set when the worker thread starts, so later start commands to the same service instance
     * update the fields below but launch no second thread.
     */
    private boolean running = false;
    /**
     * Overwritten on every start command, so a worker already running may read values from a later
     * intent than the one that started it.
     */
    private boolean localeChange = false;
    private String categories = null;



    /**
     * Stages reported to listeners; a full update normally sends WILL_CHECK_FOR_UPDATES,
     * VERSION_CHECK_DID_COMPLETE, WILL_DOWNLOAD, DOWNLOAD_DID_COMPLETE, WILL_UPDATE, repeated
     * UPDATE_IN_PROGRESS, then UPDATE_DID_COMPLETE.
     */
    public enum TaxonomyUpdateNotificationType {
        WILL_LOAD_FULL_TAXONOMY,
        WILL_CHECK_FOR_UPDATES,
        WILL_NOT_CHECK_FOR_UPDATES,
        VERSION_CHECK_DID_COMPLETE,
        VERSION_CHECK_DID_FAIL,
        WILL_DOWNLOAD,
        DOWNLOAD_DID_COMPLETE,
        DOWNLOAD_DID_FAIL,
        WILL_UPDATE,
        UPDATE_IN_PROGRESS,
        UPDATE_DID_COMPLETE,
        UPDATE_DID_FAIL
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: returning null means clients cannot bind to it.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // From Android O on, notifications must name a channel, so the channel is created before
        // startForeground shows the low-importance status notification that keeps the service in
        // the foreground during the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The logo is decoded at full size and scaled to 128x128 below for the large icon.
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.lab_logo_square);

            NotificationChannel channel = new NotificationChannel("my_channel_02","Taxonomy check", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notification.createNotificationChannel(channel);
            startForeground(1, new NotificationCompat.Builder(this, "my_channel_02")
                    .setSmallIcon(R.drawable.ic_stat_kiwi_bird1600)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon,128, 128, false))
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.taxonomy_version_check))
                    .setSound(null)
                    .setVibrate(null)
                    .build());
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Locking on the service makes reading the extras and the test-and-set of running atomic
        // across overlapping start commands.
        synchronized (this) {
            localeChange = intent.getBooleanExtra(TAXONOMY_LOCALE_CHANGE_INTENT_KEY, false);
            categories = intent.getStringExtra(TAXONOMY_CATEGORIES_INTENT_KEY);
            final boolean updateOverride = intent.getBooleanExtra(TAXONOMY_UPDATE_OVERRIDE, false);
            if (!running) {
                running = true;
                // The work runs off the main thread because it reads stored versions and leads
                // into network parsing.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!updateOverride) {
                            checkLocalTaxonomyStatus();
                        } else {
                            Taxonomy latestVersion = Taxonomy.getLatestVersion();
                            downloadAndParseTaxonomy(latestVersion);
                        }
                    }
                }).start();
            }
        }

        // START_NOT_STICKY means a killed process does not restart the service, so onStartCommand
        // is not re-entered with a null intent after a restart.
        return START_NOT_STICKY;
    }

    /**
     * Asks the server for versions when there is no active taxonomy, the locale changed, the
     * preferences say a check is due, or the active taxonomy fails verification, tested in that
     * order so verification runs only when nothing earlier already forces a check; otherwise it
     * broadcasts WILL_NOT_CHECK_FOR_UPDATES and stops.
     */
    private void checkLocalTaxonomyStatus() {
        SharedPreferences prefs = Utilities.getPrefs(this);
        Taxonomy activeVersion = Taxonomy.getActiveVersion();
        if (activeVersion != null) {
            Log.d("checkLocalTaxonomyStatus: Existing taxonomy loaded, determining if check needed");
            if (localeChange) {
                Log.d("checkLocalTaxonomyStatus: Locale changed, check required");
                checkTaxonomyVersion();
            } else if (Taxonomy.isCheckRequired(prefs)) {
                Log.d("checkLocalTaxonomyStatus: Check required");
                checkTaxonomyVersion();
            } else if (!activeVersion.verifyTaxonomy()) {
                Log.d("checkLocalTaxonomyStatus: Taxonomy not verified");
                checkTaxonomyVersion();
            } else {
                sendNotification(TaxonomyUpdateNotificationType.WILL_NOT_CHECK_FOR_UPDATES);
                stopSelf();
            }
        } else {
            Log.d("checkLocalTaxonomyStatus: No taxonomy loaded, loading taxonomy from network");
            checkTaxonomyVersion();
        }
    }

    /**
     * Fetches the version list, stores it through ModelSynchronizer, and compares active and
     * latest versions only after synchronization completes, since both lookups read the
     * synchronized data.
     */
    private void checkTaxonomyVersion() {
        Log.d("checkTaxonomyVersion");
        sendNotification(TaxonomyUpdateNotificationType.WILL_CHECK_FOR_UPDATES);
        TaxonomyVersionsRequest request = new TaxonomyVersionsRequest(new Response.Listener<List<Taxonomy>>() {
            @Override
            public void onResponse(List<Taxonomy> response) {
                ModelSynchronizer<Taxonomy> synchronizer = new ModelSynchronizer<>(Taxonomy.class);
                synchronizer.syncModels(response, new ModelSynchronizer.SynchronizationListener() {
                    @Override
                    public void onSynchronizationComplete() {
                        Log.d("checkTaxonomyVersion: Taxonomy versions loaded, determining current version");
                        final Taxonomy latestVersion = Taxonomy.getLatestVersion();
                        final Taxonomy activeVersion = Taxonomy.getActiveVersion();
                        if (activeVersion == null) {
                            Log.d("checkTaxonomyVersion: Current version: None");
                        } else {
                            Log.d("checkTaxonomyVersion: Current version: " + activeVersion.version);
                        }
                        Log.d("checkTaxonomyVersion: Latest version: " + latestVersion.version);
                        sendNotification(TaxonomyUpdateNotificationType.VERSION_CHECK_DID_COMPLETE);
                        // For example, if the active and latest versions are equal, the locale did
                        // not change, and verification passes, only the check time is recorded; a
                        // missing or different active version always leads to a download.
                        if (activeVersion != null && activeVersion.equals(latestVersion)) {
                            if (localeChange) {
                                Log.d("Locale change, downloading new version");
                                downloadAndParseTaxonomy(latestVersion);
                            } else if (!activeVersion.verifyTaxonomy()) {
                                Log.d("Taxonomy appears broken, downloading new version");
                                downloadAndParseTaxonomy(latestVersion);
                            } else {
                                Log.d("checkTaxonomyVersion: At latest version, skipping update");
                                // The check time is recorded only when the active taxonomy already
                                // matches the latest one, or later after a successful download.
                                markUpdateCheck();
                                sendNotification(TaxonomyUpdateNotificationType.UPDATE_DID_COMPLETE);
                                stopSelf();
                            }
                        } else {
                            Log.d("checkTaxonomyVersion: Versions differ, downloading new version");
                            downloadAndParseTaxonomy(latestVersion);
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a failed request the check time is not recorded and nothing is downloaded.
                sendNotification(TaxonomyUpdateNotificationType.VERSION_CHECK_DID_FAIL);
                stopSelf();
            }
        });
        // The request is queued asynchronously, so this method returns at once and the service
        // stays alive until one of the callbacks calls stopSelf.
        EBirdRequestQueue.getInstance().getRequestQueue().add(request);
    }

    /**
     * Delegates download and parsing to Taxonomy.updateFromNetwork and turns its callbacks into
     * broadcasts; success and failure both stop the service, but only success records the check
     * time.
     */
    private void downloadAndParseTaxonomy(Taxonomy latestVersion) {
        sendNotification(TaxonomyUpdateNotificationType.WILL_DOWNLOAD);
        Log.d("downloadAndParseTaxonomy");
        SharedPreferences prefs = Utilities.getPrefs(this);
        Taxonomy.TaxonomyListener listener = new Taxonomy.TaxonomyListener() {
            @Override
            public void onParseNetworkResponseStart() {
                // Keeps the base listener's behaviour before adding the broadcasts.
                super.onParseNetworkResponseStart();
                // Parsing can only begin once the response has arrived, so the download-complete
                // and will-update stages are sent back to back.
                sendNotification(TaxonomyUpdateNotificationType.DOWNLOAD_DID_COMPLETE);
                sendNotification(TaxonomyUpdateNotificationType.WILL_UPDATE);
            }

            @Override
            public void success(Taxonomy newVersion) {
                Log.d("downloadAndParseTaxonomy: Taxonomy:load:success");
                sendNotification(TaxonomyUpdateNotificationType.UPDATE_DID_COMPLETE);
                markUpdateCheck();
                stopSelf();
            }

            @Override
            public void failure(Taxonomy failedVersion) {
                Log.d("downloadAndParseTaxonomy: Taxonomy:load:failure");
                sendNotification(TaxonomyUpdateNotificationType.UPDATE_DID_FAIL);
                stopSelf();
            }

            @Override
            public void progress(long currentCount, long totalCount) {
                // Counts are forwarded as sent, for example 500 of 10000, letting receivers
                // compute progress themselves.
                sendProgressNotification(TaxonomyUpdateNotificationType.UPDATE_IN_PROGRESS, currentCount, totalCount);
            }
        };
        latestVersion.updateFromNetwork(prefs, categories, listener);
    }

    private void sendNotification(TaxonomyUpdateNotificationType type) {
        Intent notificationIntent = new Intent(TAXONOMY_UPDATE_NOTIFICATION);
        notificationIntent.putExtra(TAXONOMY_UPDATE_NOTIFICATION_TYPE, type);
        // Local broadcasts are delivered only inside this app's process.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.sendBroadcast(notificationIntent);
    }

    private void sendProgressNotification(TaxonomyUpdateNotificationType type, long currentCount, long totalCount) {
        Intent notificationIntent = new Intent(TAXONOMY_UPDATE_NOTIFICATION);
        notificationIntent.putExtra(TAXONOMY_UPDATE_NOTIFICATION_TYPE, type);
        notificationIntent.putExtra(TAXONOMY_UPDATE_PROGRESS_CURRENT_COUNT, currentCount);
        notificationIntent.putExtra(TAXONOMY_UPDATE_PROGRESS_TOTAL_COUNT, totalCount);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.sendBroadcast(notificationIntent);
    }

    /**
     * Stores the running app version and the current time in milliseconds under fixed preference
     * keys; apply writes them asynchronously without blocking the caller.
     */
    private void markUpdateCheck() {
        SharedPreferences prefs = Utilities.getPrefs(this);
        SharedPreferences.Editor editor = prefs.edit();
        String appVersion = ApplicationInformation.getInstance().getApplicationVersion();
        editor.putString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.last_check_app_version", appVersion);
        editor.putLong("edu.nornedor.birds.ebirdcore.preferences.taxonomy.last_check_timestamp", new DateTime().getMillis());
        editor.apply();
    }
}

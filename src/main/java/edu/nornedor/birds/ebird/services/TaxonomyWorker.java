package edu.nornedor.birds.ebird.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import edu.nornedor.birds.android.commons.ApplicationInformation;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.util.TaxonomyUtils;
import edu.nornedor.birds.ebirdcore.database.ModelSynchronizer;
import edu.nornedor.birds.ebirdcore.models.Taxonomy;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;
import edu.nornedor.birds.ebirdcore.network.TaxonomyVersionsRequest;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.joda.time.DateTime;

/**
 *  A WorkManager worker class to update the taxonomy list within the app.
 */

public class TaxonomyWorker extends Worker {

	private User user;
	private Context context;
	private boolean running = false;
	private boolean localeChange = false;
	private String categories = null;
	private final CountDownLatch finished = new CountDownLatch(1);
	private volatile boolean failed = false;

	public TaxonomyWorker(Context context, WorkerParameters params){
		super(context, params);
		this.context = context;
		user = User.getCurrentUser(context);
	}

	@Override
	public ListenableWorker.Result doWork() {
		localeChange = getInputData().getBoolean("edu.nornedor.birds.ebird.locale_change", false);
		final boolean updateOverride = getInputData().getBoolean("edu.nornedor.birds.ebird.taxonomy.override", false);


		// The flag is checked and set under the same lock, so only the first call on this worker
		// instance starts a background thread; later calls return success without doing anything.
		synchronized (this) {
			if (this.running) {
				// TODO - notify this somehow so listeners to notifications don't get confused.
				return ListenableWorker.Result.success();
			}

			// The flag is never cleared, so this instance runs the check at most once.
			this.running = true;
		}

		// The check runs on its own thread, and doWork waits until a final notification is sent,
		// then reports success or asks WorkManager to retry.
		Thread backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The override skips the version check and downloads whatever version is stored
				// locally as latest. That may be stale, because the version list is not refetched
				// first. With no version stored yet (a fresh install), the versions are checked.
				if(updateOverride && Taxonomy.getLatestVersion() != null){
					downloadAndParseTaxonomy(Taxonomy.getLatestVersion());
				} else{
					checkLocalTaxonomyStatus();
				}
			}
		});
		backgroundThread.start();

		try {
			finished.await();
		} catch (InterruptedException e) {
			return ListenableWorker.Result.retry();
		}
		return failed ? ListenableWorker.Result.retry() : ListenableWorker.Result.success();
	}

	private void checkLocalTaxonomyStatus() {
		SharedPreferences prefs = Utilities.getPrefs(context);

		// A taxonomy that is already active is checked against the network only after a locale
		// change, when the check interval requires it, or when verification fails. Otherwise
		// listeners get WILL_NOT_CHECK_FOR_UPDATES.
		Taxonomy currentVersion = Taxonomy.getActiveVersion();
		if (currentVersion != null) {

			Log.d("checkLocalTaxonomyStatus: Existing taxonomy loaded, determining if check needed");

			if(localeChange){
				Log.d("checkLocalTaxonomyStatus: Locale changed, check required");
				checkTaxonomyVersion();
			} else if (Taxonomy.isCheckRequired(prefs)) {
				Log.d("checkLocalTaxonomyStatus: Check required");
				checkTaxonomyVersion();
			} else {
				if (!currentVersion.verifyTaxonomy()) {
					Log.d("checkLocalTaxonomyStatus: Taxonomy not verified");
					checkTaxonomyVersion();
					// This return keeps a failed verification from also sending
					// WILL_NOT_CHECK_FOR_UPDATES after the check has started.
					return;
				}

				sendNotification(TaxonomyUtils.TaxonomyUpdateNotificationType.WILL_NOT_CHECK_FOR_UPDATES);
			}
		} else {
			Log.d("checkLocalTaxonomyStatus: No taxonomy loaded, loading taxonomy from network");
			checkTaxonomyVersion();
		}
	}

	private void checkTaxonomyVersion() {

		// Listeners see WILL_CHECK_FOR_UPDATES, then either VERSION_CHECK_DID_FAIL or
		// VERSION_CHECK_DID_COMPLETE, followed by the download or update notifications.
		sendNotification(TaxonomyUtils.TaxonomyUpdateNotificationType.WILL_CHECK_FOR_UPDATES);

		TaxonomyVersionsRequest versionsRequest = new TaxonomyVersionsRequest(
			new Response.Listener<List<Taxonomy>>() {
				@Override
				public void onResponse(List<Taxonomy> newTaxonomyVersions) {

					ModelSynchronizer<Taxonomy> synchronizer = new ModelSynchronizer<>(Taxonomy.class);
					// Stored versions are synced to the server list before the latest and active
					// versions are read, so both lookups reflect the fresh response.
					synchronizer.syncModels(newTaxonomyVersions, new ModelSynchronizer.SynchronizationListener() {
						@Override
						public void onSynchronizationComplete() {
							Log.d("checkTaxonomyVersion: Taxonomy versions loaded, determining current version");

							Taxonomy latestVersion = Taxonomy.getLatestVersion();
							Taxonomy currentVersion = Taxonomy.getActiveVersion();

							if (currentVersion == null) {
								Log.d("checkTaxonomyVersion: Current version: None");
							} else {
								Log.d("checkTaxonomyVersion: Current version: " + currentVersion.version);
							}
							// This assumes the synced list yields a latest version; an empty
							// response would make this dereference fail.
							Log.d("checkTaxonomyVersion: Latest version: " + latestVersion.version);

							sendNotification(TaxonomyUtils.TaxonomyUpdateNotificationType.VERSION_CHECK_DID_COMPLETE);

							// A download is triggered when there is no active version, when the
							// versions differ, when the locale changed, or when the active
							// taxonomy fails verification. The check time is recorded here only
							// when nothing needs downloading.
							if (currentVersion != null && currentVersion.equals(latestVersion)) {

								if(localeChange){
									Log.d("Locale change, downloading new version");
									downloadAndParseTaxonomy(latestVersion);
								} else if (!currentVersion.verifyTaxonomy()) {
									Log.d("Taxonomy appears broken, downloading new version");
									downloadAndParseTaxonomy(latestVersion);
								}else {
									Log.d("checkTaxonomyVersion: At latest version, skipping update");
									markUpdateCheck();
									sendNotification(TaxonomyUtils.TaxonomyUpdateNotificationType.UPDATE_DID_COMPLETE);
								}
							} else {
								Log.d("checkTaxonomyVersion: Versions differ, downloading new version");
								downloadAndParseTaxonomy(latestVersion);
							}

						}
					});
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					sendNotification(TaxonomyUtils.TaxonomyUpdateNotificationType.VERSION_CHECK_DID_FAIL);
				}
			}
		);

		// Add the request to the RequestQueue.
		EBirdRequestQueue.getInstance().getRequestQueue().add(versionsRequest);
	}

	/**
	 * Start a taxonomy download and parse
	 */
	private void downloadAndParseTaxonomy(Taxonomy updatedTaxonomy) {
		sendNotification(TaxonomyUtils.TaxonomyUpdateNotificationType.WILL_DOWNLOAD);

		SharedPreferences prefs = Utilities.getPrefs(context);

		Taxonomy.TaxonomyListener taxonomyListener = new Taxonomy.TaxonomyListener() {

			@Override
			public void onParseNetworkResponseStart() {
				// Parsing starting means the bytes have arrived, so the download-complete and
				// will-update notices go out together at this point.
				super.onParseNetworkResponseStart();

				// Parsing of the network response begins here, so the download is complete
				// and the update phase starts:
				sendNotification(TaxonomyUtils.TaxonomyUpdateNotificationType.DOWNLOAD_DID_COMPLETE);
				sendNotification(TaxonomyUtils.TaxonomyUpdateNotificationType.WILL_UPDATE);
			}

			@Override
			public void success(Taxonomy taxonomy) {
				Log.d("downloadAndParseTaxonomy: Taxonomy:load:success");

				sendNotification(TaxonomyUtils.TaxonomyUpdateNotificationType.UPDATE_DID_COMPLETE);
				// The last-check time is recorded only on success, so a failed update is retried
				// on the next run.
				markUpdateCheck();

			}

			@Override
			public void failure(Taxonomy taxonomy) {
				Log.d("downloadAndParseTaxonomy: Taxonomy:load:failure");

				sendNotification(TaxonomyUtils.TaxonomyUpdateNotificationType.UPDATE_DID_FAIL);
			}

			@Override
			public void progress(long progress, long total) {
				sendProgressNotification(TaxonomyUtils.TaxonomyUpdateNotificationType.UPDATE_IN_PROGRESS, progress, total);
			}

		};

		// The categories field is never assigned in this class, so it is always passed as null.
		updatedTaxonomy.updateFromNetwork(prefs, categories, taxonomyListener);
	}


	private void sendNotification(TaxonomyUtils.TaxonomyUpdateNotificationType argument) {
		/*
		 * Use the local broadcast intent for this, since it allows us explicit control over
		 * each notification item that is sent out.  The global broadcast should be used when
		 * global attention to the notification is desired.
		 */
		Intent intent = new Intent("edu.nornedor.birds.ebird.notifications.taxonomy_update");
		intent.putExtra("TAXONOMY_UPDATE_NOTIFICATION_TYPE", argument);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		if (argument == TaxonomyUtils.TaxonomyUpdateNotificationType.VERSION_CHECK_DID_FAIL
				|| argument == TaxonomyUtils.TaxonomyUpdateNotificationType.UPDATE_DID_FAIL) {
			failed = true;
			finished.countDown();
		} else if (argument == TaxonomyUtils.TaxonomyUpdateNotificationType.WILL_NOT_CHECK_FOR_UPDATES
				|| argument == TaxonomyUtils.TaxonomyUpdateNotificationType.UPDATE_DID_COMPLETE) {
			finished.countDown();
		}
	}

	/**
	 * Send out a notification with progress information encoded into it.
	 *
	 * @param type  The type of notification to use.
	 * @param current  The current progress count.
	 * @param total  The total count of items.
	 */
	private void sendProgressNotification(TaxonomyUtils.TaxonomyUpdateNotificationType type, long current, long total) {
		Intent intent = new Intent("edu.nornedor.birds.ebird.notifications.taxonomy_update");
		intent.putExtra("TAXONOMY_UPDATE_NOTIFICATION_TYPE", type);
		intent.putExtra("TAXONOMY_UPDATE_PROGRESS_CURRENT_COUNT", current);
		intent.putExtra("TAXONOMY_UPDATE_PROGRESS_TOTAL_COUNT", total);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private void markUpdateCheck() {
		SharedPreferences prefs = Utilities.getPrefs(context);
		SharedPreferences.Editor e = prefs.edit();

		// Storing the app version along with the time lets the check-required logic notice an app
		// upgrade as well as elapsed time.
		e.putString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.last_check_app_version", ApplicationInformation.getInstance().getApplicationVersion());
		e.putLong("edu.nornedor.birds.ebirdcore.preferences.taxonomy.last_check_timestamp", new DateTime().getMillis());

		e.apply();
	}
}

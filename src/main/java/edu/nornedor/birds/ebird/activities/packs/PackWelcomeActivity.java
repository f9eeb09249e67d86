/*
 * Runs the first-launch setup after sign-in: when started with an account-authenticator bundle it
 * makes that user current, downloads the user's display preferences, then shows a common-names
 * language dialog followed by a reduced settings dialog. A language change queues a
 * network-constrained TaxonomyWorker job, whose progress arrives as local broadcasts that
 * taxonomyMessageReceiver turns into updates of the shared progressDialog. Pack installs go
 * through downloadSinglePack and then importPack, which maps a JSON array of centroids and writes
 * them in one database transaction, with the stopImport flag letting a Cancel button halt it. Each
 * step replaces the single progressDialog field, and the finishing methods pass the saved
 * authenticator bundle on to HomeActivity.
 */
package edu.nornedor.birds.ebird.activities.packs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.EBirdApplication;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.BaseActivity;
import edu.nornedor.birds.ebird.activities.HomeActivity;
import edu.nornedor.birds.ebird.fragments.OnboardingCommonNamesDialogFragment;
import edu.nornedor.birds.ebird.fragments.ReducedSettingsDialog;
import edu.nornedor.birds.ebird.fragments.packs.PackWelcomeFragment;
import edu.nornedor.birds.ebird.operations.PrefsUpdateRequest;
import edu.nornedor.birds.ebird.packs.PackDeletionBackgroundTask;
import edu.nornedor.birds.ebird.packs.PackDownloadRequest;
import edu.nornedor.birds.ebird.services.TaxonomyWorker;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.PackUtils;
import edu.nornedor.birds.ebird.util.TaxonomyUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.DatabaseUtilities;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.CommonNames;
import edu.nornedor.birds.ebirdcore.models.EBirdModel;
import edu.nornedor.birds.ebirdcore.models.Pack;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackWelcomeActivity extends BaseActivity {

  /**
   * Self-reference used inside the anonymous listeners and runnables, where this would name the
   * inner object.
   */
  private Activity activity;
  /**
   * Step count fed to updatePackPD; it is post-incremented, so it counts calls since the last
   * closeProgressDialog, which resets it to 0.
   */
  private int progressCounter = 0;
  /**
   * The one dialog that every step shows; each step replaces it, so the close and update methods
   * always act on the latest dialog.
   */
  private ProgressDialog progressDialog;
  /**
   * Set once per importPack call, so every centroid in that batch is written with the same time.
   */
  private Date now;
  private List<String> uniqueChecklistIds = new ArrayList<>();
  private PackWelcomeFragment mainFragment;
  private OnboardingCommonNamesDialogFragment commonNamesDialogFragment;
  /**
   * Language chosen in the common-names dialog; it stays en_US unless trackRadioButtonSelection is
   * called.
   */
  public String selectedLanguageCode = "en_US";
  /**
   * Taxonomy language that was stored before onboarding changed it; taxonomyUpdateFailed writes it
   * back.
   */
  public String originalLocale;
  /**
   * Set only by forceCheckForTaxonomyUpdate; a non-null value tells onResume to register the
   * receiver again.
   */
  public String newLocale;
  private ReducedSettingsDialog newFragment;
  private SharedPreferences.Editor editor;
  private ObjectMapper map;
  private DatabaseWrapper db;
  /**
   * Authenticator bundle from the launching intent, forwarded to HomeActivity by each path that
   * starts it; null when the extra was absent.
   */
  private Bundle result;
  private List<CommonNames> existingCommonNamesObjects;
  /**
   * volatile, so a value set by the Cancel button on the UI thread is seen by an import running on
   * another thread.
   */
  public volatile boolean stopImport;
  /**
   * The notification type arrives as a serializable extra and the progress as two long extras.
   */
  private BroadcastReceiver taxonomyMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      TaxonomyUtils.TaxonomyUpdateNotificationType type;
      type = (TaxonomyUtils.TaxonomyUpdateNotificationType) intent.getSerializableExtra(
          "TAXONOMY_UPDATE_NOTIFICATION_TYPE");
      // Every type except the per-step progress notice is logged.
      if (type != TaxonomyUtils.TaxonomyUpdateNotificationType.UPDATE_IN_PROGRESS) {
        Log.d("Notification: " + type);
      }
      switch (type) {
        // This case and WILL_DOWNLOAD call show, so the dialog reappears even if an earlier step
        // dismissed it.
        case WILL_LOAD_FULL_TAXONOMY:
          progressDialog.setTitle(R.string.taxonomy_update_progress_title);
          progressDialog.setMessage(getString(R.string.taxonomy_update_progress_status_checking));
          progressDialog.show();
          break;
        case WILL_CHECK_FOR_UPDATES:
          progressDialog.setTitle(R.string.taxonomy_update_progress_title);
          progressDialog.setMessage(getString(R.string.taxonomy_update_progress_status_checking));
          break;
        case WILL_NOT_CHECK_FOR_UPDATES:
          progressDialog.dismiss();
          break;
        // Version-check outcomes leave the dialog as it is; a failed check does not call
        // taxonomyUpdateFailed.
        case VERSION_CHECK_DID_COMPLETE:
          break;
        case VERSION_CHECK_DID_FAIL:
          break;
        case WILL_DOWNLOAD:
          progressDialog.setMessage(getString(R.string.downloading_update));
          progressDialog.show();
          break;
        case DOWNLOAD_DID_COMPLETE:
          progressDialog.setMessage(getString(R.string.processing_update));
          break;
        case DOWNLOAD_DID_FAIL:
          taxonomyUpdateFailed();
          break;
        case WILL_UPDATE:
          progressDialog.setMessage(getString(R.string.saving_update));
          break;
        case UPDATE_IN_PROGRESS:
          // Progress becomes a percentage: current 250 of total 1000 gives 0.25 × 100 = 25. If
          // both counts are 0 the float division is NaN and the int cast yields 0.
          long current = intent.getLongExtra("TAXONOMY_UPDATE_PROGRESS_CURRENT_COUNT", 0);
          long total = intent.getLongExtra("TAXONOMY_UPDATE_PROGRESS_TOTAL_COUNT",
              0);
          progressDialog.setProgress((int) (((float) current / (float) total) * 100f));
          // Switches the dialog to a determinate bar running from 0 to 100.
          progressDialog.setMax(100);
          progressDialog.setIndeterminate(false);
          break;
        case UPDATE_DID_COMPLETE:
          // Logs the download with the newly chosen locale and records the now active taxonomy
          // version as a user property.
          final Bundle bundle = new Bundle();
          bundle.putString("locale_code", newLocale);
          Utils.logEvent("Taxonomy_Downloaded", bundle);
          EBirdApplication.firebaseAnalytics.setUserProperty("taxonomy_version",
              Utils.getActiveTaxonomyVersion().version);
          progressDialog.dismiss();
          break;
        case UPDATE_DID_FAIL:
          taxonomyUpdateFailed();
          break;
        default:
          progressDialog.dismiss();
          break;
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pack_welcome_activity);

    FrameLayout view = findViewById(R.id.pack_welcome_fragment_container);
    EdgeToEdgeUtil.insetEdges(view, true, true);
    activity = this;
    editor = Utilities.getPrefs(this).edit();

    // The onboarding flow starts only when the authenticator bundle is present; without it the
    // activity shows only its layout.
    if (getIntent() != null && getIntent().hasExtra("accountAuthenticatorResponse")) {

      Bundle bundle = getIntent().getBundleExtra("accountAuthenticatorResponse");
      result = bundle;

      User user = User.userForAuthenticatorResponseBundle(this, bundle);
      // The username goes to crash reporting and analytics only on a real device, not on an
      // emulator.
      if (!Utilities.isEmulator()) {
        FirebaseCrashlytics.getInstance().setUserId(user.getUsername());
        EBirdApplication.firebaseAnalytics.setUserId(user.getUsername());
      }
      user.setCurrentUser(this);
      // Read before the preferences download so that a later language choice can be compared with
      // this value and reverted to it.
      originalLocale = Utilities.getPrefs(activity)
          .getString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.language", "en_US");

      // Offline, the preferences download is skipped and the language dialog opens with the
      // current preferences.
      if (Utilities.isNetworkConnectionAvailable(activity)) {
        grabPreferences();
      } else {
        showCommonNamesDialog();
      }
    }

    // With unknown properties allowed, extra fields in the centroid JSON are ignored instead of
    // failing the mapping.
    map = new ObjectMapper();
    map.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    db = EBirdDatabase.getDatabase();
    // Loaded once here and served by getExistingCommonNamesObjects.
    existingCommonNamesObjects = DatabaseUtilities.correctedCommonNamesCollection();
  }

  private void grabPreferences() {
    // This spinner is closed by showCommonNamesDialog, which both the success and the error path
    // reach.
    progressDialog = DialogUtils.showIndeterminateProgressDialog(this,
        getString(R.string.downloading_prefs), getString(R.string.please_wait));
    PrefsUpdateRequest request = new PrefsUpdateRequest(this);
    request.grabJsonObjectData(new PrefsUpdateRequest.VolleyCallback() {
      @Override
      public void onSuccess(String response) {
        // Read again when the response arrives, so a later language change is compared with the
        // value stored at that moment.
        originalLocale = Utilities.getPrefs(activity)
            .getString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.language", "en_US");
        try {
          JSONObject data = new JSONObject(response);
          // Missing keys fall back to defaults: subspecies off, common name on, scientific name
          // off.
          editor.putBoolean(activity.getString(R.string.preference_show_sub_species),
              data.optBoolean("SHOW_SUBSPECIES", false)).apply();
          boolean show_common_name = data.optBoolean("DISPLAY_COMMON_NAME", true);
          boolean show_scientific_name = data.optBoolean("DISPLAY_SCIENTIFIC_NAME", false);
          // Both flags true gives both, common alone gives common, and any other pair, including
          // both false, gives scientific. With the defaults the result is common.
          if (show_common_name && show_scientific_name) {
            editor.putString(activity.getString(R.string.preference_species_display_name),
                activity.getString(R.string.both)).apply();
          } else if (show_common_name && !show_scientific_name) {
            editor.putString(activity.getString(R.string.preference_species_display_name),
                activity.getString(R.string.common)).apply();
          } else {
            editor.putString(activity.getString(R.string.preference_species_display_name),
                activity.getString(R.string.scientific)).apply();
          }
          // The alternate display name is set to common whatever the flags are.
          editor.putString(activity.getString(R.string.preference_species_display_name_alternate),
              activity.getString(R.string.common)).apply();
        } catch (JSONException e) {
          // Only the JSONObject constructor can throw here, so a malformed response writes none of
          // these values; the flow still goes on to the language dialog.
          closeProgressDialog();
          e.printStackTrace();
        }
        showCommonNamesDialog();
      }

      @Override
      public void onError(VolleyError error) {
        // Timeouts and connection failures carry no network response
        if (error.networkResponse != null) {
          Log.d("Prefs download error: " + error.networkResponse.statusCode);
        } else {
          Log.d("Prefs download error: " + error);
        }
        // Any network failure still moves on to the language dialog and leaves the existing
        // preferences unchanged.
        Toast.makeText(activity, "Network issue: Showing default preferences", Toast.LENGTH_SHORT)
            .show();
        showCommonNamesDialog();
      }
    });
  }

  public void showCommonNamesDialog() {
    // Closes the preferences spinner before the dialog appears; the dialog receives the starting
    // locale as an argument.
    closeProgressDialog();
    commonNamesDialogFragment = new OnboardingCommonNamesDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putString("originalLocale", originalLocale);
    commonNamesDialogFragment.setArguments(bundle);
    commonNamesDialogFragment
        .show(getSupportFragmentManager(), OnboardingCommonNamesDialogFragment.TAG);
  }

  public void trackRadioButtonSelection(String selected) {
    // Records the choice only; nothing is saved until showDialog runs.
    selectedLanguageCode = selected;
  }

  public void showDialog() {
    closeProgressDialog();
    // Equal codes mean no language change, so no update is queued and only the settings dialog
    // opens. The comparison uses the code as it was selected, before the renames below.
    if (!selectedLanguageCode.equals(originalLocale)) {
      // Fix for missing and renamed tags
      if (selectedLanguageCode.equals("he")) {
        // Example: a selection of he is stored as iw, id becomes in and en_GB becomes en_UK; any
        // other code is stored unchanged.
        selectedLanguageCode = "iw";
      }
      if (selectedLanguageCode.equals("id")) {
        selectedLanguageCode = "in";
      }
      if (selectedLanguageCode.equals("en_GB")) {
        selectedLanguageCode = "en_UK";
      }
      // Saved before the worker is queued; if the update fails, taxonomyUpdateFailed restores
      // originalLocale over it.
      editor.putString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.language",
          selectedLanguageCode).apply();

      // force update here
      forceCheckForTaxonomyUpdate(originalLocale, selectedLanguageCode);
    }
    // Shown whether or not an update started; taxonomyUpdateFailed calls back into this dialog.
    newFragment = new ReducedSettingsDialog();
    newFragment.show(getSupportFragmentManager(), ReducedSettingsDialog.TAG);
  }

  public void showWelcomeFragment() {
    mainFragment = new PackWelcomeFragment();
    mainFragment.show(getSupportFragmentManager(), "PackWelcomeFragment");
  }

  public void downloadSinglePack(String alternativeURL, Pack importPack) {
    // Clears a cancel flag left by an earlier import, then opens a spinner naming the pack while
    // PackDownloadRequest fetches the zipped data.
    stopImport = false;
    String substitutePackName = getString(R.string.download_pack_text, importPack.packName);
    progressDialog = DialogUtils.showIndeterminateProgressDialog(this,
        getString(R.string.download_pack_title),
        substitutePackName);
    PackDownloadRequest request = new PackDownloadRequest(this, alternativeURL, importPack);
    request.grabJsonObjectDataFromPackedZip();
  }

  public void postPackHandlerCleanup() {
    closeProgressDialog();
  }

  public void closeProgressDialog() {
    // No dialog work happens once the activity is finishing. The counter is reset together with
    // the dismissal, so the next pack's progress starts at 0.
    if (!isFinishing()) {
      if (progressDialog != null) {
        progressCounter = 0;
        progressDialog.dismiss();
      }
    }
  }

  public void closeDialogAndShowContinue(final Pack pack) {
    closeProgressDialog();
    // Posted to the UI thread because this can be reached from the thread that processes the pack.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        MaterialDialogUtils
            .materialAlert(activity, getString(R.string.pack_installed), pack.packName + " " + getString(R.string.successfully_installed), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                    // Stops taxonomy broadcasts before leaving, brings HomeActivity forward,
                    // reusing an instance already in the task, and finishes this activity.
                    LocalBroadcastManager.getInstance(activity)
                        .unregisterReceiver(taxonomyMessageReceiver);
                    Intent intent = new Intent(activity, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    if (result != null) {
                      intent.putExtra("accountAuthenticatorResponse", result);
                    }
                    startActivity(intent);
                    activity.finish();
                  }
                }
            );
      }
    });
  }

  public void closeDialogAndAutoContinue() {
    // Leaves the same way as the OK button in closeDialogAndShowContinue, without waiting for the
    // user.
    closeProgressDialog();
    LocalBroadcastManager.getInstance(activity).unregisterReceiver(taxonomyMessageReceiver);
    Intent intent = new Intent(activity, HomeActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    if (result != null) {
      intent.putExtra("accountAuthenticatorResponse", result);
    }
    startActivity(intent);
    activity.finish();
  }

  public void closeDialogAsPackAlreadyInstalled(final Pack pack) {
    closeProgressDialog();
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
            R.style.AlertDialog_Rounded);
        builder.setTitle(R.string.pack_already_installed);
        builder.setMessage(R.string.pack_already_installed_text);
        // Cancel keeps the user on this screen; the Home button leaves the same way as the
        // continue paths.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
          }
        });
        builder.setPositiveButton(R.string.home_caps, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
            Intent intent = new Intent(activity, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (result != null) {
              intent.putExtra("accountAuthenticatorResponse", result);
            }
            startActivity(intent);
            activity.finish();
          }
        });
        builder.create().show();
      }
    });
  }

  public void openCancellableProgressBarDialog(final String title, final String message,
      final Pack pack) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        progressDialog = new ProgressDialog(activity, R.style.AlertDialog_Rounded);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // A null format hides the current and max numbers, leaving only the percentage.
        progressDialog.setProgressNumberFormat(null);
        // The max is twice the centroid count because importPack advances the bar once per
        // centroid while mapping and once more while writing, so 40 centroids give a max of 80.
        progressDialog.setMax(pack.numCentroids * 2);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back and outside touches do not close it, so the Cancel button is the only way to stop
        // it.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // The flag is set before cleanup so that an importPack call which has not started
                // yet returns without writing. An import already running stops at its next centroid
                // and discards its writes.
                stopImport = true;
                dialogInterface.dismiss();
                // Opens the cleanup spinner, which replaces this dialog in progressDialog.
                deletePartiallyInstalledPack(pack);
              }
            }
        );
        progressDialog.show();
      }
    });
  }

  public void openIndeterminateSpinnerAlert(final String title, final String message) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Non-cancelable spinner that stays until closeProgressDialog runs, for example from
        // postDeleteHandlerCleanup.
        progressDialog = new ProgressDialog(activity, R.style.AlertDialog_Rounded);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
      }
    });
  }

  public void forceCheckForTaxonomyUpdate(String originalLanguageCode, String newLanguageCode) {
    newLocale = newLanguageCode;

    // The receiver is registered before the work is queued so that no notification from the worker
    // is missed.
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(taxonomyMessageReceiver,
            new IntentFilter("edu.nornedor.birds.ebird.notifications.taxonomy_update"));
    // A dialog that is already showing is reused instead of stacking a second one on top of it.
    if (progressDialog == null || !progressDialog.isShowing()) {
      progressDialog = DialogUtils
          .makeIndeterminateProgressDialog(activity,
              getString(R.string.taxonomy_update_progress_title), null);
      progressDialog.setMessage(getString(R.string.taxonomy_update_progress_status_checking));
      progressDialog.show();
    }

    // The job waits until a network connection is available.
    Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();

    Data.Builder dataBuilder = new Data.Builder();
    // Input flags for TaxonomyWorker: this run is marked as a locale change, with override off.
    dataBuilder.putBoolean("edu.nornedor.birds.ebird.locale_change", true);
    dataBuilder.putBoolean("edu.nornedor.birds.ebird.taxonomy.override", false);
    OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(TaxonomyWorker.class)
        .addTag("auth")
        .setInputData(dataBuilder.build())
        .setConstraints(constraints)
        .build();

    WorkManager wm = WorkManager.getInstance(activity);
    wm.enqueue(workRequest);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registers again after a pause only once an update has been started. onPause and onStop both
    // unregister, so broadcasts sent while the activity is in the background are not received
    // here.
    if (newLocale != null) {
      LocalBroadcastManager.getInstance(this)
          .registerReceiver(taxonomyMessageReceiver,
              new IntentFilter("edu.nornedor.birds.ebird.notifications.taxonomy_update"));
    }
  }

  @Override
  protected void onPause() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(taxonomyMessageReceiver);
    super.onPause();
  }

  @Override
  public void onStop() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(taxonomyMessageReceiver);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // Dismisses the dialog before the window goes away.
    closeProgressDialog();
    super.onDestroy();
  }

  private void taxonomyUpdateFailed() {
    // Dismisses progress and shows the failure alert, writes originalLocale back over the code
    // saved in showDialog, then refreshes the settings dialog created there.
    progressDialog.dismiss();
    MaterialDialogUtils.materialAlert(this, getString(
        R.string.activity_home_taxonomy_update_failure_message));
    SharedPreferences prefs = Utilities.getPrefs(this);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.language", originalLocale)
        .apply();
    newFragment.updateSubspeciesSwitch();
  }

  public void setPDMax(int size) {
    // Ignored when no dialog is showing, as are the two update methods below.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.setMax(size);
    }
  }

  public void updatePackPD() {
    if (progressDialog != null && progressDialog.isShowing()) {
      // Post-increment: the first call sets 0, and after 2n calls for n centroids the bar shows 2n
      // − 1 of 2n.
      progressDialog.setProgress(progressCounter++);
    }
  }

  public void updatePD(int count) {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.setProgress(count);
    }
  }

  public void deletePartiallyInstalledPack(Pack pack) {
    // Call pack deletion task directly
    Log.d("Cleaning up partial pack:" + pack._ID);
    // Shows a cleanup spinner, then hands the pack to PackDeletionBackgroundTask; constructing it
    // is the only call made, and no reference to it is kept.
    openIndeterminateSpinnerAlert(getString(R.string.partial_install_cleanup_title),
        getString(R.string.partial_install_cleanup_message));
    new PackDeletionBackgroundTask(this, false, pack);
  }

  public void showErrorMessage() {
    closeProgressDialog();
    MaterialDialogUtils
        .materialAlert(activity, R.string.server_problem_title, R.string.server_problem_message,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // Leaves onboarding entirely; this path does not start HomeActivity.
                finish();
              }
            });
  }

  public void postDeleteHandlerCleanup() {
    closeProgressDialog();
  }

  public void importPack(String resource, Pack pack) {
    // Returns at once, writing nothing, if Cancel was pressed before the data arrived.
    if (!stopImport) {
      // Sets the max on the dialog that is showing now; if none is showing, nothing changes.
      setPDMax(pack.numCentroids * 2);
      now = new Date();
      try {
        List<Centroid> mCentroids = new ArrayList<>();
        if (resource != null) {
          // Malformed JSON fails here, before the pack is saved, and reaches the outer catch.
          JSONArray array = new JSONArray(resource);
          // The pack is saved with installed = 2 before any centroid is written. If the import is
          // cancelled, the pack stays in that state; if writing fails, it is deleted.
          pack.installed = 2;
          pack.save();
          for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            // Mapping only builds the objects; nothing is written until the transaction below.
            mCentroids.add(PackUtils.mapCentroid(map, obj, pack));
            updatePackPD();
          }
        } else {
          // A null resource goes to the outer catch, which shows the server-error dialog, the same
          // as malformed JSON does.
          throw new Exception("Resource was not loaded, check resource and resource ID");
        }
        // Timestamp triggers stay off for the whole batch and are turned back on once the
        // transaction has ended; every centroid is given the same now value.
        EBirdModel.setTimestampTriggersEnabled(Centroid.class, false);
        boolean rolledBack = false;
        try {
          // All centroid writes share one transaction. An SQLException is logged and the
          // transaction is never marked successful, so endTransaction discards every write from
          // the batch, and the pack row goes too.
          db.beginTransaction();
          for (Centroid c : mCentroids) {
            // Cancel ends the loop early and leaves the transaction unmarked.
            if (stopImport) {
              break;
            }
            PackUtils.updateCentroid(c, now);
            updatePackPD();
          }
          if (!stopImport) {
            db.setTransactionSuccessful();
          }
        } catch (SQLException e) {
          Log.d(e.getMessage());
          rolledBack = true;
        } finally {
          db.endTransaction();
        }
        if (rolledBack) {
          // The pack row is deleted after endTransaction, outside the batch that was discarded.
          pack.delete();
        }
        EBirdModel.setTimestampTriggersEnabled(Centroid.class, true);
      } catch (Exception e) {
        Log.d(e.toString());
        // Pack processing may run on another thread, and the alert needs the UI thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            showErrorMessage();
          }
        });
      }
    }
  }

  public List<CommonNames> getExistingCommonNamesObjects() {
    // Returns the list field loaded in onCreate itself, with no copy made here.
    return existingCommonNamesObjects;
  }
}

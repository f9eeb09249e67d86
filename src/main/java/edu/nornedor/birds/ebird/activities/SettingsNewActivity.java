/*
 * Shows a reduced settings screen. onCreate sets up a toolbar with a custom header and, when the
 * intent carries an account-authenticator response, makes that bundle's user the current user. It
 * then loads the portal and common-name lists, which are read through getters, and adds
 * ReducedSettingsDialog over the content. Holding the header's touch area for five seconds toggles
 * the tester-options preference and tells the fragment. forceCheckForTaxonomyUpdate registers a
 * local broadcast receiver, shows a progress dialog and enqueues a TaxonomyWorker run that needs a
 * network. The receiver turns each notification type into a change to that dialog, and on failure
 * it resets the taxonomy language to originalLocale.
 */
package edu.nornedor.birds.ebird.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.EBirdApplication;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.ReducedSettingsDialog;
import edu.nornedor.birds.ebird.services.TaxonomyWorker;
import edu.nornedor.birds.ebird.util.PortalUtils;
import edu.nornedor.birds.ebird.util.TaxonomyUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.DatabaseUtilities;
import edu.nornedor.birds.ebirdcore.models.CommonNames;
import edu.nornedor.birds.ebirdcore.models.Portal;
import edu.nornedor.birds.ebirdcore.models.User;

import java.util.List;

/**
 * Displays settings that do not require higher eBird account credentials
 */
public class SettingsNewActivity extends BaseActivity {

    /**
     * Loaded once in onCreate and handed out unchanged by getPortalList.
     */
    private List<Portal> portalList;
    private List<CommonNames> existingCommonNamesObjects;
    /**
     * Set by showDialog; the long-press task and the failure handling both call into it.
     */
    private ReducedSettingsDialog newFragment;

    /**
     * True between ACTION_DOWN and ACTION_UP. The delayed task checks it, so releasing before five
     * seconds cancels the toggle.
     */
    private boolean isLongPress = false;
    /**
     * Built with the no-argument constructor on the main thread, so posted tasks run on the UI
     * thread, where the Toast and fragment calls belong.
     */
    private final Handler longPressHandler = new Handler();
    private Bundle result;
    private Activity activity;
    /**
     * Created lazily in forceCheckForTaxonomyUpdate and reused afterwards; the receiver's cases
     * use it without a null check.
     */
    private ProgressDialog progressDialog;

    /**
     * Read by taxonomyUpdateFailed to restore the language preference and the fragment's taxonomy.
     */
    public String originalLocale;
    /**
     * Set by forceCheckForTaxonomyUpdate and logged as locale_code when the update completes.
     */
    public String newLocale;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_new);
        activity = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(0);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(getCustomActionBar());
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_24px);

        if (getIntent() != null && getIntent().hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)) {
            result = getIntent().getBundleExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
            User user = User.userForAuthenticatorResponseBundle(this, result);
            // Analytics and crash-report user IDs are set only on a real device, while the current
            // user is set either way.
            if( !Utilities.isEmulator() ) {
                FirebaseCrashlytics.getInstance().setUserId(user.getUsername());
                EBirdApplication.firebaseAnalytics.setUserId(user.getUsername());
            }
            Log.d("onResume:username: " + user.getUsername());
            user.setCurrentUser(this);
        }
        portalList = PortalUtils.listOfPortals(false);
        existingCommonNamesObjects = DatabaseUtilities.correctedCommonNamesCollection();
        // The lists above are loaded before the fragment is added, so they are already set when
        // its getters are called.
        showDialog();
    }

    private View getCustomActionBar() {
        View customActionBar = getLayoutInflater().inflate(R.layout.activity_settings_header, null);
        View touchArea = customActionBar.findViewById(R.id.debug_touch_area);
        touchArea.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isLongPress = true;
                    // Any task pending from an earlier press is dropped before a new one is
                    // posted, so only the current hold can fire the toggle.
                    longPressHandler.removeCallbacksAndMessages(null);
                    // After 5000 ms the pending task flips the stored flag. For example, a flag of
                    // false becomes true and "Debugging options enabled" is shown, while a release
                    // at 3 s sets isLongPress to false and the task does nothing.
                    longPressHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (isLongPress) {
                                SharedPreferences settings = Utilities.getPrefs(activity);
                                boolean isTesterOptEnabled = settings.getBoolean(activity.getString(R.string.preference_tester_options), false);
                                Utils.updateBooleanPrefs(R.string.preference_tester_options, !isTesterOptEnabled, activity);
                                Toast.makeText(activity, !isTesterOptEnabled ? "Debugging options enabled" : "Debugging options disabled", Toast.LENGTH_SHORT).show();
                                newFragment.enableDebugOptions(!isTesterOptEnabled);
                            }
                        }
                    }, 5000);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    isLongPress = false;
                }
                // Returning true consumes ACTION_DOWN, which is what makes the later ACTION_UP of
                // the same gesture reach this listener.
                return true;
            }
        });
        return customActionBar;
    }

    /**
     * Home finishes the activity, and true is returned for every item, so no item falls through to
     * default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return (true);
    }

    /**
     * Finishes directly; default back handling would first pop the back-stack entry that
     * showDialog adds and leave an empty screen.
     */
    public void onBackPressed() {
        finish();
    }

    public void showDialog() {
        newFragment = new ReducedSettingsDialog();
        // Uses the platform fragment manager and puts the fragment over android.R.id.content.
        getFragmentManager().beginTransaction().add(android.R.id.content, newFragment).addToBackStack(null).commit();
    }

    public void closeProgressDialog() {
        // Skipped while finishing or before forceCheckForTaxonomyUpdate has ever created the
        // dialog.
        if (!isFinishing() && progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void forceCheckForTaxonomyUpdate(String currentLocale, String nextLocale) {
        newLocale = nextLocale;
        // Registered on each call and removed in onDestroy, so progress broadcasts sent while the
        // screen is in the background are still seen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(taxonomyMessageReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(taxonomyMessageReceiver, new IntentFilter("edu.nornedor.birds.ebird.notifications.taxonomy_update"));
        // Only the first call creates and shows the dialog. Later calls reuse it, and the receiver
        // shows it again for WILL_LOAD_FULL_TAXONOMY and WILL_DOWNLOAD.
        if (progressDialog == null) {
            progressDialog = DialogUtils.makeIndeterminateProgressDialog(this, getString(R.string.taxonomy_update_progress_title), null);
            progressDialog.setMessage(getString(R.string.taxonomy_update_progress_status_checking));
            progressDialog.show();
        }
        //workmanager stuff here
        final Constraints taxonomyConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        final Data.Builder inputData = new Data.Builder();
        // These two flags are the worker's input data: override off and locale change on.
        inputData.putBoolean("edu.nornedor.birds.ebird.taxonomy.override", false);
        inputData.putBoolean("edu.nornedor.birds.ebird.locale_change", true);
        final OneTimeWorkRequest checkFull = new OneTimeWorkRequest.Builder(TaxonomyWorker.class)
                .addTag("auth")
                .setInputData(inputData.build())
                .setConstraints(taxonomyConstraints)
                .build();
        // Enqueued as plain, not unique, work, so each call adds another request, and it waits
        // until a connection is available.
        WorkManager.getInstance(activity).enqueue(checkFull);
    }

    /**
     * Receives the worker's progress as a TaxonomyUpdateNotificationType serializable extra and
     * drives progressDialog from it.
     */
    private BroadcastReceiver taxonomyMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final TaxonomyUtils.TaxonomyUpdateNotificationType notification = (TaxonomyUtils.TaxonomyUpdateNotificationType) intent.getSerializableExtra("TAXONOMY_UPDATE_NOTIFICATION_TYPE");
            // Progress updates are left out of the log because they arrive repeatedly during one
            // update.
            if (notification != TaxonomyUtils.TaxonomyUpdateNotificationType.UPDATE_IN_PROGRESS) {
                Log.d("Notification: " + notification);
            }
            switch (notification) {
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
                case VERSION_CHECK_DID_COMPLETE:
                // Version-check results leave the dialog as it is; later notifications decide what
                // it shows.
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
                    final long current = intent.getLongExtra("TAXONOMY_UPDATE_PROGRESS_CURRENT_COUNT", 0);
                    final long len = intent.getLongExtra("TAXONOMY_UPDATE_PROGRESS_TOTAL_COUNT", 0);
                    // The percent is worked out in float. For example, current 250 and total 1000
                    // give 0.25 × 100 = 25, and setting the maximum to 100 with indeterminate off
                    // turns the dialog into a bar.
                    progressDialog.setProgress((int) (((float) current / (float) len) * 100));
                    progressDialog.setMax(100);
                    progressDialog.setIndeterminate(false);
                    break;
                case UPDATE_DID_COMPLETE:
                    final android.os.Bundle params = new Bundle();
                    params.putString("locale_code", newLocale);
                    Utils.logEvent("Taxonomy_Downloaded", params);
                    // Records the active taxonomy version as a user property once the new data is
                    // in place.
                    EBirdApplication.firebaseAnalytics.setUserProperty("taxonomy_version", Utils.getActiveTaxonomyVersion().version );
                    closeProgressDialog();

                    break;
                case UPDATE_DID_FAIL:
                    taxonomyUpdateFailed();
                    break;
                // Any type not listed above just closes the dialog.
                default:
                    closeProgressDialog();
                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending long-press task and unregisters the receiver, so neither acts on a
        // destroyed activity.
        longPressHandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(taxonomyMessageReceiver);
        super.onDestroy();
    }

    /**
     * Dismisses the progress dialog and alerts the user. It then writes originalLocale back to the
     * taxonomy-language preference and has the fragment show that taxonomy and refresh its
     * subspecies switch.
     */
    private void taxonomyUpdateFailed() {
        progressDialog.dismiss();
        DialogUtils.alert(this, getString(R.string.activity_home_taxonomy_update_failure_message));
        final SharedPreferences settings = Utilities.getPrefs(this);
        settings.edit().putString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.language", originalLocale).apply();
        newFragment.setTaxonomy(originalLocale);
        newFragment.updateSubspeciesSwitch();
    }

    public List<Portal> getPortalList() {
        return portalList;
    }

    public List<CommonNames> getExistingCommonNamesObjects() {
        return existingCommonNamesObjects;
    }

}

/*
 * The Settings tab of the bottom menu: a Settings / About toggle over the preferences
 * (SettingsFragment) or the about page (AboutFragment). Choosing the taxonomy language opens the
 * common-names list (SettingsCommonNamesDialogFragment); a new choice there re-downloads the
 * taxonomy in that language through the taxonomy worker, with its progress shown here.
 */
package edu.nornedor.birds.ebird.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.work.Constraints;
import androidx.work.NetworkType;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.EBirdApplication;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.AboutFragment;
import edu.nornedor.birds.ebird.fragments.SettingsCommonNamesDialogFragment;
import edu.nornedor.birds.ebird.fragments.SettingsFragment;
import edu.nornedor.birds.ebird.util.BottomMenuHelper;
import edu.nornedor.birds.ebird.util.DailyCheckUtils;
import edu.nornedor.birds.ebird.util.DesignUtils;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.TaxonomyUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.CommonNames;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

/**
 * onCreate shows the settings page and wires the Settings / About toggle to swap fragments found
 * by tag. As the display-dialog callback, which the preference fragment consults before opening
 * its own dialog, it intercepts the taxonomy language preference. updateTaxonomyNow stores the
 * chosen language, registers taxonomyMessageReceiver, shows a progress dialog and queues the
 * taxonomy worker. The worker's local broadcasts then update the dialog until a completion or
 * failure notice calls finishTaxonomyUpdate, and on failure originalLocale is restored.
 * originalLocale and newLocale carry state from the start of an update to its receiver.
 */
public class SettingsTabActivity extends BaseActivity implements PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback {

    /**
     * The tags tell which page is showing, which keeps a page from being replaced by a fresh copy
     * of itself.
     */
    private static final String SETTINGS_TAG = "SettingsFragment";
    private static final String ABOUT_TAG = "AboutFragment";

    private Activity activity;
    private final BottomMenuHelper bottomMenuHelper = new BottomMenuHelper();
    private View innerView;
    private MaterialButton settingsButton, aboutButton;
    /**
     * The dialog is created on the first update and reused for later ones.
     */
    private ProgressDialog progressDialog;
    /** Taxonomy language before the change being downloaded, put back if the download fails. */
    private String originalLocale;
    /**
     * Holds the mapped language code being downloaded, which is logged with the completion event.
     */
    private String newLocale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_tab);
        activity = this;

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        innerView = findViewById(R.id.settingsBottomBar);
        EdgeToEdgeUtil.insetEdges(findViewById(R.id.rootLayout), true, false);
        EdgeToEdgeUtil.padBottomBar(innerView);

        settingsButton = findViewById(R.id.settings_button_settings);
        aboutButton = findViewById(R.id.settings_button_about);
        MaterialButtonToggleGroup toggleGroup = findViewById(R.id.toggleButton);
        // The toggle reports both the newly checked and the unchecked button; only the checked one
        // switches the page.
        toggleGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (isChecked) {
                showPage(checkedId == R.id.settings_button_about);
            }
        });
        // A fresh start shows the settings page. After recreation the fragment manager has already
        // restored the page, so only the buttons are restyled to match it.
        if (savedInstanceState == null) {
            showPage(false);
        } else {
            styleButtons(getSupportFragmentManager().findFragmentByTag(ABOUT_TAG) != null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any index past 3 highlights the Settings entry of the bottom menu; rebound on each return
        // so its badges are current.
        bottomMenuHelper.handleInnerView(activity, innerView, 4);
    }

    @Override
    protected void onDestroy() {
        // An update still running when the activity is destroyed stops reaching it here, and a
        // showing dialog is dismissed instead of being left attached.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(taxonomyMessageReceiver);
        closeProgressDialog();
        super.onDestroy();
    }

    private void showPage(boolean about) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        String tag = about ? ABOUT_TAG : SETTINGS_TAG;
        // A page is created only if it is not already present, so pressing the current page's
        // button again keeps that page and its state.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            Fragment page = about ? new AboutFragment() : new SettingsFragment();
            fragmentManager.beginTransaction().replace(R.id.settingsFragmentContainer, page, tag).commit();
        }
        styleButtons(about);
    }

    private void styleButtons(boolean about) {
        // The returned buttons replace the fields, and later styling calls use them.
        settingsButton = DesignUtils.returnStyledButton(activity, settingsButton, !about);
        aboutButton = DesignUtils.returnStyledButton(activity, aboutButton, about);
    }

    /**
     * The taxonomy language preference opens the list of common-name languages instead of its
     * own list dialog; the other list preferences keep theirs.
     */
    @Override
    public boolean onPreferenceDisplayDialog(@NonNull PreferenceFragmentCompat caller, @NonNull Preference pref) {
        // Any other preference returns false, which leaves the fragment to show its default
        // dialog.
        if (!getString(R.string.preference_taxonomy_language).equals(pref.getKey())) {
            return false;
        }
        SettingsCommonNamesDialogFragment dialog = new SettingsCommonNamesDialogFragment();
        Bundle args = new Bundle();
        // The stored language is handed to the dialog as originalLocale, with en_US when nothing
        // is stored.
        args.putString("originalLocale", Utilities.getPrefs(activity).getString(EBirdCoreConstants.PREFERENCE_TAXONOMY_LANGUAGE, "en_US"));
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), SettingsCommonNamesDialogFragment.TAG);
        return true;
    }

    /**
     * Makes the chosen common names the taxonomy language and downloads the taxonomy in it, as
     * the taxonomy worker does after a locale change. A failed download puts the former language
     * back.
     */
    public void updateTaxonomyNow(CommonNames commonNames) {
        // This is read before anything changes, so a failed download can put the former language
        // back.
        originalLocale = Utilities.getPrefs(activity).getString(EBirdCoreConstants.PREFERENCE_TAXONOMY_LANGUAGE, "en_US");
        String code = commonNames.code;
        // The taxonomy service knows these languages under their older tags.
        if (code.equals("he")) code = "iw";
        if (code.equals("id")) code = "in";
        if (code.equals("en_GB")) code = "en_UK";
        // The comparison uses the mapped tag, so choosing the current language again, even under
        // its newer tag, returns here. In that case there is no download and the names dialog
        // stays open.
        if (code.equals(originalLocale)) return;
        newLocale = code;
        // The preference is changed first, and only then is the download queued.
        setTaxonomyLanguage(code, commonNames.name);

        Fragment namesDialog = getSupportFragmentManager().findFragmentByTag(SettingsCommonNamesDialogFragment.TAG);
        if (namesDialog instanceof SettingsCommonNamesDialogFragment) {
            ((SettingsCommonNamesDialogFragment) namesDialog).dismissAllowingStateLoss();
        }

        // Registered before the worker is queued, so none of its notices is missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(taxonomyMessageReceiver,
                new IntentFilter("edu.nornedor.birds.ebird.notifications.taxonomy_update"));
        // Each new update resets the reused dialog's message to the checking status.
        if (progressDialog == null) {
            progressDialog = DialogUtils.makeIndeterminateProgressDialog(this, getString(R.string.taxonomy_update_progress_title), null);
        }
        progressDialog.setMessage(getString(R.string.taxonomy_update_progress_status_checking));
        progressDialog.show();

        // The constraints passed here require a connected network.
        DailyCheckUtils.callCommonTaxonomyWorker(activity, true, false, new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build());
    }

    /**
     * Stores the language through the settings page's preference when it is showing, so its title
     * follows; the label falls back to the given name for a language the list does not offer.
     */
    private void setTaxonomyLanguage(String code, String label) {
        // Only a SettingsFragment found under SETTINGS_TAG is used. On the About page there is
        // none, so the code goes straight into the shared preferences.
        Fragment settings = getSupportFragmentManager().findFragmentByTag(SETTINGS_TAG);
        ListPreference taxonomy = settings instanceof SettingsFragment
                ? ((SettingsFragment) settings).findPreference(getString(R.string.preference_taxonomy_language)) : null;
        if (taxonomy == null) {
            Utilities.getPrefs(activity).edit().putString(EBirdCoreConstants.PREFERENCE_TAXONOMY_LANGUAGE, code).apply();
            return;
        }
        // setValue persists the value through the preference. getEntry then gives the label listed
        // for that code, or null when the list has no such entry.
        taxonomy.setValue(code);
        taxonomy.setTitle(taxonomy.getEntry() != null ? taxonomy.getEntry() : label);
    }

    private final BroadcastReceiver taxonomyMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TaxonomyUtils.TaxonomyUpdateNotificationType notification = (TaxonomyUtils.TaxonomyUpdateNotificationType)
                    intent.getSerializableExtra("TAXONOMY_UPDATE_NOTIFICATION_TYPE");
            // Notices with no type, or arriving while no progress dialog has been created, are
            // dropped.
            if (notification == null || progressDialog == null) return;
            // Progress notices arrive often, so only the other types are logged.
            if (notification != TaxonomyUtils.TaxonomyUpdateNotificationType.UPDATE_IN_PROGRESS) {
                Log.d("Notification: " + notification);
            }
            switch (notification) {
                case WILL_LOAD_FULL_TAXONOMY:
                case WILL_CHECK_FOR_UPDATES:
                    progressDialog.setMessage(getString(R.string.taxonomy_update_progress_status_checking));
                    break;
                case WILL_DOWNLOAD:
                    progressDialog.setMessage(getString(R.string.downloading_update));
                    break;
                case DOWNLOAD_DID_COMPLETE:
                    progressDialog.setMessage(getString(R.string.processing_update));
                    break;
                case WILL_UPDATE:
                    progressDialog.setMessage(getString(R.string.saving_update));
                    break;
                case UPDATE_IN_PROGRESS:
                    long current = intent.getLongExtra("TAXONOMY_UPDATE_PROGRESS_CURRENT_COUNT", 0);
                    long total = intent.getLongExtra("TAXONOMY_UPDATE_PROGRESS_TOTAL_COUNT", 0);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setMax(100);
                    // The percentage is computed in long arithmetic before the cast, so 2500 of
                    // 10000 gives 25. A zero total gives 0 instead of dividing by zero.
                    progressDialog.setProgress(total > 0 ? (int) (current * 100 / total) : 0);
                    break;
                case WILL_NOT_CHECK_FOR_UPDATES:
                    // With nothing to download, the receiver is removed and the dialog closed,
                    // with no message shown.
                    finishTaxonomyUpdate();
                    break;
                case UPDATE_DID_COMPLETE:
                    Bundle params = new Bundle();
                    params.putString("locale_code", newLocale);
                    Utils.logEvent("Taxonomy_Downloaded", params);
                    EBirdApplication.firebaseAnalytics.setUserProperty("taxonomy_version", Utils.getActiveTaxonomyVersion().version);
                    finishTaxonomyUpdate();
                    break;
                case VERSION_CHECK_DID_FAIL:
                case DOWNLOAD_DID_FAIL:
                case UPDATE_DID_FAIL:
                    // Cleanup comes first, so the alert is not covered by the progress dialog and
                    // any later notices are ignored.
                    finishTaxonomyUpdate();
                    MaterialDialogUtils.materialAlert(activity, getString(R.string.activity_home_taxonomy_update_failure_message));
                    // The stored code also serves as the label, which is used only when the list
                    // has no entry for it.
                    setTaxonomyLanguage(originalLocale, originalLocale);
                    break;
                default:
                    break;
            }
        }
    };

    private void finishTaxonomyUpdate() {
        // Listening stops as soon as the update ends, whatever the outcome.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(taxonomyMessageReceiver);
        closeProgressDialog();
    }

    private void closeProgressDialog() {
        // Only a showing dialog is dismissed, and the object is kept for the next update.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}

/*
 * Runs the app's home screen. On each resume it sends the user to sign-in, account selection, pack
 * onboarding or a database-failure alert before it lets the taxonomy worker check for updates.
 * Taxonomy progress arrives as local broadcasts that drive one shared progress dialog, and a
 * finished or skipped check leads to the daily background tasks and then to a remote update
 * manifest. Each manifest entry is compared with a "yyyy-MM-dd HH:mm" stamp kept in shared
 * preferences. Only entries newer than that stamp, older than now and newer than a fixed cutoff
 * start refreshes of common names, breeding codes, centroids, protocols, portals, submetadata or
 * packs. The static instance and the progressDialog field are shared by all of these callbacks, so
 * a dialog opened by one step is often closed by another.
 */
package edu.nornedor.birds.ebird.activities;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.NetworkType;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.EBirdApplication;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.packs.PackWelcomeActivity;
import edu.nornedor.birds.ebird.activities.packs.PacksActivity;
import edu.nornedor.birds.ebird.fragments.HomeFragment;
import edu.nornedor.birds.ebird.operations.GenericDownload;
import edu.nornedor.birds.ebird.packs.PackCountryCentroidBackgroundTask;
import edu.nornedor.birds.ebird.packs.PackDownloadRequest;
import edu.nornedor.birds.ebird.packs.PackListDownloadRequest;
import edu.nornedor.birds.ebird.receivers.LocaleChangeReceiver;
import edu.nornedor.birds.ebird.receivers.TimezoneReceiver;
import edu.nornedor.birds.ebird.util.DailyCheckUtils;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.PackUtils;
import edu.nornedor.birds.ebird.util.ProjectUtils;
import edu.nornedor.birds.ebird.util.ScreenShotSetupUtils;
import edu.nornedor.birds.ebird.util.TaxonomyUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.activities.AccountSelectionActivity;
import edu.nornedor.birds.ebirdcore.activities.AuthenticationActivity;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.Centroid$Table;
import edu.nornedor.birds.ebirdcore.models.Pack;
import edu.nornedor.birds.ebirdcore.models.SubMetaData;
import edu.nornedor.birds.ebirdcore.models.SubMetaData$Table;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;
import edu.nornedor.birds.ebirdcore.operations.BreedingCodesUpdateOperation;
import edu.nornedor.birds.ebirdcore.operations.PortalsUpdateOperation;
import edu.nornedor.birds.ebirdcore.operations.ProtocolsUpdateOperation;
import edu.nornedor.birds.ebirdcore.operations.SubMetaDataUpdateOperation;
import edu.nornedor.birds.ebirdcore.util.CommonNameUtils;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;
import edu.nornedor.birds.ebirdcore.util.ResourceReader;
import edu.nornedor.birds.ebirdcore.util.SubMetaDataUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity {

    /**
     * The most recently created HomeActivity, set in onCreate and returned by getInstance.
     * Callbacks, dialogs and background steps below use it as their context, so it has to be set
     * before any of them run.
     */
    private static HomeActivity instance;
    private static final int PERSONAL_LOCATIONS_LOADER_ID = 0;
    /**
     * True only from an onActivityResult with request code 1 and RESULT_OK until the next onPause.
     * checkForTaxonomyUpdate and forceReplaceTaxonomy pass it to the taxonomy worker, and while it
     * is set the taxonomy dialog is shown at once.
     */
    private boolean localeChange = false;
    /**
     * Taxonomy language that taxonomyUpdateFailed restores; the restore happens only when this is
     * non-null and localeChange is set.
     */
    private String originalLocale;
    /**
     * One dialog shared by taxonomy broadcasts, manifest downloads, centroid loads and pack
     * updates. Each new dialog overwrites this reference, and closeProgress dismisses whichever
     * one is current at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Minute-precision format used both for manifest dates and for the stored update stamps, so
     * both compare on the same scale. Locale.US keeps parsing and formatting independent of the
     * device language.
     */
    private SimpleDateFormat updateDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    /**
     * Count of installed packs found outdated by downloadListOfPacksForAutomaticUpdates.
     * updatePackPD compares progressCounter against it and sets both back to zero when they meet.
     */
    public int packUpdateCount = 0;
    /**
     * Packs finished so far in the current automatic pack update, advanced by updatePackPD.
     */
    public int progressCounter = 0;
    private SharedPreferences prefs;
    /**
     * Worker constraint requiring a connected network. It is built once in onCreate and passed to
     * every taxonomy worker call in this class.
     */
    private Constraints constraints;
    /**
     * Both system receivers are registered in onCreate and unregistered in onDestroy, so they last
     * for the whole activity. taxonomyMessageReceiver, by contrast, only lives between resume and
     * pause.
     */
    private TimezoneReceiver timezoneReceiver;
    private LocaleChangeReceiver localeChangeReceiver;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else so getInstance and every later callback that reads instance see
        // this activity.
        instance = this;
        // The prefs field is what onResume hands to the one-time protocol and migration checks;
        // most other methods fetch the preferences again through Utilities.getPrefs.
        prefs = Utilities.getPrefs(instance);
        constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        //inflate layout
        final View view = getLayoutInflater().inflate(R.layout.activity_home, null);



        // If the device language differs from the language of the stored breeding codes,
        // refresh breeding codes, protocols and submetadata.
        if (!prefs.getString("edu.nornedor.birds.ebirdcore.preferences.breeding.code.language", "en")
                .equals(Locale.getDefault().getLanguage())) {

            // The stored language defaults to "en", so a fresh install on an English device skips
            // this refresh. The breeding codes listener writes the current language back only on
            // success, so a failed refresh repeats on the next onCreate.
            updateAfterDeviceChange();
        }

        // Screenshot setup: apply the requested language
        if (getIntent().hasExtra("edu.nornedor.birds.ebird.intent.extra.screenshots.language_code")) {
            // Only launches that carry the screenshots language extra reach this; normal launches
            // skip it.
            ScreenShotSetupUtils.setLanguage(this , getIntent().getStringExtra("edu.nornedor.birds.ebird.intent.extra.screenshots.language_code"));
        }

        // check to see if we have already populated the Submetadata tables
        SubMetaData subMetaData1 = SQLite.select().from(SubMetaData.class).where(SubMetaData$Table.questionIdKey.eq(0)).querySingle();
        // A SubMetaData row with questionIdKey 0 is taken as proof that the tables are filled.
        // When no such row exists, the tables are loaded from the bundled survey_metadata raw
        // resource before the screen is shown.
        if(subMetaData1 == null){
            SubMetaDataUtils.populateSubMetaDataTables(ResourceReader.readRawResource(this, R.raw.survey_metadata));
        }




        // Detect if phone timezone changes
        timezoneReceiver = new TimezoneReceiver();
        // Each system broadcast gets its own receiver, filter and try block, so one registration
        // failing does not stop the other.
        localeChangeReceiver = new LocaleChangeReceiver();

        final IntentFilter timezoneChangeFilter = new IntentFilter();
        final IntentFilter localeChangeFilter = new IntentFilter();

        timezoneChangeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        try {
            // A failed registration is swallowed and leaves the receiver unregistered. onDestroy
            // still calls unregisterReceiver for it, and that failure is swallowed as well.
            registerReceiver(timezoneReceiver, timezoneChangeFilter);
        } catch (Exception e) {
            // Do nothing
        }

        localeChangeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);

        try {
            registerReceiver(localeChangeReceiver, localeChangeFilter);
        } catch (Exception e) {
            // Do nothing
        }

        // Set the layout for this activity
        setContentView(view);
    }


    /**
     * Called for the DOWNLOAD_DID_FAIL and UPDATE_DID_FAIL broadcasts. It closes the shared dialog
     * and shows a failure alert. When a locale-triggered update was running, it puts the taxonomy
     * language preference back to originalLocale so the next check uses the earlier language.
     */
    private void taxonomyUpdateFailed() {
        closeProgress();
        MaterialDialogUtils.materialAlert(this, instance.getString(R.string.activity_home_taxonomy_update_failure_message));

        if (localeChange && originalLocale != null) {
            Log.d("Taxonomy update failed - resetting locale to " + originalLocale);
            final SharedPreferences prefs = Utilities.getPrefs(this);
            prefs.edit().putString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.language", originalLocale).apply();
        }
    }


    @Override
    protected void onPause() {
        try {
            // This pairs with the registration at the top of doOnResumeTaxonomyChecks. Any
            // exception from it is ignored.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(taxonomyMessageReceiver);
        } catch (final Exception e) {
            // Do nothing
        }
        // Clearing the flag here means a locale-triggered taxonomy check applies only to the
        // resume that immediately follows onActivityResult.
        localeChange = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Any exception from unregistering, for example for a receiver whose registration failed
        // in onCreate, is ignored.
        super.onDestroy();
        if (timezoneReceiver != null) {
            try {
                unregisterReceiver(timezoneReceiver);
            } catch (Exception e) {
                //Do nothing
            }
        }
        if (localeChangeReceiver != null) {
            try {
                unregisterReceiver(localeChangeReceiver);
            } catch (Exception e) {
                //Do nothing
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The one-time protocol and migration steps need a signed-in user. The taxonomy checks run
        // in every case, because doOnResumeTaxonomyChecks itself handles the routes for when there
        // is no user.
        if (User.getCurrentUser(this) != null) {
            // one-time checks that the legacy subs and protocols are in the correct state
            this.handleOneTimeProtocolUpdate(prefs);
            this.handleOneTimeMigrationOfSubsAndProtocols(prefs);
        }

        doOnResumeTaxonomyChecks();

    }

    /**
     * Registers the taxonomy receiver first, so broadcasts from a worker started later in this
     * same call are caught. The branches below are tried in order: no users, a fresh authenticator
     * result, no active user, an uncreated database, and finally the normal onboarding or taxonomy
     * path.
     */
    public void doOnResumeTaxonomyChecks() {
        // Register for local broadcast messages about the taxonomy
        LocalBroadcastManager.getInstance(this).registerReceiver(taxonomyMessageReceiver, new IntentFilter("edu.nornedor.birds.ebird.notifications.taxonomy_update"));


        //check if Google API is installed
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        //confirm Google Play is available
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        // Everything below needs Google Play services. If they are missing with an error the user
        // cannot resolve, neither branch runs and the home layout stays as it is.
        if (resultCode == ConnectionResult.SUCCESS) {

            if (User.getAllUsers(this).isEmpty()) {
                //there is no user logged into EBird application
                //so send the user to the Authentication activity
                Intent activitySwitchIntent = new Intent(this, AuthenticationActivity.class);
                activitySwitchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                // This is for the .onboarding during Welcome page
                if (!Utilities.getPrefs(instance).getBoolean("edu.nornedor.birds.pack_onboarding_flag", false)) {
                    // Until the pack onboarding flag is set, sign-in finishes into
                    // PackWelcomeActivity, named here by its class string. After that it returns
                    // to this activity.
                    activitySwitchIntent.putExtra("edu.nornedor.birds.ebirdcore.intent.extra.ACTIVITY_TO_START_ON_COMPLETION", "edu.nornedor.birds.ebird.activities.packs.PackWelcomeActivity");
                }
                else {
                    activitySwitchIntent.putExtra("edu.nornedor.birds.ebirdcore.intent.extra.ACTIVITY_TO_START_ON_COMPLETION", this.getClass().getName());
                }

                Utils.logEvent("Login_Started", new Bundle());
                startActivity(activitySwitchIntent);
                // finish removes this screen from the back stack while no user exists.
                finish();
            }
            else if (getIntent() != null && getIntent().hasExtra("accountAuthenticatorResponse")) {
                //the current activity of this EBird application was created
                //by a new user initiating authentication
                final Bundle extras = getIntent().getBundleExtra("accountAuthenticatorResponse");
                // The user is resolved from the bundle sent back by authentication and is made the
                // active user below.
                final User currentUser = User.userForAuthenticatorResponseBundle(this, extras);

                // adding blank bundle to log
                Bundle bundle = new Bundle();
                Utils.logEvent("Login_Finished", bundle);

                // Crashlytics and analytics user ids are set only on real devices, never on an
                // emulator.
                if (!Utilities.isEmulator()) {
                    FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                    //Report the user through crashlytics
                    firebaseCrashlytics.setUserId(currentUser.getUsername());
                    EBirdApplication.firebaseAnalytics.setUserId(currentUser.getUsername());
                }

                //set the active EBird user to the newly authenticated user
                currentUser.setCurrentUser(this);

                //clear the intent at this point, since it's no longer needed
                setIntent(null);

                //Display the Packs Welcome UI if it's the user's first visit
                if (!Utilities.getPrefs(instance).getBoolean("edu.nornedor.birds.pack_onboarding_first_visit", false)) {
                    // The first-visit flag is written before the daily checks start, so this path
                    // runs them only on the first authenticated arrival. Later resumes reach them
                    // through the taxonomy broadcasts.
                    final SharedPreferences.Editor prefsEditor = Utilities.getPrefs(instance).edit();
                    prefsEditor.putBoolean("edu.nornedor.birds.pack_onboarding_first_visit", true);
                    prefsEditor.apply();

                    runDailyChecksAfterTaxonomy();
                }

            } else if (User.getCurrentUser(this) == null) {
                // Users exist but none is active. The account picker opens with the same
                // completion-target rule as sign-in, and this activity finishes.
                Intent intent = new Intent(this, AccountSelectionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                // This is for the .onboarding during Welcome page
                if (!Utilities.getPrefs(instance).getBoolean("edu.nornedor.birds.pack_onboarding_flag", false)) {
                    intent.putExtra("edu.nornedor.birds.ebirdcore.intent.extra.ACTIVITY_TO_START_ON_COMPLETION", "edu.nornedor.birds.ebird.activities.packs.PackWelcomeActivity");
                }
                else {
                    intent.putExtra("edu.nornedor.birds.ebirdcore.intent.extra.ACTIVITY_TO_START_ON_COMPLETION", this.getClass().getName());
                }

                startActivity(intent);
                finish();
            } else if (EBirdDatabase.getInstance().getCreationStatus() == EBirdDatabase.CreationStatus.NOT_CREATED) {
                // The database could not be created. Pressing OK finishes the activity, while
                // cancelling the dialog, which setCancelable(true) allows, leaves the screen open.
                final AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this, R.style.AlertDialog_Rounded);
                builder.setCancelable(true);
                builder.setTitle(R.string.activity_home_database_failure_alert_title);
                builder.setMessage(R.string.activity_home_database_failure_alert_message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        HomeActivity.this.finish();
                    }
                });

                builder.create().show();
            } else {

                //another app we use - crash reporter, set the new user id
                final User currentUser = User.getCurrentUser(this);
                if(currentUser != null) {
                    if (!Utilities.isEmulator()) {
                        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                        //Report the user through crashlytics
                        firebaseCrashlytics.setUserId(currentUser.getUsername());
                        EBirdApplication.firebaseAnalytics.setUserId(currentUser.getUsername());
                    }
                }

                // Without the onboarding flag, the welcome flow opens with the current account
                // name and the authenticator account type in an accountAuthenticatorResponse
                // bundle. This activity stays underneath, and no taxonomy check runs on this
                // resume.
                if (!Utilities.getPrefs(instance).getBoolean("edu.nornedor.birds.pack_onboarding_flag", false)){
                    Intent intent = new Intent(HomeActivity.this, PackWelcomeActivity.class);
                    final Bundle bundle = new Bundle();
                    bundle.putString(AccountManager.KEY_ACCOUNT_NAME, User.getCurrentUser(HomeActivity.this).getUsername());
                    bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, HomeActivity.getInstance().getString(edu.nornedor.birds.ebirdcore.R.string.authenticator_account_type));
                    intent.putExtra("accountAuthenticatorResponse", bundle);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
                else {
                    // With onboarding done, the taxonomy check runs only when a network connection
                    // is available. An offline resume skips it, and with it the daily checks that
                    // its broadcasts would trigger.
                    if (Utilities.isNetworkConnectionAvailable(this)) {
                        checkForTaxonomyUpdate();
                    }
                }
            }
        } else if (googleApiAvailability.isUserResolvableError(resultCode)) {
            // Play services can be fixed by the user, so a non-cancelable error dialog is shown.
            // The request code 1 given to it is the same value onActivityResult reads when it sets
            // localeChange.
            Dialog dialog = googleApiAvailability.getErrorDialog(this, resultCode, 1);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 100 carries a chosen centroid id in CENTROID_ID, with 0 when the extra is
        // absent. The matching row, which querySingle returns as null when none exists, is passed
        // to the home fragment's processNoGPS.
        if(resultCode == 100){

            long centroidID = data.getLongExtra("CENTROID_ID", 0);
            Centroid locCentroid = SQLite.select().from(Centroid.class).where(Centroid$Table._ID.eq(centroidID)).querySingle();

            HomeFragment frag = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.homeFragment);
            frag.processNoGPS(locCentroid);

        }

        // Every result sets localeChange again, so any result other than request 1 with RESULT_OK
        // clears it.
        localeChange = requestCode == 1 && resultCode == RESULT_OK;


        // A PACK_REDIRECTION extra sent back by the finished activity makes the home fragment
        // validate the time and start a checklist.
        if (data != null && data.getExtras() != null && data.getBooleanExtra("PACK_REDIRECTION", false)){
            HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.homeFragment);
            homeFragment.validateTimeAndStartChecklist();
        }



    }

    /**
     * Returns the static instance. It is null before the first onCreate, and afterwards it points
     * at the last HomeActivity created.
     */
    public static HomeActivity getInstance() {
        return instance;
    }

    /**
     * Downloads the update manifest, a JSON array of objects, and passes each object to
     * parsePotentialUpdates with two lower bounds. epochDate stands in for a stamp that was never
     * written, and appCreationDate is the cutoff on or before which no entry is applied.
     */
    private void getAndProcessUpdateManifest() {
        // The manifest URL is the base path from EBirdUtils.returnAWSpath plus the relative
        // manifest path.
        String updateManifestUrl = EBirdUtils.returnAWSpath("release".equals("release")) + "mobile/update-manifest-v2.json";

        Calendar appCreationDate = Calendar.getInstance();
        // The fixed string is read as epoch milliseconds. handleSimpleUpdateKey and
        // handlePacksUpdateKey ignore manifest dates on or before this instant.
        appCreationDate.setTime(new Date(Long.parseLong("1787667989443")));

        Calendar epochDate = Calendar.getInstance();
        // Calendar month index 0 is January. This instant is formatted as the fallback stamp for
        // any key whose preference is still empty.
        epochDate.set(2021, 0, 1, 0, 0, 0);

        GenericDownload genericDownload = new GenericDownload(HomeActivity.this, updateManifestUrl);
        // The download runs with no dialog and no auth, and objects are handled in array order.
        // Breeding codes, protocols, portals and submetadata write their stamp while being
        // processed, so a later object repeating the same key and date is skipped. Common names
        // and centroids stamp only in their network callbacks.
        genericDownload.grabStringDataNoDialogNoAuth(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String response) {

                try {

                    JSONArray jsonArray = new JSONArray(response);

                    if (jsonArray.length() > 0 ){
                        for (int i = 0; i < jsonArray.length(); i++){
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            parsePotentialUpdates(jsonObject, epochDate, appCreationDate);
                        };
                    }

                    // close progress dialog
                    closeProgress();
                }
                catch (JSONException e) {
                        // A malformed manifest is only logged, and the closeProgress call in the
                        // try block is skipped.
                        e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each key of one manifest object is handled on its own. "packs" holds an object with required
     * and optional dates, and every other key holds a single date string. A missing value, or a
     * date not in "yyyy-MM-dd HH:mm" form, is logged and skips only that key.
     */
    private void parsePotentialUpdates(JSONObject jsonObject, Calendar epochDate, Calendar appCreationDate) {

        // Each possible update scenario needs to be added to this nested loop
        Iterator<?> keys = jsonObject.keys();

        while( keys.hasNext() ) {
            String key = keys.next().toString();
            try {
                if (key.equals("packs")) {
                    JSONObject packInfo = jsonObject.getJSONObject("packs");
                    handlePacksUpdateKey(packInfo, epochDate, appCreationDate);
                } else {
                    Date date = updateDateFormat.parse(jsonObject.getString(key));
                    Calendar calendarDate = Calendar.getInstance();
                    calendarDate.setTime(date);
                    handleSimpleUpdateKey(key, calendarDate, epochDate, appCreationDate);
                }
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every case uses the same gate. The manifest date must be strictly after the stored stamp
     * (epochDate when the stamp is empty), strictly before now, and strictly after
     * appCreationDate. Example: with a stamp ten days old, a manifest date two days old and a
     * cutoff a month back, all three tests hold and the refresh starts. On the next pass the stamp
     * equals the manifest date, after() fails, and the key is skipped. Unknown keys fall to
     * default and do nothing.
     */
    private void handleSimpleUpdateKey(String jsonKey, Calendar calendarDate, Calendar epochDate, Calendar appCreationDate) {
        final SharedPreferences prefs = Utilities.getPrefs(this);
        Calendar lastUpdateCalendar;
        lastUpdateCalendar = Calendar.getInstance(Locale.US);
        Calendar currentDate;
        currentDate = Calendar.getInstance(Locale.US);
        String lastUpdateString;
        String prefsKey;

        switch (jsonKey) {
            case "commonNames":

                prefsKey = "edu.nornedor.birds.common_names_update_date_string";
                lastUpdateString = prefs.getString(prefsKey, "");
                lastUpdateString = (lastUpdateString.length() == 0) ?
                        updateDateFormat.format(epochDate.getTime()) : lastUpdateString;

                try {
                    // A stored stamp that fails to parse lands in the catch below, and the key is
                    // skipped.
                    lastUpdateCalendar.setTime(updateDateFormat.parse(lastUpdateString));

                    // break inside the try leaves the switch. A manifest date set in the future
                    // waits until that time has passed.
                    if (!calendarDate.after(lastUpdateCalendar) || !calendarDate.before(currentDate)) {
                        break;
                    }

                    if (!calendarDate.after(appCreationDate)) {
                        break;
                    }

                    // The common names stamp is written by loopThroughCommonNames only after its
                    // download succeeds, so a failed download is tried again on the next manifest
                    // pass.
                    loopThroughCommonNames(prefs,calendarDate);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                break;
            case "breedingCodes":

                prefsKey = "edu.nornedor.birds.breeding_codes_update_date_string";
                lastUpdateString = prefs.getString(prefsKey, "");
                lastUpdateString = (lastUpdateString.length() == 0) ?
                        updateDateFormat.format(epochDate.getTime()) : lastUpdateString;

                try {
                    lastUpdateCalendar.setTime(updateDateFormat.parse(lastUpdateString));

                    if (!calendarDate.after(lastUpdateCalendar) || !calendarDate.before(currentDate)) {
                        break;
                    }

                    if (!calendarDate.after(appCreationDate)) {
                        break;
                    }

                    final BreedingCodesUpdateOperation breedingCodesUpdateOperation = new BreedingCodesUpdateOperation();
                    breedingCodesUpdateOperation.setListener(breedingCodesUpdateOperationListener);
                    breedingCodesUpdateOperation.execute();

                    // The stamp is written right after the operation starts, before its listener
                    // reports. A failed breeding codes refresh is therefore not repeated for this
                    // key until the manifest date moves forward.
                    updateSharedPrefs(prefs, prefsKey, updateDateFormat.format(calendarDate.getTime()));

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                break;
            case "centroids":

                prefsKey = "edu.nornedor.birds.centroid_update_date_string";
                lastUpdateString = prefs.getString(prefsKey, "");
                lastUpdateString = (lastUpdateString.length() == 0) ?
                        updateDateFormat.format(epochDate.getTime()) : lastUpdateString;

                try {
                    lastUpdateCalendar.setTime(updateDateFormat.parse(lastUpdateString));

                    if (!calendarDate.after(lastUpdateCalendar) || !calendarDate.before(currentDate)) {
                        break;
                    }

                    if (!calendarDate.after(appCreationDate)) {
                        break;
                    }

                    // An indeterminate dialog covers the centroid download. handleCentroidUpdate
                    // closes it on response and opens a horizontal one.
                    progressDialog = DialogUtils.showIndeterminateProgressDialog(HomeActivity.getInstance(),
                            HomeActivity.getInstance().getString(R.string.downloading_update),
                            HomeActivity.getInstance().getString(R.string.baseline_filter_load_text));

                    handleCentroidUpdate(prefs, calendarDate);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                break;
            case "protocols":
                prefsKey = "edu.nornedor.birds.protocols_update_date_string";
                lastUpdateString = prefs.getString(prefsKey, "");
                lastUpdateString = (lastUpdateString.length() == 0) ?
                        updateDateFormat.format(epochDate.getTime()) : lastUpdateString;

                try {
                    lastUpdateCalendar.setTime(updateDateFormat.parse(lastUpdateString));

                    if (!calendarDate.after(lastUpdateCalendar) || !calendarDate.before(currentDate)) {
                        break;
                    }

                    if (!calendarDate.after(appCreationDate)) {
                        break;
                    }

                    runProtocolsUpdate();

                    // As with breeding codes, the protocols stamp moves to the manifest date as
                    // soon as the operation starts, whatever its outcome.
                    updateSharedPrefs(prefs, prefsKey, updateDateFormat.format(calendarDate.getTime()));

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                break;
            case "portals":
                prefsKey = "edu.nornedor.birds.portals_update_date_string";
                lastUpdateString = prefs.getString(prefsKey, "");
                lastUpdateString = (lastUpdateString.length() == 0) ?
                        updateDateFormat.format(epochDate.getTime()) : lastUpdateString;

                try {
                    lastUpdateCalendar.setTime(updateDateFormat.parse(lastUpdateString));

                    if (!calendarDate.after(lastUpdateCalendar) || !calendarDate.before(currentDate)) {
                        break;
                    }

                    if (!calendarDate.after(appCreationDate)) {
                        break;
                    }
                    final PortalsUpdateOperation portalsUpdateOperation = new PortalsUpdateOperation();
                    portalsUpdateOperation.setListener(portalsUpdateOperationListener);
                    portalsUpdateOperation.execute();

                    // The portals stamp likewise moves when the operation starts; the listener
                    // only closes the dialog.
                    updateSharedPrefs(prefs, prefsKey, updateDateFormat.format(calendarDate.getTime()));

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;

            case "subMetadata":
                prefsKey = "edu.nornedor.birds.submetadata_update_date_string";
                lastUpdateString = prefs.getString(prefsKey, "");
                lastUpdateString = (lastUpdateString.length() == 0) ?
                        updateDateFormat.format(epochDate.getTime()) : lastUpdateString;

                try {
                    lastUpdateCalendar.setTime(updateDateFormat.parse(lastUpdateString));

                    if (!calendarDate.after(lastUpdateCalendar) || !calendarDate.before(currentDate)) {
                        break;
                    }

                    if (!calendarDate.after(appCreationDate)) {
                        break;
                    }

                    final SubMetaDataUpdateOperation subMetaDataUpdateOperation = new SubMetaDataUpdateOperation();
                    subMetaDataUpdateOperation.setListener(subMetaDataUpdateOperationListener);
                    subMetaDataUpdateOperation.execute();

                    // The submetadata stamp moves when the operation starts, while the listener
                    // shows any connection or translation error later.
                    updateSharedPrefs(prefs, prefsKey, updateDateFormat.format(calendarDate.getTime()));

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Downloads the locale data from a relative path and hands it to CommonNameUtils, which
     * returns whether the common names changed. A change forces a full taxonomy reload. The stamp
     * is written after every successful download, whether or not anything changed.
     */
    private void loopThroughCommonNames(final SharedPreferences prefs, final Calendar calendarDate) {
        GenericDownload downloader = new GenericDownload(this, "/ref/taxa-locales/ebird");

        downloader.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String response) {
                // The dialog is closed first, so forceReplaceTaxonomy finds the old dialog object
                // and shows it again with the taxonomy title.
                HomeActivity.this.closeProgress();
                boolean shouldUpdate = CommonNameUtils.loopThroughCommonNames(HomeActivity.getInstance(), response);

                // reload the taxonomy when the common names changed
                if (shouldUpdate) {
                    forceReplaceTaxonomy();
                }

                updateSharedPrefs(prefs, "edu.nornedor.birds.common_names_update_date_string", updateDateFormat.format(calendarDate.getTime()));
            }
        }, false);
    }

    /**
     * Fetches the country centroids JSON directly through Volley on the shared request queue. A
     * response swaps the indeterminate dialog for a horizontal one and starts the centroid task,
     * and a failure offers to restart the home screen.
     */
    private void handleCentroidUpdate(final SharedPreferences prefs, final Calendar calendarDate) {
        String centroidsUrl = EBirdUtils.returnAWSpath("release".equals("release")) + "mobile/centroids/country_centroids.json";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, centroidsUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                HomeActivity.this.closeProgress();
                progressDialog = new ProgressDialog(HomeActivity.getInstance(), R.style.AlertDialog_Rounded);
                progressDialog.setTitle(getString(R.string.baseline_filter_load_title));
                progressDialog.setMessage(getString(R.string.baseline_filter_load_text));
                // A null number format hides the count text, so only the percentage appears beside
                // the bar.
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The stamp is written first; the task clears it if the centroids fail to load.
                updateSharedPrefs(prefs, "edu.nornedor.birds.centroid_update_date_string", updateDateFormat.format(calendarDate.getTime()));
                // The task replaces the country centroids that don't belong to a pack once the
                // response parses, and drives the horizontal dialog shown above through setPDMax
                // and updatePD.
                new PackCountryCentroidBackgroundTask(HomeActivity.getInstance(), response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The centroid stamp is not written on failure, so the next manifest pass tries
                // the centroids again. Retry brings a HomeActivity to the front and finishes this
                // one.
                HomeActivity.this.closeProgress();
                MaterialDialogUtils.materialAlertWithTwoOptions(HomeActivity.getInstance(),
                        HomeActivity.getInstance().getString(R.string.an_error_occurred),
                        HomeActivity.getInstance().getString(R.string.centroid_download_error),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(HomeActivity.getInstance(), HomeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);
                                finish();
                            }
                        }, HomeActivity.getInstance().getString(R.string.retry));
            }
        });

        // 7500 ms timeout with one retry. With backoff 1.0, Volley adds 7500 × 1.0 to the timeout,
        // giving 15000 ms for the retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(7500, 1, 1.0f));
        EBirdRequestQueue.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * apply writes to disk in the background but updates the in-memory values at once, so a read
     * right after this sees the new stamp.
     */
    private void updateSharedPrefs(SharedPreferences prefs, String prefsKey, String lastUpdateString) {
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(prefsKey, lastUpdateString);
        prefsEditor.apply();
    }

    /**
     * Packs have two manifest dates. A required date newer than the stamp, older than now and past
     * appCreationDate starts the automatic update of every outdated installed pack and moves the
     * stamp to that date. Otherwise a newer optional date checks the server list and asks the
     * user. Otherwise a pack already flagged updateAvailable brings up the same question.
     */
    private void handlePacksUpdateKey(JSONObject packInfo, Calendar epochDate, Calendar appCreationDate) {
        SharedPreferences prefs = Utilities.getPrefs(this);
        Date requiredDate;
        Date optionalDate;
        Calendar lastUpdateCalendar = Calendar.getInstance(Locale.US);
        String prefsKey = "edu.nornedor.birds.packs_update_date_string";

        Date currentDate = new Date();
        // Both dates start as the current time. If the required value fails to parse, the optional
        // parse is skipped too and both stay at that time; if only the optional value fails, the
        // required date keeps its parsed value.
        requiredDate = currentDate;
        optionalDate = currentDate;

        try {
            requiredDate = updateDateFormat.parse(packInfo.getString("required"));
            optionalDate = updateDateFormat.parse(packInfo.getString("optional"));
        }  catch (ParseException | JSONException e) {
            e.printStackTrace();
        }
        String lastUpdateString = prefs.getString(prefsKey, "");
        lastUpdateString = (lastUpdateString.length() == 0) ?
                updateDateFormat.format(epochDate.getTime()) : lastUpdateString;

        try {
            // A stamp that fails to parse leaves lastUpdateCalendar at the moment it was created.
            lastUpdateCalendar.setTime(updateDateFormat.parse(lastUpdateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Example: with a stamp from last week and a required date from yesterday, the required
        // branch runs and the optional date is never examined. A required date at or before the
        // stamp falls through to the optional test.
        if (requiredDate.after(lastUpdateCalendar.getTime()) && requiredDate.before(new Date())){
            // A required date on or before the cutoff returns here without trying the optional
            // date or the updateAvailable flag.
            if(!requiredDate.after(appCreationDate.getTime())){
                return;
            }

            downloadListOfPacksForAutomaticUpdates();
            // The stamp moves to the required date as soon as the download starts, not when it
            // ends.
            updateSharedPrefs(prefs, prefsKey, updateDateFormat.format(requiredDate));

        } else if (optionalDate.after(lastUpdateCalendar.getTime()) && optionalDate.before(new Date())){
            if(!optionalDate.after(appCreationDate.getTime())){
                return;
            }
            // Optional updates are considered only when packs are installed. The server list is
            // matched by packName against this map, and a pack counts as outdated when its
            // installed lastEditedDt is before the server's.
            final Map existingPacks = PackUtils.getInstalledPacksMap();
            if (existingPacks.isEmpty()) {
                return;
            }

            final Date innerOptionalDate = optionalDate;
            PackListDownloadRequest downloader = new PackListDownloadRequest(HomeActivity.getInstance(), PackUtils.returnDummyLoc());
            downloader.grabJsonObjectData(new PackListDownloadRequest.VolleyCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONArray packsJsonArray = null;
                        if (response.length() > 0) {
                            packsJsonArray = new JSONArray(response);
                        }

                        for (int i = 0; i < packsJsonArray.length(); i++) {
                            String item = packsJsonArray.get(i).toString();
                            Pack pack = PackUtils.returnObjectMapper().readValue(item, Pack.class);
                            //check if pack is in map and is not of date
                            if(existingPacks.containsKey(pack.packName)
                                    && ((Pack) existingPacks.get(pack.packName)).lastEditedDt.before(pack.lastEditedDt)){
                                // The first outdated pack shows the dialog and ends the scan. The
                                // stamp moves to the optional date only if the user chooses to
                                // view the packs.
                                showOptionalPackUpdateDialog(prefs, innerOptionalDate);
                                return;
                            }
                        }
                    } catch (Exception je) {
                        // Any parsing or mapping error is only logged, and no dialog is shown.
                        Log.d(je.toString());
                    }
                }

                @Override
                public void onError(VolleyError volleyError) {
                    Log.d("Pack download error: " + (volleyError.networkResponse != null ? volleyError.networkResponse.statusCode : volleyError.toString()));
                }
            });

        } else if(PackUtils.packWithUpdateAvailableFlag()){
            // This path needs no newer manifest date. A pack flagged on an earlier run keeps
            // bringing up the prompt on each pass while its flag stays set.
            showOptionalPackUpdateDialog(prefs, optionalDate);

        }
        else {
            Log.d("Fall through, no updates needed");
            return;
        }
    }

    /**
     * Builds a dialog from a custom layout. The positive button stamps the optional date, stores 2
     * under the pack tab preference, logs the choice and opens PacksActivity. The negative button
     * logs and dismisses without stamping, so the same optional date asks again on the next pass.
     */
    public void showOptionalPackUpdateDialog(SharedPreferences prefs, Date optionalUpdateDt) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeActivity.getInstance(), R.style.AlertDialog_Rounded);
        AlertDialog optionaldialog = alertDialogBuilder.create();


        //set dialog title, message, and yes option

        optionaldialog.setTitle(getString(R.string.pack_optional_title));
        optionaldialog.setView(HomeActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_optional_pack_update, null));

        //if "yes", move to downloads tab
        optionaldialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.view_packs),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        updateSharedPrefs(prefs, "edu.nornedor.birds.packs_update_date_string", updateDateFormat.format(optionalUpdateDt));
                        final SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putInt("edu.nornedor.birds.pack_tab_preference", 2);
                        prefsEditor.apply();

                        // logging event
                        Bundle bundle = new Bundle();
                        bundle.putString("optional_pack_update", "view_packs");
                        Utils.logEvent("Packs_Update_Optional_Dialog", bundle);

                        // taking user to PacksActivity
                        Intent intent = new Intent(HomeActivity.getInstance(), PacksActivity.class);
                        HomeActivity.getInstance().startActivity(intent);
                        dialog.dismiss();
                    }
                });

        //if "no", just dismiss dialog
        optionaldialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.not_now),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        Bundle bundle = new Bundle();
                        bundle.putString("optional_pack_update", "not_now");
                        Utils.logEvent("Packs_Update_Optional_Dialog", bundle);
                        dialog.dismiss();
                    }
                });

        //Not dismiss the parent alertdialog
        if (!HomeActivity.getInstance().isFinishing()) {
            optionaldialog.setCancelable(false);
            //show the two buttons
            optionaldialog.show();
        }

    }

    /**
     * Refreshes breeding codes, protocols and submetadata, each as its own operation with its own
     * listener, all started one after another. Only the protocols stamp is set to now. The
     * breeding codes and submetadata stamps keep their old values, so a manifest entry newer than
     * them still triggers those refreshes.
     */
    public void updateAfterDeviceChange() {
        Log.d("*** Calling updateAfterDeviceChange method");

        // update breeding codes
        BreedingCodesUpdateOperation breedingCodesUpdateOperation = new BreedingCodesUpdateOperation();
        breedingCodesUpdateOperation.setListener(breedingCodesUpdateOperationListener);
        breedingCodesUpdateOperation.execute();

        // update protocols
        runProtocolsUpdate();

        // setting the last update date for pref
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // This local format uses the same pattern and locale as updateDateFormat, so the stamp
        // compares with manifest dates on the same scale.
        String currentDateString = simpleDateFormat.format(new Date());
        SharedPreferences prefs = Utilities.getPrefs(this);
        updateSharedPrefs(prefs, "edu.nornedor.birds.protocols_update_date_string", currentDateString);

        //update submetadata
        final SubMetaDataUpdateOperation subMetaDataUpdateOperation = new SubMetaDataUpdateOperation();
        subMetaDataUpdateOperation.setListener(subMetaDataUpdateOperationListener);
        subMetaDataUpdateOperation.execute();
    }

    public void updateAfterLocaleChange(final String locale) {

        // Runs the refresh on the UI thread, so callers on other threads can use it. It then
        // toasts the given locale next to the device's current language.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                updateAfterDeviceChange();

                Toast.makeText(HomeActivity.getInstance(), locale + ": " + Locale.getDefault().getLanguage(), Toast.LENGTH_SHORT).show();

            }
        });
    }

    public void updateAfterTimezoneChange() {

        // Opens FeatureStart, bringing it to the front if it already exists, and finishes this
        // activity.
        Intent intent = new Intent(HomeActivity.this, FeatureStart.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    public void openProgressBarDialog( final String title, final String message) {

        // Checks the static instance, not this object, for finishing. The new dialog overwrites
        // the reference without dismissing the old one, so callers close the old dialog first, as
        // downloadListOfPacksForAutomaticUpdates does.
        if (!instance.isFinishing()) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    progressDialog = new ProgressDialog(HomeActivity.getInstance(), R.style.AlertDialog_Rounded);
                    progressDialog.setTitle(title);
                    progressDialog.setMessage(message);
                    progressDialog.setProgressNumberFormat(null);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            });
        }
    }


    public void updatePackPD(){
        // Example: with packUpdateCount 3, integer division gives 100 / 3 = 33. Progress goes 33,
        // then 66, and on the third call the counter equals the count, so both reset to zero and
        // the dialog closes.
        progressCounter++;

        // The counter advances even when no dialog is showing; only the showing case can reach the
        // reset.
        if (progressDialog != null && progressDialog.isShowing()) {
            if(packUpdateCount == progressCounter){
                progressCounter = 0;
                packUpdateCount = 0;
                closeProgress();
                return;
            }
            progressDialog.setProgress(progressCounter * (100 / packUpdateCount) );
        }
    }

    /**
     * Installed packs are required: with none, the dialog just opened is closed again. The first
     * pass over the server list counts outdated packs. The second pass runs only if some are
     * outdated; for each one it copies the size, url, centroid count, zip entry count and edit
     * date into the stored pack, archives its centroids and starts its download. Installed packs
     * that are current get updateAvailable cleared.
     */
    private void downloadListOfPacksForAutomaticUpdates() {
        closeProgress();
        progressDialog = DialogUtils.makeIndeterminateProgressDialog(HomeActivity.getInstance(),
                HomeActivity.getInstance().getString(R.string.downloading),
                HomeActivity.getInstance().getString(R.string.downloading_update));

        progressDialog.show();

        final Map existingPacks = PackUtils.getInstalledPacksMap();
        if (existingPacks.isEmpty()) {
            closeProgress();
            return;
        }

        PackListDownloadRequest downloader = new PackListDownloadRequest(HomeActivity.getInstance(), PackUtils.returnDummyLoc());
        downloader.grabJsonObjectData(new PackListDownloadRequest.VolleyCallback() {
            @Override
            public void onSuccess(String response) {
                JSONArray packsJsonArray = null;
                try {
                    if (response.length() > 0) {
                        packsJsonArray = new JSONArray(response);
                    }

                    for (int i = 0; i < packsJsonArray.length(); i++) {
                        String item = packsJsonArray.get(i).toString();
                        Pack pack = PackUtils.returnObjectMapper().readValue(item, Pack.class);
                        //check if pack is in map and is not of date
                        if(existingPacks.containsKey(pack.packName)
                                && ((Pack) existingPacks.get(pack.packName)).lastEditedDt.before(pack.lastEditedDt)){
                            // packUpdateCount is added to here and not reset first; only
                            // updatePackPD sets it back to zero.
                            packUpdateCount++;
                        }
                    }
                } catch (Exception je) {
                    closeProgress();
                    Log.d(je.toString());
                    return;
                }

                try {
                    if (packUpdateCount > 0) {
                        closeProgress();
                        // The progress bar's title and message are fixed strings here rather than
                        // resources.
                        openProgressBarDialog("Downloading", "Updating packs");

                        for (int i = 0; i < packsJsonArray.length(); i++) {
                            String item = packsJsonArray.get(i).toString();
                            Pack tempPack = PackUtils.returnObjectMapper().readValue(item, Pack.class);

                            if (existingPacks.containsKey(tempPack.packName)) {
                                Pack existingPack = (Pack) existingPacks.get(tempPack.packName);
                                if(existingPack.lastEditedDt.before(tempPack.lastEditedDt)){
                                    tempPack.updateAvailable = true;
                                    existingPack.updateAvailable = true;
                                    existingPack.packSizeBytes = tempPack.packSizeBytes;
                                    existingPack.url = tempPack.url;
                                    existingPack.numCentroids = tempPack.numCentroids;
                                    existingPack.numZipEntries = tempPack.numZipEntries;
                                    existingPack.lastEditedDt = tempPack.lastEditedDt;
                                    // The stored record is saved with the server's values and
                                    // updateAvailable true before its download starts.
                                    existingPack.update();

                                    Bundle bundle = new Bundle();
                                    Utils.logEvent("Packs_Update_Required_Dialog", bundle);

                                    // The current centroids are archived through PackUtils before
                                    // the new zip is fetched.
                                    PackUtils.archiveCentroidsController(existingPack, true);

                                    PackDownloadRequest packDownloadRequest = new PackDownloadRequest(HomeActivity.getInstance(), existingPack.url, existingPack, null);
                                    packDownloadRequest.grabJsonObjectDataFromPackedZip();
                                } else {
                                    existingPack.updateAvailable = false;
                                    existingPack.update();
                                }
                            }
                        }
                    }  else {
                        closeProgress();
                    }
                } catch (Exception je) {
                    // Any failure during the update pass closes the dialog and stops the loop;
                    // downloads already started keep running.
                    closeProgress();
                    Log.d(je.toString());
                    return;
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                closeProgress();
                Log.d("Pack download error: " + (volleyError.networkResponse != null ? volleyError.networkResponse.statusCode : volleyError.toString()));
            }
        });

    }

    /**
     * Sets the bar's maximum only while the dialog is showing and the activity is not finishing,
     * so a late call after the dialog closed does nothing.
     */
    public void setPDMax(int packCentroidCount) {
        if (!isFinishing()) {
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.setMax(packCentroidCount);
            }
        }
    }

    /**
     * Same guard as setPDMax; the value is the absolute count added so far, not an increment.
     */
    public void updatePD(int addedCenttroidCount) {
        if (!isFinishing()) {
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.setProgress(addedCenttroidCount);
            }
        }
    }

    /**
     * Every protocols refresh in this class shares one listener, which only logs the first error
     * and closes the dialog.
     */
    public void runProtocolsUpdate(){
        final ProtocolsUpdateOperation protocolsUpdateOperation = new ProtocolsUpdateOperation();
        protocolsUpdateOperation.setListener(protocolUpdateOperationListener);
        protocolsUpdateOperation.execute();
    }

    public void closeProgress() {

        // Closes the shared dialog on the UI thread, and does nothing while the home activity is
        // finishing. The reference is kept, so later null checks see the old dialog and reuse it
        // instead of building a new one.
        if (!instance.isFinishing()) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                } catch (final IllegalArgumentException e) {
                    // dismiss throws IllegalArgumentException when the dialog's window is no
                    // longer attached; that case is only logged.
                    e.printStackTrace();
                }
                }
            });
        }

    }

    public void showProgress() {

        runOnUiThread((new Runnable() {
            @Override
            public void run() {
                // Creates and shows the initializing-checklist dialog only when no dialog has ever
                // been assigned. An existing one, shown or dismissed, is left untouched.
                if (progressDialog == null) {
                    progressDialog = DialogUtils.makeIndeterminateProgressDialog(instance, instance.getString(R.string.initializing_checklist),  null);
                    progressDialog.show();
                }
            }
        }));
    }

    private PortalsUpdateOperation.PortalsUpdateOperationListener portalsUpdateOperationListener =
            new PortalsUpdateOperation.PortalsUpdateOperationListener() {

                @Override
                public void operationDidFinishSuccessfully(PortalsUpdateOperation portalsUpdateOperation) {
                    // Success and failure both end by closing the dialog; the errors branch logs
                    // only the first exception.
                    closeProgress();
                }

                @Override
                public void operationDidFinishWithErrors(PortalsUpdateOperation portalsUpdateOperation,
                                                         List<Exception> exceptions) {
                    if(exceptions.size() > 0){
                        Exception e = exceptions.get(0);
                        Log.d("error: " + e.toString());
                        Log.e("operationDidFinishWithErrors",e);
                    }
                    closeProgress();
                }
            };

    private BreedingCodesUpdateOperation.BreedingCodesUpdateOperationListener breedingCodesUpdateOperationListener =
            new BreedingCodesUpdateOperation.BreedingCodesUpdateOperationListener() {
                @Override
                public void operationDidFinishSuccessfully(BreedingCodesUpdateOperation breedingCodesUpdateOperation) {
                    // save current version of breeding codes
                    final SharedPreferences prefs = Utilities.getPrefs(instance);
                    // Written only on success. This saved language is what stops the language
                    // check in onCreate from running the refresh again.
                    prefs.edit().putString("edu.nornedor.birds.ebirdcore.preferences.breeding.code.language", Locale.getDefault().getLanguage()).apply();
                    closeProgress();
                }

                @Override
                public void operationDidFinishWithErrors(BreedingCodesUpdateOperation breedingCodesUpdateOperation,
                                                         List<Exception> exceptions) {
                    if(exceptions.size() > 0){
                        Exception e = exceptions.get(0);
                        Log.d("error: " + e.toString());
                        Log.e("operationDidFinishWithErrors",e);
                    }
                    closeProgress();
                }
            };



     private ProtocolsUpdateOperation.ProtocolsUpdateOperationListener protocolUpdateOperationListener =
            new ProtocolsUpdateOperation.ProtocolsUpdateOperationListener() {


                @Override
                public void operationDidFinishSuccessfully(ProtocolsUpdateOperation protocolsUpdateOperation) {
                    // The protocols listener does nothing beyond closing the dialog and logging
                    // the first error.
                    closeProgress();
                }

                @Override
                public void operationDidFinishWithErrors(ProtocolsUpdateOperation protocolsUpdateOperation,
                                                         List<Exception> exceptions) {
                    if(exceptions.size() > 0){
                        Exception e = exceptions.get(0);
                        Log.d("error: " + e.toString());
                        Log.e("operationDidFinishWithErrors",e);
                    }
                    closeProgress();
                }
            };


    private SubMetaDataUpdateOperation.SubMetaDataUpdateOperationListener subMetaDataUpdateOperationListener = new SubMetaDataUpdateOperation.SubMetaDataUpdateOperationListener() {
        @Override
        public void operationDidFinishSuccessfully(SubMetaDataUpdateOperation operation) {
            closeProgress();
        }

        @Override
        public void operationDidFinishWithErrors(SubMetaDataUpdateOperation subMetaDataUpdateOperation, List<Exception> exceptions) {
            if(exceptions.size() > 0){
                Exception subE = exceptions.get(0);
                Log.d("error: " + subE.toString());
                Log.e("operationDidFinishWithErrors",subE);


                // The error's text contains the Volley error class name. A no-connection error
                // shows a no-internet alert, and a client error shows a missing-translation alert.
                if (subE.toString().contains("NoConnectionError")) {
                    MaterialDialogUtils.materialAlert(HomeActivity.getInstance(), getString(R.string.no_internet_connection));
                }
                if (subE.toString().contains("ClientError")) {
                    MaterialDialogUtils.materialAlert(HomeActivity.getInstance(), "Translation of Checklist details questions doesn't exist");
                }
            }
            closeProgress();
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so taxonomy broadcasts sent while this
     * activity is paused are not seen. The worker may also have been started by the daily
     * common-names update, before any progress dialog exists, so one is made as
     * checkForTaxonomyUpdate makes it.
     */
    private BroadcastReceiver taxonomyMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context,  Intent intent) {

            // The notification type comes from a serializable extra set by the broadcast's sender.
            final TaxonomyUtils.TaxonomyUpdateNotificationType type = (TaxonomyUtils.TaxonomyUpdateNotificationType) intent.getSerializableExtra("TAXONOMY_UPDATE_NOTIFICATION_TYPE");
            if (type != TaxonomyUtils.TaxonomyUpdateNotificationType.UPDATE_IN_PROGRESS) { // Prevent this from flooding the log. 
                Log.d("Notification: " + type);
            }

            // A dialog that was dismissed earlier is reused here rather than recreated.
            if (progressDialog == null) {
                progressDialog = DialogUtils.makeIndeterminateProgressDialog(HomeActivity.this, getString(R.string.taxonomy_update_progress_title), null);
            }

            switch (type) {

                case WILL_CHECK_FOR_UPDATES:
                    // the mobile app wants to check for updates
                    progressDialog.setTitle(R.string.taxonomy_update_progress_title);
                    progressDialog.setMessage(HomeActivity.getInstance().getString(R.string.taxonomy_update_progress_status_checking));
                    break;
                case VERSION_CHECK_DID_COMPLETE:
                    // we successfully checked for updates
                    break;

                case VERSION_CHECK_DID_FAIL:
                    // the version check failed, maybe no Internet connection?
                    break;

                // The dialog becomes visible only when a download or full load begins, so a check
                // that ends without one never shows it.
                case WILL_DOWNLOAD:
                    progressDialog.setMessage(HomeActivity.getInstance().getString(R.string.downloading_update));
                    progressDialog.show();
                    break;

                case DOWNLOAD_DID_COMPLETE:
                    progressDialog.setMessage(HomeActivity.getInstance().getString(R.string.processing_update));
                    break;

                case DOWNLOAD_DID_FAIL:
                    // the download failed for some reason, maybe no Internet?
                    taxonomyUpdateFailed();
                    break;

                case WILL_UPDATE:
                    // we won't close the dialog yet here - just changing the UI
                    progressDialog.setMessage(HomeActivity.getInstance().getString(R.string.saving_update));
                    break;

                case UPDATE_IN_PROGRESS:
                    final long currentCount = intent.getLongExtra("TAXONOMY_UPDATE_PROGRESS_CURRENT_COUNT", 0);
                    final long totalCount = intent.getLongExtra("TAXONOMY_UPDATE_PROGRESS_TOTAL_COUNT", 0);
                    // Example: a current count of 250 out of 1000 gives 0.25 × 100 = 25. The
                    // maximum is set to 100 to match that percentage scale, and the bar switches
                    // to determinate.
                    progressDialog.setProgress((int)(((float)currentCount / (float)totalCount) * 100));
                    progressDialog.setMax(100);
                    progressDialog.setIndeterminate(false);
                    break;

                case UPDATE_DID_COMPLETE:
                    // we finished saving the full taxonomy, so we close the dialog
                    closeProgress();
                    // A finished taxonomy save leads straight into the daily checks and the update
                    // manifest.
                    runDailyChecksAfterTaxonomy();
                    break;

                case UPDATE_DID_FAIL:
                    // we failed to save the full taxonomy after downloading it
                    taxonomyUpdateFailed();
                    break;

                case WILL_LOAD_FULL_TAXONOMY:
                    progressDialog.setTitle(R.string.taxonomy_update_progress_title);
                    progressDialog.setMessage(HomeActivity.getInstance().getString(R.string.taxonomy_update_progress_status_checking));
                    progressDialog.show();
                    break;

                case WILL_NOT_CHECK_FOR_UPDATES:


                    // No update is needed, so the dialog closes; the daily checks run only under
                    // the condition below.
                    closeProgress();

                    // run the daily checks if the active user changed or a day has passed since the last check
                    if(User.didActiveUserChange(getApplicationContext()) || (Utils.testDaySinceLastPersLocCheck(HomeActivity.getInstance())))
                    {
                        runDailyChecksAfterTaxonomy();
                    }

                    break;

                case PROJECTS_COMPLETE:
                    // The home fragment, found by its id, refreshes its project container.
                    HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.homeFragment);
                    homeFragment.setProjectContainer();
                    break;

                default:
                    // Any other type only closes the dialog.
                    closeProgress();
                    break;
            }
        }

    };


    private void runDailyChecksAfterTaxonomy(){
        // A DailyCheckUtils object is built with the home activity before the static
        // dailyBackgroundTasks call. The manifest download is started after it.
        DailyCheckUtils dailyCheckUtils = new DailyCheckUtils(HomeActivity.getInstance());

        //  Run background tasks to get nearby locations and various app cache data
        DailyCheckUtils.dailyBackgroundTasks();

        getAndProcessUpdateManifest();
    }

    /**
     * Needs both an unset flag and a network connection. The flag is set right after the protocols
     * refresh starts, whatever its outcome, so offline resumes try again later and one online
     * resume ends the checks. The protocols stamp moves to now.
     */
    private void handleOneTimeProtocolUpdate(SharedPreferences prefs) {
        // checking if network connection is available
        if (!prefs.getBoolean("edu.nornedor.birds.protocol_checklists_detail_check_after_projects", false) &&
                Utilities.isNetworkConnectionAvailable(this)) {
            Log.d("REPLACING protocols via home page one time call");
            runProtocolsUpdate();
            String currentDateString = updateDateFormat.format(new Date());
            updateSharedPrefs(prefs, "edu.nornedor.birds.protocols_update_date_string", currentDateString);


            final SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("edu.nornedor.birds.protocol_checklists_detail_check_after_projects", true);
            prefsEditor.apply();
        }
    }

    /**
     * Follows the same rule as the protocol step: the migration runs while the flag is unset and a
     * network is available, and then the flag and its own stamp key are written.
     */
    private void handleOneTimeMigrationOfSubsAndProtocols(SharedPreferences prefs) {
        // checking if network connection is available
        if (!prefs.getBoolean("edu.nornedor.birds.projects_sub_and_protocol_migration", false) &&
                Utilities.isNetworkConnectionAvailable(this)) {
            Log.d("MIGRATING subs and protocols via home page one time call");
            ProjectUtils.oneOffMigrateAndDeprecateProtocols();
            String currentDateString = updateDateFormat.format(new Date());
            updateSharedPrefs(prefs, "edu.nornedor.birds.project_migration_update_date_string", currentDateString);


            final SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("edu.nornedor.birds.projects_sub_and_protocol_migration", true);
            prefsEditor.apply();
        }
    }

    /**
     * Creates the dialog when none exists and shows it at once only for a locale change or a
     * changed active user. Otherwise it stays hidden until a broadcast such as WILL_DOWNLOAD or
     * WILL_LOAD_FULL_TAXONOMY shows it.
     */
    private void checkForTaxonomyUpdate() {

        // Prompt UI if necessary
        if (progressDialog == null) {
            progressDialog = DialogUtils.makeIndeterminateProgressDialog(this, instance.getString(R.string.taxonomy_update_progress_title), null);
            progressDialog.setMessage(instance.getString(R.string.taxonomy_update_progress_status_checking));
        }

        if (localeChange || User.didActiveUserChange(this)) {

            progressDialog.show();
        }

        // The worker gets localeChange and false here, where forceReplaceTaxonomy passes true.
        DailyCheckUtils.callCommonTaxonomyWorker(instance, localeChange, false, constraints);
    }


    /**
     * Forces a full reload of the taxonomy data.
     */
    private void forceReplaceTaxonomy() {
        // Show progress dialog
        if (progressDialog == null) {
            // Either branch ends with the dialog showing the taxonomy title and the downloading
            // message before the worker starts.
            progressDialog = DialogUtils.makeIndeterminateProgressDialog(this, instance.getString(R.string.taxonomy_update_progress_title), instance.getString(R.string.downloading_update));
            progressDialog.show();
        } else {
            progressDialog.setTitle(R.string.taxonomy_update_progress_title);
            progressDialog.setMessage(instance.getString(R.string.downloading_update));
            progressDialog.show();
        }

        DailyCheckUtils.callCommonTaxonomyWorker(instance, localeChange, true, constraints);
    }

}

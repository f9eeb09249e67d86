/*
 * Launch-entry activity that does startup housekeeping and then routes to either the intro flow or
 * the home screen, finishing itself on every routed path. onCreate updates the security provider,
 * records whether any account exists, requests the messaging token, resets two app-wide
 * preferences and writes a debug flag before routing. initOnboarding reads the onboarding flag and
 * either launches the intro with a user-type extra derived from the account check, or hands off to
 * setHomeIntent. In the dbSeed build type, seed generation replaces the routing until the
 * generator reports its attempt complete.
 */
package edu.nornedor.birds.ebird.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.BuildConfig;
import edu.nornedor.birds.ebird.EBirdApplication;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.appintro.IntroActivity;
import edu.nornedor.birds.ebird.util.SubmissionUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.seed.SeedDatabaseGenerator;

public class FeatureStart extends BaseActivity {

    //New feature - explore species
    private static final String FEATURE_STRING = "NEW_FEATURE_EXPLORE_SPECIES";
    /**
     * Activity-private store from getPreferences, separate from the app-wide store returned by
     * Utilities.getPrefs; only setPreference writes to it.
     */
    private SharedPreferences prefs;
    private Activity activity;

    private ProgressDialog countryCentroidProgressDialog = null;
    /**
     * Set in onCreate before routing, because initOnboarding reads it to build the intro extra.
     */
    private boolean signedInUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feature_start);

        try {
            // Both failures are only logged, and startup continues either way.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }

        activity = this;
        prefs = this.getPreferences(Context.MODE_PRIVATE);

        //Whether any user account exists
        signedInUsers = User.getAllUsers(activity).isEmpty() ? false : true;

        //Check for notification registration token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // The token arrives asynchronously, so this callback can run after
                        // onCreate has already routed away.
                        if (!task.isSuccessful()) {
                            Log.d("Fetching FCM registration token failed:" + task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        String msg = String.format("FCM registration Token: %s", token);
                    }
                });
        //If the current activity is launched from an existing one we don't want to break the flow of them
        //So, we just bow out and run finish()
        if (!isTaskRoot()) {
            finish();
            return;
        }

        //Before the HomeActivity is fully initiated, check for any partially submitted checklists
        SubmissionUtils.checkAndDeleteProcessingSubmissions();

        //Reset the checklists-downloaded pref
        SharedPreferences prefs = Utilities.getPrefs(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("edu.nornedor.birds.checklists_downloaded", false);
        editor.apply();

        //Reset the portal pref to eBird if another portal is set
        String defaultPortalPrefVal = getString(R.string.preference_portals_portal_id);
        // The resource string is used as the key. A missing entry defaults to the value the check
        // compares against, so nothing is rewritten.
        String portalID = prefs.getString(defaultPortalPrefVal, "EBIRD");
        if(!portalID.equals("EBIRD")){
            editor.putString(getString(R.string.preference_portals_portal_id), "EBIRD");
            editor.apply();
        }

        setPreference("PROJECT_DEBUG_MODE", true);

        //In dbSeed builds, generate the seed database
        if ("dbSeed".equals(BuildConfig.BUILD_TYPE) && !SeedDatabaseGenerator.isGenerationAttemptComplete()) {
            SeedDatabaseGenerator.generate(this,
                   R.raw.taxonomy_2025_0, R.raw.taxonomy_versions, R.raw.country_centroid_filters_2024);
        } else {
            if(NotificationManagerCompat.from(this).areNotificationsEnabled()){
                EBirdApplication.firebaseAnalytics.
                        setUserProperty("notifications_toggle", "on");
            }else {
                EBirdApplication.firebaseAnalytics.
                        setUserProperty("notifications_toggle", "off");
            }
            String merlinPackageName = "com.labs.merlinbirdid.app";
            // Records a yes/no user property for whether the package with this name is installed.
            if(Utils.isPackageInstalled(merlinPackageName, activity.getPackageManager())) {
                EBirdApplication.firebaseAnalytics.
                        setUserProperty("merlin_app_installed", "Yes");
            }else {
                EBirdApplication.firebaseAnalytics.
                        setUserProperty("merlin_app_installed", "No");
            }

            initOnboarding();
        }

    }

    public void initOnboarding(){
        // A missing flag counts as not onboarded, so a fresh install goes to the intro.
        boolean onboardingStatus = Utilities.getPrefs(this).getBoolean("edu.nornedor.birds.pack_onboarding_flag", false );

        //Show the intro screens until onboarding is done, otherwise go home
        if(!onboardingStatus) {
            Intent intent = new Intent(activity, IntroActivity.class);
              Bundle extras = new Bundle();
            // The extra is the inverse of signedInUsers: it is true only when no account exists.
            if (signedInUsers) {
                extras.putBoolean("TEMP_USER_TYPE", false);
            } else {
                extras.putBoolean("TEMP_USER_TYPE", true);
            }
            intent.putExtras(extras);
            startActivity(intent);
            // Finishing removes this launcher screen from the back stack, so Back from the intro
            // does not return here.
            finish();
        }else{
            setHomeIntent();
        }
    }

    private void setHomeIntent() {
        //On API 31 and up, launch the home screen after a short delay
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Handler myHandler = new Handler();
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    Intent intent = new Intent(activity, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 400);
        } else {
            Intent intent = new Intent(activity, HomeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void setPreference(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }


}

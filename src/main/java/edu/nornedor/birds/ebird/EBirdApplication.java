/*
 * Runs process-wide startup: it publishes the instance through a static field, initializes
 * EBirdCore, sets the default night mode, enables analytics collection, and deletes one cached
 * file once, tracked by a shared-preferences flag.
 */
package edu.nornedor.birds.ebird;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.analytics.FirebaseAnalytics;

import dagger.hilt.android.HiltAndroidApp;

import edu.nornedor.birds.ebirdcore.EBirdCore;

import java.io.File;

@HiltAndroidApp(android.app.Application.class)
public class EBirdApplication extends Hilt_EBirdApplication {

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static EBirdApplication context;
    public static FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first in onCreate so every later step, and any code run after startup, can
        // reach the application through the static field.
        context = this;
        EBirdCore.init(this);
        // Mode 1 is AppCompatDelegate.MODE_NIGHT_NO, so the light theme is used whatever the
        // system setting is.
        AppCompatDelegate.setDefaultNightMode(1);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        fixGoogleMapBug();
    }

    // One-time removal of the cached Google Maps zoom tables file.
    private void fixGoogleMapBug() {
        SharedPreferences prefs = getSharedPreferences("google_bug", MODE_PRIVATE);
        // The flag is written whether or not the delete succeeds or the file exists, so the
        // deletion is tried on the first launch without the flag and never again.
        if (!prefs.contains("fixed")) {
            new File(getFilesDir(), "ZoomTables.data").delete();
            prefs.edit().putBoolean("fixed", true).apply();
        }
    }
}

/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics, written for this project: Firebase
 * needs the Play services app and a configured FirebaseApp, neither of which exists under
 * Robolectric. Nothing is sent; while collection is on, each call is written to the log (tag
 * FirebaseAnalytics).
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "collection " + (enabled ? "on" : "off"));
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) Log.i(TAG, "event " + name + (params != null ? " " + params : ""));
    }

    public void setUserProperty(String name, String value) {
        if (collectionEnabled) Log.i(TAG, "user property " + name + " = " + value);
    }

    public void setUserId(String id) {
        if (collectionEnabled) Log.i(TAG, "user id " + id);
    }
}

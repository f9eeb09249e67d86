/*
 * Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics, written for this project:
 * Firebase needs the Play services app and a configured FirebaseApp, neither of which exists under
 * Robolectric. Nothing is sent; reports are written to the log (tag FirebaseCrashlytics).
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) instance = new FirebaseCrashlytics();
        return instance;
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "recordException called with null");
            return;
        }
        Log.e(TAG, "non-fatal exception", throwable);
    }

    public void setUserId(String identifier) {
        Log.i(TAG, "user id " + identifier);
    }
}

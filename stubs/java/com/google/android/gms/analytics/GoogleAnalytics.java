/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Play services analytics), written
 * for this project: the library needs the Play services app and is not in the build. Trackers it
 * makes send nothing; they write each hit to the log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}

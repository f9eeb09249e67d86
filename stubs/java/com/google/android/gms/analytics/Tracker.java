/*
 * Stand-in for com.google.android.gms.analytics.Tracker (Play services analytics), written for this
 * project (the library needs the Play services app): writes each hit, with the current screen name,
 * to the log (tag GAv4) instead of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(params);
        if (screenName != null) hit.put("&cd", screenName);
        Log.i("GAv4", trackingId + " " + hit);
    }
}

/*
 * Stand-in for com.google.android.libraries.places.api.Places, written for this project: the
 * Places library needs Google's servers and the Play services app. No key is checked and nothing is
 * sent; the stand-in autocomplete widgets resolve typed text on the device.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey) {
        if (context == null) throw new NullPointerException("Context must not be null.");
        if (apiKey == null || apiKey.isEmpty()) throw new IllegalArgumentException("API Key must not be null or empty.");
    }
}

/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging, written for this project: Firebase
 * Cloud Messaging needs the Play services app, which Robolectric lacks. As the library does on a
 * device without it, getToken() gives a task that fails with IOException("SERVICE_NOT_AVAILABLE");
 * the callers log the failure and go on.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public final class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}

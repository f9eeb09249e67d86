/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient of Play services
 * location, written for this project: the real client needs the Play services app, which
 * Robolectric lacks, so its tasks fail. This one answers from stub.location (StubLocationFix)
 * with real Tasks: the fix, or null when there is none, as the library answers when it has no
 * fix. A request whose token was cancelled gives a cancelled task.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    FusedLocationProviderClient() {
    }

    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        if (cancellationToken != null && cancellationToken.isCancellationRequested()) return Tasks.forCanceled();
        return Tasks.forResult(StubLocationFix.current("fused"));
    }
}

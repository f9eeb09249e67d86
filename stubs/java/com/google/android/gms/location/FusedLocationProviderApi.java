/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderApi of Play services location
 * (the GoogleApiClient-era interface), written for this project: the library needs the Play
 * services app. Updates come from stub.location (StubLocationFix): a client that is connected gets
 * the fix, if there is one, on the main looper once it asks; with no fix, updates never arrive.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface FusedLocationProviderApi {

    PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}

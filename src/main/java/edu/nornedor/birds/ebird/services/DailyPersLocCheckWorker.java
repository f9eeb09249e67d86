/*
 * First step of the daily account sync (DailyCheckUtils.dailyBackgroundTasks): downloads the
 * signed-in user's personal locations (GET /v2/ref/personal/world) with the auth token given as
 * "authToken", stores new ones, updates the stored copies, and archives the stored ones the server
 * no longer has.
 */
package edu.nornedor.birds.ebird.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.NetworkError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.RequestFuture;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.DatabaseUtilities;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation$Table;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;
import edu.nornedor.birds.ebirdcore.network.PersonalLocationsRequest;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DailyPersLocCheckWorker extends Worker {

    private static final long TIMEOUT_SECONDS = 90;
    private static final int MAX_ATTEMPTS = 3;

    public DailyPersLocCheckWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * A refused token fails the work (and so the rest of the daily chain); a network problem is
     * retried a few times.
     */
    @NonNull
    @Override
    public Result doWork() {
        User user = User.getCurrentUser(getApplicationContext());
        String authToken = getInputData().getString("authToken");
        if (user == null || authToken == null || EBirdRequestQueue.getInstance() == null) {
            return Result.failure();
        }

        RequestFuture<List<BirdingLocation>> future = RequestFuture.newFuture();
        PersonalLocationsRequest request = new PersonalLocationsRequest(user, future, future);
        request.setAuthenticationToken(authToken);
        EBirdRequestQueue.getInstance().getRequestQueue().add(request);

        List<BirdingLocation> serverLocations;
        try {
            serverLocations = future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            Log.e("Personal locations download failed", e);
            return isTransient(e.getCause()) && getRunAttemptCount() < MAX_ATTEMPTS ? Result.retry() : Result.failure();
        } catch (InterruptedException | TimeoutException e) {
            request.cancel();
            return getRunAttemptCount() < MAX_ATTEMPTS ? Result.retry() : Result.failure();
        }

        for (BirdingLocation serverLocation : serverLocations) {
            store(serverLocation, user);
        }
        DatabaseUtilities.correctArchiveFlag(serverLocations);
        Log.d("Synchronised " + serverLocations.size() + " personal locations");
        return Result.success();
    }

    /**
     * A location the user already has (same location id) takes the server's name, position,
     * region and edit date, keeping its own history (last use, checklist); a new one is added.
     */
    private static void store(BirdingLocation serverLocation, User user) {
        BirdingLocation stored = SQLite.select().from(BirdingLocation.class)
                .where(BirdingLocation$Table.locationID.eq(serverLocation.locationID))
                .and(BirdingLocation$Table._userID.eq(user._ID))
                .querySingle();
        if (stored == null) {
            serverLocation.setUser(user);
            serverLocation.save();
            return;
        }
        stored.name = serverLocation.name;
        stored.latitude = serverLocation.latitude;
        stored.longitude = serverLocation.longitude;
        stored.lastEdited = serverLocation.lastEdited;
        stored.hotspot = serverLocation.hotspot;
        stored.projectLoc = serverLocation.projectLoc;
        stored.countryCode = serverLocation.countryCode;
        stored.countryName = serverLocation.countryName;
        stored.subnational1Code = serverLocation.subnational1Code;
        stored.subnational1Name = serverLocation.subnational1Name;
        stored.subnational2Code = serverLocation.subnational2Code;
        stored.subnational2Name = serverLocation.subnational2Name;
        stored.save();
    }

    /**
     * No connection, a timeout or a server fault may pass; a refused token or a bad answer will
     * not, and fails the work (and so the rest of the daily chain).
     */
    private static boolean isTransient(Throwable error) {
        return error instanceof NetworkError || error instanceof TimeoutError || error instanceof ServerError;
    }
}

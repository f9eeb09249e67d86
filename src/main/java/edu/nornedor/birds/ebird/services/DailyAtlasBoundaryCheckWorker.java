/*
 * Last step of the daily account sync: reads which boundary (atlas block) versions exist
 * (mobile/geo/boundaries.json of the static content, a list of {"portal", "latestVersion"}), keeps
 * the Boundary table in step with it, and downloads the block GeoJSON of each joined project whose
 * stored copy is missing or older (mobile/geo/project-{portal}-boundaries-v{version}.geojson).
 */
package edu.nornedor.birds.ebird.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.operations.Utf8StringRequest;
import edu.nornedor.birds.ebird.util.AtlasRepository;
import edu.nornedor.birds.ebird.util.ProjectUtils;
import edu.nornedor.birds.ebirdcore.models.AtlasGeoJSON;
import edu.nornedor.birds.ebirdcore.models.AtlasGeoJSON$Table;
import edu.nornedor.birds.ebirdcore.models.Boundary;
import edu.nornedor.birds.ebirdcore.models.Project;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyAtlasBoundaryCheckWorker extends Worker {

    /**
     * Each download waits at most this many seconds on the worker thread before a
     * TimeoutException.
     */
    private static final long TIMEOUT_SECONDS = 120;
    /**
     * getRunAttemptCount starts at 0, so runs 0, 1 and 2 ask for a retry and the run with count 3
     * fails. That makes up to four runs in all.
     */
    private static final int MAX_ATTEMPTS = 3;

    public DailyAtlasBoundaryCheckWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * The static files need no token. A failed block download leaves that project's old blocks in
     * place and is tried again on the next run.
     */
    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        User user = User.getCurrentUser(context);
        // Without a signed-in user or a request queue, the run fails at once and is not retried.
        if (user == null || EBirdRequestQueue.getInstance() == null) {
            return Result.failure();
        }
        String base = EBirdUtils.returnAWSpath(true);

        // Maps each portal to its listed version. If a portal is listed twice, put keeps the later
        // entry.
        Map<String, Integer> latestVersions = new HashMap<>();
        try {
            JSONArray boundaries = new JSONArray(download(base + "mobile/geo/boundaries.json"));
            for (int i = 0; i < boundaries.length(); i++) {
                JSONObject boundary = boundaries.getJSONObject(i);
                // A missing "portal" or "latestVersion" throws JSONException. That fails the whole
                // run without a retry.
                latestVersions.put(boundary.getString("portal"), boundary.getInt("latestVersion"));
            }
        } catch (JSONException e) {
            Log.e("Unreadable boundary list", e);
            return Result.failure();
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            Log.e("Boundary list download failed", e);
            // Download trouble (an error answer, an interrupt or a timeout) is retried until the
            // attempt limit is reached.
            return getRunAttemptCount() < MAX_ATTEMPTS ? Result.retry() : Result.failure();
        }
        // The Boundary table is updated before any block download. It therefore matches the list
        // even when every download below fails.
        storeBoundaries(latestVersions);

        Set<String> joinedProjects = new HashSet<>();
        // Project ids are turned into strings so they can match the portal keys of the list. Only
        // the user's active projects count.
        for (Project project : ProjectUtils.getAllProjects("active", user._ID)) {
            joinedProjects.add(String.valueOf(project.projId));
        }
        int downloaded = 0;
        for (Map.Entry<String, Integer> boundary : latestVersions.entrySet()) {
            String portal = boundary.getKey();
            int version = boundary.getValue();
            if (!joinedProjects.contains(portal)) {
                continue;
            }
            AtlasGeoJSON stored = SQLite.select().from(AtlasGeoJSON.class)
                    .where(AtlasGeoJSON$Table.portalID.eq(portal)).querySingle();
            // Example: a stored copy at version 3 with 3 listed is skipped; with 4 listed, v4 is
            // fetched.
            if (stored != null && stored.latestVersion >= version) {
                continue;
            }
            try {
                // Locale.US keeps the %d digits ASCII. For example, portal "X" at version 4 gives
                // mobile/geo/project-X-boundaries-v4.geojson.
                String geoJson = download(base + String.format(Locale.US,
                        "mobile/geo/project-%s-boundaries-v%d.geojson", portal, version));
                // This parse only checks the body. A body that is not a JSON object throws here,
                // before the delete, so the old blocks stay.
                new JSONObject(geoJson);
                AtlasRepository.INSTANCE.deleteAtlas(portal);
                AtlasRepository.INSTANCE.saveAtlas(context, portal, version, geoJson);
                downloaded++;
            } catch (JSONException | ExecutionException | InterruptedException | TimeoutException e) {
                Log.e("Blocks of project " + portal + " not downloaded", e);
            }
        }
        Log.d("Boundaries checked: " + latestVersions.size() + ", block files downloaded: " + downloaded);
        // The run counts as a success even if some block files failed to download.
        return Result.success();
    }

    /**
     * Boundary rows take the listed versions; rows of portals no longer listed are deleted.
     */
    private static void storeBoundaries(Map<String, Integer> latestVersions) {
        // Holds the portals that already kept one row. A later row with the same portal is
        // deleted, leaving at most one row per portal.
        Set<String> stored = new HashSet<>();
        for (Boundary boundary : SQLite.select().from(Boundary.class).queryList()) {
            Integer version = latestVersions.get(boundary.portal);
            // Example: rows A, A, B with the list {A:5, C:2}. The first A becomes 5, the second A
            // and B are deleted, and the loop below inserts C with 2.
            if (version == null || stored.contains(boundary.portal)) {
                boundary.delete();
            } else {
                boundary.latestVersion = version;
                boundary.save();
                stored.add(boundary.portal);
            }
        }
        for (Map.Entry<String, Integer> entry : latestVersions.entrySet()) {
            if (!stored.contains(entry.getKey())) {
                Boundary boundary = new Boundary();
                boundary.portal = entry.getKey();
                boundary.latestVersion = entry.getValue();
                boundary.save();
            }
        }
    }

    /**
     * Blocks until the answer arrives, so it must run off the main thread. Volley delivers results
     * there, and the future would wait for itself.
     */
    private static String download(String url) throws ExecutionException, InterruptedException, TimeoutException {
        RequestFuture<String> future = RequestFuture.newFuture();
        // The future serves as both listeners. An error answer therefore surfaces from get as an
        // ExecutionException.
        Utf8StringRequest request = new Utf8StringRequest(Request.Method.GET, url, future, future);
        EBirdRequestQueue.getInstance().getRequestQueue().add(request);
        try {
            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // Cancels the request so a late answer is not delivered after the caller has given up.
            request.cancel();
            throw e;
        }
    }
}

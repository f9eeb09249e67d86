/*
 * Second step of the daily account sync: downloads the projects the user can take part in
 * (GET /v2/ref/projects, with the auth token given as "authToken") and stores them through
 * ProjectUtils, which also drops projects that are gone and updates the unsubmitted checklists
 * that named them.
 */
package edu.nornedor.birds.ebird.services;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.RequestFuture;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.util.ProjectUtils;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.network.EBirdJsonRequest;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;

public class DailyProjectCheckWorker extends Worker {

    private static final long TIMEOUT_SECONDS = 90;
    private static final int MAX_ATTEMPTS = 3;

    public DailyProjectCheckWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        User user = User.getCurrentUser(context);
        final String authToken = getInputData().getString("authToken");
        if (user == null || authToken == null || EBirdRequestQueue.getInstance() == null) {
            return Result.failure();
        }

        Uri.Builder url = EBirdJsonRequest.uriBuilder(EBirdJsonRequest.EBirdApiVersion.VERSION_2_0);
        url.appendPath("ref");
        url.appendPath("projects");

        RequestFuture<JSONArray> future = RequestFuture.newFuture();
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url.build().toString(), null, future, future) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                headers.put("Authorization", "Basic " + authToken);
                // Project names and descriptions come in the device language.
                headers.put("Accept-Language", Locale.getDefault().getLanguage());
                return headers;
            }
        };
        EBirdRequestQueue.getInstance().getRequestQueue().add(request);

        JSONArray projects;
        try {
            projects = future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            Log.e("Projects download failed", e);
            return isTransient(e.getCause()) && getRunAttemptCount() < MAX_ATTEMPTS ? Result.retry() : Result.failure();
        } catch (InterruptedException | TimeoutException e) {
            request.cancel();
            return getRunAttemptCount() < MAX_ATTEMPTS ? Result.retry() : Result.failure();
        }

        ProjectUtils.insertProjectsFromJSONArray(projects, context, user);
        Log.d("Synchronised " + projects.length() + " projects");
        return Result.success();
    }

    /**
     * No connection, a timeout or a server fault may pass; a refused token or a bad answer will
     * not, and fails the work (and so the rest of the daily chain).
     */
    private static boolean isTransient(Throwable error) {
        return error instanceof NetworkError || error instanceof TimeoutError || error instanceof ServerError;
    }
}

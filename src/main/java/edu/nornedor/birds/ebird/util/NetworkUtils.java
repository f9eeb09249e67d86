package edu.nornedor.birds.ebird.util;

import android.net.Uri;

import edu.nornedor.birds.ebirdcore.models.SubmissionSession;
import edu.nornedor.birds.ebirdcore.network.EBirdJsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds version 2.0 eBird API URLs; path segments and query values are encoded by Uri.Builder.
 */
public class NetworkUtils {
    /**
     * Create a URL for the ref/prefs endpoint
     *
     * @return JsonRequest-compatible API URL
     */
    public static String urlForRequest_PrefsUpdate() {
        Uri.Builder uriBuilder = EBirdJsonRequest.uriBuilder(EBirdJsonRequest.EBirdApiVersion.VERSION_2_0);
        uriBuilder.appendPath("ref");
        uriBuilder.appendPath("prefs");
        return uriBuilder.build().toString();
    }

    /**
     * Create a URL for the checklists/view (product) endpoint
     *
     * @return JsonRequest-compatible API URL
     */
    public static String urlForRequest_SubIdBatch(String subId) {
        Uri.Builder uriBuilder = EBirdJsonRequest.uriBuilder(EBirdJsonRequest.EBirdApiVersion.VERSION_2_0);
        uriBuilder.appendPath("product");
        uriBuilder.appendPath("checklists");
        uriBuilder.appendPath("view");
        // subId is passed as one query value, so a batch must already be joined by the caller.
        uriBuilder.appendQueryParameter("subIds", subId);
        return uriBuilder.build().toString();
    }
    /**
     * Create a URL for the checklist/view (product) endpoint
     *
     * @return JsonRequest-compatible API URL
     */
    public static String urlForRequest_ChecklistId(String subId) {
        Uri.Builder uriBuilder = EBirdJsonRequest.uriBuilder(EBirdJsonRequest.EBirdApiVersion.VERSION_2_0);
        uriBuilder.appendPath("product");
        uriBuilder.appendPath("checklist");
        uriBuilder.appendPath("view");
        // subId becomes one path segment; a slash in it would be encoded, not split.
        uriBuilder.appendPath(subId);
        return uriBuilder.build().toString();
    }

    /**
     * Create a URL for getting data about specific locations (ref/personal/locs)
     *
     * @return JsonRequest-compatible API URL
     */
    public static String urlForRequest_LocIdBatch(String locIds) {
        Uri.Builder uriBuilder = EBirdJsonRequest.uriBuilder(EBirdJsonRequest.EBirdApiVersion.VERSION_2_0);
        uriBuilder.appendPath("ref");
        uriBuilder.appendPath("personal");
        uriBuilder.appendPath("locs");
        uriBuilder.appendQueryParameter("locIds", locIds);
        return uriBuilder.build().toString();
    }

    /**
     * Convenience method to build URL
     *
     * @param requestPath - Path of the request
     * @param params      - Map of params to be added to the url
     * @return JsonRequest-compatible API URL
     */
    public static String urlForRequest(String requestPath, HashMap<String, String> params) {
        Uri.Builder uriBuilder = EBirdJsonRequest.uriBuilder(EBirdJsonRequest.EBirdApiVersion.VERSION_2_0);
        // Add all paths in the path string
        String[] paths = requestPath.split("\\/");
        for (String path : paths) {
            uriBuilder.appendPath(path);
        }
        // HashMap order is undefined, so query parameter order can change between calls.
        if (!params.isEmpty()) {
            List<String> keys = new ArrayList<>(params.keySet());
            for (String key : keys) {
                String value = params.get(key);
                // A null value is passed on to appendQueryParameter as is.
                uriBuilder.appendQueryParameter(key, value);
            }
        }
        return uriBuilder.build().toString();
    }

    /**
     * Create a URL for submission initialization request
     *
     * @return JsonRequest-compatible API URL
     */
    public static String urlForRequest(boolean edit, SubmissionSession session) {
        // New submissions post to "submissions"; edits use the session's uploadId, which must be
        // set.
        Uri.Builder uriBuilder = EBirdJsonRequest.uriBuilder(EBirdJsonRequest.EBirdApiVersion.VERSION_2_0);
        if (!edit){
            uriBuilder.appendPath("submissions");
        } else {
            uriBuilder.appendPath("submission")
                    .appendPath("editV2")
                    .appendPath(session.getSubmission().uploadId);
        }
        return uriBuilder.build().toString();
    }
}

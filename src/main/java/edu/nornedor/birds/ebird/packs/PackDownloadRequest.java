package edu.nornedor.birds.ebird.packs;

import android.app.Activity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import edu.nornedor.birds.ebird.activities.HomeActivity;
import edu.nornedor.birds.ebird.activities.packs.PackWelcomeActivity;
import edu.nornedor.birds.ebird.activities.packs.PacksActivity;
import edu.nornedor.birds.ebird.util.BackgroundTaskWithThreads;
import edu.nornedor.birds.ebird.util.PackUtils;
import edu.nornedor.birds.ebirdcore.models.Pack;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;

/**
 * Volley Request object Wrapper used for downloading Species Packs.
 * Adds increased timeout period, and returns the associated Species Pack
 * through use of a Callback method
 *
 * Network response is a ZIP file that must be converted into a JSON object
 * Imports data directly to Pack table
 *
 */
public class PackDownloadRequest {

    private String url;

    private PackZipObjectRequest volleyRequest;

    private Pack pack;

    private Pack newPackDetails;

    private Activity activity;

    public PackDownloadRequest(Activity activity, String url, Pack pack) {
        this.activity = activity;
        this.url = url;
        this.pack = pack;
    }

    public PackDownloadRequest(Activity activity, String url, Pack pack, Pack newPackDetails) {
        this.activity = activity;
        this.url = url;
        this.pack = pack;
        this.newPackDetails = newPackDetails;
    }

    /**
     * Download Request
     */
    public void grabJsonObjectDataFromPackedZip() {

        volleyRequest =
                new PackZipObjectRequest(
                        urlForRequest(url),
                        activity,
                        pack,
                        createMyReqSuccessListener(), createMyReqErrorListener());

        // The 7.5-second timeout applies to each attempt, and later retries grow by the default
        // backoff multiplier.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(7500,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        EBirdRequestQueue.getInstance().getRequestQueue().add(volleyRequest);
    }

    private Response.Listener<String> createMyReqSuccessListener() {

        return new Response.Listener<String>() {

            @Override
            public void onResponse(String stringResponse) {

                //at this point...our string should be a "Success" and
                //the data should have been imported into the Pack table

                if (stringResponse.equals("Success")) {

                    if (activity instanceof PacksActivity) {
                        // newPackDetails is set only by the four-argument constructor, which is
                        // used for updates. It supplies the new edit date and causes the old
                        // centroids to be cleaned up.
                        if (newPackDetails != null) {
                            pack.lastEditedDt = newPackDetails.lastEditedDt;
                            if (pack.updateAvailable) {
                                pack.updateAvailable = false;
                            }
                            pack.update();
                        }

                        ((PacksActivity) activity).postPackHandlerCleanup();

                        // Old centroids are removed in the background after the UI cleanup has
                        // started.
                        if (newPackDetails != null)
                            deleteArchivedCentroids();

                    } else if (activity instanceof PackWelcomeActivity) {

                        ((PackWelcomeActivity) activity).postPackHandlerCleanup();

                    } else if (activity instanceof HomeActivity) {

                        // From the home screen, every successful download counts as an update: the
                        // flag is cleared, the pack is saved, and the old centroids are deleted.
                        if (pack.updateAvailable) {
                            pack.updateAvailable = false;
                        }

                            pack.update();

                            //now we delete the old centroids...
                            deleteArchivedCentroids();

                            ((HomeActivity) activity).updatePackPD();
                    }
                }
            }
        };
    }

    /**
     * Cancels Processing of the current Volley Request Queue
     */
    public void cancelVolleyRequest() {
        //Cancels operation of PackZipObjectRequest
        volleyRequest.cancelAll();

        //Cancels Volley request queue
        EBirdRequestQueue.getInstance().getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Every request in the shared queue is cancelled, including ones that have nothing
                // to do with packs.
                return true;

            }
        });
    }

    /**
     * Errors are ignored; dialogs are closed inside the request's own parsing.
     */
    private Response.ErrorListener createMyReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

    }

    /*
    Uri creator for the request
     */
    private static String urlForRequest(String url) {
        return url;
    }

    private void deleteArchivedCentroids() {

        new BackgroundTaskWithThreads(activity) {
            @Override
            public void doInBackground() {

                // Centroids belonging to the pack are deleted first, then any centroids not linked
                // to a pack are removed.
                PackUtils.deleteCentroidsController(pack, true);

                PackUtils.cleanUpHangingCentroids();
            }

            @Override
            public void onPostExecute() {

            }
        }.execute();
    }

}

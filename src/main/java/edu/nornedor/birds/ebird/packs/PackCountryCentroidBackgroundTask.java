package edu.nornedor.birds.ebird.packs;

import android.content.Context;

/**
 * Import Centroids for the requested Country
 *
 */
public class PackCountryCentroidBackgroundTask {

    private Context context;
    private String json;

    public PackCountryCentroidBackgroundTask(Context context, String json) {
        this.context = context;
        this.json = json;
    }

}

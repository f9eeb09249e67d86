/*
 * Replaces the stored country centroids with those in a JSON array, where each item gives lat and
 * lng at its top level and a checklist id and name inside its data object. All items are parsed
 * into new Centroid objects first; only then are the old pack id 0 rows deleted and the new ones
 * saved in the same transaction. The context must be a HomeActivity, which receives the progress
 * maximum, each step and the final close.
 */
package edu.nornedor.birds.ebird.packs;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.activities.HomeActivity;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.Centroid$Table;
import edu.nornedor.birds.ebirdcore.models.EBirdModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import needle.Needle;
import needle.UiRelatedProgressTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Import Centroids for the requested Country
 *
 * The country centroids (mobile/centroids/country_centroids.json, which HomeActivity downloads)
 * are stored as centroids of no pack, on a background thread; the constructor starts the work.
 * HomeActivity's progress bar moves one step per stored centroid and is closed at the end.
 */
public class PackCountryCentroidBackgroundTask {

    private Context context;
    private String json;

    public PackCountryCentroidBackgroundTask(Context context, String json) {
        this.context = context;
        this.json = json;
        // The cast throws ClassCastException in the constructor, before any work starts, if the
        // context is not a HomeActivity.
        final HomeActivity home = (HomeActivity) context;
        Needle.onBackgroundThread().execute(new UiRelatedProgressTask<String, Integer>() {
            @Override
            protected String doWork() {
                ObjectMapper mapper = new ObjectMapper();
                Date now = new Date();
                try {
                    JSONArray array = new JSONArray(PackCountryCentroidBackgroundTask.this.json);
                    List<Centroid> centroids = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        // Jackson maps the item only to read its coordinates; a fresh Centroid is
                        // built so the saved object carries just the fields set below, with both
                        // timestamps sharing one value of now.
                        Centroid mapped = mapper.readValue(item.toString(), Centroid.class);
                        JSONObject data = item.getJSONObject("data");
                        Centroid centroid = new Centroid();
                        centroid.archived = false;
                        centroid.createdAt = now;
                        centroid.updatedAt = now;
                        centroid.setLat(mapped.getLat());
                        centroid.setLng(mapped.getLng());
                        centroid.setChecklistId(data.getString("checklistId"));
                        centroid.setChecklistName(data.getString("checklistName"));
                        // The whole item, data object included, is kept as text in the core data
                        // field.
                        centroid.setCoreData(item.toString());
                        centroids.add(centroid);
                    }
                    // doWork runs off the UI thread, so the maximum is posted to it; it equals the
                    // item count, which the last publishProgress reaches.
                    home.runOnUiThread(() -> home.setPDMax(centroids.size()));

                    // One transaction: the rows are stored all together or not at all.
                    DatabaseWrapper db = EBirdDatabase.getDatabase();
                    // Timestamp triggers stay off during the bulk save and are turned back on in
                    // the finally block, even when a save throws.
                    EBirdModel.setTimestampTriggersEnabled(Centroid.class, false);
                    db.beginTransaction();
                    try {
                        // The old country centroids (pack id 0) go only once the new ones parsed.
                        new Delete().from(Centroid.class).where(Centroid$Table.packId.eq(0L)).query();
                        for (int i = 0; i < centroids.size(); i++) {
                            centroids.get(i).save();
                            // Progress counts from 1, so for three centroids the bar gets 1, 2 and
                            // 3.
                            publishProgress(i + 1);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                        EBirdModel.setTimestampTriggersEnabled(Centroid.class, true);
                    }
                } catch (Exception e) {
                    Log.e("Country centroids not loaded", e);
                    // Clearing the stamp lets the next manifest check retry the update.
                    Utilities.getPrefs(home).edit()
                            .putString("edu.nornedor.birds.centroid_update_date_string", "").apply();
                }
                return "";
            }

            @Override
            protected void onProgressUpdate(Integer progress) {
                home.updatePD(progress);
            }

            @Override
            protected void thenDoUiRelatedWork(String result) {
                // This also runs after a failure, since the catch returns normally, so the
                // progress view is closed either way.
                home.closeProgress();
            }
        });
    }

}

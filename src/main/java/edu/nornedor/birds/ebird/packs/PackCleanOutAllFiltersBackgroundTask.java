/*
 * Wipes every installed pack and its data on a background thread, reporting progress to a
 * PacksActivity when that is the caller and closing it at the end. Pack centroids (pack id above
 * 0) go first, then each checklist they pointed to, then the whole Pack, FrequencyList,
 * FrequencyListLocation and FrequencyListStats tables. Country centroids, stored with pack id 0,
 * are left in place. The constructor starts the work, so building the object is the only call
 * needed.
 */
package edu.nornedor.birds.ebird.packs;

import android.app.Activity;

import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.activities.packs.PacksActivity;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyList;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyListLocation;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyListStats;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.Centroid$Table;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.Checklist$Table;
import edu.nornedor.birds.ebirdcore.models.Pack;

import java.util.ArrayList;
import java.util.List;

import needle.Needle;
import needle.UiRelatedProgressTask;

public class PackCleanOutAllFiltersBackgroundTask {

    private Activity activity;

    public PackCleanOutAllFiltersBackgroundTask(Activity activity) {

        this.activity = activity;

        Needle.onBackgroundThread().execute(new UiRelatedProgressTask<String, Integer>() {

            @Override
            protected String doWork() {

                Log.d("Starting pack & filter cleanup");

                // Only centroids tied to a pack are chosen; the strict greater-than keeps the pack
                // id 0 country centroids out.
                List<Centroid> centroids = SQLite.select()
                        .from(Centroid.class)
                        .where(Centroid$Table.packId.greaterThan(0l))
                        .queryList();

                // Checklist ids are gathered before any centroid is deleted, each id once, so a
                // checklist shared by several centroids is deleted and counted a single time.
                ArrayList<String> centroidChecklistIds = new ArrayList<>();
                for (Centroid carCentroid : centroids) {
                    if (!centroidChecklistIds.contains(carCentroid.getChecklistId())) {
                        centroidChecklistIds.add(carCentroid.getChecklistId());
                    }
                }

                // The maximum matches the number of publishProgress calls below: one per centroid,
                // one per distinct checklist id, and four for the table wipes. For 10 centroids
                // over 3 checklists it is 10 + 3 + 4 = 17, and the last update sends 17.
                if (activity instanceof PacksActivity)
                    ((PacksActivity)activity).setPDMax(centroids.size() + centroidChecklistIds.size() + 4);

                int outerCounter = 0;

                for (Centroid carCentroid : centroids) {
                    carCentroid.delete();
                    outerCounter++;
                    publishProgress(outerCounter);
                }

                for (String checklistId : centroidChecklistIds) {

                    List<Checklist> checklists = SQLite.select()
                            .from(Checklist.class)
                            .where(Checklist$Table.checklistID.eq(checklistId))
                            .queryList();

                    // Every row with this checklist id is removed, whether the query found none,
                    // one or several.
                    for (Checklist checklist : checklists) {
                        checklist.delete();
                    }

                    outerCounter++;

                    publishProgress(outerCounter);
                }

                Delete.table(Pack.class);
                outerCounter++;
                publishProgress(outerCounter);

                Delete.tables(FrequencyList.class);
                outerCounter++;
                publishProgress(outerCounter);

                Delete.tables(FrequencyListLocation.class);
                outerCounter++;
                publishProgress(outerCounter);

                Delete.tables(FrequencyListStats.class);
                outerCounter++;
                publishProgress(outerCounter);

                Log.d("Clean up complete");

                return "";
            }

            @Override
            protected void onProgressUpdate(Integer progress) {
                if (activity instanceof PacksActivity) {
                    ((PacksActivity)activity).updatePD(progress);
                }
            }

            // Runs on the UI thread after doWork returns; for any caller other than a
            // PacksActivity nothing is closed or finished.
            @Override
            protected void thenDoUiRelatedWork(String result) {
                if (activity instanceof PacksActivity) {
                    ((PacksActivity)activity).closeProgressDialog();
                    ((PacksActivity)activity).myFinish();
                }
            }
        });
    }

}

/*
 * Deletes one installed pack and its centroids on a background thread, then hands control back to
 * the PacksActivity or PackWelcomeActivity that started it. The pack row is looked up again by
 * name, and its centroids are found by that row's id before the row is deleted. Progress is
 * reported only when fullDelete is set; the cleanup callback runs either way.
 */
package edu.nornedor.birds.ebird.packs;

import android.app.Activity;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebird.activities.packs.PackWelcomeActivity;
import edu.nornedor.birds.ebird.activities.packs.PacksActivity;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.Centroid$Table;
import edu.nornedor.birds.ebirdcore.models.Pack;
import edu.nornedor.birds.ebirdcore.models.Pack$Table;

import java.util.List;

import needle.Needle;
import needle.UiRelatedProgressTask;

public class PackDeletionBackgroundTask {

    private Activity activity;

    private boolean fullDelete;

    private Pack pack;

    public PackDeletionBackgroundTask(Activity activity, boolean fullDelete, Pack pack) {

        this.activity = activity;

        this.fullDelete = fullDelete;

        this.pack = pack;

        Needle.onBackgroundThread().execute(new UiRelatedProgressTask<String, Integer>() {

            @Override
            protected String doWork() {

                int counter = 0;

                //grab pack from database
                Pack pack_local = SQLite.select()
                        .from(Pack.class)
                        .where(Pack$Table.packName.eq(pack.packName))
                        .querySingle();

                if (pack_local != null) {
                    List<Centroid>  centroids = SQLite.select()
                            .from(Centroid.class)
                            .where(Centroid$Table.packId.eq(pack_local._ID))
                            .queryList();
                    // The centroid list is already in memory, so deleting the pack row first does
                    // not lose track of them.
                    pack_local.delete();

                    if (activity instanceof PacksActivity && fullDelete)
                        ((PacksActivity)activity).setPDMax(centroids.size());
                    else if (activity instanceof PackWelcomeActivity && fullDelete) {
                        ((PackWelcomeActivity)activity).setPDMax((centroids.size()));
                    }

                    for (Centroid carCentroid : centroids) {
                        carCentroid.delete();
                        counter++;

                        // Without fullDelete no maximum is set above and no steps are sent, so the
                        // deletion runs without showing progress.
                        if (fullDelete)
                            publishProgress(counter);
                    }
                }

                return "";
            }

            @Override
            protected void onProgressUpdate(Integer progress) {
                if (activity instanceof PacksActivity) {
                    ((PacksActivity)activity).updatePD(progress);
                } else if (activity instanceof PackWelcomeActivity) {
                    ((PackWelcomeActivity)activity).updatePD(progress);
                }
            }

            @Override
            protected void thenDoUiRelatedWork(String result) {
                // PacksActivity's cleanup is passed true, while the welcome screen's cleanup takes
                // no argument.
                if (activity instanceof PacksActivity) {
                    ((PacksActivity)activity).postDeleteHandlerCleanup(true);
                } else if (activity instanceof PackWelcomeActivity) {
                    ((PackWelcomeActivity)activity).postDeleteHandlerCleanup();
                }
            }
        });

    }

}

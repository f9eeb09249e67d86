/*
 * Rebuilds the taxonomy tables from two raw resources: first a JSON array of taxonomy version
 * records, then seed data for the latest version, read through the taxonomy's stream loader.
 * generate refuses to run except on an emulator or under Robolectric. It then deletes existing
 * taxonomy data and resets three tables' autoincrement counters, so seeded rows get ids from the
 * start. State lives in static fields shared with the completion listener, which moves the
 * progress dialog, sets the flags read by isGenerationAttemptComplete and isGenerationSuccessful,
 * and shows the result on the main thread.
 */
package edu.nornedor.birds.ebirdcore;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

import edu.nornedor.birds.ebirdcore.models.EBirdModel;
import edu.nornedor.birds.ebirdcore.models.JsonModel;
import edu.nornedor.birds.ebirdcore.models.Taxonomy;
import edu.nornedor.birds.ebirdcore.util.DialogUtils;
import edu.nornedor.birds.ebirdcore.util.Log;
import edu.nornedor.birds.ebirdcore.util.ResourceReader;
import edu.nornedor.birds.ebirdcore.util.Utilities;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates a database seeded with the latest taxonomy, loaded from raw resource seed files.
 * Intended for the "dbSeed" build variant, which must be run on an emulator. The location of
 * the generated database is written to the log once generation completes.
 */
public class SeedDatabaseGenerator {

    /**
     * Stays null if showing the dialog fails with a bad window token; every use checks for null.
     */
    private static ProgressDialog progressDialog;
    private static Context context;
    private static boolean generationSuccessful;
    /**
     * Set on both success and failure, while generationSuccessful is set only on success. A caller
     * can wait for this flag and then read the other one.
     */
    private static boolean generationAttemptComplete;
    private static long startTime;

    public static void generate(Context _context,
                                int seedFileResourceID, int taxonomyVersionsSeedFileResourceID) {

        generate(_context, seedFileResourceID, taxonomyVersionsSeedFileResourceID, null);
    }

    /**
     * A caller-supplied listener replaces the internal one entirely, so progress updates, the
     * success flags and the completion alert then come only from that listener. An IOException
     * still goes through generationFailed.
     */
    public static void generate(Context _context,
                                int seedFileResourceID, int taxonomyVersionsSeedFileResourceID,
                                Taxonomy.TaxonomyListener taxonomyListener) {

        if (!(Utilities.isRobolectricUnitTest() || Utilities.isEmulator())) {
            DialogUtils.alert(_context, "The dbSeed build variant must be run on an emulator.");
            return;
        }

        context = _context;

        try {
            progressDialog = DialogUtils.showDeterminateProgressDialog(
                context, "Generating seed database", "Loading seed file...");
        } catch (WindowManager.BadTokenException e) {
            // The progress dialog is optional; generation continues without it.
        }

        startTime = System.currentTimeMillis();

        Taxonomy.forceDelete();
        EBirdDatabase.resetAutoincrementCounter("Taxon");
        EBirdDatabase.resetAutoincrementCounter("TaxonCode");
        EBirdDatabase.resetAutoincrementCounter("Taxonomy");

        // Runs before getLatestVersion is read, so the version records from this resource are
        // already stored.
        loadTaxonomyVersions(taxonomyVersionsSeedFileResourceID);

        Taxonomy taxonomy = Taxonomy.getLatestVersion();
        InputStream inputStream = context.getResources().openRawResource(seedFileResourceID);
        try {
            if (taxonomyListener == null) {
                taxonomy.loadFromInputStream(inputStream, "en_US", new TaxonomyLoadCompletionListener());
            } else {
                taxonomy.loadFromInputStream(inputStream, "en_US", taxonomyListener);
            }

        } catch (IOException e) {
            generationFailed();
        }
    }

    /**
     * Each array element is matched to an existing Taxonomy or a new one and then saved. Any
     * exception, such as malformed JSON, is logged and ends the loop at that element, leaving
     * earlier elements saved.
     */
    private static void loadTaxonomyVersions(int taxonomyVersionsSeedFileResourceID) {

        String json = ResourceReader
                .readRawResource(context, taxonomyVersionsSeedFileResourceID);
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                JsonModel taxonomy = EBirdModel
                        .findOrCreateByClassWithJSONObject(Taxonomy.class, jsonObject);
                ((EBirdModel) taxonomy).save();
            }

        } catch (Exception e) {
            Log.e(e.getLocalizedMessage(), e);
            Log.e(android.util.Log.getStackTraceString(e), e);
        }
    }

    /**
     * Marks the attempt complete without setting success. Dialog work goes through
     * runOnMainThread, so it runs on the main thread whichever thread reports the failure.
     */
    private static void generationFailed() {
        generationAttemptComplete = true;
        Utilities.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                DialogUtils.alert(context, "Generation failed.");
            }
        });
    }

    public static boolean isGenerationAttemptComplete() {
        return generationAttemptComplete;
    }

    public static boolean isGenerationSuccessful() {
        return generationSuccessful;
    }

    private static class TaxonomyLoadCompletionListener
            extends Taxonomy.TaxonomyListener {

        @Override
        public void success(Taxonomy taxonomy) {
            taxonomy.active = true;
            if (progressDialog != null) {
                // 95 is the ceiling that progress() scales the import to, leaving the last five
                // points for the write step.
                progressDialog.setProgress(95);
                progressDialog.setMessage("Writing database...");
            }
            long endTime = System.currentTimeMillis();
            // Whole seconds by integer division; for example, 12,750 ms gives 12.
            long elapsed = (endTime - startTime) / 1000;
            Log.d("Seed database generation took " + elapsed + " seconds");
            generationAttemptComplete = true;
            generationSuccessful = true;
            if (progressDialog != null) {
                progressDialog.setProgress(100);
            }
            // The plain path is kept as a fallback if canonicalizing it throws.
            String databaseName = context.getDatabasePath("EBird").toString();
            try {
                databaseName = context.getDatabasePath("EBird").getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d("Seed database is located at " + databaseName + ".db");
            Utilities.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    DialogUtils.alert(context, "Generation complete.");
                }
            });
        }

        @Override
        public void failure(Taxonomy taxonomy) {
            generationFailed();
        }

        @Override
        public void progress(long importedTaxonCodes, long totalCodeCount) {
            super.progress(importedTaxonCodes, totalCodeCount);
            // Scales imported codes onto 0–95. For example, 500 of 2,000 gives 500*95/2000 = 23.
            // Multiplying before dividing keeps the integer result from staying at 0 until the
            // import finishes.
            final long progress = importedTaxonCodes * 95 / totalCodeCount;
            if (progressDialog != null) {
                progressDialog.setProgress((int) progress);
            }
        }
    }
}

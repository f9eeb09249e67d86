/*
 * Builds a static queue of seed operations and runs them one at a time, driven by the callbacks
 * each operation fires. generate() clears earlier state, shows a progress dialog and queues ten
 * operations in a fixed order, starting with the database cleanup. It then removes the first
 * operation and executes it. When an operation calls finish(), operationFinished stops the run on
 * a recorded exception, executes the next queued operation, or marks success once the queue is
 * empty. All state lives in static fields shared by every call, and UI updates are posted to the
 * main thread.
 */
package edu.nornedor.birds.ebirdcore.seed;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.models.Taxonomy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the entry interface for generating the seeding database.
 * <p/>
 * It queues a series of import operations for static data and runs them
 * one after another.
 */
@SuppressWarnings("WeakerAccess")
public class SeedDatabaseGenerator {
    /**
     * Pending operations in run order; an operation is removed before it runs, so an empty list in
     * operationFinished means the finished operation was the last one.
     */
    private static List<SeedDatabaseGeneratorOperation> operationList = new ArrayList<>();
    /**
     * Context from the latest generate() call; handed to each queued operation and used for the
     * final alert and the database path.
     */
    private static Context context;
    /**
     * Null if no dialog could be shown, which is why every use checks it first.
     */
    private static ProgressDialog progressDialog;
    /**
     * One listener shared by all operations; operationFinished is what chains the queue, since
     * each operation's finish() calls into it.
     */
    private static SeedDatabaseGeneratorProgressInterface progressInterface = new SeedDatabaseGeneratorProgressInterface() {
        @Override
        public void operationStarted(SeedDatabaseGeneratorOperation operation) {
            // A final local, so the anonymous runnable can capture the operation.
            final SeedDatabaseGeneratorOperation operationCopy = operation;
            // Dialog changes are posted to the main thread, where Android views must be updated.
            Utilities.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.setTitle(operationCopy.getTitle());
                    }
                }
            });
        }

        @Override
        public void operationProgress(SeedDatabaseGeneratorOperation operation, final float value) {
            Utilities.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        // Converts the 0 to 1 fraction to a percent, so 0.375 becomes 38.
                        progressDialog.setProgress(Math.round(value * 100));
                    }
                }
            });
        }

        @Override
        public void operationFinished(SeedDatabaseGeneratorOperation operation) {
            //If there was an exception, then show it regardless.
            if (operation.hasExceptions()) {
                // Only the first recorded exception is logged, and the remaining queue is not run;
                // generate() empties it on the next attempt.
                Log.e("Generation failed", operation.getExceptionList().get(0));
                generationFailed();
            } else {
                //If this is the last operation, then trigger completion.
                if (operationList.size() == 0) {
                    // Reached when the operation that just finished was the last one queued.
                    generationSuccess();
                } else {
                    //Remove the operation and execute.
                    SeedDatabaseGeneratorOperation lastOperation = operationList.remove(0);
                    // Runs synchronously inside the finishing operation's finish() call, so each
                    // operation's run nests inside the previous one's call stack until the chain
                    // ends.
                    lastOperation.execute();
                }
            }
        }
    };
    /**
     * Both flags are reset by generate() and read through the getters below; success is only ever
     * set together with attempt complete.
     */
    private static boolean generationAttemptComplete;
    private static boolean generationSuccessful;
    /**
     * Start time that generationSuccess uses to log the elapsed seconds.
     */
    private static long startTime;

    public static void generate(Context context, int taxonomyResourceID, int taxonomyVersionsResourceID, int countryCentroidsResourceID) {
        // Passes a null taxonomy listener on to the taxonomy operation.
        generate(context, taxonomyResourceID, taxonomyVersionsResourceID, null, countryCentroidsResourceID);
    }

    /**
     * Fills the static queue and starts the first operation; any leftover queue and completion
     * flags from an earlier attempt are cleared first.
     */
    public static void generate(Context context, int taxonomyResourceID, int taxonomyVersionsResourceID, Taxonomy.TaxonomyListener taxonomyListener, int countryCentroidsResourceID) {
        // Stored before the load methods run, because each one reads this field when it configures
        // its operation.
        SeedDatabaseGenerator.context = context;
        // Drops operations left over from an attempt that failed, since a failure stops the chain
        // without emptying the queue.
        operationList.clear();
        generationAttemptComplete = false;
        generationSuccessful = false;
        try {
            // If the window token is invalid, no dialog is shown and the field keeps its previous
            // value.
            SeedDatabaseGenerator.progressDialog = DialogUtils.showDeterminateProgressDialog(context, "Generating seed database", "Loading seed file...");
        } catch (WindowManager.BadTokenException e) {
            //Swallow
        }
        startTime = System.currentTimeMillis();

        //Clean database before running any operations
        cleanupDatabase();

        //Load all of our operations into the queue.
        loadTaxonomyVersions(taxonomyVersionsResourceID);
        // The queue runs in exactly the order of these calls, so taxonomy versions are loaded
        // before the taxonomy itself.
        loadTaxonomy(taxonomyResourceID, taxonomyListener);
        loadCountryCentroids(countryCentroidsResourceID);
        loadPortals();
        loadBreedingCodes();
        loadProtocols();
        loadTaxonFamilies();
        loadSubMetaData();
        // Queued last, so its finish() finds the queue empty and triggers generationSuccess.
        loadCommonNames();

        //Kick-off the operation running by pulling out the first operation and running it.
        SeedDatabaseGeneratorOperation firstOperation = operationList.remove(0);
        // Only the first operation is started here; each later one is started by
        // operationFinished.
        firstOperation.execute();
    }

    private static void cleanupDatabase() {
        // Gets no resource ID, because the cleanup reads no resource.
        DatabaseCleanupOperation operation = new DatabaseCleanupOperation();
        operation.setContext(context);
        operation.setProgressInterface(progressInterface);
        operationList.add(operation);
    }

    private static void loadPortals() {
        PortalsSeedOperation operation = new PortalsSeedOperation();
        operation.setContext(context);
        operation.setResourceID(R.raw.portals);
        operation.setProgressInterface(progressInterface);
        operationList.add(operation);
    }

    private static void loadBreedingCodes() {
        BreedingCodesSeedOperation operation = new BreedingCodesSeedOperation();
        operation.setContext(context);
        operation.setResourceID(R.raw.breeding_codes);
        operation.setProgressInterface(progressInterface);
        operationList.add(operation);
    }

    private static void loadProtocols() {
        ProtocolsSeedOperation operation = new ProtocolsSeedOperation();
        operation.setContext(context);
        operation.setResourceID(R.raw.protocols);
        operation.setProgressInterface(progressInterface);
        operationList.add(operation);
    }

    private static void loadTaxonFamilies() {
        TaxonFamiliesSeedOperation operation = new TaxonFamiliesSeedOperation();
        operation.setContext(context);
        // The family resource is fixed here rather than passed in to generate().
        operation.setResourceID(R.raw.sppgroup_2017_0);
        operation.setProgressInterface(progressInterface);
        operationList.add(operation);
    }

    private static void loadTaxonomyVersions(int taxonomyVersionsResourceID) {
        TaxonomyVersionsSeedOperation operation = new TaxonomyVersionsSeedOperation();
        operation.setContext(context);
        operation.setResourceID(taxonomyVersionsResourceID);
        operation.setProgressInterface(progressInterface);
        operationList.add(operation);
    }

    private static void loadTaxonomy(int taxonomyResourceID, Taxonomy.TaxonomyListener taxonomyListener) {
        TaxonomySeedOperation operation = new TaxonomySeedOperation();
        operation.setContext(context);
        operation.setResourceID(taxonomyResourceID);
        // Null when the shorter generate() overload was used.
        operation.setTaxonomyListener(taxonomyListener);
        operation.setProgressInterface(progressInterface);
        operationList.add(operation);
    }

    private static void loadCountryCentroids(int countryCentroidsResourceID) {
        CountryFiltersSeedOperation operation = new CountryFiltersSeedOperation();
        operation.setContext(context);
        operation.setResourceID(countryCentroidsResourceID);
        operation.setProgressInterface(progressInterface);
        operationList.add(operation);
    }

    private static void loadSubMetaData() {
        // No resource ID is set, because this operation reads its own fixed resource.
        SubMetaDataSeedOperation operation = new SubMetaDataSeedOperation();
        operation.setContext(context);
        operation.setProgressInterface(progressInterface);
        operationList.add(operation);
    }

    private static void loadCommonNames() {
        CommonNameSeedOperation operation = new CommonNameSeedOperation();
        operation.setContext(context);
        operation.setProgressInterface(progressInterface);
        operationList.add(operation);
    }

    private static void generationSuccess() {
        // Integer division truncates, so 4500 ms is logged as 4 seconds.
        Log.d("Seed database generation took " + ((System.currentTimeMillis() - startTime) / 1000) + " seconds");

        //Mark generation as complete.
        generationAttemptComplete = true;
        generationSuccessful = true;
        if (progressDialog != null) {
            progressDialog.setProgress(100);
        }

        // Used as the fallback path if resolving the canonical path throws IOException.
        String canonicalPath = context.getDatabasePath("EBird").toString();
        try {
            canonicalPath = context.getDatabasePath("EBird").getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The .db suffix is added to the log text only.
        Log.d("Seed database is located at " + canonicalPath + ".db");

        //Let the UI know.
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

    private static void generationFailed() {
        // The success flag stays false, as generate() left it.
        generationAttemptComplete = true;

        //Let the UI know.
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

    /**
     * True once a run has ended either way; false while a run is in progress or before any run.
     */
    public static boolean isGenerationAttemptComplete() {
        return generationAttemptComplete;
    }

    public static boolean isGenerationSuccessful() {
        return generationSuccessful;
    }
}

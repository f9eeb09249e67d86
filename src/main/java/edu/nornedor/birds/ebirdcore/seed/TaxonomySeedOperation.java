/*
 * Seed operation: loads the app's taxonomy file as the latest taxonomy version.
 */
package edu.nornedor.birds.ebirdcore.seed;

import android.content.res.Resources;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Taxonomy;

import java.io.InputStream;

/**
 * This class is responsible for loading the taxonomy file (a JSON array of
 * taxa with sciName, comName, speciesCode, category, taxonOrder and their
 * codes) into Taxon, LocalizedTaxon and TaxonCode as the latest seeded
 * version, which becomes the active one. The file's common names are
 * stored under Taxonomy.DEFAULT_LOCALE.
 */
public class TaxonomySeedOperation extends SeedDatabaseGeneratorOperation {

    private Taxonomy.TaxonomyListener taxonomyListener;

    public Taxonomy.TaxonomyListener getTaxonomyListener() {
        return taxonomyListener;
    }

    /**
     * The listener also hears success or failure of the import; it may be null.
     */
    public void setTaxonomyListener(Taxonomy.TaxonomyListener taxonomyListener) {
        this.taxonomyListener = taxonomyListener;
    }

    /**
     * Override this method to do the actual work.
     */
    @Override
    protected void run() {
        final boolean[] loaded = {false};
        Exception error = null;
        try {
            // The versions operation runs first and names the version this file holds.
            Taxonomy taxonomy = Taxonomy.getLatestVersion();
            if (taxonomy == null) {
                throw new Exception("No taxonomy version was seeded before the taxonomy");
            }
            Log.d("Loading taxonomy " + taxonomy.version);
            InputStream inputStream = getContext().getResources().openRawResource(getResourceID());
            // Runs on this thread and answers the listener before it returns.
            taxonomy.loadFromInputStream(inputStream, Taxonomy.DEFAULT_LOCALE, new Taxonomy.TaxonomyListener() {
                @Override
                public void success(Taxonomy taxonomy) {
                    loaded[0] = true;
                    Log.d("Taxonomy " + taxonomy.version + " imported");
                    if (taxonomyListener != null) {
                        taxonomyListener.success(taxonomy);
                    }
                }

                @Override
                public void failure(Taxonomy taxonomy) {
                    if (taxonomyListener != null) {
                        taxonomyListener.failure(taxonomy);
                    }
                }

                @Override
                public void progress(long current, long total) {
                    setProgress(current / (float) total);
                    if (taxonomyListener != null) {
                        taxonomyListener.progress(current, total);
                    }
                }
            });
        } catch (Resources.NotFoundException e) {
            error = new Exception("Resource was not loaded, check resource and resource ID", e);
        } catch (Exception e) {
            error = e;
        }

        // Finished outside the try, so the operations that the generator starts from finish()
        // can't report their failures as this one's.
        if (error == null && !loaded[0]) {
            error = new Exception("The taxonomy could not be loaded");
        }
        if (error != null) {
            // Record the exception, and finish.
            finishWithException(error);
        } else {
            // Let the operation tracker know were finished
            finish();
        }
    }

    /**
     * Override this method to set the title of this operation.
     *
     * @return the title string for this operation.
     */
    @Override
    public String getTitle() {
        return "Seeding Taxonomy...";
    }
}

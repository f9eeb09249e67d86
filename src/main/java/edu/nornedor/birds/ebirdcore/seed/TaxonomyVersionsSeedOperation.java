/*
 * Seed operation: loads the taxonomy versions file into the Taxonomy table.
 */
package edu.nornedor.birds.ebirdcore.seed;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Taxonomy;
import edu.nornedor.birds.ebirdcore.util.ResourceReader;

import org.json.JSONArray;

/**
 * This class is responsible for loading the taxonomy versions (entries such as
 * {"authorityVer": 2025.0, "latest": true}) into the database, so that the
 * taxonomy operation that follows knows which version it loads.
 */
public class TaxonomyVersionsSeedOperation extends SeedDatabaseGeneratorOperation {

    /**
     * Override this method to do the actual work.
     */
    @Override
    protected void run() {
        String versionsJson = ResourceReader.readRawResource(getContext(), getResourceID());
        try {
            // Check for null
            if (versionsJson == null) {
                throw new Exception("Resource was not loaded, check resource and resource ID");
            }
            JSONArray versionObjects = new JSONArray(versionsJson);
            for (int i = 0; i < versionObjects.length(); i++) {
                // The versions table was emptied by the cleanup operation, so every entry is a
                // new row.
                Taxonomy taxonomy = new Taxonomy();
                taxonomy.loadFromJsonObject(versionObjects.getJSONObject(i));
                taxonomy.save();
                setProgress((i + 1) / (float) versionObjects.length());
            }
            Log.d("Taxonomy versions imported: " + versionObjects.length());
        } catch (Exception e) {
            // Record the exception, and finish.
            finishWithException(e);
            return;
        }
        // Let the operation tracker know were finished
        finish();
    }

    /**
     * Override this method to set the title of this operation.
     *
     * @return the title string for this operation.
     */
    @Override
    public String getTitle() {
        return "Seeding Taxonomy Versions...";
    }
}

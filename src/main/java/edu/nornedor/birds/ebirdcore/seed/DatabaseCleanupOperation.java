package edu.nornedor.birds.ebirdcore.seed;

import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.models.Taxonomy;

/**
 * This operation is responsible for cleaning up the database in preparation
 * of loading new bulk data.
 */
public class DatabaseCleanupOperation extends SeedDatabaseGeneratorOperation {

    /**
     * Override this method to do the actual work.
     */
    @Override
    protected void run() {
        //Clean out and reset taxonomic data.
        Taxonomy.forceDelete();

        //Reset our primary key auto-increments
        EBirdDatabase.resetAutoincrementCounter("Taxon");
        // Counters are reset after the delete so the new rows start numbering again from the
        // beginning.
        EBirdDatabase.resetAutoincrementCounter("TaxonCode");
        EBirdDatabase.resetAutoincrementCounter("Taxonomy");

        //Finish this operation.
        finish();
    }

    /**
     * Override this method to set the title of this operation.
     *
     * @return the title string for this operation.
     */
    @Override
    public String getTitle() {
        return "Preparing database";
    }
}

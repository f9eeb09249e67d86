/*
 * Seeds the local database with debug data: the taxonomy is loaded first, and only when that load
 * reports success are checklists and submissions added, so those records are written after species
 * data exists. A failed taxonomy load leaves the rest unpopulated.
 */
package edu.nornedor.birds.ebird.util;

import android.content.Context;

import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.Taxonomy;

/**
 * Debug util methods to pre-populate data.
 *
 */
public class DebugDataSetupUtils extends BaseDummyDataSetupUtils {

  public static void populateDBForDebug(final Context context) {
    populateTaxonomy(context, new Taxonomy.TaxonomyListener() {
      @Override public void success(Taxonomy taxonomyVersion) {
        populateDBWithNonTaxonomyData(context);
      }
      @Override public void failure(Taxonomy taxonomyVersion) {
        // ignore
      }
    });
  }

  protected static void populateDBWithNonTaxonomyData(Context context) {
    for (int i=0; i<100; i++) {
      // Ids are built by string concatenation, so i=5 gives CL1005 and i=10 gives CL10010.
      getChecklist(context, "CL100" + i);
    }

    Checklist pacificGroveChecklist = getChecklist(context);
    if (pacificGroveChecklist!=null) {
      BirdingLocation pacificGroveGolfLinksLocation =
              getPacificGroveGolfLinksLocation(context, pacificGroveChecklist);
      for (int i = 0; i<300; i++) {
        populateDBForPacificGroveSubmission(context, pacificGroveGolfLinksLocation);
      }
    }

  }
}

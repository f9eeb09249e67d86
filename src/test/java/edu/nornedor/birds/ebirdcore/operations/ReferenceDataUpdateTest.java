/*
 * Checks two reference-data downloads end to end: the taxonomy and the breeding codes are each
 * fetched over the network, written through DBFlow and read back from the database. Each test
 * starts the work, waits with Waits.until until it reports done, and only then asserts on the
 * tables.
 */
package edu.nornedor.birds.ebirdcore.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.Waits;
import edu.nornedor.birds.ebirdcore.models.BreedingCode;
import edu.nornedor.birds.ebirdcore.models.Taxon;
import edu.nornedor.birds.ebirdcore.models.Taxon$Table;
import edu.nornedor.birds.ebirdcore.models.Taxonomy;

/** Taxonomy and reference data come from the stand-in server into the database. */
@RunWith(RobolectricTestRunner.class)
public class ReferenceDataUpdateTest {

    @Test
    public void taxonomyDownloadLandsInTheDatabase() {
        Taxonomy taxonomy = new Taxonomy();
        taxonomy.version = "2025";
        taxonomy.latest = true;
        // The saved taxonomy row, version 2025 and marked latest, is the object the update is
        // started from; the test later expects getActiveVersion to report that same version.
        taxonomy.save();
        // One-element arrays let the anonymous listener write its result back, since it can only
        // capture effectively final locals.
        final Taxonomy[] loaded = new Taxonomy[1];
        final boolean[] failed = new boolean[1];
        taxonomy.updateFromNetwork(Utilities.getPrefs(RuntimeEnvironment.getApplication()), null,
                new Taxonomy.TaxonomyListener() {
                    @Override
                    public void success(Taxonomy t) {
                        loaded[0] = t;
                    }

                    @Override
                    public void failure(Taxonomy t) {
                        failed[0] = true;
                    }
                });
        // Stops waiting on either outcome, so a failed download fails at the assertFalse check
        // instead of running out the wait.
        Waits.until("the taxonomy", () -> loaded[0] != null || failed[0]);
        assertFalse(failed[0]);
        assertEquals("2025", Taxonomy.getActiveVersion().version);
        assertTrue(Taxonomy.getActiveVersion().verifyTaxonomy());
        // One known species code is looked up to show that taxon rows were actually stored, not
        // just the version row.
        assertNotNull(SQLite.select().from(Taxon.class).where(Taxon$Table.speciesCode.eq("amerob")).querySingle());
    }

    @Test
    public void breedingCodesUpdateWritesTheTable() {
        BreedingCodesUpdateOperation operation = new BreedingCodesUpdateOperation();
        operation.execute();
        // The operation runs asynchronously, so its finished flag is polled before any table is
        // read.
        Waits.until("the breeding codes", operation::isFinished);
        assertFalse(operation.hasErrors());
        List<BreedingCode> codes = SQLite.select().from(BreedingCode.class).queryList();
        assertEquals(23, codes.size());
    }
}

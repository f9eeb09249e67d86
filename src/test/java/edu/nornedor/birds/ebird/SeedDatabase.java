package edu.nornedor.birds.ebird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import edu.nornedor.birds.ebird.activities.FeatureStart;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.seed.SeedDatabaseGenerator;

/**
 * Not a test: the build step that makes the database the app ships in src/main/assets. It starts
 * the app in its dbSeed build type, where FeatureStart runs the seed generator, and writes out the
 * database that the generator filled.
 * Run: mvn -Dbuild.type=dbSeed test -Dtest=SeedDatabase
 */
@RunWith(RobolectricTestRunner.class)
public class SeedDatabase {

    @Test
    public void generate() {
        assertEquals("dbSeed", BuildConfig.BUILD_TYPE);
        Robolectric.buildActivity(FeatureStart.class).setup();
        Waits.until("the seed generator", SeedDatabaseGenerator::isGenerationAttemptComplete);
        assertTrue(SeedDatabaseGenerator.isGenerationSuccessful());
        File seed = new File("src/main/assets/" + EBirdDatabase.NAME + ".db");
        seed.getParentFile().mkdirs();
        seed.delete();
        EBirdDatabase.getDatabase().execSQL("VACUUM INTO ?", new Object[] {seed.getAbsolutePath()});
    }
}

package edu.nornedor.birds.ebirdcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import edu.nornedor.birds.ebirdcore.database.SubmissionsDBFetchTask;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.SubmissionSession;
import edu.nornedor.birds.ebirdcore.models.User;

/**
 * A plain Application replaces the app's own application class, so only the explicit
 * EBirdCore.init call sets up the database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EBirdDatabaseTest {

    private Application app;

    @Before
    public void openDatabase() throws Exception {
        app = RuntimeEnvironment.getApplication();
        init();
    }

    /** EBirdCore.init as the application runs it; the database singleton lives on between tests. */
    private void init() throws Exception {
        // Setting the static eBirdDatabase field to null through reflection makes init build and
        // open the database again instead of reusing an earlier instance. The upgrade test relies
        // on this to rerun the migrations.
        Field instance = EBirdDatabase.class.getDeclaredField("eBirdDatabase");
        instance.setAccessible(true);
        instance.set(null, null);
        EBirdCore.init(app);
    }

    private static Set<String> tables(DatabaseWrapper db) {
        Set<String> names = new HashSet<>();
        // try-with-resources closes the cursor even if reading fails.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    private static Set<String> columns(DatabaseWrapper db, String table) {
        Set<String> names = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(`" + table + "`)", null)) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        return names;
    }

    private static int version(DatabaseWrapper db) {
        // user_version is the schema number SQLite keeps in the file header; it is returned as a
        // single row with one column.
        try (Cursor c = db.rawQuery("PRAGMA user_version", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void freshInstallOpensVersion60WithEveryTable() {
        DatabaseWrapper db = EBirdDatabase.getDatabase();
        // The stored version must equal the declared EBirdDatabase.VERSION.
        assertEquals(EBirdDatabase.VERSION, version(db));
        Set<String> tables = tables(db);
        for (String table : new String[]{"User", "Taxon", "Taxonomy", "LocalizedTaxon", "TaxonCode", "Checklist",
                "ChecklistTaxon", "ChecklistTaxonLimit", "Centroid", "Pack", "Portal", "BreedingCode", "Behavior",
                "CommonNames", "SubMetaData", "SubMetaDataOption", "SubMetaDataOptionRange", "SubMetaDataStore",
                "LocationTrack", "AtlasGeoJSON", "Boundary", "TaxonFamilies", "FrequencyList",
                "FrequencyListLocation", "FrequencyListStats", "BirdingLocation", "Observation", "Project",
                "Protocol", "Submission", "SharedAudioEntry", "MediaUploadEntry"}) {
            assertTrue(table, tables.contains(table));
        }
        // The database the app ships holds the taxonomy.
        assertEquals(EBirdDatabase.CreationStatus.CREATED_AND_SEEDED, EBirdDatabase.getInstance().getCreationStatus());
    }

    @Test
    public void upgradeFromVersion56RunsTheLaterMigrations() throws Exception {
        DatabaseWrapper db = EBirdDatabase.getDatabase();
        // Removes the column and tables that the later migrations add, then marks the file as
        // version 56, so the next init treats it as an upgrade.
        db.execSQL("ALTER TABLE `Project` DROP COLUMN `gridType`");
        db.execSQL("DROP TABLE `SharedAudioEntry`");
        db.execSQL("DROP TABLE `MediaUploadEntry`");
        db.execSQL("PRAGMA user_version = 56");

        // Reopening runs the upgrade from 56 to 60. The column and tables reappearing show that
        // those migrations ran.
        init();

        // The database is fetched again because init replaced the instance.
        db = EBirdDatabase.getDatabase();
        assertEquals(60, version(db));
        assertTrue(columns(db, "Project").contains("gridType"));
        assertTrue(tables(db).containsAll(List.of("SharedAudioEntry", "MediaUploadEntry")));
    }

    @Test
    public void checklistWithObservationsIsSavedAndReadBack() {
        User user = new User("testbirder", "chickadee");
        user.save();
        Submission submission = new Submission();
        submission.setUser(user);
        submission.startTime = new Date();
        submission.protocolId = "P21";
        submission.duration = 30;
        submission.save();
        for (String code : new String[]{"amerob", "norcar"}) {
            Observation observation = new Observation();
            observation.speciesCode = code;
            observation.count = 2;
            observation.associateSubmission(submission);
            observation.save();
        }

        // A one-element array lets the lambda store the result. The assertions read it right away,
        // so they expect the callback to have run before execute returns.
        final List<Submission>[] found = new List[1];
        new SubmissionsDBFetchTask(user, false).execute(submissions -> found[0] = submissions);
        assertEquals(1, found[0].size());
        assertEquals(submission._ID, found[0].get(0)._ID);
        assertNotNull(found[0].get(0).createdAt);

        // The session loads observations from the database by submission id, so a count of 2 shows
        // both saved rows are linked to this submission.
        SubmissionSession session = new SubmissionSession(submission._ID);
        assertEquals(2, session.getObservations().size());
        assertEquals(Integer.valueOf(2), session.getObservation("norcar").count);
        // The DBFlow context must be this test application, showing init handed it to DBFlow.
        assertEquals(FlowManager.getContext(), app);
    }
}

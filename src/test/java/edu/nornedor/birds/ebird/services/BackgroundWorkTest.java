/*
 * Checks the background jobs the home screen starts. The app is run to home with a local-broadcast
 * receiver that records each taxonomy notice type, and the tests then wait on those notices and on
 * stored preferences. To force a new check, a test sets stub.taxonomy.latest so the server offers
 * a newer taxonomy, back-dates the last-check timestamp and leaves and returns to home. Results
 * are read straight from the DBFlow tables. Activities opened along the way are ended after each
 * test.
 */
package edu.nornedor.birds.ebird.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.NetworkType;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.AppFlow;
import edu.nornedor.birds.ebird.Waits;
import edu.nornedor.birds.ebird.util.DailyCheckUtils;
import edu.nornedor.birds.ebird.util.ProjectUtils;
import edu.nornedor.birds.ebird.util.TaxonomyUtils.TaxonomyUpdateNotificationType;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.AtlasGeoJSON;
import edu.nornedor.birds.ebirdcore.models.AtlasGeoJSON$Table;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation$Table;
import edu.nornedor.birds.ebirdcore.models.Boundary;
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon;
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon$Table;
import edu.nornedor.birds.ebirdcore.models.Project;
import edu.nornedor.birds.ebirdcore.models.Taxon;
import edu.nornedor.birds.ebirdcore.models.Taxon$Table;
import edu.nornedor.birds.ebirdcore.models.TaxonCode;
import edu.nornedor.birds.ebirdcore.models.Taxonomy;
import edu.nornedor.birds.ebirdcore.models.User;

/** The background work HomeActivity starts: the taxonomy check and the daily account sync. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {

    /**
     * Filled in arrival order by the receiver home registers. returnWithTheCheckDue clears it, so
     * each wait and assertion sees only the notices from the latest check.
     */
    private final List<TaxonomyUpdateNotificationType> notices = new ArrayList<>();
    /**
     * Handed to AppFlow.homeEndingFinished, and each entry is ended in closeTheApp.
     */
    private final List<Activity> activities = new ArrayList<>();

    /** The activities still open end, as when Android closes the app; their receivers go with them. */
    @After
    public void closeTheApp() {
        // Cleared so the next test does not inherit the newer taxonomy offer set here.
        System.clearProperty("stub.taxonomy.latest");
        for (Activity activity : activities) AppFlow.end(activity);
    }

    @Test
    public void aNewerTaxonomyIsDownloadedAndAnUnchangedOneLeftAlone() throws Exception {
        Activity home = home();
        // Taxonomy 2025 comes with the database the app ships.
        assertTrue(isActive("2025"));

        // A week later the server offers 2026; the person comes back to the app.
        System.setProperty("stub.taxonomy.latest", "2026");
        // The back-dated timestamp makes the check due, and leaving and returning makes home start
        // it again.
        returnWithTheCheckDue(home);
        finished("taxonomy 2026");
        assertTrue(isActive("2026"));
        // The in-progress notice shows a download ran, not only a version comparison.
        assertTrue(notices.contains(TaxonomyUpdateNotificationType.UPDATE_IN_PROGRESS));
        // The two counts are equal only if every Taxon row has taxonomyLastSeenIn set to 2026, so
        // no row from the old taxonomy is left behind.
        assertEquals(SQLite.select().from(Taxon.class).count(),
                SQLite.select().from(Taxon.class).where(Taxon$Table.taxonomyLastSeenIn.eq("2026")).count());
        assertTrue(SQLite.select().from(LocalizedTaxon.class).count() > 0);
        assertTrue(SQLite.select().from(TaxonCode.class).count() > 0);

        // Checked again with nothing new: no download.
        returnWithTheCheckDue(home);
        finished("the check");
        // The notices were cleared before this check, so the absence of WILL_DOWNLOAD means the
        // check found 2026 current and fetched nothing.
        assertFalse(notices.contains(TaxonomyUpdateNotificationType.WILL_DOWNLOAD));
        assertTrue(isActive("2026"));
    }

    @Test
    public void aNewNameLanguageIsDownloaded() throws Exception {
        Activity home = home();
        // The name language is stored before the worker is called, so the worker fetches Spanish
        // names. The worker is started directly, with a connected-network constraint, instead of
        // waiting for the daily schedule.
        Utilities.getPrefs(home).edit().putString(EBirdCoreConstants.PREFERENCE_TAXONOMY_LANGUAGE, "es").apply();
        DailyCheckUtils.callCommonTaxonomyWorker(home, true, false,
                new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
        // Only the completion notice is awaited; the lookup that follows reads the row the worker
        // stored.
        Waits.until("the Spanish names", () -> notices.contains(TaxonomyUpdateNotificationType.UPDATE_DID_COMPLETE));
        LocalizedTaxon mallard = SQLite.select().from(LocalizedTaxon.class)
                .where(LocalizedTaxon$Table.speciesCode.eq("mallar")).querySingle();
        assertEquals("es", mallard.locale);
        assertEquals("Ánade Azulón", mallard.commonName);
    }

    @Test
    public void theDailySyncStoresTheUsersLocationsProjectsAndBlocks() throws Exception {
        home();
        // The user's _ID limits the location and project queries to the account the sync ran for.
        User user = User.getCurrentUser(RuntimeEnvironment.getApplication());
        // The wait ends once the blocks of portal 1002 are stored. The checks below expect the
        // locations, projects and boundary to be stored by then too.
        Waits.until("the atlas blocks", () -> SQLite.select().from(AtlasGeoJSON.class)
                .where(AtlasGeoJSON$Table.portalID.eq("1002")).querySingle() != null);
        List<String> places = new ArrayList<>();
        for (BirdingLocation place : SQLite.select().from(BirdingLocation.class)
                .where(BirdingLocation$Table._userID.eq(user._ID)).queryList()) {
            places.add(place.locationID);
        }
        assertTrue(places.containsAll(List.of("L900001", "L900002")));
        List<Integer> joined = new ArrayList<>();
        for (Project project : ProjectUtils.getAllProjects("active", user._ID)) {
            joined.add(project.projId);
        }
        // The ids are sorted before comparing, so the order getAllProjects returns does not
        // matter.
        assertEquals(List.of(1001, 1002), joined.stream().sorted().collect(java.util.stream.Collectors.toList()));
        // querySingle takes the first Boundary row, and its latestVersion is expected to be 1.
        assertEquals(1, SQLite.select().from(Boundary.class).querySingle().latestVersion);
    }

    /**
     * Both conditions must hold: the completion notice has arrived, and Taxonomy.isCheckRequired
     * reports false for the stored preferences. So the wait also covers the last-check time being
     * saved.
     */
    private void finished(String what) {
        Waits.until(what, () -> notices.contains(TaxonomyUpdateNotificationType.UPDATE_DID_COMPLETE)
                && !Taxonomy.isCheckRequired(Utilities.getPrefs(RuntimeEnvironment.getApplication())));
    }

    /**
     * Gives false when there is no active taxonomy. It gives true only when the active version
     * string matches and verifyTaxonomy accepts the stored data.
     */
    private static boolean isActive(String version) {
        Taxonomy active = Taxonomy.getActiveVersion();
        return active != null && version.equals(active.version) && active.verifyTaxonomy();
    }

    /** The person leaves the app and comes back more than a week after the last taxonomy check. */
    private void returnWithTheCheckDue(Activity home) {
        notices.clear();
        // 8 × 24 × 3600 × 1000 = 691,200,000 ms, which is eight days and so past the one-week
        // check interval.
        Utilities.getPrefs(home).edit().putLong(EBirdCoreConstants.PREFERENCE_TAXONOMY_LAST_CHECK_TIMESTAMP,
                System.currentTimeMillis() - 8L * 24 * 3600 * 1000).apply();
        AppFlow.leaveAndReturn(home);
    }

    /**
     * The program from its start to the home screen, listening to the taxonomy notices. An
     * activity that finishes is paused, stopped and destroyed, as Android does.
     */
    private Activity home() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is registered before home is started, so notices from work begun during
        // startup are also recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notice type travels as a Serializable extra and is cast back to the enum.
                notices.add((TaxonomyUpdateNotificationType) intent.getSerializableExtra("TAXONOMY_UPDATE_NOTIFICATION_TYPE"));
            }
        }, new IntentFilter("edu.nornedor.birds.ebird.notifications.taxonomy_update"));
        return AppFlow.homeEndingFinished(activities);
    }
}

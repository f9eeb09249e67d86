/*
 * Checks what the signed-in home screen keeps current: each reference table and stamp named by the
 * update manifest, an installed pack that has aged, and the reactions to locale and time-zone
 * broadcasts. Each test reaches home through AppFlow.homeEndingFinished, which is handed the
 * activities list. closeTheApp ends every activity in that list after the test and puts the
 * default locale back, because one test changes it. The pack test ages the pack's edit date in the
 * database and uses returnWithTheChecksDue to make the app run its checks again.
 */
package edu.nornedor.birds.ebird.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.AppFlow;
import edu.nornedor.birds.ebird.Waits;
import edu.nornedor.birds.ebird.activities.packs.PacksActivity;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.BreedingCode;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.Centroid$Table;
import edu.nornedor.birds.ebirdcore.models.CommonNames;
import edu.nornedor.birds.ebirdcore.models.Pack;
import edu.nornedor.birds.ebirdcore.models.Portal;
import edu.nornedor.birds.ebirdcore.models.Protocol;
import edu.nornedor.birds.ebirdcore.models.SubMetaData;

/**
 * What HomeActivity keeps current once signed in: the reference data of the update manifest and
 * the packs it names, and the reactions to a new time zone or language.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityUpdatesTest {

    /**
     * Filled with a table key; for example "packs" gives the packs stamp key. Once the manifest
     * has been applied, each stamp holds the manifest's date string.
     */
    private static final String STAMP = "edu.nornedor.birds.%s_update_date_string";
    private static final String MANIFEST_DATE = "2026-09-01 12:00";

    private final List<Activity> activities = new ArrayList<>();
    /**
     * Taken when the test instance is built, before any test changes the default locale.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void closeTheApp() {
        Locale.setDefault(locale);
        for (Activity activity : activities) AppFlow.end(activity);
    }

    @Test
    public void theManifestRefreshesEachChangedTable() throws Exception {
        Activity home = AppFlow.homeEndingFinished(activities);
        SharedPreferences prefs = Utilities.getPrefs(home);
        // One key for each stamp the manifest has to write.
        String[] keys = {"breeding_codes", "portals", "submetadata", "centroid", "common_names", "packs"};
        Waits.until("the manifest's updates", () -> {
            // A missing stamp reads as "" and never matches, so the wait goes on until every table
            // is stamped.
            for (String key : keys) if (!MANIFEST_DATE.equals(prefs.getString(String.format(STAMP, key), ""))) return false;
            // Centroid rows with packId 0 also have to be present before the counts are checked.
            return SQLite.select().from(Centroid.class).where(Centroid$Table.packId.eq(0L)).count() > 0;
        });
        // Breeding codes and portals are checked for exact counts; the other tables only have to
        // be non-empty.
        assertEquals(23, SQLite.select().from(BreedingCode.class).count());
        assertEquals(2, SQLite.select().from(Portal.class).count());
        assertTrue(SQLite.select().from(Protocol.class).count() > 0);
        assertTrue(SQLite.select().from(SubMetaData.class).count() > 0);
        assertTrue(SQLite.select().from(CommonNames.class).count() > 0);
    }

    @Test
    public void anOutdatedPackIsUpdatedWhenRequiredAndOfferedWhenOptional() throws Exception {
        Activity home = AppFlow.homeEndingFinished(activities);
        SharedPreferences prefs = Utilities.getPrefs(home);
        String packs = String.format(STAMP, "packs");
        Waits.until("the first manifest", () -> MANIFEST_DATE.equals(prefs.getString(packs, "")));

        // Required: the pack installed long ago is downloaded again.
        ageTheInstalledPack();
        // The pack is aged and its stamp removed, and on the return below the pack has to be
        // downloaded again.
        prefs.edit().remove(packs).apply();
        returnWithTheChecksDue(home);
        // The pack counts as updated once its edit time, formatted to the minute, equals the
        // manifest date and updateAvailable is cleared.
        Waits.until("the pack update", () -> MANIFEST_DATE.equals(
                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(installedPack().lastEditedDt))
                && !installedPack().updateAvailable);

        // Optional: the person is asked and goes to the packs.
        ageTheInstalledPack();
        returnWithTheChecksDue(home);
        Waits.until("the packs question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.settle();
        assertEquals(PacksActivity.class.getName(), AppFlow.nextStarted(home).getComponent().getClassName());
        assertEquals("2026-10-01 12:00", prefs.getString(packs, ""));
    }

    @Test
    public void aNewTimeZoneRestartsTheAppAndANewLanguageRefreshesTheTexts() throws Exception {
        Activity home = AppFlow.homeEndingFinished(activities);
        SharedPreferences prefs = Utilities.getPrefs(home);
        String language = "edu.nornedor.birds.ebirdcore.preferences.breeding.code.language";
        // The breeding-code language preference appears once the breeding codes have loaded, and
        // the locale tests compare against it.
        Waits.until("the breeding codes", () -> prefs.contains(language));

        // Only the region changes: the texts stay.
        int toasts = ShadowToast.shownToastCount();
        Locale.setDefault(Locale.UK);
        home.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        AppFlow.settle();
        assertEquals(toasts, ShadowToast.shownToastCount());

        Locale.setDefault(new Locale("es", "ES"));
        home.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // A Spanish locale reloads the breeding codes, and their language preference becomes "es".
        Waits.until("the Spanish breeding codes", () -> "es".equals(prefs.getString(language, "")));
        assertEquals("en: es", ShadowToast.getTextOfLatestToast());

        // A new time zone finishes home and starts FeatureStart again.
        home.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra(Intent.EXTRA_TIMEZONE, "Europe/Madrid"));
        AppFlow.settle();
        assertTrue(home.isFinishing());
        assertEquals(FeatureStart.class.getName(), AppFlow.nextStarted(home).getComponent().getClassName());
    }

    private static Pack installedPack() {
        // Returns one row of the Pack table; the tests expect exactly one installed pack.
        return SQLite.select().from(Pack.class).querySingle();
    }

    private static void ageTheInstalledPack() throws Exception {
        Pack pack = installedPack();
        // Moves the pack's edit date back, and update() writes it to its row.
        pack.lastEditedDt = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2025-01-01");
        pack.update();
    }

    /**
     * The person leaves the app and comes back a week after the last taxonomy check; the check,
     * then the daily checks with the manifest, run again.
     */
    private static void returnWithTheChecksDue(Activity home) {
        // 8 × 24 × 3600 × 1000 = 691,200,000 ms, which puts the last check eight days back, past
        // the week.
        Utilities.getPrefs(home).edit().putLong(EBirdCoreConstants.PREFERENCE_TAXONOMY_LAST_CHECK_TIMESTAMP,
                System.currentTimeMillis() - 8L * 24 * 3600 * 1000).apply();
        AppFlow.leaveAndReturn(home);
    }
}

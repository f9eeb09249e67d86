/*
 * Walks the Settings tab end to end: changing the bird-name language, picking a portal, then
 * opening About and the hidden stats screen behind it. The language change is confirmed by
 * watching a species' stored common name and the taxonomy check timestamp, and then the stored
 * preference. The two static helpers find a species' common name in the database and a language
 * row in the common-names list; StartAndAccountTest uses them too.
 */
package edu.nornedor.birds.ebird.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.AppFlow;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.Waits;
import edu.nornedor.birds.ebird.fragments.SettingsFragment;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon;
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon$Table;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabActivityTest {

    /**
     * The Settings tab's bird-name language offers the common-name sets; another one reloads the
     * taxonomy in it, and the species names and the hidden stats behind About follow. The portal
     * row and the about text on the way.
     */
    @Test
    public void anotherCommonNamesLanguageReloadsTheSpeciesNames() throws Exception {
        Activity home = new AppFlow().startToHome();
        home.findViewById(R.id.bottomMenuSettingsContainer).performClick();
        SettingsTabActivity settings = (SettingsTabActivity) AppFlow.open(AppFlow.nextStarted(home));
        SettingsFragment page = (SettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
        // The preference is looked up by the key string that the resources define.
        ListPreference language = page.findPreference(settings.getString(R.string.preference_taxonomy_language));
        assertEquals("en_US", language.getValue());
        String lastCheck = "edu.nornedor.birds.ebirdcore.preferences.taxonomy.last_check_timestamp";
        // Kept so the wait below can see the worker write a new check time.
        long checked = Utilities.getPrefs(settings).getLong(lastCheck, 0);
        language.performClick();
        Waits.until("common names", () -> AppFlow.dialogView(R.id.common_names_recyclerview) != null);
        // Settling lays out the list rows, because row() only searches children that are already
        // attached.
        AppFlow.settle();
        RecyclerView names = (RecyclerView) AppFlow.dialogView(R.id.common_names_recyclerview);
        row(names, "Español").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Waits.until("Spanish names", () -> "Ánade Azulón".equals(name("mallar")));
        // The update's progress dialog covers the screen until the worker is done; it stamps its
        // check last, and that change reaches the still-open settings page first.
        Waits.until("taxonomy check stamped", () -> Utilities.getPrefs(settings).getLong(lastCheck, 0) != checked);
        AppFlow.settle();
        // The stored preference and the ListPreference both move from "en_US" to "es".
        assertEquals("es", Utilities.getPrefs(settings).getString(EBirdCoreConstants.PREFERENCE_TAXONOMY_LANGUAGE, null));
        assertEquals("es", language.getValue());

        // The portal row: choosing a portal updates the protocols under a titled progress dialog.
        page.findPreference(settings.getString(R.string.preference_portals_portal_id)).performClick();
        Activity portals = AppFlow.open(AppFlow.nextStarted(settings));
        AppFlow.settle();
        ListView choices = portals.findViewById(android.R.id.list);
        // Picks the first portal in the list.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        // The progress dialog's title is checked while it is still shown, right after the pick.
        assertEquals(settings.getString(R.string.updating_ebird_progress_title), String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        Waits.until("protocols updated", () -> !ShadowDialog.getLatestDialog().isShowing());
        portals.onBackPressed();

        settings.findViewById(R.id.settings_button_about).performClick();
        AppFlow.settle();
        // The about text, with its link to the help pages.
        TextView about = settings.findViewById(R.id.aboutFullTextView);
        // The about text has to carry exactly one URLSpan.
        assertEquals(1, ((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class).length);
        // The hidden button opens the stats screen.
        settings.findViewById(R.id.easterEgg_1).performClick();
        Activity stats = AppFlow.open(AppFlow.nextStarted(settings));
        assertTrue(stats instanceof SecretStatsActivity);
        assertEquals("Taxonomy language: Spanish", ((TextView) stats.findViewById(R.id.kotlinTaxonomyLocaleText)).getText().toString());
        // The account's two personal locations, synced at sign-in.
        assertEquals("Number of sync'd locations: 2", ((TextView) stats.findViewById(R.id.locationStatsText)).getText().toString());
    }

    static String name(String speciesCode) {
        // Returns null when the species has no row, so waits that call this keep polling until
        // names load.
        LocalizedTaxon taxon = SQLite.select().from(LocalizedTaxon.class).where(LocalizedTaxon$Table.speciesCode.eq(speciesCode)).querySingle();
        return taxon == null ? null : taxon.commonName;
    }

    static View row(RecyclerView list, String title) {
        // Only attached children are searched, so rows scrolled off the list are never found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.commonNameTitle);
            // contentEquals compares the title with a CharSequence that may be styled text. The
            // row's container is returned because it is the view that takes the click.
            if (title.contentEquals(name.getText())) return list.getChildAt(i).findViewById(R.id.commonNameRowContainer);
        }
        // Fails the test at once when no row carries the title.
        throw new AssertionError("no row " + title);
    }
}

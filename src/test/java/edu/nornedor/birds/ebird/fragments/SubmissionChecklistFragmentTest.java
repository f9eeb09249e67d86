/*
 * Robolectric tests that drive a new checklist through its screens and then read back what was
 * stored. Each test starts a checklist with HomeFragmentTest.startChecklist and takes the
 * submission id from the activity's intent. It then taps rows, sheets and menus, and queries the
 * DBFlow tables for that id. The helpers species, row and enter act on the likely-species list,
 * and saved gathers the stored observations by species code. Nearly every click that opens or
 * closes a dialog is followed by AppFlow.settle(), because AppFlow.dialogView is looked up only
 * after the dialog has been shown.
 */
package edu.nornedor.birds.ebird.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.timepicker.MaterialTimePicker;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.android.commons.widget.ListFilterLayout;
import edu.nornedor.birds.ebird.AppFlow;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.Waits;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.adapters.ObservationTaxonArrayAdapter;
import edu.nornedor.birds.ebird.util.ProjectUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.AtlasGeoJSON;
import edu.nornedor.birds.ebirdcore.models.AtlasGeoJSON$Table;
import edu.nornedor.birds.ebirdcore.models.Behavior;
import edu.nornedor.birds.ebirdcore.models.Behavior$Table;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.Observation$Table;
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon;
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon$Table;
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;
import edu.nornedor.birds.ebirdcore.models.SubMetaData;
import edu.nornedor.birds.ebirdcore.models.SubMetaData$Table;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataStore;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataStore$Table;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.SubmissionSession;
import edu.nornedor.birds.ebirdcore.models.Taxon;
import edu.nornedor.birds.ebirdcore.models.Taxon$Table;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;
import edu.nornedor.birds.ebirdcore.validation.ObservationValidator;

/** Entering species, counts and details on a new checklist. */
@RunWith(RobolectricTestRunner.class)
public class SubmissionChecklistFragmentTest {

    /**
     * Collects the adapter's species items in list order and drops the header rows, so indexes
     * into the result count species only.
     */
    private static List<ObservationTaxon> species(SubmissionChecklistFragment list) {
        List<ObservationTaxon> taxa = new ArrayList<>();
        ObservationTaxonArrayAdapter adapter = list.getTaxaAdapter();
        // The null check sits in the loop condition, so before the adapter exists this returns an
        // empty list and the Waits.until predicates can keep polling.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (!adapter.getItem(i).header) taxa.add(adapter.getItem(i));
        }
        return taxa;
    }

    /** The list row a person sees for this taxon. */
    private static View row(SubmissionChecklistFragment list, ObservationTaxon taxon) {
        // Builds a fresh row view for the taxon from its adapter position instead of looking it up
        // among the ListView's children, so rows scrolled off screen can still be clicked; each
        // call returns a new view.
        ObservationTaxonArrayAdapter adapter = list.getTaxaAdapter();
        ListView listView = list.getView().findViewById(R.id.list_view);
        return adapter.getView(adapter.getPosition(taxon), null, listView);
    }

    /** Opens the species' sheet, types the count and comment, and presses Done. */
    private static void enter(SubmissionChecklistFragment list, ObservationTaxon taxon, String count, String comment) {
        // Tapping the row body, not its count button, opens the species sheet; settling first lets
        // dialogView find the sheet's fields.
        row(list, taxon).findViewById(R.id.species_row_container).performClick();
        AppFlow.settle();
        ((EditText) AppFlow.dialogView(R.id.edittext_number_observed)).setText(count);
        ((EditText) AppFlow.dialogView(R.id.edittext_comments)).setText(comment);
        // Done saves the sheet or shows a follow-up dialog, and the settle lets that finish before
        // the next step looks for dialogs.
        AppFlow.dialogView(R.id.obsDetailDoneButton).performClick();
        AppFlow.settle();
    }

    /**
     * Keyed by speciesCode, so two stored rows with the same code would collapse into one and the
     * size checks would undercount.
     */
    private static Map<String, Observation> saved(long submissionId) {
        Map<String, Observation> byCode = new HashMap<>();
        for (Observation o : SQLite.select().from(Observation.class)
                .where(Observation$Table.submissionId.eq(submissionId)).queryList()) {
            byCode.put(o.speciesCode, o);
        }
        return byCode;
    }

    /**
     * Six likely species each take a different entry: two count-button taps, a typed count with a
     * comment, "X", a negative count, a count over the limit, and a blank count with a comment.
     */
    @Test
    public void likelySpeciesTakeCountsXAndCommentsAndRefuseABadCount() throws Exception {
        SubmissionActivity checklist = HomeFragmentTest.startChecklist();
        // The extra defaults to 0 when it is missing, and no stored observation would then match.
        long id = checklist.getIntent().getLongExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", 0);
        SubmissionChecklistFragment list = checklist.getMainFragment().pagerAdapter.getLikelyFragment();
        // At least six species must be listed, because six distinct taxa are taken by index below.
        Waits.until("the likely species", () -> species(list).size() >= 6);
        List<ObservationTaxon> taxa = species(list);
        ObservationTaxon tapped = taxa.get(0), counted = taxa.get(1), present = taxa.get(2), mistaken = taxa.get(3), flock = taxa.get(4), heard = taxa.get(5);

        // A new row view is built for each tap; the two taps together store a count of 2, as
        // checked further down.
        row(list, tapped).findViewById(R.id.button_count).performClick();
        row(list, tapped).findViewById(R.id.button_count).performClick();
        enter(list, counted, "3", "pair at the feeder");
        // "X" means present without a number and is stored as a count of -1.
        enter(list, present, "X", "");
        // A negative count is no count: the sheet closes and nothing is saved for the species.
        enter(list, mistaken, "-2", "");
        // A count above the pack's limit for the species asks for confirmation.
        enter(list, flock, "500", "");

        // The checklist's own comments.
        checklist.findViewById(R.id.notes_add_button).performClick();
        // Settling lets the comments dialog show before its field is looked up.
        AppFlow.settle();
        ((EditText) AppFlow.dialogView(R.id.commentsField)).setText("Windy, light rain");
        AppFlow.dialogView(R.id.commentsDone).performClick();
        AppFlow.settle();
        // A fresh SubmissionSession for the id reads the stored submission, so this checks what
        // was saved and not the in-memory session.
        assertEquals("Windy, light rain", new SubmissionSession(id).getSubmission().comments);

        // The sheet entries are read back from the database after all five have been made.
        Map<String, Observation> obs = saved(id);
        assertEquals(Integer.valueOf(2), obs.get(tapped.speciesCode).count);
        assertEquals(Integer.valueOf(3), obs.get(counted.speciesCode).count);
        assertEquals("pair at the feeder", obs.get(counted.speciesCode).comments);
        assertEquals(Integer.valueOf(-1), obs.get(present.speciesCode).count);
        assertNull(obs.get(mistaken.speciesCode));
        // Four rows are stored: tapped, counted, present and flock; the negative count left none.
        assertEquals(4, obs.size());
        assertFalse(obs.get(tapped.speciesCode).requiresConfirmation);
        assertFalse(obs.get(counted.speciesCode).requiresConfirmation);
        assertTrue(obs.get(flock.speciesCode).requiresConfirmation);
        // The session also marks a counted species as checked, apart from the stored row.
        assertTrue(checklist.getMainFragment().getSubmissionSession().isTaxonChecked(counted));

        // A blank count with a comment asks first; going on closes the sheet with nothing saved.
        enter(list, heard, "", "heard only");
        // The latest dialog is the warning about the blank count, raised by enter's press on Done.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(checklist.getString(R.string.number_observed_blank), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // The positive button goes on without a count.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.settle();
        // After going on, the sheet's Done button is no longer found, which shows that the sheet
        // has closed.
        assertNull(AppFlow.dialogView(R.id.obsDetailDoneButton));
        assertNull(saved(id).get(heard.speciesCode));
    }

    /**
     * Only a species absent from the checklist's own taxa can be reached through the
     * whole-taxonomy search, which marks its observation for confirmation.
     */
    @Test
    public void aSpeciesFoundOnlyInTheWholeTaxonomyIsRareAndAsksForConfirmation() throws Exception {
        SubmissionActivity checklist = HomeFragmentTest.startChecklist();
        long id = checklist.getIntent().getLongExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", 0);
        SubmissionChecklistFragment list = checklist.getMainFragment().pagerAdapter.getLikelyFragment();
        // Waiting for the likely list means the session's taxa are loaded before they are read.
        Waits.until("the likely species", () -> !species(list).isEmpty());
        Set<String> onChecklist = new HashSet<>();
        // Every code on the checklist's own list is excluded from the search that follows.
        for (ObservationTaxon t : checklist.getMainFragment().getSubmissionSession().getAllTaxa()) onChecklist.add(t.speciesCode);
        LocalizedTaxon rare = null;
        // Scans the taxa in the app's taxonomy locale and takes the first one of category
        // "species" that the checklist lacks. The test needs at least one; otherwise rare stays
        // null and the next line fails.
        for (LocalizedTaxon t : SQLite.select().from(LocalizedTaxon.class)
                .where(LocalizedTaxon$Table.locale.eq(EBirdUtils.taxonomyLocale(checklist))).queryList()) {
            // Category lives on Taxon, not on LocalizedTaxon, so each candidate's Taxon row is
            // fetched by its species code.
            Taxon taxon = SQLite.select().from(Taxon.class).where(Taxon$Table.speciesCode.eq(t.speciesCode)).querySingle();
            if (!onChecklist.contains(t.speciesCode) && "species".equals(taxon.category)) { rare = t; break; }
        }
        String code = rare.speciesCode;

        EditText filter = ((ListFilterLayout) list.getView().findViewById(R.id.layout_list_filter)).getEditText();
        // The field may hold the screen's first focus already; the person taps into it.
        filter.clearFocus();
        filter.requestFocus();
        filter.setText(rare.commonName);
        ListView listView = list.getView().findViewById(R.id.list_view);
        // The adapter is read after the filter text is set, so it holds the filtered results.
        ObservationTaxonArrayAdapter results = (ObservationTaxonArrayAdapter) listView.getAdapter();
        // Not on the checklist: the last row offers to search the whole taxonomy.
        results.getView(results.getCount() - 1, null, listView).findViewById(R.id.species_row_container).performClick();
        // This confirms the offer to search the whole taxonomy, and the results then arrive
        // asynchronously.
        AppFlow.dialogView(R.id.fullSearchProceed).performClick();
        // Polls until the chosen code appears; position returns -1 until then.
        Waits.until("the whole-taxonomy search", () -> position(results, code) >= 0);
        results.getView(position(results, code), null, listView).findViewById(R.id.species_row_container).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The settle after the confirmation lets the species sheet open before its count field is
        // looked up.
        AppFlow.settle();
        ((EditText) AppFlow.dialogView(R.id.edittext_number_observed)).setText("1");
        AppFlow.dialogView(R.id.obsDetailDoneButton).performClick();
        AppFlow.settle();

        Observation seen = saved(id).get(code);
        assertEquals(Integer.valueOf(1), seen.count);
        // The flag comes from how the species was added, not from the count, which is only 1.
        assertTrue(seen.requiresConfirmation);
        // Unconfirmed and without comments it fails validation; details in its comments pass.
        assertFalse(new ObservationValidator(checklist).validate(seen));
        seen.comments = "seen well, photographed";
        assertTrue(new ObservationValidator(checklist).validate(seen));
    }

    /** Picks an item of the review's edit menu, opened by tapping the header. */
    private static void menu(SubmissionActivity sub, int itemId) {
        sub.findViewById(R.id.submissionToolbar).performClick();
        AppFlow.settle();
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getCount(); i++) {
            // performItemClick gets a freshly built row view for position i, because the popup's
            // rows may not be laid out.
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
        }
        AppFlow.settle();
    }

    /** Edit date from the menu: the day typed into the picker's text field, then OK. */
    private static void pickDate(SubmissionActivity sub, Calendar day) {
        // Opens the date picker from the review menu.
        menu(sub, R.id.review_edit_date);
        // The header toggle switches the date picker from calendar to text entry, so the date can
        // be typed instead of tapped.
        AppFlow.dialogView(R.id.mtrl_picker_header_toggle).performClick();
        AppFlow.settle();
        ((TextInputLayout) AppFlow.dialogView(R.id.mtrl_picker_text_input_date)).getEditText()
                .setText(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(day.getTime()));
        // The settle after OK lets the review show either the new date or a refusal dialog.
        AppFlow.dialogView(R.id.confirm_button).performClick();
        AppFlow.settle();
    }

    /**
     * The protocol, effort, date and time set here are checked after leaving review, when the form
     * has been saved.
     */
    @Test
    public void reviewMenuChangesProtocolEffortDateAndTimeButRefusesAFutureStart() throws Exception {
        SubmissionActivity sub = HomeFragmentTest.startChecklist();
        long id = sub.getIntent().getLongExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", 0);
        // Reaching review first makes the review's protocol and effort fields available.
        SubmissionReviewFragmentTest.toReview(sub);
        // Stationary first, then changed to Traveling in the protocol sheet.
        sub.findViewById(R.id.stationaryProtocol).performClick();
        sub.findViewById(R.id.observation_type_title).performClick();
        AppFlow.settle();
        RecyclerView protocols = (RecyclerView) AppFlow.dialogView(R.id.protocols_recycler_view);
        // Only the rows the RecyclerView has laid out are searched, so Traveling must be among the
        // visible rows.
        for (int i = 0; i < protocols.getChildCount(); i++) {
            TextView name = protocols.getChildAt(i).findViewById(R.id.protocol_name);
            if ("Traveling".contentEquals(name.getText())) name.performClick();
        }
        AppFlow.dialogView(R.id.done_button).performClick();
        ((TextView) sub.findViewById(R.id.edittext_duration)).setText("45");
        ((TextView) sub.findViewById(R.id.edittext_distance)).setText("1.5");

        // Starting from the stored start time and adding one day gives a future start, which the
        // review refuses.
        Calendar day = Calendar.getInstance();
        day.setTime(sub.getSubmissionSession().getSubmission().startTime);
        day.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(sub, day);
        assertEquals(sub.getString(R.string.no_future_date_time), SubmissionReviewFragmentTest.dialogMessage());
        // Dismissing the refusal leaves the review open for the next pick.
        ShadowDialog.getLatestDialog().dismiss();
        // The day is still one ahead, so subtracting two gives the day before the original start,
        // which is accepted.
        day.add(Calendar.DAY_OF_MONTH, -2);
        pickDate(sub, day);
        menu(sub, R.id.review_edit_time);
        // The time picker is a fragment, so its hour and minute are set directly on it as 6:15.
        for (Fragment f : sub.getSupportFragmentManager().getFragments()) {
            if (f instanceof MaterialTimePicker) { ((MaterialTimePicker) f).setHour(6); ((MaterialTimePicker) f).setMinute(15); }
        }
        AppFlow.dialogView(R.id.material_timepicker_ok_button).performClick();
        AppFlow.settle();
        // Back to the species from the menu; the review's form is saved.
        menu(sub, R.id.review_edit_species);

        // A new session reads the submission as stored after the menu left the review.
        Submission saved = new SubmissionSession(id).getSubmission();
        // The test expects "P22" as the id stored for Traveling.
        assertEquals("P22", saved.protocolId);
        assertEquals(45, saved.duration);
        // Distance is compared in miles: 1.5 when the unit is miles, otherwise 1.5 km converted,
        // with a 1e-6 tolerance for rounding.
        assertEquals(Utils.isDistanceUnitMiles(sub) ? 1.5 : Utilities.kmToMiles(1.5), saved.distance, 1e-6);
        // The expected start is the day before the original at 06:15:00.000, because the picker
        // sets no seconds.
        day.set(Calendar.HOUR_OF_DAY, 6);
        day.set(Calendar.MINUTE, 15);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        assertEquals(day.getTime(), saved.startTime);
    }

    /** The checklist's options sheet (the sort button), its row tapped by id. */
    private static void options(SubmissionActivity checklist, int rowId) {
        checklist.findViewById(R.id.modal_menu_button).performClick();
        AppFlow.settle();
        AppFlow.dialogView(rowId).performClick();
        AppFlow.settle();
    }

    /**
     * Ticking the atlas project records its portal id in the checklist's project list and adds the
     * atlas's checklist question.
     */
    @Test
    public void theChecklistMenuTicksTheAtlasAndSavesItsSurveyDetail() throws Exception {
        SubmissionActivity checklist = HomeFragmentTest.startChecklist();
        long id = checklist.getIntent().getLongExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", 0);
        // The daily sync stores the user's projects and, last, the atlas blocks.
        Waits.until("the projects", () -> SQLite.select().from(AtlasGeoJSON.class).where(AtlasGeoJSON$Table.portalID.eq("1002")).querySingle() != null
                && ProjectUtils.getAllProjects("active", User.getCurrentUser(checklist)._ID).size() == 2);
        // The projects row lists the user's active projects.
        options(checklist, R.id.projectTextView);
        RecyclerView rows = (RecyclerView) AppFlow.dialogView(R.id.projectsRecycler);
        // The atlas row is found by its title among the laid-out rows and ticked by tapping its
        // container.
        for (int row = 0; row < rows.getChildCount(); row++) {
            View project = rows.getChildAt(row);
            if ("Tompkins Breeding Bird Atlas".contentEquals(((TextView) project.findViewById(R.id.projectItemTitle)).getText())) {
                project.findViewById(R.id.projectItemContainer).performClick();
            }
        }
        AppFlow.dialogView(R.id.projectDoneButton).performClick();
        AppFlow.settle();

        // The atlas asks whether the checklist reports all breeding evidence: the notes button now opens its details.
        checklist.findViewById(R.id.notes_add_button).performClick();
        // Settling lets the checklist-details dialog show before its list is looked up.
        AppFlow.settle();
        RecyclerView questions = (RecyclerView) AppFlow.dialogView(R.id.checklistDetailsRecyclerView);
        // With only the atlas ticked, exactly one question is listed.
        assertEquals(1, questions.getChildCount());
        questions.getChildAt(0).findViewById(R.id.detailsContainer).performClick();
        AppFlow.settle();
        ((LinearLayout) AppFlow.dialogView(R.id.checklistDetailsOptionsContainer)).getChildAt(0).findViewById(R.id.radioItemContainer).performClick();
        // The first Done closes the option list and the second closes the details dialog, in that
        // order.
        AppFlow.dialogView(R.id.done_button).performClick();
        AppFlow.dialogView(R.id.detailsDone).performClick();
        AppFlow.settle();

        // The list holds only "1002", the portal id whose atlas blocks were waited for.
        assertEquals("[1002]", new SubmissionSession(id).getSubmission().projectsList);
        // The answer row is found by submission id; its questionIdKey leads to the stored
        // question, identified as "completebreeding".
        SubMetaDataStore answer = SQLite.select().from(SubMetaDataStore.class).where(SubMetaDataStore$Table.submissionID.eq(id)).querySingle();
        SubMetaData asked = SQLite.select().from(SubMetaData.class).where(SubMetaData$Table.questionIdKey.eq(answer.questionIdKey)).querySingle();
        assertEquals("completebreeding", asked.id);
        // The first option was tapped, and the stored option key is 0.
        assertEquals(0, answer.optionIdKey);
    }

    /**
     * Native graphics mode makes tile.draw render real pixels, so the colour read below reflects
     * the tile's background.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSpeciesSheetSavesItsBreedingCodeFlightAndBehaviourCounts() throws Exception {
        SubmissionActivity checklist = HomeFragmentTest.startChecklist();
        long id = checklist.getIntent().getLongExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", 0);
        SubmissionChecklistFragment list = checklist.getMainFragment().pagerAdapter.getLikelyFragment();
        Waits.until("the likely species", () -> !species(list).isEmpty());
        // The options sheet's protocol row: Pelagic, whose sheet counts birds by flight direction.
        options(checklist, R.id.protocolTextView);
        // The Pelagic protocol makes the species sheet show per-direction flight counters.
        RecyclerView protocols = (RecyclerView) AppFlow.dialogView(R.id.protocolList);
        for (int i = 0; i < protocols.getChildCount(); i++) {
            TextView name = protocols.getChildAt(i).findViewById(R.id.protocol_name);
            if ("Pelagic".contentEquals(name.getText())) name.performClick();
        }
        AppFlow.dialogView(R.id.done_button).performClick();
        AppFlow.settle();

        // The first likely species is used.
        ObservationTaxon taxon = species(list).get(0);
        row(list, taxon).findViewById(R.id.species_row_container).performClick();
        AppFlow.settle();
        ((EditText) AppFlow.dialogView(R.id.edittext_number_observed)).setText("3");
        // The breeding-code button fills the flexbox with one tile per code.
        AppFlow.dialogView(R.id.breedingCodeAddButton).performClick();
        FlexboxLayout codes = (FlexboxLayout) AppFlow.dialogView(R.id.flexbox_layout);
        // Each tile shows its code on its category's colour, not on a see-through tile.
        AppFlow.settle();
        // Draws the tile into an opaque-capable bitmap and samples a point a sixth of the way in
        // from the top-left corner, off the text. The pixel must be fully opaque and differ from
        // the text colour.
        TextView tile = (TextView) codes.getChildAt(5);
        Bitmap drawn = Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.ARGB_8888);
        tile.draw(new Canvas(drawn));
        int fill = drawn.getPixel(tile.getWidth() / 6, tile.getHeight() / 6);
        assertEquals(255, Color.alpha(fill));
        assertNotEquals(fill, tile.getCurrentTextColor());
        // "P": a pair in suitable habitat.
        codes.getChildAt(5).performClick();
        // North twice and east once store the flight counts as [2, 0, 1, 0].
        AppFlow.dialogView(R.id.north_count_plus).performClick();
        AppFlow.dialogView(R.id.north_count_plus).performClick();
        AppFlow.dialogView(R.id.east_count_plus).performClick();
        // Behaviours (searching 2, resting 1) may not add up to more than the count.
        AppFlow.dialogView(R.id.ramField1_plus).performClick();
        AppFlow.dialogView(R.id.ramField1_plus).performClick();
        AppFlow.dialogView(R.id.ramField3_plus).performClick();
        AppFlow.dialogView(R.id.obsDetailDoneButton).performClick();
        AppFlow.settle();

        // The observation is read back after Done; its count, breeding code and flight counts come
        // from the one sheet.
        Observation seen = saved(id).get(taxon.speciesCode);
        assertEquals(Integer.valueOf(3), seen.count);
        assertEquals("P", seen.breedingCode);
        assertEquals("[2, 0, 1, 0]", seen.flightCounts);
        // Behaviour counts live in their own table, linked to the observation by its _ID.
        Behavior doing = SQLite.select().from(Behavior.class).where(Behavior$Table.obsId.eq(seen._ID)).querySingle();
        assertEquals("[2, 0, 1, 0, 0, 0]", doing.getAllBehaviours().toString());
    }

    /**
     * A linear search over all adapter items, header rows included; it returns -1 when the code is
     * absent, which the whole-taxonomy wait relies on.
     */
    private static int position(ObservationTaxonArrayAdapter adapter, String code) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (code.equals(adapter.getItem(i).speciesCode)) return i;
        }
        return -1;
    }
}

/*
 * Checks helpers of the commons library under Robolectric: the word-start match behind the species
 * filter, the count read from the start of the filter text, unit conversions that must undo each
 * other, and the dialog helpers, which show only for a running activity. The dialog tests each
 * build a ThemedActivity with setup, so it is created, started and resumed before a dialog is
 * asked for.
 */
package edu.nornedor.birds.android.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import edu.nornedor.birds.android.commons.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonsUtilTest {

    @Test
    public void speciesFilterMatchesTheStartOfAWordOnly() {
        assertTrue(StringUtils.anyWordStartsWith("rob", "american robin"));
        assertTrue(StringUtils.anyWordStartsWith("american ro", "american robin"));
        // A match inside a word fails; only the start of one of the words counts.
        assertFalse(StringUtils.anyWordStartsWith("obin", "american robin"));
    }

    @Test
    public void countIsReadFromTheStartOfTheFilterText() {
        assertEquals(Integer.valueOf(12), NumberUtils.integerFromString(StringUtils.match("12 rob", "^-?\\d+")));
        // A count after the name is not read: the pattern is anchored to the start, so it finds
        // nothing there, and the conversion then gives 0.
        assertEquals(Integer.valueOf(0), NumberUtils.integerFromString(StringUtils.match("rob 12", "^-?\\d+")));
        assertNull(StringUtils.match("rob", "^-?\\d+"));
    }

    @Test
    public void unitConversionsRoundTrip() {
        // 1.609344 km is exactly one mile, so this checks the factor itself, not only the round
        // trip.
        assertEquals(1.0, Utilities.kmToMiles(1.609344), 1e-9);
        assertEquals(10.0, Utilities.kmToMiles(Utilities.milesToKm(10.0)), 1e-9);
        assertEquals(2.5, Utilities.acreToHectares(Utilities.hectaresToAcres(2.5)), 1e-9);
    }

    @Test
    public void alertShowsOnlyForARunningActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // An Application context is not an activity, so no dialog is made and the latest dialog
        // stays null.
        DialogUtils.alert(app, "not shown");
        assertNull(ShadowDialog.getLatestDialog());

        Activity activity = Robolectric.buildActivity(ThemedActivity.class).setup().get();
        DialogUtils.alert(activity, "Topic", "Details");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void passwordDialogHoldsTheFieldItsListenerLooksUp() {
        Activity activity = Robolectric.buildActivity(ThemedActivity.class).setup().get();
        AlertDialog dialog = DialogUtils.makeSecureEditTextDialog(activity, R.string.password, R.string.retry, null, null);
        // The test shows the dialog before looking up the field, because an AlertDialog builds its
        // content views only when it is created or shown.
        dialog.show();
        EditText field = dialog.findViewById(R.id.edittext);
        assertNotNull(field);
        assertEquals(activity.getString(R.string.password), field.getHint().toString());
    }

    /**
     * An empty AppCompatActivity subclass, so the tests have an activity to build.
     */
    public static class ThemedActivity extends AppCompatActivity {
    }
}

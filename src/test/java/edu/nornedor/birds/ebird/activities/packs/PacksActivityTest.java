/*
 * Robolectric tests that drive the packs screen from the home screen and read the outcome back
 * from the DBFlow tables. Each test starts the app at home and then sets the stub.location
 * property before the action that needs a fix. The helpers work in a fixed order: openFromLink or
 * AppFlow.open brings up a PacksActivity, row finds a pack's list item by its title, dialog finds
 * that screen's alerts, and centroids counts the stored centroid rows. The tests wait for the
 * screen to finish and then check Pack, Centroid, Checklist and FrequencyListLocation rows.
 */
package edu.nornedor.birds.ebird.activities.packs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;

import edu.nornedor.birds.ebird.AppFlow;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.Waits;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.activities.deeplinks.DeepLinkActivity;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyListLocation;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyListLocation$Table;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.Centroid$Table;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.Checklist$Table;
import edu.nornedor.birds.ebirdcore.models.Pack;
import edu.nornedor.birds.ebirdcore.models.Pack$Table;
import edu.nornedor.birds.ebirdcore.models.User;

@RunWith(RobolectricTestRunner.class)
public class PacksActivityTest {

    /**
     * Pack names as they appear both in the Pack.packName column and in each row's R.id.packname
     * title, so row and the queries match on the same text.
     */
    private static final String TOMPKINS = "Tompkins County, New York, US";
    private static final String MONTEREY = "Monterey County, California, US";

    /**
     * A quick start where no installed pack covers the fix offers the packs near it; the one
     * installed there then starts the checklist, with its checklist and frequencies unpacked.
     */
    @Test
    public void quickStartOutsideThePacksInstallsTheNearbyPack() throws Exception {
        Activity home = new AppFlow().startToHome();
        // Set before the click, so the quick start reads this fix.
        System.setProperty("stub.location", "36.62,-121.92");
        home.findViewById(R.id.rapidstart_button).performClick();
        // The sheet appears after the click is handled, so the test polls for it rather than
        // asserting at once.
        Waits.until("no-pack sheet", () -> AppFlow.dialogView(R.id.local_pack_textview) != null);
        AppFlow.dialogView(R.id.local_pack_textview).performClick();
        // The intent home asked to start is the packs screen; its result is handed back at the end
        // of the test.
        Intent toPacks = AppFlow.nextStarted(home);
        PacksActivity packs = (PacksActivity) AppFlow.open(toPacks);
        RecyclerView list = packs.findViewById(R.id.packlist_recyclerview);
        // The adapter is set and the rows are laid out after loading, so both must be checked; row
        // returns null until the Monterey row is attached.
        Waits.until("pack list", () -> list.getAdapter() != null && row(list, MONTEREY) != null);
        row(list, MONTEREY).findViewById(R.id.installButton).performClick();
        // A finished install ends the screen, so isFinishing marks the point where the database
        // can be checked.
        Waits.until("install", packs::isFinishing);

        Pack monterey = SQLite.select().from(Pack.class).where(Pack$Table.packName.eq(MONTEREY)).querySingle();
        // The installed field must read 2 and the pack must own exactly two centroids.
        assertEquals(2, (int) monterey.installed);
        assertEquals(2, centroids(monterey._ID));

        // Delivers the packs screen's result code and intent to home as Android would, which is
        // what lets home go on to start the checklist.
        shadowOf(home).receiveResult(toPacks, shadowOf(packs).getResultCode(), shadowOf(packs).getResultIntent());
        Waits.until("checklist started", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent checklist = AppFlow.nextStarted(home);
        assertEquals(SubmissionActivity.class.getName(), checklist.getComponent().getClassName());
        // The checklist intent carries the same frequency key that the last assertion looks up in
        // the FrequencyListLocation table.
        assertEquals(5301, checklist.getIntExtra("FREQUENCY_LOCID", 0));
        assertNotNull(SQLite.select().from(Checklist.class).where(Checklist$Table.checklistID.eq("CL24044")).querySingle());
        assertNotNull(SQLite.select().from(FrequencyListLocation.class).where(FrequencyListLocation$Table.freqCacheKey.eq(5301)).querySingle());
    }

    /**
     * A link to the packs screen shows the newer edition of an installed pack; its update
     * replaces the centroids, and delete removes the pack and them.
     */
    @Test
    public void packLinkUpdatesThenDeletesAnInstalledPack() throws Exception {
        Activity home = new AppFlow().startToHome();
        System.setProperty("stub.location", "42.45,-76.48");
        Pack installed = SQLite.select().from(Pack.class).where(Pack$Table.packName.eq(TOMPKINS)).querySingle();
        Date edition = installed.lastEditedDt;
        // Moves the stored edition back 30 days: 30L * 24 * 3600 * 1000 = 2,592,000,000 ms, which
        // is more than an int can hold, so the L suffix keeps the product in long arithmetic.
        installed.lastEditedDt = new Date(edition.getTime() - 30L * 24 * 3600 * 1000);
        installed.update();

        // The older stored date should make the listed edition count as newer, so the row offers
        // an update.
        PacksActivity packs = openFromLink(home);
        RecyclerView list = packs.findViewById(R.id.packlist_recyclerview);
        // The installedText view is shown only once the row offers something, so the wait covers
        // that as well as the row itself.
        Waits.until("update offered", () -> list.getAdapter() != null && row(list, TOMPKINS) != null
                && row(list, TOMPKINS).findViewById(R.id.installedText).isShown());
        TextView update = row(list, TOMPKINS).findViewById(R.id.installedText);
        assertEquals(packs.getString(R.string.update), update.getText().toString());
        update.performClick();
        Waits.until("update", packs::isFinishing);
        // The old centroids are removed after the screen finishes, so the test polls until the
        // pack's count drops to one.
        Waits.until("old centroids removed", () -> centroids(installed._ID) == 1);
        Pack updated = SQLite.select().from(Pack.class).where(Pack$Table.packName.eq(TOMPKINS)).querySingle();
        // After the update the stored date equals the edition that was read before it was
        // backdated.
        assertEquals(edition, updated.lastEditedDt);
        assertFalse(updated.updateAvailable);

        // After the update the packs screen starts itself again; the reopened copy is used for the
        // delete.
        PacksActivity reloaded = (PacksActivity) AppFlow.open(AppFlow.nextStarted(packs));
        RecyclerView again = reloaded.findViewById(R.id.packlist_recyclerview);
        Waits.until("installed pack listed", () -> again.getAdapter() != null && row(again, TOMPKINS) != null);
        row(again, TOMPKINS).findViewById(R.id.delete_button_View).performClick();
        // The delete confirmation is the alert on this screen that holds a message view; its
        // positive button confirms.
        dialog(reloaded, android.R.id.message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("delete", reloaded::isFinishing);
        assertNull(SQLite.select().from(Pack.class).where(Pack$Table.packName.eq(TOMPKINS)).querySingle());
        // The centroids are checked by the old pack id, because the Pack row itself is gone.
        assertEquals(0, centroids(installed._ID));
    }

    /** A pack list refused for a password changed elsewhere asks for the new one; with it the list comes. */
    @Test
    public void aRefusedPasswordIsAskedForBeforeThePacksAreListed() throws Exception {
        Activity home = new AppFlow().startToHome();
        System.setProperty("stub.location", "42.45,-76.48");
        // Stores a different password for the current user, so the next pack-list request is
        // refused.
        User.getCurrentUser(home).changePassword("an-old-password", home);
        PacksActivity packs = openFromLink(home);
        Waits.until("refusal", () -> dialog(packs, android.R.id.message) != null);
        AlertDialog refusal = dialog(packs, android.R.id.message);
        // The refusal must show the authentication error text before the test moves on to the
        // password prompt.
        assertEquals(packs.getString(R.string.authentication_error_text), ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("password asked", () -> dialog(packs, R.id.updatePasswordEditText) != null);
        AlertDialog password = dialog(packs, R.id.updatePasswordEditText);
        ((TextView) password.findViewById(R.id.updatePasswordEditText)).setText("chickadee");
        // Submitting the new password is what lets the list load; the final wait fails if the
        // Tompkins row never appears.
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView list = packs.findViewById(R.id.packlist_recyclerview);
        Waits.until("pack list", () -> list.getAdapter() != null && row(list, TOMPKINS) != null);
    }

    private static PacksActivity openFromLink(Activity home) throws Exception {
        // Opens the deep-link activity with the packs target, then reads the intents it has led
        // home to start.
        AppFlow.open(new Intent(Intent.ACTION_VIEW, Uri.parse("ebirdapp://link?target=packs")).setClass(home, DeepLinkActivity.class));
        // Takes started intents one by one until one names PacksActivity; nextStarted returning
        // null ends the loop and the AssertionError follows.
        for (Intent next; (next = AppFlow.nextStarted(home)) != null; ) {
            if (next.getComponent().getClassName().equals(PacksActivity.class.getName())) return (PacksActivity) AppFlow.open(next);
        }
        throw new AssertionError("the link opened no packs screen");
    }

    /** The topmost alert this screen shows with the view, if any (the home screen's may show beneath). */
    private static AlertDialog dialog(Activity owner, int id) {
        // Walks from the newest shown dialog to the oldest, so the topmost match is returned.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            // A dialog's context is often a ContextWrapper around the activity, so the loop
            // unwraps it until it reaches an Activity or has no wrapper left.
            Context context = d.getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
            // Matches the owner by identity, so an alert that belongs to the home screen is
            // skipped even when it holds the same view id.
            if (context == owner && d.isShowing() && d instanceof AlertDialog && d.findViewById(id) != null) return (AlertDialog) d;
        }
        return null;
    }

    /**
     * Counts every Centroid row whose packId equals the given id; the count is 0 when there are
     * none.
     */
    private static int centroids(long packId) {
        return SQLite.select().from(Centroid.class).where(Centroid$Table.packId.eq(packId)).queryList().size();
    }

    /**
     * Looks only at attached child views, so a row that is not laid out yet gives null;
     * contentEquals compares the whole title text, not a prefix.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.packname);
            if (title != null && name.contentEquals(title.getText())) return row;
        }
        return null;
    }
}

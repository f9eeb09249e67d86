/*
 * Follows the app from its launcher entry through the intro, sign-in, account choice and pack
 * onboarding, as a person goes through them. Accounts are added straight to AccountManager, and
 * AppFlow steps from screen to screen and records the screen names. Before each test a lifecycle
 * callback pauses finished activities once another resumes. The tests check the order of screens,
 * the current User, the preferences written from the server's settings, and the toast shown when
 * those settings cannot be loaded.
 */
package edu.nornedor.birds.ebird.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.AppFlow;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.Waits;
import edu.nornedor.birds.ebird.activities.packs.PackWelcomeActivity;
import edu.nornedor.birds.ebirdcore.activities.AccountSelectionActivity;
import edu.nornedor.birds.ebirdcore.models.User;

/**
 * The program's start, sign-in, account choice and onboarding, from the launcher, as a person
 * goes through them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * On a device an activity that finishes is paused once the next one shows; Robolectric leaves
     * it resumed, with its broadcast receivers still registered.
     */
    @Before
    public void pauseFinishedActivities() {
        // Holds activities that have been created and not yet paused.
        List<Activity> started = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity shown) {
                // Iterates over a copy because entries are removed in the loop.
                for (Activity other : new ArrayList<>(started)) {
                    // The activity now resuming is skipped, and only finishing ones are paused.
                    if (other != shown && other.isFinishing()) {
                        started.remove(other);
                        // Runs the activity's onPause, as a device would once the next screen
                        // shows.
                        InstrumentationRegistry.getInstrumentation().callActivityOnPause(other);
                    }
                }
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) { started.add(activity); }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) { started.remove(activity); }
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    private void addAccount(String username, String password) {
        // The account type comes from the core library's resources.
        String type = app.getString(edu.nornedor.birds.ebirdcore.R.string.authenticator_account_type);
        // addAccountExplicitly stores the account with its password without going through the
        // authenticator's sign-in.
        AccountManager.get(app).addAccountExplicitly(new Account(username, type), password, null);
    }

    /** Shows the pack welcome as sign-in does for this user, up to the bird-name language choice. */
    private void welcome(String username) {
        Bundle response = new Bundle();
        // The sign-in response is passed as a Bundle holding only the account name.
        response.putString(AccountManager.KEY_ACCOUNT_NAME, username);
        Intent intent = new Intent(app, PackWelcomeActivity.class).putExtra("accountAuthenticatorResponse", response);
        PackWelcomeActivity welcome = Robolectric.buildActivity(PackWelcomeActivity.class, intent).setup().get();
        // Tests read the server-set preferences right after this call, so they are in place by the
        // time the language fragment is found.
        Waits.until("the name languages", () -> welcome.getSupportFragmentManager()
                .findFragmentByTag(edu.nornedor.birds.ebird.fragments.OnboardingCommonNamesDialogFragment.TAG) != null);
    }

    private static Intent launcher() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Follows the program from the launcher until it shows an activity of the given type. */
    private static <T extends Activity> T followTo(AppFlow flow, Class<T> type) throws Exception {
        // Every walk starts from FeatureStart with the launcher's intent.
        Activity activity = Robolectric.buildActivity(FeatureStart.class, launcher()).setup().get();
        // Stops after six steps at most; if the type never shows, type.cast throws
        // ClassCastException.
        for (int i = 0; i < 6 && !type.isInstance(activity); i++) {
            activity = flow.follow(activity);
        }
        return type.cast(activity);
    }

    @Test
    public void firstStartShowsTheIntroAndASecondStartGoesHome() throws Exception {
        AppFlow flow = new AppFlow();
        assertEquals("HomeActivity", flow.startToHome().getClass().getSimpleName());
        // Home shows twice: before sign-in, then after the pack welcome.
        assertEquals(List.of("FeatureStart", "IntroActivity", "HomeActivity", "AuthenticationActivity",
                "PackWelcomeActivity", "HomeActivity"), flow.screens);

        // Another portal chosen; the next start puts back the default one and skips the intro.
        Utilities.getPrefs(app).edit().putString(app.getString(R.string.preference_portals_portal_id), "ATLAS").apply();
        Activity start = Robolectric.buildActivity(FeatureStart.class, launcher()).setup().get();
        AppFlow.settle();
        // A second start goes straight to home, without the intro.
        assertEquals(HomeActivity.class.getName(), AppFlow.nextStarted(start).getComponent().getClassName());
        assertEquals("EBIRD", Utilities.getPrefs(app).getString(app.getString(R.string.preference_portals_portal_id), null));
    }

    @Test
    public void signingInFromHomeAddsTheAccountAndMakesItCurrent() throws Exception {
        AppFlow flow = new AppFlow();
        flow.startToHome();
        // The third and fourth screens recorded are home, then sign-in.
        assertEquals(List.of("HomeActivity", "AuthenticationActivity"), flow.screens.subList(2, 4));
        assertEquals(1, User.getAllUsers(app).size());
        assertEquals("testbirder", User.getCurrentUser(app).getUsername());
    }

    @Test
    public void withTwoAccountsAndNoneCurrentTheChosenOneBecomesCurrent() throws Exception {
        // Two accounts and no current user, so the start has to ask which account to use.
        addAccount("testbirder", "chickadee");
        addAccount("fieldbuddy", "nuthatch");

        AppFlow flow = new AppFlow();
        AccountSelectionActivity selection = followTo(flow, AccountSelectionActivity.class);
        ListView list = selection.findViewById(android.R.id.list);
        // Settling fills the adapter before its count is read.
        AppFlow.settle();
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the second account added.
        assertEquals("fieldbuddy", ((User) list.getAdapter().getItem(1)).getUsername());
        list.performItemClick(list.getChildAt(1), 1, 1);

        assertEquals("fieldbuddy", User.getCurrentUser(app).getUsername());
        assertTrue(selection.isFinishing());
        assertEquals(PackWelcomeActivity.class.getName(), AppFlow.nextStarted(selection).getComponent().getClassName());
    }

    @Test
    public void onboardingAppliesTheServerPrefsAndSetsTheFlag() throws Exception {
        AppFlow flow = new AppFlow();
        // Onboarding is reached by following the app from the launcher, after sign-in.
        PackWelcomeActivity welcome = followTo(flow, PackWelcomeActivity.class);
        Waits.until("the name languages", () -> AppFlow.dialogView(R.id.common_names_recyclerview) != null);
        AppFlow.settle();
        // The languages come with the database the app ships: the device's first, then all of
        // them, where the person picks Spanish.
        RecyclerView names = (RecyclerView) AppFlow.dialogView(R.id.common_names_recyclerview);
        // At first the list holds one language, the device's; the more-languages button brings it
        // to two.
        assertEquals(1, names.getAdapter().getItemCount());
        AppFlow.dialogView(R.id.commonNamesMoreLanguagesButton).performClick();
        AppFlow.settle();
        assertEquals(2, names.getAdapter().getItemCount());
        SettingsTabActivityTest.row(names, "Español").performClick();
        // Choosing a language ends onboarding on home.
        assertEquals("HomeActivity", flow.follow(welcome).getClass().getSimpleName());
        assertTrue(Utilities.getPrefs(app).getBoolean("edu.nornedor.birds.pack_onboarding_flag", false));
        Waits.until("Spanish names", () -> "Ánade Azulón".equals(SettingsTabActivityTest.name("mallar")));
        // testbirder's server prefs ask for subspecies.
        assertTrue(Utilities.getPrefs(app).getBoolean(app.getString(R.string.preference_show_sub_species), false));
    }

    @Test
    public void aChoiceWithoutANextScreenStaysAndCancelPutsBackTheCurrentAccount() {
        addAccount("testbirder", "chickadee");
        addAccount("fieldbuddy", "nuthatch");
        // The first account is made current, and cancel has to bring it back.
        User.userForUsername(app, "testbirder").setCurrentUser(app);
        // Built without an intent, so the activity has no next screen to start.
        AccountSelectionActivity selection = Robolectric.buildActivity(AccountSelectionActivity.class).setup().get();
        ListView list = selection.findViewById(android.R.id.list);
        AppFlow.settle();

        // The tap makes the second account current at once, and the screen stays open.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("fieldbuddy", User.getCurrentUser(app).getUsername());
        assertFalse(selection.isFinishing());
        // Cancel puts back the account that was current before and finishes the screen.
        selection.findViewById(edu.nornedor.birds.ebirdcore.R.id.cancelAccountSelection).performClick();
        assertEquals("testbirder", User.getCurrentUser(app).getUsername());
        assertTrue(selection.isFinishing());

        selection = Robolectric.buildActivity(AccountSelectionActivity.class).setup().get();
        // A fresh selection screen, whose add-account button has to start sign-in.
        selection.findViewById(edu.nornedor.birds.ebirdcore.R.id.addAccountButton).performClick();
        assertEquals(edu.nornedor.birds.ebirdcore.activities.AuthenticationActivity.class.getName(),
                AppFlow.nextStarted(selection).getComponent().getClassName());
    }

    @Test
    public void serverPrefsSetTheNameDisplayAndWhenTheyFailTheOnboardingGoesOn() {
        String display = app.getString(R.string.preference_species_display_name);
        // fieldbuddy's server prefs: common and scientific names, no subspecies.
        addAccount("fieldbuddy", "nuthatch");
        welcome("fieldbuddy");
        assertEquals(app.getString(R.string.both), Utilities.getPrefs(app).getString(display, null));
        // The default passed here is true, so the assertion holds only if false was actually
        // stored.
        assertFalse(Utilities.getPrefs(app).getBoolean(app.getString(R.string.preference_show_sub_species), true));

        // A stored password the server refuses: the defaults stay and the language choice follows.
        addAccount("testbirder", "wrong");
        welcome("testbirder");
        assertEquals("Network issue: Showing default preferences", ShadowToast.getTextOfLatestToast());
        // The name display keeps the value stored by the first welcome.
        assertEquals(app.getString(R.string.both), Utilities.getPrefs(app).getString(display, null));
    }
}

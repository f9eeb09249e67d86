/*
 * Hosts an account list fragment and acts on its two callbacks: adding an account opens the
 * sign-in screen for a result, and choosing one makes that user current. If the screen was opened
 * with an extra that names an activity class, choosing an account starts that class with the
 * account name and type in a bundle, then closes this screen. Otherwise, and after a sign-in that
 * returns RESULT_OK, the fragment in R.id.fragment is asked to load its accounts again.
 */
package edu.nornedor.birds.ebirdcore.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.fragments.AccountSelectionFragment;
import edu.nornedor.birds.ebirdcore.models.User;

public class AccountSelectionActivity extends AppCompatActivity
        implements AccountSelectionFragment.AccountSelectionFragmentInterface {

    //////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// BEGIN CONSTANTS ///////////////////////////////

    static final int ADD_ACCOUNT_REQUEST = 1;

    ////////////////////////////// END CONSTANTS  ////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// BEGIN OVERRIDES /////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the screen to portrait only when the portrait_only boolean resource is true;
        // otherwise the system's orientation handling applies.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_account_selection);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        Log.d(this.getClass().getSimpleName(), "onActivityResult:requestCode: " + requestCode);
        Log.d(this.getClass().getSimpleName(), "onActivityResult:resultCode: " + resultCode);
        Log.d(this.getClass().getSimpleName(), "onActivityResult:intent: " + intent);

        // Only the sign-in screen's result is handled here. RESULT_OK means a new account was
        // stored, so the list is refreshed to show it; other results, such as a cancelled sign-in,
        // leave the list unchanged.
        if (requestCode == ADD_ACCOUNT_REQUEST) {

            if (resultCode == Activity.RESULT_OK) {

                // The literal keys have the values of
                // AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE and KEY_ACCOUNT_NAME, which
                // AuthenticationActivity uses when it returns its result; the name is only logged.
                Bundle bundle = intent.getBundleExtra("accountAuthenticatorResponse");
                String username = bundle.getString("authAccount");

                Log.d(this.getClass().getSimpleName(), "onActivityResult:username: " + username);

                loadAccounts();
            }
        }
    }

    ////////////////////////////// END OVERRIDES ///////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////////////
    ////////////////////////////// BEGIN HELPERS //////////////////////////////

    private void loadAccounts() {

        // Finds the list fragment placed in the layout under R.id.fragment and asks it to read the
        // accounts again; the cast assumes that id holds an AccountSelectionFragment.
        AccountSelectionFragment fragment = (AccountSelectionFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment);

        fragment.loadAccounts();
    }

    ///////////////////////////// END HELPERS ///////////////////////////////
    /////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////
    ///////////////// AccountSelectionFragmentInterface ///////////////

    @Override
    public void addAccount() {

        // Launched for a result so onActivityResult can reload the list once the account exists.
        // This intent carries neither an authenticator response nor a completion extra, so
        // AuthenticationActivity ends through its branch that sets RESULT_OK.
        Intent intent = new Intent(this, AuthenticationActivity.class);
        this.startActivityForResult(intent, ADD_ACCOUNT_REQUEST);
    }

    @Override
    public void userSelected(User user) {

        // make user the current user
        user.setCurrentUser(this);

        // start the activity requested on completion, or reload the account list
        //
        Bundle result = new Bundle();
        // Same keys as the bundle AuthenticationActivity builds after adding an account, so the
        // target activity reads the account the same way whichever screen started it.
        result.putString(AccountManager.KEY_ACCOUNT_NAME, user.getUsername());
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.authenticator_account_type));

        // With the extra, the chosen account is passed on to the named activity and this screen
        // closes. Without it, the screen stays open and the list reloads to show the new current
        // user.
        if (this.getIntent().hasExtra("edu.nornedor.birds.ebirdcore.intent.extra.ACTIVITY_TO_START_ON_COMPLETION")) {
            String activityToStartOnCompletionClassName =
                    this.getIntent().getStringExtra("edu.nornedor.birds.ebirdcore.intent.extra.ACTIVITY_TO_START_ON_COMPLETION");

            try {

                // The class is resolved by name at run time. If no class matches, the error is
                // only logged and no activity starts, but finish() below still closes this screen.
                Class<?> activityToStartOnCompletionClass =
                        Class.forName(activityToStartOnCompletionClassName);

                Intent intent = new Intent(getApplicationContext(),
                        activityToStartOnCompletionClass);
                intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, result);
                startActivity(intent);

            } catch (ClassNotFoundException e) {
                Log.d(this.getClass().getSimpleName(), "error userSelected", e);
            }

            finish();

        } else {

            loadAccounts();
        }
    }

    /////////////////// END AccountSelectionFragmentInterface ///////////
    ///////////////////////////////////////////////////////////////////
}

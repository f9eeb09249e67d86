/*
 * Signs a user in by checking the credentials against the server and, when they are accepted,
 * stores them as an account on the device. attemptSignIn validates the input, shows a modal
 * progress dialog and queues a personal-locations request that carries the credentials. A
 * successful response means the credentials work, so addAccount runs on a new thread and registers
 * the account with AccountManager. The result then goes one of three ways, depending on how this
 * screen was started: to an authenticator response passed in the extras, to an activity named by a
 * completion extra, or back as the activity result. The remaining methods are click handlers for
 * help links, a problems sheet and a support email.
 */
package edu.nornedor.birds.ebirdcore.activities;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.SystemInfo;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.fragments.AuthenticationFragment;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;
import edu.nornedor.birds.ebirdcore.network.PersonalLocationsRequest;

import java.util.List;

public class AuthenticationActivity extends AppCompatActivity
    implements AuthenticationFragment.AuthenticationFragmentInterface {

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// BEGIN CONSTANTS /////////////////////////////

    private static final String FEEDBACK_EMAIL_DOMAIN = "@support.example";
    /**
     * The leading space separates it from the app name it is appended to.
     */
    private static final String FEEDBACK_SUBJECT = " Login Issues - Android";

    ////////////////////////////// END CONSTANTS ///////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////
    ////////////////////////////// BEGIN MEMBERS ////////////////////////////

    private ProgressDialog signInDialog;

    /**
     * Callback from the system account flow, taken from the launching extras. When it is set,
     * addAccount reports to it instead of starting an activity or setting a result.
     */
    private AccountAuthenticatorResponse response = null;

    ////////////////////////////// END MEMBERS /////////////////////////////
    ////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// BEGIN OVERRIDES //////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        this.setContentView(R.layout.activity_authentication);


        // prefill the username from the "id" query parameter of the launching uri
        Uri uri = getIntent().getData();
        if(uri!=null) {
            AuthenticationFragment authenticationFragment = (AuthenticationFragment)
                    getSupportFragmentManager().findFragmentById(R.id.authenticationFragment);
            String data = uri.getQueryParameter("id");
            // Either value may be null: the uri may have no id parameter, or the layout may not
            // hold this fragment id.
            if(data!=null && authenticationFragment!=null){
                authenticationFragment.setUsernameEditText(data);
            }
        }

        // gather whatever data we were passed
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Stays null when the extras lack this key, which sends addAccount to one of its other
            // branches.
            this.response = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        }

        // set up the "signing in" modal progress dialog
        this.signInDialog = DialogUtils.makeIndeterminateProgressDialog(this, null,
                this.getString(R.string.signing_in));

        Log.d("onCreate: END");
    }

    ///////////////////////////// END OVERRIDES ////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// BEGIN HELPERS ///////////////////////////////

    private void addAccount(String username, String password) {

        // The account type comes from a string resource that AccountSelectionActivity also uses,
        // so both screens work with accounts of the same type.
        Account account = new Account(username, this.getString(R.string.authenticator_account_type));
        AccountManager accountManager = AccountManager.get(this);
        // Stores the password with the account. addAccountExplicitly returns false when the
        // account cannot be added, for example when one with this name and type already exists,
        // and then none of the delivery branches below run.
        boolean accountCreationStatus = accountManager.addAccountExplicitly(account, password, null);

        // Holds the account name and type under the standard AccountManager keys; whichever branch
        // runs below delivers this same bundle.
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, username);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE,
                this.getString(R.string.authenticator_account_type));

        if (accountCreationStatus) {

            // The order of the branches sets priority: an authenticator response comes before a
            // completion extra, which comes before a plain activity result.
            if (response != null) { // invoke callback response's method

                Log.d();
                response.onResult(result);

            } else if (this.getIntent().hasExtra("edu.nornedor.birds.ebirdcore.intent.extra.ACTIVITY_TO_START_ON_COMPLETION")) {
                // intent invoked us -> start the next, expected activity with account in bundle

                String activityToStartOnCompletionClassName =
                        this.getIntent().getStringExtra("edu.nornedor.birds.ebirdcore.intent.extra.ACTIVITY_TO_START_ON_COMPLETION");
                Log.d(activityToStartOnCompletionClassName);

                try {

                    // A name that matches no class is only logged; the screen still finishes below
                    // without opening anything.
                    Class<?> activityToStartOnCompletionClass =
                            Class.forName(activityToStartOnCompletionClassName);

                    Intent intent = new Intent(this, activityToStartOnCompletionClass);
                    intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, result);
                    startActivity(intent);

                } catch (ClassNotFoundException e) {
                    Log.d("addAccount", e);
                }

            } else { // just return the result

                Log.d();

                // Reuses the launching intent as the result data. AccountSelectionActivity reads
                // the bundle from this key when it receives RESULT_OK.
                Intent myIntent = this.getIntent();
                myIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, result);
                this.setResult(RESULT_OK, myIntent);
            }

            // Dismissing the dialog and finishing follow whichever of the three branches ran.
            signInDialog.dismiss();
            this.finish();
        }
    }

    ///////////////////////////// END HELPERS //////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////////////
    //////////////////////////// BEGIN LAYOUT HANDLERS //////////////////////////////

    @Override
    public void attemptSignIn(final String username, final String password) {

        // Blank input, including input of only spaces, is rejected before any request is sent.
        // Trimming is used only for this check; the untrimmed values are what get sent.
        if (username.trim().length() == 0) {
            DialogUtils.alert(this, R.string.please_enter_username);
            return;
        }

        if (password.trim().length() == 0) {
            DialogUtils.alert(this, R.string.please_enter_password);
            return;
        }

        // A username that already has a stored account stops here, so addAccountExplicitly is
        // never called with a duplicate.
        User user = User.userForUsername(this, username);
        if (user != null) {
            DialogUtils.alert(this, R.string.account_already_added);
            return;
        }

        Log.d("attemptSignIn: BEGIN");

        this.signInDialog.show();

        // Held in a final local so the anonymous error listener can use this activity as the
        // context for its alerts.
        final Activity that = this;

        // The request serves as a credential check. Its location list is ignored, and a successful
        // response only shows that the username and password were accepted.
        PersonalLocationsRequest personalLocationsRequest = new PersonalLocationsRequest(null,
                new Response.Listener<List<BirdingLocation>>() {
                    @Override
                    public void onResponse(List<BirdingLocation> birdingLocationList) {

                        Log.d("attemptSignIn:onResponse");

                        // The AccountManager work is moved onto a new thread instead of running
                        // inside the response callback.
                        final Runnable addAccount = new Runnable() {
                            public void run() {
                                addAccount(username, password);
                            }
                        };
                        Thread thread = new Thread(addAccount);
                        thread.start();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e("attemptSignIn:onErrorResponse", error);

                signInDialog.dismiss();

                // The error type picks the alert: no connection asks the user to check the
                // network, an authentication failure reports bad credentials, and any other error
                // is recorded with Crashlytics and shown as a server problem.
                if (error instanceof NoConnectionError) {
                    DialogUtils.alert(that,
                            R.string.account_information_signing_in_failed_alert_title,
                            R.string.verify_internet);
                } else if (error instanceof AuthFailureError) {
                    // Comparing trimmed and raw lengths detects leading or trailing spaces. For
                    // example, a password "abc " has length 4 but trims to 3, so the alert that
                    // mentions spaces is shown instead.
                    if ((password.trim().length() == password.length()) && (username.trim().length() == username.length())) {
                        DialogUtils.alert(that,
                                R.string.account_information_signing_in_failed_alert_title,
                                R.string.account_information_signing_in_failed_alert_message);
                    } else {
                        DialogUtils.alert(that,
                                R.string.account_information_signing_in_failed_alert_title,
                                R.string.account_information_signing_in_failed_with_spaces_alert_message);
                    }
                } else {
                    FirebaseCrashlytics.getInstance().recordException(error);
                    DialogUtils.alert(that, R.string.server_problem_title, R.string.server_problem_message);
                }
            }
        });

        // Credentials are attached before the request is queued, because adding it to the queue
        // can send it at once.
        personalLocationsRequest.addCredentials(username, password);

        // Shared singleton queue; the outcome comes back through the listeners above.
        EBirdRequestQueue.getInstance().getRequestQueue().add(personalLocationsRequest);

        Log.d("attemptSignIn: END");
    }

    public void onForgotUsernameLinkClick(View view) {
        // The zh_HK and zh_MO locale codes are replaced by zh_TW in the link; any other code is
        // appended unchanged, so a code of fr gives the base url followed by fr.
        if(getString(R.string.ebird_locale_code).equals("zh_HK") || getString(R.string.ebird_locale_code).equals("zh_MO"))
            Utilities.openURL(getString(R.string.url_forgot_username)+"zh_TW", this);
        else
            Utilities.openURL(getString(R.string.url_forgot_username)+getString(R.string.ebird_locale_code), this);
    }

    public void onForgotPasswordLinkClick(View view) {
        // Uses the same locale mapping as the forgotten-username link.
        if(getString(R.string.ebird_locale_code).equals("zh_HK") || getString(R.string.ebird_locale_code).equals("zh_MO"))
            Utilities.openURL(getString(R.string.url_forgot_password)+"zh_TW", this);
        else
            Utilities.openURL(getString(R.string.url_forgot_password)+getString(R.string.ebird_locale_code), this);
    }

    public void problemsDialog(View view) {

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View mBottomSheet = getLayoutInflater().inflate(R.layout.activity_login_problems, null);
        bottomSheetDialog.setContentView(mBottomSheet);
        // The behavior belongs to the sheet's parent view, which exists only after setContentView.
        // The expanded state together with a peek height of zero makes the sheet open fully.
        BottomSheetBehavior mBottomSheetBehavior = BottomSheetBehavior.from((View) mBottomSheet.getParent());
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        mBottomSheetBehavior.setPeekHeight(0);
        // The sheet is not shown if the activity is already finishing.
        if (!this.isFinishing()) {
            bottomSheetDialog.show();
        }
    }

    public void emailForHelp(View view) {

        // Device and app diagnostics form an HTML body, and the address and subject are both built
        // from the app name.
        String diagnosticHTML = SystemInfo.diagnosticHtml(this);
        String appName = getString(R.string.app_name);

        Utilities.composeMail(appName + FEEDBACK_EMAIL_DOMAIN,
                appName + FEEDBACK_SUBJECT, diagnosticHTML, this);
    }

    public void onCreateAccountLinkClick(View view) {
        // Uses the same locale mapping as the forgotten-username link.
        if(getString(R.string.ebird_locale_code).equals("zh_HK") || getString(R.string.ebird_locale_code).equals("zh_MO"))
            Utilities.openURL(getString(R.string.url_create_account)+"zh_TW",this);
        else
            Utilities.openURL(getString(R.string.url_create_account) + getString(R.string.ebird_locale_code), this);
    }

    ///////////////////////////// END LAYOUT HANDLERS //////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
}

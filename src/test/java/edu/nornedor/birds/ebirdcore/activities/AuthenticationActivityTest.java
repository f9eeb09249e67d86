/*
 * Tests the sign-in screen in Robolectric as a user would meet it: a deep link opens it with the
 * username filled in, then an empty, a wrong and a good password are tried in turn. Helpers type
 * and click, count the app's accounts in AccountManager, and read the message of the dialog on
 * screen. The steps share one activity and must run in this order, each closing the dialog the
 * previous attempt left.
 */
package edu.nornedor.birds.ebirdcore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import edu.nornedor.birds.ebird.Waits;
import edu.nornedor.birds.ebirdcore.R;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {

    private AuthenticationActivity activity;

    private void signIn(String username, String password) {
        ((EditText) activity.findViewById(R.id.etUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.button_sign_in).performClick();
    }

    private int accounts() {
        // Counts only accounts of the app's own authenticator type, so other accounts on the
        // device don't change the result.
        return AccountManager.get(activity).getAccountsByType(activity.getString(R.string.authenticator_account_type)).length;
    }

    private String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog was shown or the latest one was closed, so a wait on it keeps
        // polling until the expected message appears.
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void signInLinkFillsTheUsernameAndOnlyAGoodPasswordAddsTheAccount() {
        // The sign-in link as another app sends it, resolved through the manifest.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ebirdapp://signin?id=testbirder"));
        // Checks that the manifest's intent filter resolves the link to this activity, not only
        // that the activity handles the intent when started directly.
        assertEquals(AuthenticationActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        activity = Robolectric.buildActivity(AuthenticationActivity.class, link).setup().get();
        assertEquals("testbirder", ((EditText) activity.findViewById(R.id.etUsername)).getText().toString());

        signIn("testbirder", "");
        assertEquals(activity.getString(R.string.please_enter_password), alertMessage());
        // Closing the dialog keeps the next check from seeing this message again.
        ShadowDialog.getLatestDialog().dismiss();

        signIn("testbirder", "wrong");
        String failed = activity.getString(R.string.account_information_signing_in_failed_alert_message);
        // The failure message comes later than the click, so the test polls instead of asserting
        // at once.
        Waits.until("the sign-in failure", () -> failed.equals(alertMessage()));
        assertEquals(0, accounts());
        ShadowDialog.getLatestDialog().dismiss();

        signIn("testbirder", "chickadee");
        // The activity finishing is the sign that the good password was accepted and the account
        // was added.
        Waits.until("the account", () -> activity.isFinishing());
        assertEquals(1, accounts());
        assertTrue(AccountManager.get(activity).getAccountsByType(activity.getString(R.string.authenticator_account_type))[0]
                .name.equals("testbirder"));
    }
}

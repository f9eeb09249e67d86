/*
 * The authenticator of the app's account type (R.string.authenticator_account_type), reached by
 * AccountManager through AuthenticatorService. Adding an account opens AuthenticationActivity;
 * the auth token of the HTTP Basic type is base64("username:password") of the stored account.
 */
package edu.nornedor.birds.ebirdcore.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.activities.AuthenticationActivity;
import edu.nornedor.birds.ebirdcore.models.User;

/**
 * AccountManager calls these methods through the binder that AuthenticatorService hands out. Each
 * call returns either a result Bundle or a Bundle holding an intent for the caller to launch.
 */
public class EBirdAccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used for the AccountManager.get lookups, the string resources and building the sign-in
     * intent.
     */
    private final Context context;

    public EBirdAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * New accounts are signed in on AuthenticationActivity, which answers the response.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        return signInIntentBundle(response);
    }

    /**
     * Rejects any token type other than HTTP Basic with an error bundle. Falls back to the sign-in
     * intent when the account has no stored password. Otherwise answers with the account name,
     * type and token.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        Bundle result = new Bundle();
        // With the constant first, a null authTokenType takes the error branch instead of
        // throwing.
        if (!EBirdCoreConstants.AUTH_TOKEN_TYPE_HTTP_BASIC.equals(authTokenType)) {
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "Unsupported auth token type: " + authTokenType);
            return result;
        }
        String password = AccountManager.get(context).getPassword(account);
        if (password == null) {
            // Without a stored password the user has to sign in again.
            return signInIntentBundle(response);
        }
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // The token is built from the stored password on every call, so it follows any password
        // that is stored later.
        result.putString(AccountManager.KEY_AUTHTOKEN, new User(account.name, password).getAuthenticationToken());
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Only the HTTP Basic type has a label, the app name; any other type, null included, gets
        // null.
        return EBirdCoreConstants.AUTH_TOKEN_TYPE_HTTP_BASIC.equals(authTokenType)
                ? context.getString(R.string.app_name) : null;
    }

    /**
     * Confirms a password given in options (AccountManager.KEY_PASSWORD) against the stored one.
     */
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        // A missing options bundle gives a null password, and a null password always confirms as
        // false.
        String given = options != null ? options.getString(AccountManager.KEY_PASSWORD) : null;
        String stored = AccountManager.get(context).getPassword(account);
        Bundle result = new Bundle();
        // Because given must be non-null, a stored password of null also yields false rather than
        // a match.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, given != null && given.equals(stored));
        return result;
    }

    /**
     * The app has no account features.
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // A request for no features, null or empty, answers true; a request for any feature, such
        // as {"x"}, answers false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
        return result;
    }

    /**
     * Passwords are changed in the app (User.changePassword), not through AccountManager.
     */
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Property editing is not offered, so AccountManager callers receive this exception.
        throw new UnsupportedOperationException();
    }

    /**
     * Used by addAccount and getAuthToken. The response goes inside the intent so
     * AuthenticationActivity can answer the original caller, and KEY_INTENT makes AccountManager
     * start that activity.
     */
    private Bundle signInIntentBundle(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(context, AuthenticationActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}

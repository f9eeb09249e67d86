/*
 * A signed-in eBird account. Each account lives in Android's AccountManager (name and password)
 * and has one row in the User table, which submissions and locations point at by _ID; the
 * username of the active account is kept in the shared preferences.
 */
package edu.nornedor.birds.ebirdcore.models;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class User extends EBirdModel {

    /** Preference holding the username of the active account. */
    private static final String PREFERENCE_ACTIVE_USERNAME =
            "edu.nornedor.birds.ebirdcore.preferences.accounts.active_username";

    public String username;

    /**
     * Only set on users built from typed credentials; stored users read their password from
     * AccountManager. Never written to the table.
     */
    transient String password;

    public User() {
    }

    public User(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The value for an HTTP Basic Authorization header: base64 of "username:password". For a
     * stored user without its account the password part is empty.
     */
    public String getAuthenticationToken() {
        String secret = password;
        if (secret == null) {
            Context context = FlowManager.getContext();
            Account account = accountForUsername(context, username);
            secret = account != null ? AccountManager.get(context).getPassword(account) : null;
        }
        String credentials = username + ":" + (secret != null ? secret : "");
        return Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Makes this user the active one. A switch to another username is remembered until
     * didActiveUserChange reads it.
     */
    public void setCurrentUser(Context context) {
        SharedPreferences prefs = Utilities.getPrefs(context);
        String previous = prefs.getString(PREFERENCE_ACTIVE_USERNAME, null);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFERENCE_ACTIVE_USERNAME, username);
        if (previous == null || !previous.equals(username)) {
            editor.putBoolean(EBirdCoreConstants.PREFERENCE_ACTIVE_USER_CHANGED, true);
        }
        editor.apply();
    }

    /**
     * Stores a new password for this user's account and drops any auth token cached for the old
     * one, so the next token request uses the new password.
     */
    public void changePassword(String newPassword, Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = accountForUsername(context, username);
        if (account == null) {
            return;
        }
        String oldToken = accountManager.peekAuthToken(account, EBirdCoreConstants.AUTH_TOKEN_TYPE_HTTP_BASIC);
        if (oldToken != null) {
            accountManager.invalidateAuthToken(account.type, oldToken);
        }
        accountManager.setPassword(account, newPassword);
        if (password != null) {
            password = newPassword;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof User)) {
            return false;
        }
        String otherName = ((User) other).username;
        return username != null ? username.equals(otherName) : otherName == null;
    }

    @Override
    public int hashCode() {
        return username != null ? username.hashCode() : 0;
    }

    @Override
    public String toString() {
        return String.format("User _ID: %d / username: %s", _ID, username);
    }

    /** The app's accounts in AccountManager. */
    public static Account[] getAccounts(Context context) {
        return AccountManager.get(context)
                .getAccountsByType(context.getString(R.string.authenticator_account_type));
    }

    /**
     * The active user, or null when none was chosen or its account has been removed.
     */
    public static User getCurrentUser(Context context) {
        String activeUsername = Utilities.getPrefs(context).getString(PREFERENCE_ACTIVE_USERNAME, null);
        if (activeUsername == null || accountForUsername(context, activeUsername) == null) {
            return null;
        }
        return findOrCreateUser(activeUsername);
    }

    /**
     * One user per account in AccountManager, in account order; rows are created for accounts
     * added since the last call. Rows of removed accounts stay, so their checklists keep their
     * owner, but they are not listed.
     */
    public static List<User> getAllUsers(Context context) {
        List<User> users = new ArrayList<>();
        for (Account account : getAccounts(context)) {
            users.add(findOrCreateUser(account.name));
        }
        return users;
    }

    /** The user of an account that exists in AccountManager, or null. */
    public static User userForUsername(Context context, String username) {
        if (username == null || accountForUsername(context, username) == null) {
            return null;
        }
        return findOrCreateUser(username);
    }

    /**
     * The user named by AccountManager.KEY_ACCOUNT_NAME in an authenticator result bundle, as
     * sent by the sign-in and account selection screens.
     */
    public static User userForAuthenticatorResponseBundle(Context context, Bundle bundle) {
        String accountName = bundle != null ? bundle.getString(AccountManager.KEY_ACCOUNT_NAME) : null;
        if (accountName == null) {
            return null;
        }
        return findOrCreateUser(accountName);
    }

    /**
     * True once after the active user was switched to another username; the flag is cleared as it
     * is read.
     */
    public static boolean didActiveUserChange(Context context) {
        SharedPreferences prefs = Utilities.getPrefs(context);
        boolean changed = prefs.getBoolean(EBirdCoreConstants.PREFERENCE_ACTIVE_USER_CHANGED, false);
        if (changed) {
            prefs.edit().putBoolean(EBirdCoreConstants.PREFERENCE_ACTIVE_USER_CHANGED, false).apply();
        }
        return changed;
    }

    private static Account accountForUsername(Context context, String username) {
        for (Account account : getAccounts(context)) {
            if (account.name.equals(username)) {
                return account;
            }
        }
        return null;
    }

    private static synchronized User findOrCreateUser(String username) {
        User user = SQLite.select().from(User.class)
                .where(User$Table.username.eq(username))
                .querySingle();
        if (user == null) {
            user = new User();
            user.username = username;
            user.save();
        }
        return user;
    }
}

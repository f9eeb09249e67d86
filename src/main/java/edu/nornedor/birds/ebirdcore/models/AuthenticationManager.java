/*
 * Hands out the auth token of the current user for the app's requests. The token of the HTTP
 * Basic type is base64("username:password") of the user's account in AccountManager (the same
 * value EBirdAccountAuthenticator gives other apps); it is cached in AccountManager and dropped
 * by User.changePassword.
 */
package edu.nornedor.birds.ebirdcore.models;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;

public class AuthenticationManager {

    /**
     * Hears the outcome of one token request, on the thread that asked for it. On failure (no
     * current user, its account removed, no password, unknown token type) callers usually send
     * the user to AuthenticationActivity.
     */
    public interface OnAuthTokenObtainedListener {
        void onAuthTokenObtained(String authToken);

        void onAuthTokenObtainFailed();
    }

    private static AuthenticationManager instance;

    private final Context context;

    private AuthenticationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AuthenticationManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthenticationManager(context);
        }
        return instance;
    }

    /**
     * Answers listener with the current user's token of authTokenType. The activity is only used
     * to reach AccountManager.
     */
    public void getCurrentUserAuthToken(String authTokenType, Activity activity,
                                        OnAuthTokenObtainedListener listener) {
        String token = null;
        if (EBirdCoreConstants.AUTH_TOKEN_TYPE_HTTP_BASIC.equals(authTokenType)) {
            token = obtainHttpBasicToken(activity != null ? activity : context, authTokenType);
        } else {
            Log.e("Unsupported auth token type: " + authTokenType);
        }

        if (token != null) {
            listener.onAuthTokenObtained(token);
        } else {
            listener.onAuthTokenObtainFailed();
        }
    }

    private String obtainHttpBasicToken(Context ctx, String authTokenType) {
        User user = User.getCurrentUser(ctx);
        if (user == null) {
            Log.d("No current user");
            return null;
        }
        Account account = null;
        for (Account candidate : User.getAccounts(ctx)) {
            if (candidate.name.equals(user.getUsername())) {
                account = candidate;
                break;
            }
        }
        if (account == null) {
            return null;
        }

        AccountManager accountManager = AccountManager.get(ctx);
        String token = accountManager.peekAuthToken(account, authTokenType);
        if (token == null) {
            String password = accountManager.getPassword(account);
            if (password == null) {
                Log.d("No password stored for " + account.name);
                return null;
            }
            token = new User(account.name, password).getAuthenticationToken();
            accountManager.setAuthToken(account, authTokenType, token);
        }
        return token;
    }
}

/*
 * Common base for the eBird API requests in this package. It fixes the retry policy, builds the
 * headers sent with each request, and supplies uriBuilder, which the shown subclasses use to start
 * their URLs. Subclasses turn on the Authorization and Accept-Language headers by overriding
 * requiresAuthorization and requiresLocaleFlag, and can adjust each parsed JSON object through
 * preprocessJSONObject.
 */
package edu.nornedor.birds.ebirdcore.network;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonRequest;

import edu.nornedor.birds.android.commons.ApplicationInformation;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.User;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EBirdJsonRequest<T> extends JsonRequest<T> {
    public enum EBirdApiVersion {
        VERSION_1_1,
        VERSION_2_0
    }

    private static final DefaultRetryPolicy DEFAULT_RETRY_POLICY =
            new DefaultRetryPolicy(30000, 1, 1.0f);

    private String authenticationToken = null;

    public EBirdJsonRequest(int method, String url, String requestBody,
                            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        // Each request gets its own policy with a 30000 ms timeout, one retry and a backoff
        // multiplier of 1.0. Volley grows the timeout by timeout times multiplier, so the retry
        // waits 60000 ms.
        setRetryPolicy(new DefaultRetryPolicy(DEFAULT_RETRY_POLICY.getCurrentTimeout(), 1,
                DEFAULT_RETRY_POLICY.getBackoffMultiplier()));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copies the parent's headers into a new Hashtable, so the map the parent returned is not
        // altered.
        Hashtable<String, String> headers = new Hashtable<>(super.getHeaders());
        headers.put("X-eBirdApiToken", EBirdCoreConstants.getApiKey());

        headers.put("User-agent", "ebird/" + ApplicationInformation.getInstance()
                .getApplicationVersion() + " " + System.getProperty("http.agent"));


        if (requiresAuthorization()) {
            // The stored token is sent as it is, so set it with addCredentials or
            // setAuthenticationToken before the request runs.
            headers.put("Authorization", "Basic " + getAuthenticationToken());
        }

        if (requiresLocaleFlag()) {
            // Only the language code is sent, without a region, so a default locale of fr_CA gives
            // fr.
            headers.put("Accept-Language", Locale.getDefault().getLanguage());
        }

        return headers;
    }

    protected void preprocessJSONObject(JSONObject jsonObject) throws JSONException {
    }

    protected boolean requiresAuthorization() {
        return false;
    }

    protected boolean requiresLocaleFlag() {
        return false;
    }

    public static Uri.Builder uriBuilder(EBirdApiVersion version) {
        Uri.Builder uriBuilder = new Uri.Builder();
        // The scheme and host come from rebase, so setting the system property ebird.api.base
        // redirects every request built here. The path always starts with v2.
        Uri base = Uri.parse(EBirdRequestQueueDefaults.rebase("https://" + EBirdRequestQueueDefaults.EBIRD_API_2_0_HOSTNAME));
        uriBuilder.scheme(base.getScheme());
        uriBuilder.encodedAuthority(base.getEncodedAuthority());
        uriBuilder.appendPath("v2");

        return uriBuilder;
    }

    public void addCredentials(String username, String password) {
        User user = new User(username, password);
        setAuthenticationToken(user.getAuthenticationToken());
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }
}

/*
 * Hostname verifier that writes each checked hostname to the info log under the "RestUtilImpl"
 * tag, then returns exactly what the platform's default verifier decides.
 */
package edu.nornedor.birds.android.commons.network;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Logs the hostname being checked for HTTPS connections and defers the actual
 * verification to the platform's default hostname verifier.
 */
public class NullHostNameVerifier implements HostnameVerifier {
    /**
     * Read once at class load, so a default set later through
     * HttpsURLConnection.setDefaultHostnameVerifier is not picked up here.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        Log.i("RestUtilImpl", "Verifying certificate for " + hostname);
        return PLATFORM_VERIFIER.verify(hostname, session);
    }
}

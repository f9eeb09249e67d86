/*
 * One analytics service that Tracker.initialize enables: which service it is and the token (for
 * Google, the tracking id) it is set up with.
 */
package edu.nornedor.birds.ebird.analytics;

public class AnalyticsProvider {

    public enum Name {
        GOOGLE,
        FLURRY,
        AMAZON
    }

    private final Name name;
    private final String token;

    public AnalyticsProvider(Name name, String token) {
        this.name = name;
        this.token = token;
    }

    public Name getName() {
        return name;
    }

    public String getToken() {
        return token;
    }
}

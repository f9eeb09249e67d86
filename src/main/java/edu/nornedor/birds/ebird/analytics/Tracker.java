/*
 * Sends screen views and events to Google Analytics when it is configured, and writes a debug log
 * line for every screen or event regardless. initialize must run first: it sets static
 * per-provider flags and, for the GOOGLE provider, builds the shared GA tracker from that
 * provider's token. Only the GA flag decides whether a hit is sent. All public methods are
 * synchronized on the class, so setup and sending never interleave across threads.
 */
package edu.nornedor.birds.ebird.analytics;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

import edu.nornedor.birds.ebirdcore.util.Log;

public class Tracker {

    public static final String EVENT_CATEGORY_ACTION = "Action";

    private static com.google.android.gms.analytics.Tracker gaTracker;

    private static boolean initialized;
    private static boolean gaEnabled;
    private static boolean flurryEnabled;
    private static boolean amazonEnabled;

    /**
     * Runs once. After any call that enables a provider, later calls return at once. A null array,
     * an empty array, or one with no matching provider leaves initialized false, so a later call
     * can try again.
     */
    public static synchronized void initialize(Context context, AnalyticsProvider[] providers) {
        if (initialized) {
            return;
        }

        if (providers == null) {
            Log.e("Must specify at least one analytics provider.");
            return;
        }

        for (AnalyticsProvider provider : providers) {
            switch (provider.getName()) {
                case  GOOGLE:
                    gaEnabled = true;
                    GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);
                    // If GOOGLE appears twice in the array, the later entry's token replaces the
                    // tracker built for the earlier one.
                    gaTracker = googleAnalytics.newTracker(provider.getToken());
                    break;
                case FLURRY:
                    flurryEnabled = true;
                    break;
                case AMAZON:
                    amazonEnabled = true;
                    break;
            }
        }

        if (gaEnabled || flurryEnabled || amazonEnabled) {
            initialized = true;
        } else {
            Log.e("No valid analytics provider specified.");
        }
    }

    /**
     * Reports the activity's simple class name as the screen, so a MyChecklistsActivity instance
     * is logged as "MyChecklistsActivity". The name is stored on the shared tracker before the
     * screen-view hit is sent.
     */
    public static synchronized void logScreen(Activity activity) {
        String screen = activity.getClass().getSimpleName();
        if (gaEnabled) {
            gaTracker.setScreenName(screen);
            gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

        }
        Log.d("Logged screen: " + screen);
    }

    /**
     * Files the action under the fixed "Action" category.
     */
    public static synchronized void logUserAction(String action) {
        logEvent(Tracker.EVENT_CATEGORY_ACTION, action);
    }

    public static synchronized void logEvent(String category, String action) {
        if (gaEnabled) {
            gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .build());
        }
        Log.d("Logged event: " + action);
    }

}

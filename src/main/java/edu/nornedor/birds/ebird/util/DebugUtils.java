/*
 * Reads the tester and debug switches of the settings' testing section.
 */
package edu.nornedor.birds.ebird.util;

import android.content.Context;
import android.content.SharedPreferences;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;

public class DebugUtils {

    /**
     * The debug switches depend on the tester switch in the settings, but a switch stays stored
     * as on when the tester switch is turned off. A switch therefore counts only while the tester
     * switch is on as well.
     *
     * @param prefKeyResId string resource of the switch's preference key, for example
     *                     R.string.preference_debug_options
     */
    public static boolean getCombinedDebugPrefs(int prefKeyResId, Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = Utilities.getPrefs(context);
        return prefs.getBoolean(context.getString(R.string.preference_tester_options), false)
                && prefs.getBoolean(context.getString(prefKeyResId), false);
    }
}

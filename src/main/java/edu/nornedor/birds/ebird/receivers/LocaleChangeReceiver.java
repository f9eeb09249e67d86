/*
 * Reacts to the device language changing (ACTION_LOCALE_CHANGED) while the home screen is open:
 * breeding codes, protocols and survey questions are stored in the language they were downloaded
 * in, so they are fetched again in the new one.
 */
package edu.nornedor.birds.ebird.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.activities.HomeActivity;

import java.util.Locale;

public class LocaleChangeReceiver extends BroadcastReceiver {

    /**
     * The language the stored breeding codes are in; HomeActivity compares it with the device
     * language in the same way when it starts.
     */
    private static final String BREEDING_CODE_LANGUAGE = "edu.nornedor.birds.ebirdcore.preferences.breeding.code.language";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            return;
        }
        String storedLanguage = Utilities.getPrefs(context).getString(BREEDING_CODE_LANGUAGE, "en");
        // A change of region only (en_US to en_GB) keeps the downloaded texts.
        if (storedLanguage.equals(Locale.getDefault().getLanguage())) {
            return;
        }
        HomeActivity home = HomeActivity.getInstance();
        if (home != null && !home.isFinishing()) {
            home.updateAfterLocaleChange(storedLanguage);
        }
    }
}

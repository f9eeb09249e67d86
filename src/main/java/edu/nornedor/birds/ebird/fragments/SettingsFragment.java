package edu.nornedor.birds.ebird.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebirdcore.models.Portal;

/*
*
* Fragment showing the app's preferences
*
*/

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private FragmentActivity activity;
    private String originalLocale;
    private boolean otherSettingChanged;


    /**
     * Left empty; the preferences are added in onCreate instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        addPreferencesFromResource(R.xml.preferences);
        // Taxonomy language when the screen opened, defaulting to "en_US". This key must name the
        // same preference as R.string.preference_taxonomy_language for the later comparison to
        // mean anything.
        originalLocale = Utilities.getPrefs(activity).getString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.language", "en_US");
    }

    @Override
    public void setDivider(Drawable divider) {
        // Replaces any divider passed in with a fully transparent colour.
        ColorDrawable alphaDrawable = new ColorDrawable(0);
        super.setDivider(alphaDrawable);

    }

    @Override
    public void setDividerHeight(int height) {
        // Forces zero height whatever height is passed.
        super.setDividerHeight(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceScreen ps = getPreferenceScreen();
        SharedPreferences sp = ps.getSharedPreferences();
        // Registered here and unregistered in onPause, so changes are heard only while the screen
        // is resumed. Keep both calls paired.
        sp.registerOnSharedPreferenceChangeListener(this);

        // Show the selected portal's name as the title.
        Preference pref = findPreference(getString(R.string.preference_portals_portal_id));
        if (pref != null)  {
            // Falls back to "EBIRD" when no portal is stored. If getPortal returns null, the title
            // keeps its resource value.
            Portal portal = Portal.getPortal(Utilities.getPrefs(activity).getString(activity.getString(R.string.preference_portals_portal_id),
                    "EBIRD"));

            if (portal != null) {
                pref.setTitle(portal.getName());
            }
        }

        // Taxonomy Language
        ListPreference taxonomy = (ListPreference) findPreference(getString(R.string.preference_taxonomy_language));
        if (taxonomy != null) {
            // The title shows the chosen language's label.
            taxonomy.setTitle(taxonomy.getEntry());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // If key is for the taxonomy language, the result is OK only
        // when the locale differs from the original one.
        Preference pref = findPreference(key);
        String test_key = getString(R.string.preference_taxonomy_language);
        // A change to any other key sets RESULT_OK, which later taxonomy changes keep. Otherwise, for
        // the taxonomy language, the result depends on the latest value. For example, with "en_US" as
        // the original, picking another language and then "en_US" again leaves RESULT_CANCELED.
        if (pref != null && pref.getKey() != null && (pref.getKey().equals(test_key))) {
            Log.d("Taxonomy SetResult called");
            ListPreference taxonomy = (ListPreference) pref;
            taxonomy.setTitle(taxonomy.getEntry());

            String newLocale = taxonomy.getValue();
            if (newLocale.equals(originalLocale) && !otherSettingChanged) {
                activity.setResult(Activity.RESULT_CANCELED);
            }
            else {
                activity.setResult(Activity.RESULT_OK);
            }
        }
        else {
            Log.d("Default SetResult called");
            otherSettingChanged = true;
            activity.setResult(Activity.RESULT_OK);
        }


    }
}

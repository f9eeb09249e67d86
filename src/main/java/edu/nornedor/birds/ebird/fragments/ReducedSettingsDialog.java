/*
 * Shows a full-screen dialog that ignores the back key, where the user picks how species names
 * appear (common, scientific, or both with a secondary name), whether subspecies show, and miles
 * or kilometres. onCreateDialog reads the current preferences and sets each control to match
 * before attaching any listener, so every later change is written straight back to preferences as
 * it happens. updateSubspeciesSwitch governs the subspecies switch: it forces the switch on and
 * locks it when the taxonomy locale read at start is in the override list. The hosting
 * PackWelcomeActivity is given the starting locale and later takes control when the user moves on.
 */
package edu.nornedor.birds.ebird.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.materialswitch.MaterialSwitch;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.packs.PackWelcomeActivity;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.DatabaseUtilities;
import edu.nornedor.birds.ebirdcore.models.CommonNames;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The Reduced Settings Dialog handles settings for species name display,
 * subspecies and distance units.
 */

public class ReducedSettingsDialog extends DialogFragment {

    public static String TAG = "ReducedSettingsDialog";
    private Dialog alertDialog;
    private ScrollView settingScrollView;
    private LinearLayout logoContainer;
    private LinearLayout hapticContainer;
    private LinearLayout debugContainer;
    private MaterialDivider debugDivider;
    private RelativeLayout speciesNameDisplayContainer;
    /**
     * Taxonomy language read once in onCreateDialog; updateSubspeciesSwitch compares it against
     * subspeciesOverRideLocales.
     */
    private String originalLocale;
    private ArrayList<String> subspeciesOverRideLocales;
    private MaterialSwitch subspeciesSwitch;
    private TextView subspeciesExtraText;
    /**
     * Subspecies preference as read when the dialog was built; the switch listener writes only the
     * preference, so this field keeps its starting value, and updateSubspeciesSwitch restores that
     * value in the unlocked case.
     */
    private boolean showSubspecies;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Any stored value other than the common or scientific string is treated as both further
        // down, and a missing value falls back to common.
        String primaryNameDisplaySetting = Utilities.getPrefs(getActivity()).getString(getActivity().getString
                (R.string.preference_species_display_name), getString(R.string.common));
        String alternateNamePreference = Utilities.getPrefs(getActivity()).getString(getActivity().getString
                (R.string.preference_species_display_name_alternate), getString(R.string.common));
        showSubspecies = Utilities.getPrefs(getActivity()).getBoolean(getActivity().getString(R.string
                .preference_show_sub_species), false);
        String currentDistanceSetting = Utilities.getPrefs(getActivity()).getString(getActivity().getString(R.string
                .preference_units_distance), getString(R.string.miles));
        // Read from a literal key rather than a string resource, with en_US used when nothing is
        // stored.
        originalLocale = Utilities.getPrefs(getActivity()).getString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.language", "en_US");

        //give the activity a reference to the locale the dialog was displayed with
        ((PackWelcomeActivity) getActivity()).originalLocale = originalLocale;

        subspeciesOverRideLocales = Utils.subspeciesOverRideLocales();

        // Overriding onBackPressed with an empty body makes the back key do nothing, so the button
        // wired further down is the only way on that this code provides.
        alertDialog =  new Dialog(requireContext(), R.style.FullScreenDialogStyle) {
            public void onBackPressed() {
                //do nothing - don't dismiss the dialog
            }
        };
        alertDialog.create();

        // Inflated without a parent because the dialog's window becomes its parent once
        // setContentView runs at the end.
        View dialogView = getLayoutInflater().inflate(R.layout.reduced_settings, null);

        RelativeLayout rootLayout = (RelativeLayout) dialogView.findViewById(R.id.rootLayout);
        EdgeToEdgeUtil.insetEdges(rootLayout, true, true);

        settingScrollView = (ScrollView) dialogView.findViewById(R.id.settingScrollContainer);
        logoContainer = (LinearLayout) dialogView.findViewById(R.id.logo_container);
        hapticContainer = (LinearLayout) dialogView.findViewById(R.id.haptic_container);
        debugContainer = (LinearLayout) dialogView.findViewById(R.id.debugContainer);
        debugDivider = (MaterialDivider) dialogView.findViewById(R.id.debugDivider);

        // The reduced view shows the logo and hides the haptic and debug sections
        logoContainer.setVisibility(View.VISIBLE);
        hapticContainer.setVisibility(View.GONE);
        debugContainer.setVisibility(View.GONE);
        debugDivider.setVisibility(View.GONE);


        // display name selection
        final RadioGroup commonNameRadioGroup = (RadioGroup) dialogView.findViewById(R.id.commonScientificRadioGroup);
        final RadioButton radComName = (RadioButton) dialogView.findViewById(R.id.common_name_selection);
        final RadioButton radSciName = (RadioButton) dialogView.findViewById(R.id.scientific_name_selection);
        final RadioButton radBothName = (RadioButton) dialogView.findViewById(R.id.both_name_selection);
        final TextView bothHelperText = (TextView) dialogView.findViewById(R.id.bothHelperText);
        final Spinner nameDisplaySpinner = (Spinner) dialogView.findViewById(R.id.species_name_display_spinner);
        speciesNameDisplayContainer = (RelativeLayout) dialogView.findViewById(R.id.species_name_display_container);

        // The order of this list fixes the meaning of spinner positions: 0 is common and 1 is
        // scientific, which both the initial setSelection and onItemSelected rely on.
        List<String> speciesNames = new ArrayList<>();
        speciesNames.add(getActivity().getString(R.string.common_name));
        speciesNames.add(getActivity().getString(R.string.scientific_name));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, speciesNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nameDisplaySpinner.setAdapter(adapter);

        // Controls are set from the stored values before any listener is attached, so this initial
        // setChecked writes nothing back; a stored value equal to the both string falls to the
        // else branch, shows the secondary-name row and picks its spinner position from the
        // alternate preference.
        if (primaryNameDisplaySetting.equals(getActivity().getString(R.string.common))) {
            radComName.setChecked(true);
            bothHelperText.setVisibility(View.GONE);
            speciesNameDisplayContainer.setVisibility(View.GONE);
        }
        else if (primaryNameDisplaySetting.equals(getActivity().getString(R.string.scientific))) {
            radSciName.setChecked(true);
            bothHelperText.setVisibility(View.GONE);
            speciesNameDisplayContainer.setVisibility(View.GONE);
        }
        else {
            speciesNameDisplayContainer.setVisibility(View.VISIBLE);
            radBothName.setChecked(true);
            bothHelperText.setVisibility(View.VISIBLE);

            // Only an exact match with common picks position 0; any other alternate value selects
            // scientific.
            if (alternateNamePreference.equals(getActivity().getString(R.string.common))) {
                nameDisplaySpinner.setSelection(0);
            }
            else {
                nameDisplaySpinner.setSelection(1);
            }
        }

        // Each choice saves the matching string, and the secondary-name row and helper text are
        // shown only for both.
        commonNameRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.common_name_selection) {
                    Utils.updateStringPrefs(R.string.preference_species_display_name, getString(R.string.common), getActivity());
                    bothHelperText.setVisibility(View.GONE);
                    speciesNameDisplayContainer.setVisibility(View.GONE);
                }
                else if (checkedId == R.id.scientific_name_selection) {
                    Utils.updateStringPrefs(R.string.preference_species_display_name, getString(R.string.scientific), getActivity());
                    bothHelperText.setVisibility(View.GONE);
                    speciesNameDisplayContainer.setVisibility(View.GONE);
                }
                else {
                    //both
                    Utils.updateStringPrefs(R.string.preference_species_display_name, getString(R.string.both), getActivity());
                    bothHelperText.setVisibility(View.VISIBLE);
                    speciesNameDisplayContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        //secondary name display setting
        nameDisplaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position maps straight to the order of speciesNames, so reordering that list
                // would swap what is saved.
                if (position == 0) {
                    Utils.updateStringPrefs(R.string.preference_species_display_name_alternate, getString(R.string.common), getActivity());
                }
                else {
                    Utils.updateStringPrefs(R.string.preference_species_display_name_alternate, getString(R.string.scientific), getActivity());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // nothing
            }
        });

        subspeciesSwitch = dialogView.findViewById(R.id.subspeciesSwitch);
        subspeciesExtraText = dialogView.findViewById(R.id.subspecies_extra_text);
        // The stored value is applied first and updateSubspeciesSwitch may then override it; the
        // listener is attached only afterwards, so neither step fires it.
        subspeciesSwitch.setChecked(showSubspecies);
        updateSubspeciesSwitch();

        subspeciesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the preference changes here; showSubspecies and the locked state are left
                // as they were.
                Utils.updateBooleanPrefs(R.string.preference_show_sub_species, isChecked, getActivity());
            }
        });


        final RadioGroup distanceRadioGroup = (RadioGroup) dialogView.findViewById(R.id.distanceRadioGroup);
        final RadioButton milesSelection = (RadioButton) dialogView.findViewById(R.id.milesSelection);
        final RadioButton kmSelection = (RadioButton) dialogView.findViewById(R.id.kmSelection);
        // Anything other than the miles string, km included, selects kilometres.
        if (currentDistanceSetting.equals(getActivity().getString(R.string.miles))) {
            milesSelection.setChecked(true);
        }
        else {
            kmSelection.setChecked(true);
        }

        distanceRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.milesSelection) {
                    Utils.updateStringPrefs(R.string.preference_units_distance, getString(R.string.miles), getActivity());
                }
                else {
                    Utils.updateStringPrefs(R.string.preference_units_distance, getString(R.string.km), getActivity());
                }
            }
        });

        MaterialButton gotoSettingsButton = (MaterialButton) dialogView.findViewById(R.id.reduced_settings_button);
        gotoSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //move on to the welcome fragment
                ((PackWelcomeActivity) getActivity()).showWelcomeFragment();
            }
        });

        alertDialog.setContentView(dialogView);
        alertDialog.show();
        return alertDialog;
    }


    //this handles the ui for the subspecies toggle switch; if the current locale is one of the
    //override locales, the subspecies switch is turned on and cannot be toggled off
    public void updateSubspeciesSwitch(){

        // Needs onCreateDialog to have run first, since it uses the switch, text view, locale and
        // override list set there. In the locked case it also saves true, so opening the dialog
        // under such a locale turns subspecies on even if the user never touches the switch, and
        // the extra text names the locale whose corrected common-names entry is used.
        if (subspeciesOverRideLocales.contains(originalLocale)){

            subspeciesSwitch.setChecked(true);
            subspeciesSwitch.setClickable(false);
            subspeciesSwitch.setAlpha(0.5f);
            subspeciesExtraText.setVisibility(View.VISIBLE);
            CommonNames replacedLocaleNames =  DatabaseUtilities.correctedCommonNamesObject(originalLocale);
            String subspeciesExtraTextString = String.valueOf(getActivity().getString(R.string.subspecies_extra_text, replacedLocaleNames.name));
            subspeciesExtraText.setText(subspeciesExtraTextString);
            Utils.updateBooleanPrefs(R.string.preference_show_sub_species, true, getActivity());

        } else {

            // Unlocked case: restores the value read at dialog creation, re-enables the switch and
            // writes that value back.
            subspeciesSwitch.setChecked(showSubspecies);
            subspeciesSwitch.setClickable(true);
            subspeciesSwitch.setAlpha(1.0f);
            subspeciesExtraText.setVisibility(View.GONE);
            Utils.updateBooleanPrefs(R.string.preference_show_sub_species, showSubspecies, getActivity());
        }
    }

}

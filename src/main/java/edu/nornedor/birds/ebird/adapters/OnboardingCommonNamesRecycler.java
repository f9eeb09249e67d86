/*
 * Shows the language variants of bird common names as a single-choice list and keeps one row
 * selected. The constructor keeps a full copy of the given entries, then sortDefault rebuilds the
 * displayed list from that copy around the device locale: the exact locale match comes first,
 * other regions of the same language next, and the language-only code last. filterData and
 * sortAllAphabetically rebuild the same displayed list in other ways. lastCheckedPosition indexes
 * into whatever that list currently holds, so each rebuild has to re-derive or reset it.
 * getCheckedPositionCode reads the final choice, and sortDefault tells the dialog fragment whether
 * any entry matched.
 */
package edu.nornedor.birds.ebird.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.divider.MaterialDivider;

import edu.nornedor.birds.android.commons.util.StringUtils;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.OnboardingCommonNamesDialogFragment;
import edu.nornedor.birds.ebirdcore.models.CommonNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class OnboardingCommonNamesRecycler extends RecyclerView.Adapter<OnboardingCommonNamesRecycler.MyViewHolder> {

    /**
     * Index of the selected row in existingCommonNamesObjects, or -1 when nothing is selected; it
     * goes stale whenever that list is rebuilt, which is why the rebuilding methods set it again.
     */
    private int lastCheckedPosition = -1;
    private Activity activity;
    /**
     * The list passed to the constructor; it is sorted, cleared and refilled in place, so the
     * caller's list object changes along with the rows shown.
     */
    private List<CommonNames> existingCommonNamesObjects;
    /**
     * Full set of entries in the order they were passed in; every rebuild draws from it, so
     * filtering never loses entries.
     */
    private List<CommonNames> existingCommonNamesObjectsCopy;

    /**
     * Scratch lists filled by sortDefault and emptied by clearSortingContainers.
     */
    private List<CommonNames> nextBest;
    private List<CommonNames> remainder;
    private List<CommonNames> compiledList;
    private CommonNames best;
    private CommonNames leastBest = null;
    /**
     * Captured once at construction, so a later change to the default locale does not change which
     * row this adapter highlights or how it sorts.
     */
    private Locale deviceLocale;
    private String originalLocale;
    /**
     * Set when sortDefault finds no entry in the device language, and passed to the fragment's
     * showSearch.
     */
    private boolean noMatch = false;
    private OnboardingCommonNamesDialogFragment onboardingCommonNamesDialogFragment;

    /**
     * Orders entries by name with String.compareTo, which compares UTF-16 code units, so the order
     * is case-sensitive and uppercase ASCII letters sort before lowercase ones.
     */
    public static class CommonNameComparator implements Comparator<CommonNames> {
        @Override
        public int compare(CommonNames commonNames, CommonNames t1) {
            return (commonNames.name).compareTo( t1.name );
        }
    }

    public OnboardingCommonNamesRecycler(Activity activity,  List<CommonNames> list, String originalLocale, OnboardingCommonNamesDialogFragment onboardingCommonNamesDialogFragment) {
        this.activity = activity;
        this.onboardingCommonNamesDialogFragment = onboardingCommonNamesDialogFragment;
        existingCommonNamesObjects = list;
        // The copy is taken before the sort below, so it keeps the caller's original order.
        existingCommonNamesObjectsCopy = new ArrayList();
        existingCommonNamesObjectsCopy.addAll(existingCommonNamesObjects);
        deviceLocale = java.util.Locale.getDefault();
        this.originalLocale = originalLocale;

        nextBest = new ArrayList();
        remainder = new ArrayList();
        compiledList = new ArrayList();

        Collections.sort(existingCommonNamesObjects, new CommonNameComparator());
        // Must come after the fragment field is set, because sortDefault ends by calling the
        // fragment through showSearch.
        sortDefault();
    }

    /**
     * Selects the row whose code equals originalLocale, comparing in the "en_UK" form: any "en_GB"
     * entry is renamed first, so an originalLocale of "en_UK" matches it while "en_GB" no longer
     * does.
     */
    public void setCurrentLanguageAsChecked() {
        for(CommonNames commonNames: existingCommonNamesObjects) {
            if (commonNames.code.equals("en_GB")) {
                commonNames.code = "en_UK";
            }
            if (commonNames.code.equals(originalLocale)) {
                lastCheckedPosition = existingCommonNamesObjects.indexOf(commonNames);
            }
        }
    }

    @Override
    public OnboardingCommonNamesRecycler.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.settings_common_names_row, parent, false);
        return new OnboardingCommonNamesRecycler.MyViewHolder(itemView);
    }

    /**
     * Splits a code at its first underscore into language and country, e.g. "pt_BR" becomes
     * Locale("pt", "BR"); a code with no underscore, such as "fr", becomes a language-only Locale.
     */
    private java.util.Locale getLocaleFromCommonNameCode(String code) {
        Locale thisCodeLocale;
        if (code.contains("_")) {
            int index = code.indexOf("_");
            thisCodeLocale = new Locale(code.substring(0, index), code.substring(index + 1));
        } else {
            thisCodeLocale = new Locale(code);
        }
        return thisCodeLocale;
    }

    @Override
    public void onBindViewHolder(OnboardingCommonNamesRecycler.MyViewHolder holder, int position) {
        int adapterPosition = holder.getAdapterPosition();
        CommonNames commonNames = existingCommonNamesObjects.get(adapterPosition);

        Locale thisCodeLocale = getLocaleFromCommonNameCode(commonNames.code);
        // The title names the language in that language itself, built from the code as stored,
        // before the "en_UK" rename below.
        holder.commonNameTitle.setText(StringUtils.capitalize(thisCodeLocale.getDisplayName(thisCodeLocale)));

        // Mutates the shared entry back to "en_GB", the form Locale.toString() gives for UK
        // English, so the comparison below and later sorts see the same code.
        if (commonNames.code.equals("en_UK")) {
            commonNames.code = "en_GB";
        }

        // Only an exact match on the full device locale string is highlighted; with a device
        // locale of "pt_BR", the "pt_BR" row is marked but "pt" and "pt_PT" are not. Both branches
        // set typeface, badge and subtitle, so a rebind overwrites whatever an earlier bind left.
        if (deviceLocale.toString().equals(commonNames.code)) {
            holder.commonNameTitle.setTypeface(null, Typeface.BOLD);
            holder.commonNameBestButton.setVisibility(View.VISIBLE);
            String language = activity.getString(R.string.suggested_based_on_device_language);
            holder.commonNameSubTitle.setText(language);
        } else {
            holder.commonNameBestButton.setVisibility(View.INVISIBLE);
            // Other rows show the language's name in the device language as a subtitle.
            String thisCodeLanguage = StringUtils.capitalize(thisCodeLocale.getDisplayName(deviceLocale));
            holder.commonNameSubTitle.setText(thisCodeLanguage);
            holder.commonNameTitle.setTypeface(null, Typeface.NORMAL);
        }

        holder.dividerCommonNames.setVisibility(View.GONE);

        // Rebinding is what moves the radio check; the click handler relies on this by notifying
        // the old and new rows.
        holder.radioButton.setChecked(adapterPosition == lastCheckedPosition);
    }



    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning the position as view type gives each position its own type, so RecyclerView only
     * recycles a holder into a row at the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView commonNameTitle;
        private TextView commonNameSubTitle;
        private RadioButton radioButton;

        private LinearLayout commonNameRowContainer;
        private TextView commonNameBestButton;
        private MaterialDivider dividerCommonNames;

        public MyViewHolder(View view) {
            super(view);
            radioButton = view.findViewById(R.id.radio_button);
            commonNameTitle = view.findViewById(R.id.commonNameTitle);
            commonNameSubTitle = view.findViewById(R.id.commonNameSubTitle);
            commonNameBestButton = view.findViewById(R.id.commonNameBestButton);
            commonNameRowContainer = view.findViewById(R.id.commonNameRowContainer);
            dividerCommonNames = view.findViewById(R.id.dividerCommonNames);
            // The whole row is the click target; the radio button's checked state is set from
            // lastCheckedPosition during binding.
            commonNameRowContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonNames commonNames = existingCommonNamesObjects.get(getAdapterPosition());
                    int copyOfLastCheckedPosition = lastCheckedPosition;
                    // Selecting a row stores its current adapter position; tapping the row that is
                    // already selected leaves the selection as it was.
                    lastCheckedPosition = getAdapterPosition();
                    int copyPosition = lastCheckedPosition;
                    if (copyOfLastCheckedPosition != copyPosition) {
                        lastCheckedPosition = copyPosition;
                        radioButton.isActivated();
                    } else {
                        lastCheckedPosition = copyOfLastCheckedPosition;
                    }
                    // Rebinding both the previous and the new row unchecks the old radio button
                    // and checks the new one.
                    notifyItemChanged(copyOfLastCheckedPosition);
                    notifyItemChanged(lastCheckedPosition);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return existingCommonNamesObjects.size();
    }




    //  Sort method
    public void clearSortingContainers() {
        best = null;
        leastBest = null;
        nextBest.clear();
        remainder.clear();
        compiledList.clear();
    }

    public void sortDefault() {
        // The selected entry is captured before the list is cleared, because afterwards
        // lastCheckedPosition no longer refers to it.
        CommonNames checked = getCheckedItem();
        clearSortingContainers();
        existingCommonNamesObjects.clear();
        String languageFromLocale;

        // Takes the language part of the device locale, e.g. "pt" from "pt_BR"; a locale string
        // without a region is used whole.
        if (deviceLocale.toString().contains("_")) {
            int index = deviceLocale.toString().indexOf("_");
            languageFromLocale = deviceLocale.toString().substring(0, index);
        } else {
            languageFromLocale = deviceLocale.toString();
        }

        //Categorize
        for(CommonNames commonNames: existingCommonNamesObjectsCopy) {
            if (commonNames.code.equals("en_UK")) {
                commonNames.code = "en_GB";
            }
            if (commonNames.code.equals(deviceLocale.toString())) {
                best = commonNames;
            } else if (commonNames.code.startsWith(languageFromLocale)) {
                nextBest.add(commonNames);
            } else {
                remainder.add(commonNames);
            }
        }

        // Move the language-only entry (no region) to the end
        boolean containsNoRegion = false;
        // A two-character code counts as the language-only entry, and if several are present the
        // last one found is moved. With device "pt_BR", nextBest ["pt", "pt_PT"] becomes ["pt_PT",
        // "pt"], so the final list is pt_BR, pt_PT, pt.
        for (CommonNames commonNames: nextBest) {
            if (commonNames.code.length() == 2) {
                leastBest = commonNames;
                containsNoRegion = true;
            }
        }
        if (containsNoRegion) {
            nextBest.remove(leastBest);
            nextBest.add(leastBest);
        }

        if (best != null) {
            compiledList.add(best);
        }
        if (nextBest.size() > 0) {
            compiledList.addAll(nextBest);
        }

        existingCommonNamesObjects.addAll(compiledList);

        if (best != null) {
            // The exact match is always first, so it becomes the default selection. Without a
            // match, the earlier selected language is kept if it is still listed.
            lastCheckedPosition = 0;
        }

        // When the device language matches nothing, the full list is shown in its original order
        // and noMatch reaches the fragment as true.
        if (existingCommonNamesObjects.size() == 0) {
            noMatch = true;
            existingCommonNamesObjects.addAll(existingCommonNamesObjectsCopy);
        }
        // indexOf returns -1 when the earlier selection is absent from the rebuilt list, leaving
        // nothing checked.
        if (best == null) {
            lastCheckedPosition = checked == null ? -1 : existingCommonNamesObjects.indexOf(checked);
        }

        showSearch();

        notifyDataSetChanged();
    }

    private void showSearch() {
        onboardingCommonNamesDialogFragment.showSearch(noMatch);
    }

    /**
     * Returns null when nothing is selected or the stored position lies outside the current list;
     * callers treat null as no selection.
     */
    private CommonNames getCheckedItem() {
        if (lastCheckedPosition < 0 || lastCheckedPosition >= existingCommonNamesObjects.size()) {
            return null;
        }
        return existingCommonNamesObjects.get(lastCheckedPosition);
    }

    /**
     * Shows every entry sorted by name and drops the selection, unlike sortDefault and filterData,
     * which try to keep it. It leaves the fragment's search state as it was.
     */
    public void sortAllAphabetically() {
        clearSortingContainers();
        existingCommonNamesObjects.clear();

        existingCommonNamesObjects.addAll(existingCommonNamesObjectsCopy);
        Collections.sort(existingCommonNamesObjects, new CommonNameComparator());
        lastCheckedPosition = -1;
        notifyDataSetChanged();
    }

    //  Search method
    public void filterData(String query) {
        // Matching is a case-insensitive substring test on the name, lowercased with the current
        // default locale, so "ENG" keeps any entry whose lowercased name contains "eng". An empty
        // query restores all entries in their original order.
        query = query.toLowerCase(Locale.getDefault());
        CommonNames checked = getCheckedItem();
        existingCommonNamesObjects.clear();
        if (query.length() == 0) {
            existingCommonNamesObjects.addAll(existingCommonNamesObjectsCopy);
        } else {
            for (CommonNames commonNames : existingCommonNamesObjectsCopy) {
                if (query.length() != 0 && commonNames.name.toLowerCase(Locale.getDefault()).contains(query)) {
                    existingCommonNamesObjects.add(commonNames);
                }
            }
        }
        // The selection follows the entry, not the position: if the entry survived the filter it
        // stays checked at its new index, otherwise the selection becomes -1.
        lastCheckedPosition = checked == null ? -1 : existingCommonNamesObjects.indexOf(checked);
        notifyDataSetChanged();
    }

    /**
     * Falls back to "en_US" when nothing is selected or the position is out of range, since
     * List.get throws IndexOutOfBoundsException for -1 as well as for a stale index. The returned
     * code is in whichever of the "en_GB" or "en_UK" forms the entry last received.
     */
    public String getCheckedPositionCode() {
        String checkedLocaleCode = "en_US";
        try {
            checkedLocaleCode = existingCommonNamesObjects.get(lastCheckedPosition).code;
        } catch (IndexOutOfBoundsException e) {
            checkedLocaleCode = "en_US";
        }
        return checkedLocaleCode;
    }
}

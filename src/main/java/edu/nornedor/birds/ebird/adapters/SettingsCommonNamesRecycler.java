/*
 * Orders the available common-name languages around the device locale and lets the user pick one,
 * confirming a change in a dialog before passing it to the settings activity. The constructor
 * sorts the caller's list by name and splits it into an exact device-locale match, other entries
 * for the device language, and the rest. It writes that order back into the same list, which then
 * backs the adapter. Binding bolds and labels the exact match and draws a divider after the
 * device-language group. The click handler and its dialog buttons share lastCheckedPosition to
 * move or restore the radio selection.
 */
package edu.nornedor.birds.ebird.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.divider.MaterialDivider;

import edu.nornedor.birds.android.commons.util.StringUtils;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.SettingsTabActivity;
import edu.nornedor.birds.ebirdcore.models.CommonNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SettingsCommonNamesRecycler extends RecyclerView.Adapter<SettingsCommonNamesRecycler.MyViewHolder> {

    /**
     * Position of the checked radio button, or -1 when no entry's code equals originalLocale.
     */
    private int lastCheckedPosition = -1;
    private Activity activity;
    private Locale deviceLocale;
    /**
     * The caller's own list. The constructor reorders it in place, and binding and clicks read it
     * by position.
     */
    List<CommonNames> existingCommonNamesObjects;

    private String originalLocale;

    private CommonNames best;
    private CommonNames leastBest;
    private List<CommonNames> nextBest;
    private List<CommonNames> remainder;
    private List<CommonNames> compiledList;

    public SettingsCommonNamesRecycler(Activity activity, List<CommonNames> existingCommonNamesObjects, String originalLocale) {
        this.activity = activity;
        this.existingCommonNamesObjects = existingCommonNamesObjects;
        this.deviceLocale = Locale.getDefault();
        this.originalLocale = originalLocale;

        nextBest = new ArrayList<>();
        remainder = new ArrayList<>();
        compiledList = new ArrayList<>();

        // Sorting first means each group built below keeps alphabetical order by name.
        Collections.sort(existingCommonNamesObjects, new CommonNameComparator());

        String deviceLanguage;
        // Takes the language part of the device locale string, so "pt_BR" gives "pt"; a string
        // without "_" is used whole.
        if (deviceLocale.toString().contains("_")) {
            int ind = deviceLocale.toString().indexOf("_");
            deviceLanguage = deviceLocale.toString().substring(0, ind);
        } else {
            deviceLanguage = deviceLocale.toString();
        }
        for (CommonNames c : this.existingCommonNamesObjects) {
            // "en_UK" is renamed to "en_GB" for matching, and the loop after the rebuild renames
            // it back. An exact device-locale match becomes best, with a later match replacing an
            // earlier one. Any other code starting with the device language goes to nextBest.
            if (c.code.equals("en_UK")) c.code = "en_GB";
            if (c.code.equals(deviceLocale.toString())) {
                best = c;
            } else if (c.code.startsWith(deviceLanguage)) {
                nextBest.add(c);
            } else {
                remainder.add(c);
            }
        }

        // The language-only entry (e.g. "en") goes after the regional variants
        boolean gotLeastBest = false;
        // When several two-character codes are present, the last one found is the one moved to the
        // end.
        for (CommonNames c : nextBest) {
            if (c.code.length() == 2) {
                leastBest = c;
                gotLeastBest = true;
            }
        }
        if (gotLeastBest) {
            nextBest.remove(leastBest);
            nextBest.add(leastBest);
        }

        for (CommonNames c : nextBest) {
        }

        for (CommonNames c : remainder) {
        }

        // Example: device locale en_US with codes en_US, en, en_GB and fr gives the order en_US,
        // en_GB, en, fr, with en_GB renamed back to en_UK.
        if (best != null) compiledList.add(best);
        if (nextBest.size() > 0) compiledList.addAll(nextBest);
        if (remainder.size() > 0) compiledList.addAll(remainder);
        // Clearing and refilling the caller's list changes it outside the adapter as well; from
        // here on its indices are adapter positions.
        existingCommonNamesObjects.clear();
        existingCommonNamesObjects.addAll(compiledList);

        for (CommonNames c : existingCommonNamesObjects) {
            if (c.code.equals("en_GB")) c.code = "en_UK";
            // originalLocale is compared after the code is restored, so it is matched in its
            // "en_UK" form.
            if (c.code.equals(originalLocale)) {
                lastCheckedPosition = this.existingCommonNamesObjects.indexOf(c);
            }
        }

        notifyDataSetChanged();

    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private RadioButton radioButton;
        private TextView commonNameTitle;
        private TextView commonNameSubTitle;
        private TextView commonNameBestButton;
        private LinearLayout commonNameRowContainer;
        private MaterialDivider dividerCommonNames;

        public MyViewHolder(View view) {
            super(view);
            radioButton = (RadioButton) view.findViewById(R.id.radio_button);
            commonNameTitle = view.findViewById(R.id.commonNameTitle);
            commonNameSubTitle = view.findViewById(R.id.commonNameSubTitle);
            commonNameBestButton = view.findViewById(R.id.commonNameBestButton);
            commonNameRowContainer = view.findViewById(R.id.commonNameRowContainer);
            dividerCommonNames = view.findViewById(R.id.dividerCommonNames);

            commonNameRowContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped position is recorded first so the refreshes below show it checked
                    // at once. The dialog does not block, so the cancel button restores the saved
                    // previous position later.
                    final CommonNames cn = existingCommonNamesObjects.get(getAdapterPosition());
                    int copyOfLastCheckedPosition = lastCheckedPosition;
                    lastCheckedPosition = getAdapterPosition();
                    int pos = lastCheckedPosition;

                    // Check previous selection
                    if (copyOfLastCheckedPosition == pos) {
                        // Same position as previous check, we'll just re-check
                        lastCheckedPosition = copyOfLastCheckedPosition;
                    } else {
                        // A different row opens a confirmation titled with the locale's name in
                        // the device language, and nothing is applied until Change is pressed.
                        final boolean previouslyChecked = radioButton.isActivated();
                        final Locale temp = getLocaleFromCommonNameCode(cn.code);
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, R.style.MaterialAlertDialog_Rounded);
                        builder.setTitle(String.format(activity.getString(R.string.change_language_to), StringUtils.capitalize(temp.getDisplayName(deviceLocale))))
                            .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Cancel moves the check back to the previous row and
                                    // refreshes both the tapped row and the restored one.
                                    lastCheckedPosition = copyOfLastCheckedPosition;
                                    notifyItemChanged(getAdapterPosition());
                                    notifyItemChanged(lastCheckedPosition);
                                }
                            })
                            .setPositiveButton(activity.getString(R.string.change), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Change hands the chosen entry to updateTaxonomyNow, which
                                    // needs the activity to be a SettingsTabActivity.
                                    // lastCheckedPosition keeps the new row.
                                    dialog.dismiss();
                                    ((SettingsTabActivity)activity).updateTaxonomyNow(cn);
                                }
                            });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                    // These run right after show(), before any button is pressed, so the radio
                    // moves to the tapped row while the dialog is open. Tapping the already
                    // checked row just rebinds it.
                    notifyItemChanged(copyOfLastCheckedPosition);
                    notifyItemChanged(lastCheckedPosition);

                }
            });
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.settings_common_names_row, parent, false);
        return new MyViewHolder(itemView);
    }

    /**
     * Splits a code at its first "_" into language and country, so "pt_BR" gives Locale("pt",
     * "BR") and "de" gives a language-only Locale.
     */
    private Locale getLocaleFromCommonNameCode(String code) {
        if (code.contains("_")) {
            int ind = code.indexOf("_");
            return new Locale(code.substring(0,ind), code.substring(ind + 1));
        } else {
            return new Locale(code);
        }
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        int pos = holder.getAdapterPosition();
        final CommonNames commonNames = existingCommonNamesObjects.get(pos);

        final Locale commonNameLocale = getLocaleFromCommonNameCode(commonNames.code);
        // The title is the language's name in that language itself, while the subtitle below uses
        // the device language.
        holder.commonNameTitle.setText(StringUtils.capitalize(commonNameLocale.getDisplayName(commonNameLocale)));

        // "en_UK" is compared as "en_GB" here; the list item keeps its own code.
        String compareCode = commonNames.code;
        if (compareCode.equals("en_UK")) compareCode = "en_GB";

        // A device-locale match marks the suggested row with a bold title, the best button and an
        // explanatory subtitle. Other rows use INVISIBLE rather than GONE, so the button's space
        // is kept.
        if (deviceLocale.toString().equals(compareCode)) {
            holder.commonNameTitle.setTypeface(null, Typeface.BOLD);
            holder.commonNameBestButton.setVisibility(View.VISIBLE);
            holder.commonNameSubTitle.setText(activity.getString(R.string.suggested_based_on_device_language));
        } else {
            holder.commonNameTitle.setTypeface(null, Typeface.NORMAL);
            holder.commonNameBestButton.setVisibility(View.INVISIBLE);
            holder.commonNameSubTitle.setText(StringUtils.capitalize(commonNameLocale.getDisplayName(deviceLocale)));
        }

        // count is the size of the device-language group (best plus nextBest), and the divider
        // shows under its last row. For example, best plus two nextBest entries puts it on
        // position 2. With no such entries the divider is left unchanged.
        int count = nextBest.size();
        if (best != null) count++;
        if (count > 0) {
            if (pos == count -1) {
                holder.dividerCommonNames.setVisibility(View.VISIBLE);
            } else {
                holder.dividerCommonNames.setVisibility(View.GONE);
            }
        }

        // Only the row at lastCheckedPosition is checked, so rebinding any other row clears it.
        holder.radioButton.setChecked(pos == lastCheckedPosition);

    }

    @Override
    public int getItemCount() {
        return existingCommonNamesObjects.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is reused only for the same position.
        return position;
    }

    public class CommonNameComparator implements Comparator<CommonNames> {
        @Override
        public int compare(CommonNames lhs, CommonNames rhs) {
            // Orders by name with case-sensitive String comparison, and a null name would throw.
            return lhs.name.compareTo(rhs.name);
        }

    }
}

/*
 * Backs a RecyclerView list of the species for one hotspot. Each row shows the species name,
 * frequency, exotic, target and rare markers, when it was last reported and by whom, and an
 * optional yearly bar chart; label rows separate bins 3 to 6. The displayed list, speciesList, is
 * refilled from two snapshots taken in the constructor: every species, and the target subset.
 * filterList and filterOnTargetsOnly apply the likely/seen and target choices and then re-sort
 * through sortBySortOption, which strips the old label rows and inserts new ones. filterData runs
 * a text search over the full snapshot, and onBindViewHolder reads the displayed list, buckets and
 * the saved name preference.
 */
package edu.nornedor.birds.ebird.adapters.explore;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Magnifier;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import edu.nornedor.birds.android.commons.util.StringUtils;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.barchart.BarchartFrequencyDataAdapter;
import edu.nornedor.birds.ebird.barchart.YearBarchartView;
import edu.nornedor.birds.ebird.comparators.explore.ExoticsBinComparatorDateDescending;
import edu.nornedor.birds.ebird.comparators.explore.ExoticsBinComparatorTaxonomy;
import edu.nornedor.birds.ebird.fragments.explore.ExploreHotspotDetailFragment;
import edu.nornedor.birds.ebird.models.LocalisedSpeciesDataObject;
import edu.nornedor.birds.ebird.util.ExploreUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class ExploreSingleHotspotSpeciesListAdapterRecycler extends RecyclerView.Adapter<ExploreSingleHotspotSpeciesListAdapterRecycler.MyViewHolder> {

    /**
     * Rows currently shown, label rows included. The filter methods clear and refill it in place,
     * and sortBySortOption reassigns it to whatever ExploreUtils.removeAllHeadersFromList returns.
     */
    private List<LocalisedSpeciesDataObject> speciesList;
    /**
     * Despite its name, this holds every species passed to the constructor. It is copied before
     * the first sort and never changed afterwards, and filterList and filterData rebuild the
     * displayed list from it.
     */
    private List<LocalisedSpeciesDataObject> filteredSpeciesList;
    /**
     * Species from the same snapshot whose target flag is set. It is the source whenever only
     * targets are shown.
     */
    private List<LocalisedSpeciesDataObject> targetSpeciesList;
    /**
     * Captured once at construction. Every "days ago" label is counted from this instant, not from
     * the moment a row is bound.
     */
    private Calendar now;

    private Drawable ic_naturalized;
    private Drawable ic_provisional;
    private Drawable ic_escapee;
    private Drawable ic_space;

    /**
     * Maps a species code to the frequency values drawn in that species' bar chart. A species with
     * no entry shows the alternative text instead.
     */
    private TreeMap<String, ArrayList> buckets;

    /**
     * Set to the construction time and handed to every chart adapter created in onBindViewHolder.
     */
    private Date mBarchartDate;

    private FragmentActivity context;
    private SimpleDateFormat sdf;

    /**
     * The sort last applied. Only options 0, 1 and 2 change it, and the filter methods re-sort
     * with it.
     */
    public int sortOption = 0;
    private SimpleDateFormat lifeListDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private ExploreHotspotDetailFragment frag;
    /**
     * Saved display-name choice. onBindViewHolder compares it with R.string.both and
     * R.string.common; any other value shows the scientific name.
     */
    private String commonOrScientific;

    int radius;
    /**
     * Reporting window in days. A sighting inside it is labelled "x days ago"; an older or future
     * one is labelled "more than x days ago".
     */
    int days;
    public int filterOption;
    /**
     * Loaded from preferences at construction. filterList and filterOnTargetsOnly take their own
     * flag and do not write this field.
     */
    public boolean targetsOnly;


    public ExploreSingleHotspotSpeciesListAdapterRecycler(ExploreHotspotDetailFragment frag, FragmentActivity context, List<LocalisedSpeciesDataObject> speciesList, int radius, int days,
                                                        int filterOption, TreeMap<String, ArrayList> buckets) {
        this.frag = frag;
        this.speciesList = speciesList;
        this.context = context;
        mBarchartDate = new Date();
        sdf = new SimpleDateFormat("dd MMM");

        // build filtered lists for fast filtering on target species
        this.filteredSpeciesList = new ArrayList<>();
        // This snapshot keeps the caller's order, because it is taken before sortBySortOption
        // runs, so an empty search restores that order.
        filteredSpeciesList.addAll(this.speciesList);

        this.targetSpeciesList = new ArrayList<>();
        for (LocalisedSpeciesDataObject o : this.filteredSpeciesList) {
            if (o.target) {
                this.targetSpeciesList.add(o);
            }
        }

        sortBySortOption(0);

        // if there's no existing value for this preference, use common names
        commonOrScientific = Utilities.getPrefs(context).getString(context.getString(R.string.preference_species_display_name), context.getString(R.string.common));

        now = Calendar.getInstance();

        this.radius = radius;
        this.days = days;

        this.filterOption = filterOption;
        targetsOnly = Utilities.getPrefs(context).getBoolean("edu.nornedor.birds.explore_targets_boolean", false);


        if (targetsOnly) {
            filterOnTargetsOnly(true);
        }

        // This runs even after filterOnTargetsOnly has run, and it clears and rebuilds the list
        // again. The first rows shown are therefore what filterOption selects from the targets or
        // from all species, sorted with option 0 and with label rows inserted.
        filterList(filterOption, targetsOnly);

        // Read only in onBindViewHolder, where a missing entry simply hides that species' chart.
        this.buckets = buckets;

        // Loaded once and shared by every row. ic_space is the image put into an icon view
        // whenever that view is hidden.
        ic_naturalized = context.getResources().getDrawable(R.drawable.ic_naturalized, null);
        ic_provisional = context.getResources().getDrawable(R.drawable.ic_provisional, null);
        ic_escapee = context.getResources().getDrawable(R.drawable.ic_escapee, null);
        ic_space = context.getResources().getDrawable(R.drawable.ic_space, null);
    }

    /**
     * Looks up each row's child views once per inflated row, so that rebinding a recycled row
     * needs no further findViewById calls.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView speciesName;
        public TextView sciName;
        public TextView lastSeenValue;
        public TextView lastSeenBy;
        public ImageView targetSymbol;
        public ImageView rareSymbol;
        public ImageView freqSymbol;
        public ImageView exoticSymbol;
        private LinearLayout exploreSpeciesNameText;
        private LinearLayout lastSeenObserverContainer;
        private LinearLayout speciesItemContainer;

        public YearBarchartView barchart;
        public TextView barchartAltTextView;

        public MyViewHolder(View view) {
            super(view);
            speciesName = (TextView) view.findViewById(R.id.commName);
            sciName = (TextView) view.findViewById(R.id.sciName);

            lastSeenValue = view.findViewById(R.id.lastSeenValue);
            lastSeenBy = view.findViewById(R.id.lastSeenBy);

            barchart = view.findViewById(R.id.barchart);
            barchartAltTextView = view.findViewById(R.id.barchartAltTextView);

            targetSymbol = view.findViewById(R.id.targetSymbol);
            freqSymbol = view.findViewById(R.id.freqIcon);
            exoticSymbol = view.findViewById(R.id.exoticIcon);
            rareSymbol = view.findViewById(R.id.rareSymbol);
            exploreSpeciesNameText = view.findViewById(R.id.explore_species_names_text);
            lastSeenObserverContainer = view.findViewById(R.id.last_seen_observer_container);
            speciesItemContainer = view.findViewById(R.id.speciesItemContainer);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.explore_species_detail_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Label rows and species share one index space in speciesList, so the position may land on
        // a label row created by addHeaders.
        final LocalisedSpeciesDataObject species = speciesList.get(holder.getAdapterPosition());

        // Holders are recycled between label rows and species rows. Each branch therefore resets
        // the caps, text size, typeface, colour and visibility that the other branch changes.
        if (!species.header) {
            // Example: a bin value of 0 gives the rare icon, a value from 1 to 3 (or a negative
            // value) gives the uncommon icon, and 4 or more shows no icon.
            boolean showFreq = species.currentPeriodBinValue <= 3;
            int freq;
            if (species.currentPeriodBinValue == 0) {
                freq = R.drawable.ic_freq_rare;
            } else {
                freq = R.drawable.ic_freq_uncommon;
            }

            // "Both" shows the common name in bold with the scientific name on a second line.
            // "Common" shows only the common name in bold. Any other value shows the scientific
            // name in bold italic on the main line.
            if (commonOrScientific.equals(context.getString(R.string.both))) {
                holder.speciesName.setText(species.speciesName);
                holder.sciName.setText(species.sciName);
                holder.sciName.setVisibility(View.VISIBLE);
                holder.speciesName.setTypeface(holder.speciesName.getTypeface(), Typeface.BOLD);
            } else {
                if (commonOrScientific.equals(context.getString(R.string.common))) {
                    holder.speciesName.setText(species.speciesName);
                    holder.sciName.setVisibility(View.GONE);
                    holder.speciesName.setTypeface(holder.speciesName.getTypeface(), Typeface.BOLD);
                } else {
                    holder.speciesName.setText(species.sciName);
                    holder.sciName.setVisibility(View.GONE);
                    holder.speciesName.setTypeface(holder.speciesName.getTypeface(), Typeface.BOLD_ITALIC);
                }
            }
            // Undoes the all-caps, 12sp size and weak colour a label row may have left on this
            // recycled view.
            holder.speciesName.setAllCaps(false);
            holder.speciesName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.speciesName.setTextColor(ContextCompat.getColor(context, R.color.base_color_text_default));
            if (showFreq) {
                holder.freqSymbol.setVisibility(View.VISIBLE);
                holder.freqSymbol.setImageDrawable(context.getDrawable(freq));
            } else {
                holder.freqSymbol.setVisibility(View.GONE);
                holder.freqSymbol.setImageDrawable(ic_space);
            }

            // Categories N, P and X each have their own icon; any other category hides the icon
            // view.
            if (species.getExoticCategory().equals("N")) {
                holder.exoticSymbol.setVisibility(View.VISIBLE);
                holder.exoticSymbol.setImageDrawable(ic_naturalized);
            } else if (species.getExoticCategory().equals("P")) {
                holder.exoticSymbol.setVisibility(View.VISIBLE);
                holder.exoticSymbol.setImageDrawable(ic_provisional);
            } else if (species.getExoticCategory().equals("X")) {
                holder.exoticSymbol.setVisibility(View.VISIBLE);
                holder.exoticSymbol.setImageDrawable(ic_escapee);
            } else {
                holder.exoticSymbol.setVisibility(View.GONE);
                holder.exoticSymbol.setImageDrawable(ic_space);
            }


            // dates
            holder.lastSeenValue.setVisibility(View.VISIBLE);
            holder.lastSeenBy.setVisibility(View.VISIBLE);

            // A null observer is treated as no report inside the window. The value then reads "not
            // reported" and the second line names the window.
            if (species.observer != null) {
                holder.lastSeenValue.setText(sdf.format(species.obsDt));
                Calendar obsCal = Calendar.getInstance();
                obsCal.setTime(species.obsDt);

                // Example with days = 7: 0 gives "Today" and the observer, 1 uses the singular "x
                // day ago" string, 3 gives "3 days ago" and the observer, and 9 or a negative
                // count gives "more than 7 days ago" with the observer cleared.
                int daysAgo = ExploreUtils.daysApart(now, obsCal);

                if (daysAgo == 0) {
                    holder.lastSeenValue.setText(String.format(StringUtils.capitalize(context.getString(R.string.today))));
                    holder.lastSeenBy.setText(species.observer);
                } else if (daysAgo > 0 && daysAgo <= days) {
                    if (daysAgo > 1) {
                        holder.lastSeenValue.setText(String.format(context.getString(R.string.x_days_ago), daysAgo));
                    } else {
                        holder.lastSeenValue.setText(String.format(context.getString(R.string.x_day_ago), daysAgo));
                    }
                    holder.lastSeenBy.setText(species.observer);
                } else {
                    // The singular or plural string is chosen from the window length, not from
                    // daysAgo.
                    if (days > 1) {
                        holder.lastSeenValue.setText(String.format(context.getString(R.string.more_than_x_days_ago), days));
                    } else {
                        holder.lastSeenValue.setText(String.format(context.getString(R.string.more_than_x_day_ago), days));
                    }
                    holder.lastSeenBy.setText("");
                }
            } else {
                if (days > 1) {
                    holder.lastSeenBy.setText(String.format(context.getString(R.string.last_x_days), days));
                } else {
                    holder.lastSeenBy.setText(context.getString(R.string.last_day));
                }
                holder.lastSeenValue.setText(R.string.not_reported);
            }

            // barchart data
            ArrayList<Float> obs = buckets.get(species.speciesCode);
            // The chart is shown only when the species has a bucket entry and a chart date is set;
            // otherwise the alternative text is shown in its place.
            if (obs != null && mBarchartDate != null) {
                Float[] o = obs.toArray(new Float[obs.size()]);
                BarchartFrequencyDataAdapter adapter = new BarchartFrequencyDataAdapter(o, mBarchartDate);
                holder.barchart.setAdapter(adapter);
                holder.barchart.setVisibility(View.VISIBLE);
                // Magnifier needs API 28 and setZoom needs API 29. Below API 28 this method
                // attaches no touch listener to the chart.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Each bind creates a new magnifier and a new listener, replacing any listener
                    // the recycled holder had.
                    final Magnifier magnifier = new Magnifier(holder.barchart);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        magnifier.setZoom(2f);
                    }
                    holder.barchart.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            final int[] viewPosition = new int[2];
                            switch (event.getActionMasked()){
                                case MotionEvent.ACTION_DOWN:
                                case MotionEvent.ACTION_MOVE:
                                    v.getLocationOnScreen(viewPosition);
                                    // Raw screen coordinates minus the view's screen origin give a
                                    // point inside the view. Example: a touch at (300, 800) on a
                                    // view placed at (100, 700) shows the magnifier at (200, 100).
                                    magnifier.show(event.getRawX() - viewPosition[0], event.getRawY() - viewPosition[1]);
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    magnifier.dismiss();
                                    break;
                            }
                            // Returning true consumes every event, so the chart receives the whole
                            // gesture, including the MOVE and UP events that move and dismiss the
                            // magnifier.
                            return true;
                        }
                    });
                }
                holder.barchartAltTextView.setVisibility(View.GONE);
            } else {
                holder.barchart.setVisibility(View.GONE);
                holder.barchartAltTextView.setVisibility(View.VISIBLE);
            }

            // target and rare symbols
            if (species.target) {
                holder.targetSymbol.setVisibility(View.VISIBLE);
            } else {
                holder.targetSymbol.setVisibility(View.GONE);
            }

            if (species.rare) {
                holder.rareSymbol.setVisibility(View.VISIBLE);
            } else {
                holder.rareSymbol.setVisibility(View.GONE);
            }
        } else {
            // A label row takes its text from the speciesName of the object ExploreUtils built for
            // it.
            holder.speciesName.setText(species.speciesName);
            holder.speciesName.setAllCaps(true);

            holder.sciName.setVisibility(View.GONE);
            holder.barchart.setVisibility(View.GONE);
            holder.barchartAltTextView.setVisibility(View.GONE);
            holder.targetSymbol.setVisibility(View.GONE);
            holder.rareSymbol.setVisibility(View.GONE);
            holder.freqSymbol.setVisibility(View.GONE);
            holder.exoticSymbol.setVisibility(View.GONE);
            holder.lastSeenValue.setVisibility(View.GONE);
            holder.lastSeenBy.setVisibility(View.GONE);

            holder.speciesName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.speciesName.setTypeface(Typeface.create(holder.speciesName.getTypeface(), Typeface.NORMAL));
            holder.speciesName.setTextColor(ContextCompat.getColor(context, R.color.base_color_text_weak));
        }
    }

    @Override
    public int getItemCount() {
        return speciesList.size();
    }

    /**
     * Returns the index of the first item whose bin order matches one of ints. It returns -1 when
     * there is no match.
     */
    private int findBinLocationsForHeaders(int[] ints){
        // The whole list is scanned, but only the first matching index is kept, so each call takes
        // list size times ints length steps.
        int headerPosition = -1;
        for (int i=0; i<speciesList.size(); i++){
            LocalisedSpeciesDataObject speciesDataObject = speciesList.get(i);
            for (int j : ints) {
                if (speciesDataObject.getBinOrder() == j){
                    if (headerPosition == -1) {
                        headerPosition = i;
                    }
                }
            }
        }
        return headerPosition;
    }

    // inserts a section header before the first species of bins 3 to 6
    private void addHeaders(){
        // Each position is looked up again just before inserting, because every inserted label row
        // shifts the later rows down by one. If the positions were computed once up front, the
        // later labels would land one row too high. When each bin's species sit together, the
        // label ends up above the whole group.
        if (findBinLocationsForHeaders(new int[]{3}) >= 0){
            speciesList.add(findBinLocationsForHeaders(new int[]{3}), ExploreUtils.getFakeLocalisedSpeciesDataObject(context.getString(R.string.escapee_not_counted)));
        }
        if (findBinLocationsForHeaders(new int[]{4}) >= 0){
            speciesList.add(findBinLocationsForHeaders(new int[]{4}), ExploreUtils.getFakeLocalisedSpeciesDataObject(context.getString(R.string.undescribed_not_counted)));
        }
        if (findBinLocationsForHeaders(new int[]{5}) >= 0){
            speciesList.add(findBinLocationsForHeaders(new int[]{5}), ExploreUtils.getFakeLocalisedSpeciesDataObject(context.getString(R.string.hybrid_not_counted)));
        }
        if (findBinLocationsForHeaders(new int[]{6}) >= 0){
            speciesList.add(findBinLocationsForHeaders(new int[]{6}), ExploreUtils.getFakeLocalisedSpeciesDataObject(context.getString(R.string.additional_taxa_not_counted)));
        }
        notifyDataSetChanged();
    }

    public void sortBySortOption(int sortBy) {

        // Old label rows are removed first, so they are not sorted in among the species and
        // addHeaders does not insert them a second time.
        speciesList = ExploreUtils.removeAllHeadersFromList(speciesList);

        // Any other value leaves both the order and sortOption unchanged, but the label rows are
        // still inserted again below.
        switch (sortBy) {
            case 0:
                sortOption = 0;
                Collections.sort(speciesList, new ExoticsBinComparatorTaxonomy());
                break;
            case 1:
                sortOption = 1;
                Collections.sort(speciesList, new ExoticsBinComparatorDateDescending());
                break;
            case 2:
                sortOption = 2;
                Collections.sort(speciesList, new ExoticsBinComparatorMostLikely());
                break;
        }
        addHeaders();
        notifyDataSetChanged();
    }

    public void filterList(int filterBy, boolean targetsOnly) {

        // Only the filter choice is stored; the targetsOnly argument affects this call alone.
        filterOption = filterBy;

        speciesList.clear();
        // 0 keeps every species, 1 keeps those marked likely, and 2 keeps those marked seen. Any
        // other filterBy value leaves the list empty.
        if (targetsOnly) {
            switch (filterBy) {
                case 0:
                    speciesList.addAll(targetSpeciesList);
                    break;
                case 1:
                    for (LocalisedSpeciesDataObject o : targetSpeciesList) {
                        if (o.likely) {
                            speciesList.add(o);
                        }
                    }
                    break;
                case 2:
                    for (LocalisedSpeciesDataObject o : targetSpeciesList) {
                        if (o.seen) {
                            speciesList.add(o);
                        }
                    }
                    break;
            }
        } else {
            switch (filterBy) {
                case 0:
                    speciesList.addAll(filteredSpeciesList);
                    break;
                case 1:
                    for (LocalisedSpeciesDataObject o : filteredSpeciesList) {
                        if (o.likely) {
                            speciesList.add(o);
                        }
                    }
                    break;
                case 2:
                    for (LocalisedSpeciesDataObject o : filteredSpeciesList) {
                        if (o.seen) {
                            speciesList.add(o);
                        }
                    }
                    break;
            }
        }
        // Re-sorting with the last sort also puts the label rows back for the new set of species.
        sortBySortOption(sortOption);
    }

    /**
     * The search always covers the full snapshot, whatever filter or target mode is active. Its
     * results keep snapshot order and get no label rows.
     */
    public void filterData(String query) {
        query = query.toLowerCase(Locale.getDefault());
        speciesList.clear();
        if (query.length() == 0) {
            speciesList.addAll(filteredSpeciesList);
        } else {
            for (LocalisedSpeciesDataObject species : filteredSpeciesList) {

                // A species that matches a name is added once and its codes are not checked.
                if (query.length() != 0 && ((species.speciesName.toLowerCase(Locale.getDefault()).contains(query)) ||
                        (species.sciName.toLowerCase(Locale.getDefault()).contains(query)))) {
                    speciesList.add(species);
                    continue;
                }

                // The query is lowercased but the codes are not, and the test is a prefix match.
                // Example: "amr" matches code "amro", but neither "AMRO" nor "mro" match it.
                for (String code : species.codeList) {
                    if (code.startsWith(query)) {
                        speciesList.add(species);
                        break;
                    }
                }
            }
        }
        // No match tells the fragment to show its expand-search fields; any match hides them.
        if (speciesList.size() == 0) {
            frag.showExpandSearchFields(true);
        } else {
            frag.showExpandSearchFields(false);
        }
        this.notifyDataSetChanged();
    }

    /**
     * When true, the list is rebuilt from the targets without applying filterOption. The target
     * check repeats the one used to build targetSpeciesList, so every entry passes. When false,
     * the call goes to filterList with the current filterOption.
     */
    public void filterOnTargetsOnly(boolean targetsOnly) {
        if (targetsOnly) {
            speciesList.clear();
            for (LocalisedSpeciesDataObject o: targetSpeciesList) {
                if (o.target) {
                    speciesList.add(o);
                }
            }
            sortBySortOption(sortOption);
        } else {
            filterList(filterOption, targetsOnly);
        }
    }

    /**
     * Returns 0 both when the code is absent and when it is found at index 0. With several
     * matches, the last one wins. In both modes the index is into the displayed list.
     */
    public int getSpeciesItemPosition(String speciesCode) {
        int position = 0;
        if (targetsOnly) {
            for (LocalisedSpeciesDataObject o : speciesList) {
                // Entries with a null code are skipped, so they can never match.
                if (o.speciesCode != null) {
                    if (o.speciesCode.equals(speciesCode)) {
                        position = speciesList.indexOf(o);
                    }
                }
            }
        } else {
            for (LocalisedSpeciesDataObject o : speciesList) {
                if (o.speciesCode != null) {
                    if (o.speciesCode.equals(speciesCode)) {
                        position = speciesList.indexOf(o);
                    }
                }
            }
        }
        return position;
    }

    /**
     * Orders species for sort option 2, within bins, by how likely each is right now.
     */
    class ExoticsBinComparatorMostLikely implements Comparator<LocalisedSpeciesDataObject> {
        @Override
        public int compare(LocalisedSpeciesDataObject o1, LocalisedSpeciesDataObject o2) {

            Integer i1;
            // Bins 0, 1 and 2 all map to 1, so they tie and mix together, while higher bins follow
            // in ascending order.
            if (o1.getBinOrder() <= 2) {
                i1 = 1;
            } else {
                i1 = o1.getBinOrder();
            }
            Integer int1 = Integer.valueOf(i1);

            Integer i2;
            if (o2.getBinOrder() > 2) {
                i2 = o2.getBinOrder();
            } else {
                i2 = 1;
            }
            Integer int2 = Integer.valueOf(i2);

            // Ties are broken by currentPeriodBinValue from high to low (o2 is compared against
            // o1), then by orderId from low to high. Example: a bin 0 species with value 5 and a
            // bin 2 species with value 8 both map to 1, so the second comes first; a bin 4 species
            // follows both whatever its value.
            int x = int1.compareTo(int2);
            if (x == 0) {
                int1 = Integer.valueOf(o2.currentPeriodBinValue);
                int2 = Integer.valueOf(o1.currentPeriodBinValue);
                x = int1.compareTo(int2);
                if (x == 0) {
                    Long long1 = Long.valueOf(o1.orderId);
                    Long long2 = Long.valueOf(o2.orderId);
                    x = long1.compareTo(long2);
                }
            }
            return x;
        }
    }
}

/*
 * Supplies a RecyclerView with explore-area species rows. Each row shows the species name in the
 * chosen naming style and its frequency, exotic, target and rare markers; in browse mode it also
 * shows a recency label, a yearly frequency barchart, and a tap that opens the species through the
 * fragment. The constructor copies the incoming species into a separate list that every refill
 * draws from. filterList and sortBySortOption then rebuild the displayed list: refill with all
 * species or only targets, strip header rows, sort by date or taxonomy, and insert header rows
 * above bins 3 to 6. filterData refills from the same copy by text match, without sorting or
 * headers.
 */
package edu.nornedor.birds.ebird.adapters.explore;

import android.graphics.Typeface;
import android.location.Location;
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
import edu.nornedor.birds.ebird.activities.explore.ExploreActivityV2;
import edu.nornedor.birds.ebird.barchart.BarchartFrequencyDataAdapter;
import edu.nornedor.birds.ebird.barchart.YearBarchartView;
import edu.nornedor.birds.ebird.comparators.explore.ExoticsBinComparatorDateDescending;
import edu.nornedor.birds.ebird.comparators.explore.ExoticsBinComparatorTaxonomy;
import edu.nornedor.birds.ebird.fragments.explore.ExploreMainFragmentV2;
import edu.nornedor.birds.ebird.models.LocalisedSpeciesDataObject;
import edu.nornedor.birds.ebird.util.ExploreUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

public class ExploreAreaSpeciesListAdapterRecycler extends RecyclerView.Adapter<ExploreAreaSpeciesListAdapterRecycler.MyViewHolder> {

    /**
     * The list actually displayed and counted by getItemCount; it holds header rows as well as
     * species, is cleared and refilled by the filter methods, and is reassigned by
     * sortBySortOption.
     */
    private List<LocalisedSpeciesDataObject> speciesList;
    /**
     * Copy of the species taken in the constructor before any sort or header insert; the filter
     * methods refill speciesList from it, so it must never receive header rows.
     */
    private List<LocalisedSpeciesDataObject> filteredSpeciesList;
    private FragmentActivity context;
    private Date mBarchartDate;
    private TimeZone tz;
    private SimpleDateFormat sdf;           // for explore list items
    private SimpleDateFormat dateWithTimeFormat;
    private SimpleDateFormat dateOnlyFormat;
    /**
     * Stored preference value compared against the "both" and "common" strings; any other value
     * makes rows show the scientific name.
     */
    private String commonOrScientific;
    /**
     * Captured once at construction, so "today" and "x days ago" labels are measured from when the
     * adapter was built, not from when a row is bound.
     */
    private Calendar now;
    /**
     * When true, rows drop the recency label and barchart, the constructor sorts taxonomically,
     * and a tap closes the primary dialog.
     */
    private boolean searchModeOnly;
    /**
     * Chooses region or radius lookup on tap, and when false also hides frequency icons and the
     * "no barchart" text.
     */
    private boolean inRegion;
    private Location preferredLoc;
    /**
     * Maps a species code to its frequency values, which onBindViewHolder converts to a Float
     * array for the barchart.
     */
    private TreeMap <String, ArrayList> buckets;
    private List<LocalisedSpeciesDataObject> targetSpeciesList;
    private ExploreMainFragmentV2 frag;
    private Location deviceLoc;

    int radius;
    /**
     * Upper bound of the "x days ago" label; observations older than this read as "more than x
     * days ago".
     */
    int days;
    public int sortOption = 0;         // 0 = date descending, 1 = taxonomic order
    public boolean targetsOnly;

    /**
     * Looks up each row view once per inflated layout. Holders are recycled between header and
     * species rows, so every bind must reset any visibility, caps, size or colour the other row
     * kind changes.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView speciesName, sciName, lastSeenValue, lastSeenBy;
        public ImageView exoticSymbol, targetSymbol, rareSymbol, freqSymbol;
        public YearBarchartView barchart;
        public TextView barchartAltTextView;
        private LinearLayout exploreSpeciesNameText;
        private LinearLayout lastSeenObserverContainer;
        private LinearLayout speciesItemContainer;

        public MyViewHolder(View view) {
            super(view);
            speciesName = view.findViewById(R.id.commName);
            sciName = view.findViewById(R.id.sciName);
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

    /**
     * Order matters: the master copy is taken before any sort or filter, because filterList clears
     * speciesList and refills it only from that copy.
     */
    public ExploreAreaSpeciesListAdapterRecycler(ExploreMainFragmentV2 frag, FragmentActivity context,
                                                 List<LocalisedSpeciesDataObject> speciesList,
                                                 int radius,
                                                 int days,
                                                 int filterOption,
                                                 Location preferredLoc,
                                                 boolean inRegion,
                                                 TreeMap <String, ArrayList> buckets,
                                                 boolean searchModeOnly,
                                                 Location deviceLoc) {

        this.frag = frag;
        this.speciesList = speciesList;
        this.context = context;
        mBarchartDate = new Date();
        tz = TimeZone.getDefault();
        sdf =  new SimpleDateFormat("dd MMM");      // for explore list items
        dateWithTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");

        filteredSpeciesList = new ArrayList<>();
        // Taken while speciesList still has its incoming order and no inserted headers.
        filteredSpeciesList.addAll(this.speciesList);

        targetSpeciesList = new ArrayList<>();

        for(LocalisedSpeciesDataObject dataObject: filteredSpeciesList) {
            if(dataObject.target) {
                targetSpeciesList.add(dataObject);
            }
        }

        // Strips headers, sorts by date and inserts headers; filterList below then rebuilds the
        // list again from the copy.
        sortBySortOption(0);

        commonOrScientific =
                Utilities.getPrefs(context).getString(context.getString(R.string.preference_species_display_name),
                        context.getString(R.string.common));

        now = Calendar.getInstance();
        this.radius = radius;
        this.days = days;

        targetsOnly = Utilities.getPrefs(context).getBoolean("edu.nornedor.birds.explore_targets_boolean",false);
        // Runs before buckets, inRegion and the locations are assigned, which is fine because
        // filtering and sorting touch only the lists and string resources.
        filterList(filterOption);

        this.buckets = buckets;
        this.preferredLoc = preferredLoc;
        this.inRegion = inRegion;
        this.searchModeOnly = searchModeOnly;

        // Search mode re-sorts the filtered list into taxonomic order, replacing the order
        // filterList chose.
        if(searchModeOnly) {
            sortBySortOption(1);
        }

        this.deviceLoc = deviceLoc;

    }

    @Override
    public ExploreAreaSpeciesListAdapterRecycler.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_species_detail_row, parent, false);

        return new ExploreAreaSpeciesListAdapterRecycler.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // Reads from speciesList, so the position can land on an inserted header row as well as on
        // a species.
        final LocalisedSpeciesDataObject aSpecies = speciesList.get(holder.getAdapterPosition());
        boolean hasFreq = false;
        int freqIcon = R.drawable.ic_freq_uncommon;

        // Species rows; header rows are drawn by the else branch at the end.
        if(!aSpecies.header) {

        holder.lastSeenBy.setVisibility(View.GONE);

        // Example: a bin value of 0 shows the rare icon, values 1 to 3 the uncommon icon, and 4 or
        // more no frequency icon.
        if (aSpecies.currentPeriodBinValue <= 3) {
            hasFreq = true;
            if (aSpecies.currentPeriodBinValue == 0) {
                freqIcon = R.drawable.ic_freq_rare;
            } else {
                freqIcon = R.drawable.ic_freq_uncommon;
            }
        }

        // Frequency icons are shown only in region mode, whatever the bin value.
        if (!inRegion) {
            hasFreq = false;
        }

        // Three naming modes: both names with the scientific one on a second line, common only, or
        // scientific only in italic; browse mode uses bold.
        if (commonOrScientific.equals(context.getString(R.string.both))) {
            holder.speciesName.setText(aSpecies.speciesName);
            holder.sciName.setText(aSpecies.sciName);
            holder.sciName.setVisibility(View.VISIBLE);
            if(!searchModeOnly) {
                holder.speciesName.setTypeface(holder.speciesName.getTypeface(), Typeface.BOLD);
                holder.speciesName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            } else {
                holder.speciesName.setTypeface(holder.speciesName.getTypeface(), Typeface.NORMAL);
                holder.speciesName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }
        } else if (commonOrScientific.equals(context.getString(R.string.common))) {
            holder.speciesName.setText(aSpecies.speciesName);
            holder.sciName.setVisibility(View.GONE);
            if(!searchModeOnly) {
                holder.speciesName.setTypeface(holder.speciesName.getTypeface(), Typeface.BOLD);
                holder.speciesName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            } else {
                holder.speciesName.setTypeface(holder.speciesName.getTypeface(), Typeface.NORMAL);
                holder.speciesName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }
        } else {
            holder.speciesName.setText(aSpecies.sciName);
            holder.sciName.setVisibility(View.GONE);
            if(!searchModeOnly) {
                holder.speciesName.setTypeface(holder.speciesName.getTypeface(), Typeface.BOLD_ITALIC);
                holder.speciesName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            } else {
                holder.speciesName.setTypeface(holder.speciesName.getTypeface(), Typeface.ITALIC);
                holder.speciesName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }
        }
        // Undoes the all-caps, 12sp size and weak colour a recycled header row may have left. This
        // 14sp size also replaces whichever size the branch above set.
        holder.speciesName.setAllCaps(false);
        holder.speciesName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        holder.speciesName.setTextColor(ContextCompat.getColor(context, R.color.base_color_text_default));

        // Hidden icons still get a blank drawable, so a recycled view never keeps another species'
        // icon.
        if (hasFreq) {
            holder.freqSymbol.setVisibility(View.VISIBLE);
            holder.freqSymbol.setImageDrawable(context.getDrawable(freqIcon));
        } else {
            holder.freqSymbol.setVisibility(View.GONE);
            holder.freqSymbol.setImageDrawable(context.getDrawable(R.drawable.ic_space));
        }

        // Exotic category "N", "P" and "X" each map to their own icon; any other value hides the
        // icon.
        if (aSpecies.getExoticCategory().equals("N")) {
            holder.exoticSymbol.setVisibility(View.VISIBLE);
            holder.exoticSymbol.setImageDrawable(context.getDrawable(R.drawable.ic_naturalized));
        } else if (aSpecies.getExoticCategory().equals("P")) {
            holder.exoticSymbol.setVisibility(View.VISIBLE);
            holder.exoticSymbol.setImageDrawable(context.getDrawable(R.drawable.ic_provisional));
        } else if (aSpecies.getExoticCategory().equals("X")) {
            holder.exoticSymbol.setVisibility(View.VISIBLE);
            holder.exoticSymbol.setImageDrawable(context.getDrawable(R.drawable.ic_escapee));
        } else {
            holder.exoticSymbol.setVisibility(View.GONE);
            holder.exoticSymbol.setImageDrawable(context.getDrawable(R.drawable.ic_space));
        }

        if (aSpecies.target) {
            holder.targetSymbol.setVisibility(View.VISIBLE);
        } else {
            holder.targetSymbol.setVisibility(View.GONE);
        }

        holder.lastSeenValue.setVisibility(View.VISIBLE);

        // Browse mode: recency label, barchart, rare marker and a tap that opens species detail.
        if(!searchModeOnly) {
            holder.lastSeenValue.setVisibility(View.VISIBLE);
            holder.lastSeenValue.setText(sdf.format(aSpecies.obsDt));

            Calendar speciesCal = Calendar.getInstance();
            speciesCal.setTime(aSpecies.obsDt);
            // Day count from ExploreUtils between the construction-time calendar and the
            // observation date, used to pick one of three labels below.
            int daysApart = ExploreUtils.daysApart(now, speciesCal);

            // Example with days = 7: a count of 0 reads "today", 1 uses the singular form, 3 reads
            // "3 days ago", and 10 or a negative count reads "more than 7 days ago".
            if (daysApart == 0) {
                holder.lastSeenValue.setText(String.format(StringUtils.capitalize(context.getString(R.string.today))));
            } else if (daysApart > 0 && daysApart <= days) {
                if (daysApart > 1) {
                    holder.lastSeenValue.setText(String.format(context.getString(R.string.x_days_ago), daysApart));
                } else {
                    holder.lastSeenValue.setText(String.format(context.getString(R.string.x_day_ago), daysApart));
                }
            } else {
                if (days > 1) {
                    holder.lastSeenValue.setText(String.format(context.getString(R.string.more_than_x_days_ago), days));
                } else {
                    holder.lastSeenValue.setText(String.format(context.getString(R.string.more_than_x_day_ago), days));
                }
            }

            // Species with no entry in buckets get no barchart.
            ArrayList currentSpeciesBucket = buckets.get(aSpecies.speciesCode);

            if (currentSpeciesBucket != null && mBarchartDate != null) {

                // The raw list is copied into a Float array; an element that is not a Float would
                // make toArray throw ArrayStoreException.
                Float[] floatArray = (Float[]) currentSpeciesBucket.toArray(new Float[currentSpeciesBucket.size()]);

                BarchartFrequencyDataAdapter bar = new BarchartFrequencyDataAdapter(floatArray, mBarchartDate);
                holder.barchart.setAdapter(bar);
                holder.barchart.setVisibility(View.VISIBLE);

                // Magnifier exists only from API 28 (Android P). A new magnifier and listener are
                // attached on every bind of the row.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    final Magnifier magnifier = new Magnifier(holder.barchart);
                    View.OnTouchListener magnifierTouchListener = new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            switch (event.getActionMasked()) {
                                case MotionEvent.ACTION_DOWN:
                                case MotionEvent.ACTION_MOVE:
                                    // Show the magnifier at the touch position relative to the view.
                                    final int[] viewPosition = new int[2];
                                    view.getLocationOnScreen(viewPosition);

                                    // Raw screen coordinates minus the view's screen position give
                                    // the touch point inside the barchart, which is where
                                    // Magnifier.show expects it.
                                    magnifier.show(event.getRawX() - viewPosition[0], event.getRawY() - viewPosition[1]);
                                    return true;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    magnifier.dismiss();
                                    return true;
                                // Every touch event is consumed, so the barchart does not pass
                                // touches on to its parent.
                                default:
                                    return true;
                            }
                        }
                    };
                    holder.barchart.setOnTouchListener(magnifierTouchListener);

                }

                holder.barchartAltTextView.setVisibility(View.GONE);

            } else {
                // With no frequency data the alternative text appears only in region mode; in
                // radius mode both are hidden.
                holder.barchart.setVisibility(View.GONE);
                if(!inRegion) {
                    holder.barchartAltTextView.setVisibility(View.GONE);
                } else {
                    holder.barchartAltTextView.setVisibility(View.VISIBLE);
                }
            }

            if (aSpecies.rare) {
                holder.rareSymbol.setVisibility(View.VISIBLE);
            } else {
                holder.rareSymbol.setVisibility(View.GONE);
            }

            // Marks the activity as inside the bottom-sheet list and sets the fragment's sheet
            // number to 3 before asking it to load this species by code, by region or by radius.
            holder.speciesItemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ExploreActivityV2) context).inBottomSheetListView = true;
                    frag.sheetNumber = 3;
                    if (inRegion) {
                        frag.getSpeciesRegion(aSpecies.speciesCode);
                    } else {
                        frag.getSpeciesRadius(aSpecies.speciesCode);
                    }
                }
            });
        } else {
            // Search mode: no recency or barchart, and a tap also resets the action bar icon and
            // bottom sheet, loads the species, then closes the primary dialog.
            holder.lastSeenValue.setVisibility(View.GONE);
            holder.barchart.setVisibility(View.GONE);
            holder.barchartAltTextView.setVisibility(View.GONE);
            holder.speciesItemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ExploreActivityV2) context).inBottomSheetListView = true;
                    ((ExploreActivityV2) context).setActionBarIcon(false);
                    frag.setBottomSheetView(-1);

                    if(inRegion) {
                        frag.getSpeciesRegion(aSpecies.speciesCode);
                    } else {
                        frag.getSpeciesRadius(aSpecies.speciesCode);
                    }
                    frag.closePrimaryDialog();
                }
            });
        }

        } else {
            // Header rows show only their text in small, all-caps, weak-coloured type and take no
            // clicks; each icon is hidden so a recycled species row shows none of its markers.
            holder.speciesName.setText(aSpecies.speciesName);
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
            holder.speciesItemContainer.setOnClickListener(null);
            holder.speciesName.setTextColor(ContextCompat.getColor(context, R.color.base_color_text_weak));
        }

    }

    /**
     * Inserts a header above the first species of bins 3, 4, 5 and 6, in that order. Each position
     * is looked up again after the previous insert, so earlier inserts do not shift it. An absent
     * bin gets no header.
     */
    private void addHeaders() {
        // Inserted at the first item of the bin, so the header sits above that bin only when its
        // items are contiguous in the sorted list.
        if (findBinLocationsForHeaders(new int[]{3}) >= 0) {
            speciesList.add(findBinLocationsForHeaders(new int[]{3}), ExploreUtils.getFakeLocalisedSpeciesDataObject(context.getString(R.string.escapee_not_counted_plural)));
        }

        if (findBinLocationsForHeaders(new int[]{4}) >= 0) {
            speciesList.add(findBinLocationsForHeaders(new int[]{4}), ExploreUtils.getFakeLocalisedSpeciesDataObject(context.getString(R.string.undescribed_not_counted)));
        }

        if (findBinLocationsForHeaders(new int[]{5}) >= 0) {
            speciesList.add(findBinLocationsForHeaders(new int[]{5}), ExploreUtils.getFakeLocalisedSpeciesDataObject(context.getString(R.string.hybrid_not_counted)));
        }

        if (findBinLocationsForHeaders(new int[]{6}) >= 0) {
            speciesList.add(findBinLocationsForHeaders(new int[]{6}), ExploreUtils.getFakeLocalisedSpeciesDataObject(context.getString(R.string.additional_taxa_not_counted)));
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the index of the first item whose bin order matches any given value, or -1 when none
     * match.
     */
    private int findBinLocationsForHeaders(int[] binLocations) {
        LocalisedSpeciesDataObject currentItem;
        int myReturn = -1;

        // Example: bins [1, 1, 3, 3, 5] and binLocations {3, 5} give 2, the first index holding
        // either bin.
        for (int i = 0; i < speciesList.size(); i++) {
            currentItem = speciesList.get(i);
            for (int binLoc : binLocations) {
                if (currentItem.getBinOrder() == binLoc) {
                    // Keeps only the first match. Later matches are ignored once a result is
                    // found.
                    if(myReturn == -1) {
                        myReturn = i;
                    }
                }
            }
        }
        return myReturn;
    }

    @Override
    public int getItemCount() {
        // Counts inserted header rows as items too.
        return speciesList.size();
    }

    /**
     * Example: option 1 removes existing headers, sorts taxonomically, re-inserts headers above
     * bins 3 to 6, and records 1 in sortOption.
     */
    public void sortBySortOption(int sortOption) {
        // Headers are stripped first so they are neither sorted among species nor inserted twice
        // by addHeaders.
        speciesList = ExploreUtils.removeAllHeadersFromList(speciesList);
        switch(sortOption) {
            case 0:
                this.sortOption = 0;
                Collections.sort(speciesList, new ExoticsBinComparatorDateDescending());
                break;

            case 1:
                this.sortOption = 1;
                Collections.sort(speciesList, new ExoticsBinComparatorTaxonomy());
                break;

        }
        // Also runs for an unmatched option, which leaves the order and the recorded sortOption
        // unchanged.
        addHeaders();
        notifyDataSetChanged();
    }

    /**
     * Refills the displayed list from the master copy and re-sorts it; the argument also becomes
     * the sort option, so 0 gives all species by date and 1 gives targets only in taxonomic order.
     */
    public void filterList(int targetsOnly) {
        this.sortOption = targetsOnly;
        // Any option other than 0 or 1 leaves the list empty.
        speciesList.clear();
        switch(targetsOnly) {
            case 0:
                speciesList.addAll(filteredSpeciesList);

                break;

            case 1:
                for(LocalisedSpeciesDataObject dataObject: filteredSpeciesList) {
                    if(dataObject.target) {
                        speciesList.add(dataObject);
                    }
                }
                break;
        }
        // Reapplies sorting and headers, which the refill from the master copy does not carry.
        sortBySortOption(this.sortOption);
    }

    /**
     * Rebuilds the displayed list by a search query; results keep the master copy's order and get
     * no header rows.
     */
    public void filterData(String query) {
        query = query.toLowerCase(Locale.getDefault());
        speciesList.clear();
        // An empty query restores every species from the master copy.
        if (query.length() == 0) {
            speciesList.addAll(filteredSpeciesList);
        } else {
            for (LocalisedSpeciesDataObject dataObject : filteredSpeciesList) {
                // Name matching is a case-insensitive substring test in the default locale, on
                // both common and scientific names.
                if((query.length() != 0) && (dataObject.speciesName.toLowerCase(Locale.getDefault()).contains(query)
                        || dataObject.sciName.toLowerCase(Locale.getDefault()).contains(query))) {
                    speciesList.add(dataObject);
                }
                // codeList entries are matched by prefix against the lowercased query without
                // lowercasing the entry, and an item already added by name is not added again.
                for (String commonName : dataObject.codeList) {
                    if (commonName.startsWith(query)) {
                        if (!speciesList.contains(dataObject)) {
                            speciesList.add(dataObject);
                            break;
                        }
                    }
                }

            }
        }
        // No call to sortBySortOption follows, so the current sortOption is not reapplied to
        // search results.
        notifyDataSetChanged();
    }
}

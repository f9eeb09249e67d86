/*
 * Backs a RecyclerView list of life-list species, grouped by bin order into sections with inserted
 * header rows, plus row numbering, search filtering and a choice of sort orders. The constructors
 * keep the caller's list as the displayed list and copy it into arraylist, which each show method
 * rebuilds the display from. handleSortedContainer is the usual entry point: it sets the sort key
 * and numbering direction, then picks a section (all rows, one bin or the native group). That
 * section is filtered, sorted, given headers and saved as searchableList for filterData.
 * onBindViewHolder styles header and species rows differently and uses countableTotal and
 * nativePos to number rows.
 */
package edu.nornedor.birds.ebird.adapters.myebird;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.myebird.MyEbirdExoticsActivity;
import edu.nornedor.birds.ebird.comparators.myebird.AscendingDateComparator;
import edu.nornedor.birds.ebird.comparators.myebird.DescendingDateComparator;
import edu.nornedor.birds.ebird.comparators.myebird.LocationComparator;
import edu.nornedor.birds.ebird.comparators.myebird.SpeciesCodeComparator;
import edu.nornedor.birds.ebird.comparators.myebird.StateComparator;
import edu.nornedor.birds.ebird.fragments.myebird.MyEbirdSpeciesListFragment;
import edu.nornedor.birds.ebird.myebird.LifeListSpecies;
import edu.nornedor.birds.ebird.util.MyEbirdUtils;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.models.Taxon;
import edu.nornedor.birds.ebirdcore.models.Taxon$Table;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MyEbirdSpeciesListAdapterRecycler extends RecyclerView.Adapter<MyEbirdSpeciesListAdapterRecycler.MyViewHolder> {

    /**
     * The list the adapter displays, held by reference from the caller and edited in place by
     * clear and add; header rows built by MyEbirdUtils.getFakeLifeListSpecies are mixed in with
     * real species.
     */
    private List<LifeListSpecies> speciesList = null;
    /**
     * Copy of the species taken at construction; the show methods filter this rather than
     * speciesList, so sections can be switched repeatedly without losing rows.
     */
    private List<LifeListSpecies> arraylist;
    /**
     * Headerless copy of the current section, set by each show method and used by filterData as
     * its search source; empty until a show method has run.
     */
    private List<LifeListSpecies> searchableList;
    private Bundle bundle;
    /**
     * Parses observation dates in year-month-day form; shared by binding and the date comparators.
     */
    private SimpleDateFormat lifeListDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * sciNames shows scientific instead of common names; numbersAscending picks the numbering
     * direction used in onBindViewHolder.
     */
    private boolean sciNames, showLocAndDateDetails = true, showNumbering = true, numbersAscending = false;
    /**
     * Set true by both constructors and passed by showTotal to addHeaders: true takes the native
     * header text from resources, false builds it from binCounts.
     */
    public boolean startUp;
    private String sortOrder = "dateLastSeen";
    private Drawable ic_naturalized, ic_provisional, ic_escapee, ic_space;
    /**
     * Index of the first countable row, just below the top header; the descending numbering in
     * onBindViewHolder is computed from it.
     */
    private int nativePos;
    /**
     * Row counts per bin, keyed bin1a to bin6, filled once from the constructor's list.
     */
    private HashMap<String, Integer> binCounts;
    private DatabaseWrapper db = EBirdDatabase.getDatabase();

    /**
     * countableTotal is how many rows get numbers; fullTotal is what getItemCount reports and is
     * reassigned after speciesList is rebuilt.
     */
    private int countableTotal = 0, fullTotal = 0;
    private Activity activity;

    /**
     * Receives species taps through gotoSingleSpeciesView; only the five-argument constructor sets
     * it.
     */
    private MyEbirdSpeciesListFragment fragment;

    /**
     * Stores the list before calling populateBinCounts, which iterates speciesList, then snapshots
     * it and loads the four exotic-category icons.
     */
    public MyEbirdSpeciesListAdapterRecycler(Activity activity, List<LifeListSpecies> speciesList, boolean sciNames, Bundle bundle, MyEbirdSpeciesListFragment fragment) {
        this.activity = activity;
        this.speciesList = speciesList;
        populateBinCounts();
        this.arraylist = new ArrayList<LifeListSpecies>();
        this.arraylist.addAll(speciesList);
        this.searchableList = new ArrayList<LifeListSpecies>();
        this.sciNames = sciNames;
        this.bundle = bundle;
        ic_naturalized = activity.getResources().getDrawable(R.drawable.ic_naturalized, null);
        ic_provisional = activity.getResources().getDrawable(R.drawable.ic_provisional, null);
        ic_escapee = activity.getResources().getDrawable(R.drawable.ic_escapee, null);
        ic_space = activity.getResources().getDrawable(R.drawable.ic_space, null);
        // Starts as the raw species count; headers are only added later by a show method.
        fullTotal = speciesList.size();

        startUp = true;
        this.fragment = fragment;
    }

    /**
     * Same setup as the other constructor, but fragment stays null.
     */
    public MyEbirdSpeciesListAdapterRecycler(Activity activity, List<LifeListSpecies> speciesList, boolean sciNames, Bundle bundle) {
        this.activity = activity;
        this.speciesList = speciesList;
        populateBinCounts();
        this.arraylist = new ArrayList<LifeListSpecies>();
        this.arraylist.addAll(speciesList);
        this.searchableList = new ArrayList<LifeListSpecies>();
        this.sciNames = sciNames;
        this.bundle = bundle;
        ic_naturalized = activity.getResources().getDrawable(R.drawable.ic_naturalized, null);
        ic_provisional = activity.getResources().getDrawable(R.drawable.ic_provisional, null);
        ic_escapee = activity.getResources().getDrawable(R.drawable.ic_escapee, null);
        ic_space = activity.getResources().getDrawable(R.drawable.ic_space, null);
        fullTotal = speciesList.size();

        startUp = true;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates without attaching, since RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.myebird_species_list_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        // Uses the holder's current adapter position rather than the position argument; it indexes
        // speciesList and drives the numbering below.
        final int adapterPosition = holder.getAdapterPosition();

        final LifeListSpecies aSpecies = speciesList.get(adapterPosition);

        String comName = aSpecies.getComName();

        if (!sciNames) {
            holder.speciesName.setText(comName);
        } else {
            holder.speciesName.setText(aSpecies.getSciName());
        }

        // This is the styling for the species header rows
        if (aSpecies.header) {
            //set stuff to gone here
            holder.speciesLocation.setVisibility(View.GONE);
            holder.date.setVisibility(View.GONE);
            holder.speciesNumber.setVisibility(View.GONE);
            holder.chevronEnd.setVisibility(View.GONE);

            // Only header rows can show the info icon, and only when built with showExoticInfo
            // set; tapping it opens the icon legend.
            if (aSpecies.showExoticInfo){
                holder.exoticInfoIcon.setVisibility(View.VISIBLE);
            } else {
                holder.exoticInfoIcon.setVisibility(View.GONE);
            }

            // Headers use small, weak-coloured, all-caps text; the species branch resets each of
            // these because row views are recycled between headers and species.
            holder.speciesName.setTextAppearance(R.style.TextAppearance_Lichen_BodySmall);
            holder.speciesName.setTypeface(null, Typeface.NORMAL);
            holder.speciesName.setTextColor(ContextCompat.getColor(activity, R.color.base_color_text_weak));
            holder.speciesName.setAllCaps(true);

            holder.horizontalLine.setVisibility(View.GONE);


        }
        // This is the styling for the actual species rows
        else {
            holder.speciesLocation.setVisibility(View.VISIBLE);
            holder.date.setVisibility(View.VISIBLE);
            holder.speciesNumber.setVisibility(View.VISIBLE);
            holder.chevronEnd.setVisibility(View.VISIBLE);

            holder.exoticInfoIcon.setVisibility(View.GONE);

            holder.speciesName.setTextAppearance(R.style.TextAppearance_Lichen_BodyLarge);
            holder.speciesName.setTypeface(null, Typeface.BOLD);
            holder.speciesName.setTextColor(ContextCompat.getColor(activity, R.color.base_color_neutral_default));
            holder.speciesName.setAllCaps(false);

            holder.horizontalLine.setVisibility(View.VISIBLE);

            if (showNumbering) {
                if (!numbersAscending) {
                    // Descending: the two lines reduce to nativePos + countableTotal -
                    // adapterPosition. With a header at 0, nativePos 1 and countableTotal 5,
                    // positions 1 to 5 show 5 down to 1, and position 6 onward gives zero or less,
                    // which shows blank.
                    int speciesReverseNumber = speciesList.size() - nativePos - countableTotal;
                    int newPosition = speciesList.size() - speciesReverseNumber - adapterPosition;
                    String output = "";
                    if (newPosition > 0) {
                        output = String.valueOf(newPosition);
                    }
                    holder.speciesNumber.setText(output);
                } else {
                    String output = "";
                    // Ascending: the position itself is the number, because the single top header
                    // sits at index 0; with countableTotal 5, rows 1 to 5 show 1 to 5 and later
                    // rows stay blank.
                    if (adapterPosition <= countableTotal) {
                        output = String.valueOf(adapterPosition);
                    }
                    holder.speciesNumber.setText(output);
                }
            } else {
                holder.speciesNumber.setText("");
            }

            if (!sciNames) {
                holder.speciesName.setText(comName);
            } else {
                holder.speciesName.setText(aSpecies.getSciName());
            }

            if (!aSpecies.header) {
                holder.speciesLocation.setText(aSpecies.getLoc().getTwoLineHierarchicalName(true));
            }

            // Strict parsing rejects out-of-range fields instead of rolling them over; if parsing
            // fails the date text keeps whatever the recycled view last showed.
            lifeListDateFormat.setLenient(false);
            Date myDate = null;
            try {
                myDate = lifeListDateFormat.parse(aSpecies.getObsDt());
                holder.date.setText(EBirdUtils.submissionDateToDateString(myDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Runs after both branches and has the last word on date and location visibility: the
        // hideDetails toggle applies to species rows, and headers always hide them.
        if (showLocAndDateDetails && !aSpecies.header) {
            holder.date.setVisibility(View.VISIBLE);
            holder.speciesLocation.setVisibility(View.VISIBLE);
        } else {
            holder.date.setVisibility(View.GONE);
            holder.speciesLocation.setVisibility(View.GONE);
        }

        // Every row, header or not, forwards taps to the fragment.
        holder.myebirdSpeciesItemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoSingleSpeciesView(aSpecies);
            }
        });


        // Exotic categories N, P and X each put an icon sized 60 by 60 after the name;
        // setCompoundDrawables needs bounds set first. Any other category clears the icon so a
        // recycled view loses it.
        if (aSpecies.getExoticCategory().equals("N")) {
            ic_naturalized.setBounds(0, 0, 60, 60);
            holder.speciesName.setCompoundDrawables(null, null, ic_naturalized, null);
        } else if (aSpecies.getExoticCategory().equals("P")) {
            ic_provisional.setBounds(0, 0, 60, 60);
            holder.speciesName.setCompoundDrawables(null, null, ic_provisional, null);
        } else if (aSpecies.getExoticCategory().equals("X")) {
            ic_escapee.setBounds(0, 0, 60, 60);
            holder.speciesName.setCompoundDrawables(null, null, ic_escapee, null);
        } else {
            ic_space.setBounds(0, 0, 60, 60);
            holder.speciesName.setCompoundDrawables(null, null, null, null);
        }

        // Casts the host to MyEbirdExoticsActivity, so the legend tap works only when the adapter
        // is hosted by that activity.
        holder.exoticInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MyEbirdExoticsActivity) activity).showIconLegend();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reports fullTotal rather than speciesList.size(), so the two must be brought back in
        // line after the list changes.
        return fullTotal;
    }

    /**
     * Hands the tapped species and the stored bundle to the fragment.
     */
    private void gotoSingleSpeciesView(LifeListSpecies species) {
        fragment.startSpeciesListView(species, bundle);
    }

    /**
     * Counts rows per bin in speciesList. Bin orders below 2 are split on exotic category N
     * (bin1b) versus the rest (bin1a); orders 2 to 6 each get one counter, and other values are
     * not counted. Example: bin orders 1, 1, 2, 3 with one N in bin 1 give bin1a 1, bin1b 1, bin2
     * 1, bin3 1.
     */
    private void populateBinCounts() {
        binCounts = new HashMap();

        int bin1a = 0;
        int bin1b = 0;
        int bin2 = 0;
        int bin3 = 0;
        int bin4 = 0;
        int bin5 = 0;
        int bin6 = 0;

        for (LifeListSpecies currSpecies : speciesList) {
            if (currSpecies.getBinOrder()<2) {
                if (currSpecies.getExoticCategory().equals("N")) {
                    bin1b++;
                } else {
                    bin1a++;
                }
            }
            if (currSpecies.getBinOrder()==2) {
                bin2++;
            }
            if (currSpecies.getBinOrder()==3) {
                bin3++;
            }
            if (currSpecies.getBinOrder()==4) {
                bin4++;
            }
            if (currSpecies.getBinOrder()==5) {
                bin5++;
            }
            if (currSpecies.getBinOrder()==6) {
                bin6++;
            }
        }

        binCounts.put("bin1a", bin1a);
        binCounts.put("bin1b", bin1b);
        binCounts.put("bin2", bin2);
        binCounts.put("bin3", bin3);
        binCounts.put("bin4", bin4);
        binCounts.put("bin5", bin5);
        binCounts.put("bin6", bin6);
    }

    /**
     * Flips the flag rather than setting it; it does not notify, so the caller must refresh the
     * list to see the change.
     */
    public void hideDetails() {
        showLocAndDateDetails = !showLocAndDateDetails;
    }

    public boolean detailsShowing() {
        return showLocAndDateDetails;
    }

    /**
     * A simple method that sets the sort order for this adapter and
     * leaves the resorting or regrouping up to the caller.
     *
     * @param sortOrder The "key" for the desired sort order: "dateLastSeen",
     *                  "dateFirstSeen", "taxonomic" or "location"; any other
     *                  value sorts by state.
     */
    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    /**
     * Inserts a header before the first row of bins 1 to 2 and before the first rows of bins 3, 4,
     * 5 and 6, then notifies. Headers are added top to bottom, so each lookup sees the list
     * already shifted by earlier inserts.
     */
    private void addHeaders(boolean fromResource) {
        // The lookup gives the first matching index above 0; in a bin-sorted list that starts with
        // a native or provisional row this is 1, so the header goes in at index 0 and nativePos 1
        // points at the first numbered row.
        nativePos = findBinLocationsForHeaders(new int[]{1,2});

        if (nativePos > 0) {
            if (fromResource) {
                speciesList.add(nativePos - 1, MyEbirdUtils.getFakeLifeListSpecies(activity.getString(R.string.native_nat_prov), true));
            } else {
                // Example: 5 bin1a and 2 bin1b rows give Native (5), Naturalized (2) or
                // Provisional.
                String dynamicText = String.format("Native (%d), Naturalized (%d) or Provisional", binCounts.get("bin1a"), binCounts.get("bin1b"));
                speciesList.add(nativePos - 1, MyEbirdUtils.getFakeLifeListSpecies(dynamicText, true));
            }
        }

        // The first bin 3 row sits after the bins 1 to 2 rows and their header, so its index is
        // above 0, and inserting there pushes it below the new header; the lookup is repeated to
        // get the insert index.
        if (findBinLocationsForHeaders(new int[]{3}) > 0) {
            speciesList.add(findBinLocationsForHeaders(new int[]{3}), MyEbirdUtils.getFakeLifeListSpecies(activity.getString(R.string.escapee), true));
        }

        if (findBinLocationsForHeaders(new int[]{4}) > 0) {
            speciesList.add(findBinLocationsForHeaders(new int[]{4}), MyEbirdUtils.getFakeLifeListSpecies(activity.getString(R.string.undescribed), false));
        }

        if (findBinLocationsForHeaders(new int[]{5}) > 0) {
            speciesList.add(findBinLocationsForHeaders(new int[]{5}), MyEbirdUtils.getFakeLifeListSpecies(activity.getString(R.string.hybrid), false));
        }

        if (findBinLocationsForHeaders(new int[]{6}) > 0) {
            speciesList.add(findBinLocationsForHeaders(new int[]{6}), MyEbirdUtils.getFakeLifeListSpecies(activity.getString(R.string.additional_taxa), false));
        }

        // Counts the new header rows so getItemCount covers them.
        fullTotal = speciesList.size();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds speciesList from searchableList, the current section without headers. Matching
     * lowercases with the default locale and keeps a row if the filter occurs in its common name,
     * scientific name or location's hierarchical name, or is a prefix of one of its four-letter
     * codes. An empty filter restores the whole section.
     */
    public void filterData(String filstr) {
        String filter = filstr.toLowerCase(Locale.getDefault());
        speciesList.clear();
        if (filter.length() == 0) {
            speciesList.addAll(searchableList);
        } else {
            for (LifeListSpecies wp : searchableList) {
                if ((filter.length() == 0)
                        || (wp.getComName().toLowerCase(Locale.getDefault())
                        .contains(filter))
                        || (wp.getSciName().toLowerCase(Locale.getDefault())
                        .contains(filter))
                        || (fourLetterCodeTest(wp.getSpeciesCode(), EBirdUtils.getFilterableString(filter)))) {
                    speciesList.add(wp);
                } else if (filter.length() != 0
                        && wp.getLoc().getHierarchicalName().toLowerCase(Locale.getDefault()).contains(filter)) {
                    speciesList.add(wp);
                }
            }
        }

        fullTotal = speciesList.size();

        // Numbering is switched off because filtered positions no longer line up with
        // countableTotal; the next show method turns it back on where it applies.
        showNumbering = false;
        notifyDataSetChanged();
    }

    /**
     * Runs one TaxonCode query per call for all distinct codes of the species, joined by commas
     * through GROUP_CONCAT, and returns true when any lowercased code starts with currFilterable.
     * Example: a code list ABCD,EFGH becomes abcd and efgh, so the filterable string ef matches.
     * No row or a null list gives false.
     */
    private boolean fourLetterCodeTest(String speciesCode, String currFilterable) {
        String masterCodeList = "SELECT GROUP_CONCAT(DISTINCT code) codeList FROM TaxonCode TC WHERE TC.speciesCode = ? ";

        String[] fourLetterCodes = null;
        // The species code is bound as a query argument, and the cursor is closed once the row has
        // been read.
        Cursor c = db.rawQuery(masterCodeList, new String[]{String.valueOf(speciesCode)});
        if (c.moveToFirst()) {
            String codeList = c.getString(c.getColumnIndexOrThrow("codeList"));
            if (codeList != null) {
                fourLetterCodes = codeList.toLowerCase().split(",");
            }
        }
        c.close();

        boolean result = false;
        if (fourLetterCodes != null) {
            for (String check : fourLetterCodes) {
                if (check.startsWith(currFilterable)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Sorts the current list in place with SpeciesCodeComparator and updates the count;
     * doFilteredSort also calls it on a section before its header is added.
     */
    public void sortTaxonomy() {
        Collections.sort(speciesList, new SpeciesCodeComparator());
        fullTotal = speciesList.size();
        notifyDataSetChanged();
    }

    /**
     * Strips header rows before sorting by observation date, so only real species are compared;
     * oldestFirst picks ascending order.
     */
    public void sortDate(boolean oldestFirst) {
        speciesList = MyEbirdUtils.removeAllHeadersFromList(speciesList);

        if (oldestFirst) {
            Collections.sort(speciesList, new AscendingDateComparator(lifeListDateFormat));
        } else {
            Collections.sort(speciesList, new DescendingDateComparator(lifeListDateFormat));
        }
        notifyDataSetChanged();
    }

    /**
     * Orders by bin, then country name, then first subdivision name, then taxon order looked up in
     * the Taxon table.
     */
    class ExoticsBinComparatorState implements Comparator<LifeListSpecies> {
        // bin then state
        @Override
        public int compare(LifeListSpecies first, LifeListSpecies second) {
            // Bin orders up to 2 collapse to 1, so native, naturalized and provisional rows sort
            // together ahead of bins 3 to 6. Example: bins 2 and 1 compare equal here, while bins
            // 2 and 3 give -1.
            Integer bin1 = first.getBinOrder() > 2 ? first.getBinOrder() : 1;
            Integer bin2 = second.getBinOrder() > 2 ? second.getBinOrder() : 1;

            int binCompare = bin1.compareTo(bin2);
            if (binCompare == 0) {
                binCompare = first.getLoc().getCountryName().compareTo(second.getLoc().getCountryName());
                if (binCompare == 0) {
                    binCompare = first.getLoc().getSubnational1Name().compareTo(second.getLoc().getSubnational1Name());
                    if (binCompare == 0) {
                        //taxonomic comparison here
                        binCompare = 0;

                        // Each comparison that reaches this tie runs two Taxon lookups; equal
                        // taxon orders return 0.
                        Taxon taxon1 = (Taxon) SQLite.select()
                                .from(Taxon.class)
                                .where(Taxon$Table.speciesCode.eq(first.getSpeciesCode()))
                                .querySingle();
                        Taxon taxon2 = (Taxon) SQLite.select()
                                .from(Taxon.class)
                                .where(Taxon$Table.speciesCode.eq(second.getSpeciesCode()))
                                .querySingle();
                        int taxOrder1 = taxon1.taxonOrder;
                        int taxOrder2 = taxon2.taxonOrder;

                        if (taxOrder1 > taxOrder2) {
                            binCompare = 1;
                        }
                        else if (taxOrder2 > taxOrder1) {
                            binCompare = -1;
                        }
                    }
                }
            }
            return binCompare;
        }
    }

    /**
     * Orders by bin, as in the state comparator, then location name, then taxon order from the
     * Taxon table.
     */
    class ExoticsBinComparatorLocation implements Comparator<LifeListSpecies> {
        // bin then location
        @Override
        public int compare(LifeListSpecies first, LifeListSpecies second) {
            Integer bin1 = first.getBinOrder() > 2 ? first.getBinOrder() : 1;
            Integer bin2 = second.getBinOrder() > 2 ? second.getBinOrder() : 1;

            int binCompare = bin1.compareTo(bin2);

            if (binCompare == 0) {
                binCompare = first.getLoc().getName().compareTo(second.getLoc().getName());
                if (binCompare == 0) {
                    //taxonomic comparison here
                    binCompare = 0;

                    Taxon taxon1 = (Taxon) SQLite.select()
                            .from(Taxon.class)
                            .where(Taxon$Table.speciesCode.eq(first.getSpeciesCode()))
                            .querySingle();
                    Taxon taxon2 = (Taxon) SQLite.select()
                            .from(Taxon.class)
                            .where(Taxon$Table.speciesCode.eq(second.getSpeciesCode()))
                            .querySingle();
                    int taxOrder1 = taxon1.taxonOrder;
                    int taxOrder2 = taxon2.taxonOrder;

                    if (taxOrder1 > taxOrder2) {
                        binCompare = 1;
                    }
                    else if (taxOrder2 > taxOrder1) {
                        binCompare = -1;
                    }
                }
            }
            return binCompare;
        }
    }

    /**
     * Orders by bin, then taxon order, querying the Taxon table for both species on every
     * comparison within a bin.
     */
    class ExoticsBinComparatorTaxonomy implements Comparator<LifeListSpecies> {
        // bin then taxonomy
        @Override
        public int compare(LifeListSpecies first, LifeListSpecies second) {
            Integer bin1 = first.getBinOrder() > 2 ? first.getBinOrder() : 1;
            Integer bin2 = second.getBinOrder() > 2 ? second.getBinOrder() : 1;

            int binCompare = bin1.compareTo(bin2);
            if (binCompare == 0) {
                //taxonomic comparison here
                binCompare = 0;

                Taxon taxon1 = (Taxon) SQLite.select()
                        .from(Taxon.class)
                        .where(Taxon$Table.speciesCode.eq(first.getSpeciesCode()))
                        .querySingle();
                Taxon taxon2 = (Taxon) SQLite.select()
                        .from(Taxon.class)
                        .where(Taxon$Table.speciesCode.eq(second.getSpeciesCode()))
                        .querySingle();
                int taxOrder1 = taxon1.taxonOrder;
                int taxOrder2 = taxon2.taxonOrder;

                if (taxOrder1 > taxOrder2) {
                    binCompare = 1;
                }
                else if (taxOrder2 > taxOrder1) {
                    binCompare = -1;
                }
            }
            return binCompare;
        }
    }

    /**
     * Orders by bin, then newest observation date first within a bin.
     */
    class ExoticsBinComparatorDateDescending implements Comparator<LifeListSpecies> {

        @Override
        public int compare(LifeListSpecies first, LifeListSpecies second) {
            Integer bin1 = first.getBinOrder() > 2 ? first.getBinOrder() : 1;
            Integer bin2 = second.getBinOrder() > 2 ? second.getBinOrder() : 1;

            int binComparison = bin1.compareTo(bin2);
            if (binComparison == 0) {
                try {
                    // If either date fails to parse, the pair compares equal, since binComparison
                    // is 0 on this path.
                    Date date1 = lifeListDateFormat.parse(first.getObsDt());
                    Date date2 = lifeListDateFormat.parse(second.getObsDt());
                    return date2.compareTo(date1);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return binComparison;
                }
            } else {
                return binComparison;
            }
        }
    }

    /**
     * Orders by bin, then oldest observation date first; dates that fail to parse compare equal,
     * as in the descending version.
     */
    class ExoticsBinComparatorDateAscending implements Comparator<LifeListSpecies> {

        @Override
        public int compare(LifeListSpecies first, LifeListSpecies second) {
            Integer bin1 = first.getBinOrder() > 2 ? first.getBinOrder() : 1;
            Integer bin2 = second.getBinOrder() > 2 ? second.getBinOrder() : 1;

            int binComparison = bin1.compareTo(bin2);
            if (binComparison == 0) {
                try {
                    Date date1 = lifeListDateFormat.parse(first.getObsDt());
                    Date date2 = lifeListDateFormat.parse(second.getObsDt());
                    return date1.compareTo(date2);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return binComparison;
                }
            } else {
                return binComparison;
            }
        }
    }

    /**
     * Returns the index of the first row whose bin is in bins, except that a match at index 0
     * leaves pos at 0, so the next match is taken; 0 means no match beyond index 0. Example: bins
     * 1, 1, 3 searched for 1 give 1, and for 3 give 2.
     */
    private int findBinLocationsForHeaders(int[] bins) {
        int pos = 0;

        for (int i=0; i<speciesList.size(); i++) {
            LifeListSpecies aSpecies = speciesList.get(i);
            for (int bin : bins) {
                if (aSpecies.getBinOrder() == bin && pos == 0) {
                    pos = i;
                }
            }
        }
        return pos;
    }

    /**
     * Sorts in place with LocationComparator and updates the count.
     */
    public void sortLocation() {
        Collections.sort(speciesList, new LocationComparator());
        fullTotal = speciesList.size();
        notifyDataSetChanged();
    }

    /**
     * Sorts in place with StateComparator; doFilteredSort also uses this for any unrecognized sort
     * key.
     */
    public void sortRegion() {
        Collections.sort(speciesList, new StateComparator());
        fullTotal = speciesList.size();
        notifyDataSetChanged();
    }

    /**
     * Shows only bin 2 rows, numbered: countableTotal is their count, they are sorted by the
     * current key, and one header goes on top with nativePos 1. Example: three rows number 3, 2, 1
     * when descending and 1, 2, 3 when ascending.
     */
    public void showProvisionalsOnly() {
        showNumbering = true;
        speciesList.clear();
        for (LifeListSpecies wp : arraylist) {
            if (wp.getBinOrder() == 2) {
                speciesList.add(wp);
            }
        }

        countableTotal = speciesList.size();
        doFilteredSort();

        // Taken after sorting and before the header is added, so filterData searches only species.
        searchableList = MyEbirdUtils.removeAllHeadersFromList(speciesList);

        speciesList.add(0, MyEbirdUtils.getFakeLifeListSpecies(activity.getString(R.string.provisional), true));
        nativePos = 1;

        fullTotal = speciesList.size();

        notifyDataSetChanged();
    }

    /**
     * Shows only bin 1 rows, numbered, under a header that carries native and naturalized counts.
     */
    public void showNatsOnly() {
        showNumbering = true;
        speciesList.clear();
        int additionalNats = 0;
        for (LifeListSpecies wp : arraylist) {
            if (wp.getBinOrder() == 1) {
                speciesList.add(wp);
            }
            // additionalNats counts N rows in bins up to 2, while speciesList holds bin 1 only;
            // the header shows the list size minus additionalNats, then additionalNats. Example:
            // 10 bin 1 rows with 2 naturalized give 8 and 2.
            if (wp.getExoticCategory().equals("N") && wp.getBinOrder() <= 2) {
                additionalNats++;
            }
        }

        countableTotal = speciesList.size();
        doFilteredSort();

        searchableList = MyEbirdUtils.removeAllHeadersFromList(speciesList);

        String output = String.format(activity.getString(R.string.native_nat_with_counts), speciesList.size() - additionalNats, additionalNats);

        speciesList.add(0, MyEbirdUtils.getFakeLifeListSpecies(output, true));
        nativePos = 1;

        fullTotal = speciesList.size();

        notifyDataSetChanged();
    }

    /**
     * Shows one lower bin without numbers, with countableTotal 0, under a header labelled label;
     * showExoticsButton is passed to the header builder.
     */
    public void showLowerFilterData(int bin, String label, boolean showExoticsButton) {
        showNumbering = false;
        speciesList.clear();
        for (LifeListSpecies wp : arraylist) {
            if (wp.getBinOrder() == bin) {
                speciesList.add(wp);
            }
        }

        countableTotal = 0;
        doFilteredSort();
        searchableList = MyEbirdUtils.removeAllHeadersFromList(speciesList);
        speciesList.add(0, MyEbirdUtils.getFakeLifeListSpecies(label, showExoticsButton));

        fullTotal = speciesList.size();
        notifyDataSetChanged();
    }

    /**
     * Sorts the current section by sortOrder without bin grouping; unknown keys fall through to
     * sortRegion, and each branch notifies the adapter itself.
     */
    private void doFilteredSort() {
        if (sortOrder.equals("dateLastSeen")) {
            sortDate(false);
        } else if (sortOrder.equals("dateFirstSeen")) {
            sortDate(true);
        } else if (sortOrder.equals("taxonomic")) {
            sortTaxonomy();
        } else if (sortOrder.equals("location")) {
            sortLocation();
        } else {
            sortRegion();
        }
    }

    /**
     * Shows every row in bin-grouped order with section headers; countableTotal counts bins below
     * 3, so numbering covers native, naturalized and provisional rows only.
     */
    public void showTotal() {
        countableTotal = 0;
        showNumbering = true;
        speciesList.clear();
        for (LifeListSpecies wp : arraylist) {
            if (wp.getBinOrder() < 3) {
                countableTotal++;
            }
            speciesList.add(wp);
        }
        // sortByBins does not notify; addHeaders does so once the headers are in place.
        sortByBins();

        // Taken before addHeaders, so the search source holds no headers.
        searchableList = MyEbirdUtils.removeAllHeadersFromList(speciesList);

        fullTotal = speciesList.size();

        addHeaders(startUp);
    }

    /**
     * Entry point for a section tap: stores the sort key, numbers descending only for dateLastSeen
     * and ascending for any other key, then rebuilds the chosen section. An unmatched
     * containerName changes only the sort settings and leaves the list as it is.
     */
    public void handleSortedContainer(String containerName, String order) {
        setSortOrder(order);

        if (sortOrder.equals("dateLastSeen")) {
            numbersAscending = false;
        } else {
            numbersAscending = true;
        }

        switch (containerName) {
            case "exoticsTotalContainer":
                showTotal();
                break;
            case "exoticsProvContainer":
                showProvisionalsOnly();
                break;
            case "exoticsNatContainer":
                showNatsOnly();
                break;
            case "exoticsEscapeeContainer":
                showLowerFilterData(3, activity.getString(R.string.escapee), true);
                break;
            case "exoticsUndescribedContainer":
                showLowerFilterData(4, activity.getString(R.string.undescribed), false);
                break;
            case "exoticsHybridContainer":
                showLowerFilterData(5, activity.getString(R.string.hybrid), false);
                break;
            case "exoticsAdditionalContainer":
                showLowerFilterData(6, activity.getString(R.string.additional_taxa), false);
                break;
            default:
                break;
        }
    }

    /**
     * Strips headers, then sorts with the bin-first comparator that matches sortOrder; it neither
     * notifies nor resets fullTotal, leaving both to the caller.
     */
    public void sortByBins() {
        speciesList = MyEbirdUtils.removeAllHeadersFromList(speciesList);

        if (sortOrder.equals("dateLastSeen")) {
            Collections.sort(speciesList, new ExoticsBinComparatorDateDescending());
        } else if (sortOrder.equals("dateFirstSeen")) {
            Collections.sort(speciesList, new ExoticsBinComparatorDateAscending());
        } else if (sortOrder.equals("taxonomic")) {
            Collections.sort(speciesList, new ExoticsBinComparatorTaxonomy());
        } else if (sortOrder.equals("location")) {
            Collections.sort(speciesList, new ExoticsBinComparatorLocation());
        } else {
            Collections.sort(speciesList, new ExoticsBinComparatorState());
        }
    }

    /**
     * Holds a row's views, looked up once by id from the species list item layout so binding does
     * not search the view tree again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView speciesNumber, speciesName, speciesLocation, date;
        public ImageView exoticInfoIcon, chevronEnd;
        public View horizontalLine;
        public LinearLayout myebirdSpeciesItemContainer;


        public MyViewHolder(View it) {
            super(it);
            speciesNumber = it.findViewById(R.id.myebird_item_species_number);
            speciesName = it.findViewById(R.id.myebird_item_species_name);
            speciesLocation = it.findViewById(R.id.myebird_item_location);
            date = it.findViewById(R.id.myebird_item_date);
            exoticInfoIcon = it.findViewById(R.id.myebird_exotics_info);
            chevronEnd = it.findViewById(R.id.chevronEnd);
            horizontalLine = it.findViewById(R.id.myebird_species_item_horizontal_line);
            myebirdSpeciesItemContainer = it.findViewById(R.id.myebird_species_item_container);
        }
    }
}

/*
 * Shows one region's life, year or month species list, downloaded from the "product/lifelist/"
 * endpoint, with exotic-category filter chips, a search field and sort options in the menu.
 * onCreateView wires the views and starts the download, and the JSON "sightings" array then
 * reaches prepareSpeciesData through the download callback. prepareSpeciesData sorts each species
 * into a bin, counts the bins, fills the chip counts and builds the adapter. The adapter only
 * exists after that callback, and the options menu may be created before or after it, so both
 * paths call updateMenu to place the sort check marks. The chip clicks, the menu handlers and the
 * search field all change the adapter's view through selectedContainerName and sortOrder.
 */
package edu.nornedor.birds.ebird.fragments.myebird;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.adapters.myebird.MyEbirdSpeciesListAdapterRecycler;
import edu.nornedor.birds.ebird.myebird.LifeListSpecies;
import edu.nornedor.birds.ebird.operations.GenericDownload;
import edu.nornedor.birds.ebird.services.TrackService;
import edu.nornedor.birds.ebird.util.ExoticUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that also acts as its own SearchView listener: typed text goes to the adapter's filter,
 * and submit and close add no behaviour of their own.
 */
public class MyEbirdSpeciesListFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * The endpoint path is this prefix plus region, "/" and ttype, so the default fields give
     * "product/lifelist/world/life".
     */
    private static final String LIFELIST_CALL = "product/lifelist/";
    public static final String TAG = "MyEbirdSpeciesListFragment";
    /**
     * Null until prepareSpeciesData builds it after a successful download, so handlers that can
     * run earlier check for null first.
     */
    public MyEbirdSpeciesListAdapterRecycler mAdapter;
    private Activity activity;
    /**
     * The same list instance is cleared and refilled by prepareSpeciesData and handed to each new
     * adapter.
     */
    private List<LifeListSpecies> speciesList = new ArrayList<>();
    /**
     * Bin counts filled by prepareSpeciesData: provisional is bin order 2, escapees 3, undescribed
     * 4, hybrids 5, additionals 6.
     */
    private int countProvisional;
    private int countEscapees;
    private int countHybrids;
    private int countUndescribed;
    private int countAdditionals;
    private ObjectMapper objectMapper;
    private TextView speciesTitle;
    /**
     * List type used both in the endpoint path and in the title switch; the title handles only
     * "life", "year" and "month".
     */
    private String ttype = "life";
    private String region = "world";
    private String regionName = "World";
    /**
     * Sent as the "t" query parameter and shown in year and month titles; the arguments can only
     * raise it above zero.
     */
    private int timeVariable = 0;
    /**
     * These menu items stay null until onCreateOptionsMenu runs; updateMenu treats a null
     * last_seen_sort as "menu not built yet".
     */
    private MenuItem toggle_detail;
    private MenuItem state_province;
    private MenuItem location_sort;
    private MenuItem taxonomic_sort;
    private MenuItem first_seen_sort;
    private MenuItem last_seen_sort;
    private RecyclerView recyclerView;
    private LinearLayout exoticsTotalContainer;
    private LinearLayout exoticsNatContainer;
    private LinearLayout exoticsProvContainer;
    private LinearLayout exoticsEscapeeContainer;
    private LinearLayout exoticsUndescribedContainer;
    private LinearLayout exoticsHybridContainer;
    private LinearLayout exoticsAdditionalContainer;
    private LinearLayout filterTopRow;
    private LinearLayout filterSecondRow;
    private TextView filterSecondRowTitle;
    private TextView exoticsTotalCount;
    private TextView exoticsNatCount;
    private TextView exoticsProvCount;
    private TextView exoticsEscapeeCount;
    private TextView exoticsUndescribedCount;
    private TextView exoticsHybridCount;
    private TextView exoticsAdditionalCount;
    private Bundle bundle;
    /**
     * Every chip container, in the order handleFilterSelectionNew restyles them; each one is
     * either highlighted or reset, so the order does not change the result.
     */
    private ArrayList<LinearLayout> filterButtons;
    private LinearLayout filterContainer;
    private ImageView openFilters;
    /**
     * True while the filter panel is open; both the dropdown icon and the subtitle click read and
     * flip it.
     */
    private boolean showingFilters = false;
    /**
     * "MMM" gives the short month name in the default locale; the month title formats the current
     * date with it, not timeVariable.
     */
    private SimpleDateFormat monthOnlyFormat = new SimpleDateFormat("MMM");
    /**
     * Coordinator whose bottom margin setBottomMargin changes through ll.
     */
    private CoordinatorLayout co;
    private SearchView searchView;
    private android.view.View view;
    /**
     * Resource entry name of the highlighted chip, passed with sortOrder to the adapter's
     * handleSortedContainer; the default matches the total chip's id name.
     */
    public String selectedContainerName = "exoticsTotalContainer";
    /**
     * updateMenu compares the adapter's order against "dateLastSeen", "dateFirstSeen", "taxonomic"
     * and "location", and any other value checks the state/province item.
     */
    private String sortOrder = "dateLastSeen";
    public CollapsingToolbarLayout collToolbar;
    public AppBarLayout appBarLayout;
    public androidx.appcompat.app.ActionBar actionBar;
    /**
     * Coordinator's layout params, cast to FrameLayout.LayoutParams, so the coordinator's parent
     * must be a FrameLayout or the cast throws.
     */
    private FrameLayout.LayoutParams ll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for drawables, preferences, the download and the adapter, all of which need a
        // Context after the view exists.
        activity = getActivity();
        // Without this the fragment's onCreateOptionsMenu would not be called.
        setHasOptionsMenu(true);
        view = inflater.inflate(R.layout.myebird_species_list_view_new, container, false);
        final MaterialToolbar toolbar = view.findViewById(R.id.myebirdSpeciesToolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // Set from the toolbar installed just above, so it is not null when the up arrow is
        // enabled.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        collToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.myebirdSpeciesCollapsingToolbar);
        appBarLayout = (AppBarLayout) view.findViewById(R.id.myebirdSpeciesAppBarLayout);
        co = (CoordinatorLayout) view.findViewById(R.id.myebirdCoordinator);
        ll = (FrameLayout.LayoutParams) co.getLayoutParams();
        recyclerView = (RecyclerView) view.findViewById(R.id.species_list_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        speciesTitle = (TextView) view.findViewById(R.id.myebird_species_list_subtitle);
        exoticsTotalContainer = (LinearLayout) view.findViewById(R.id.exoticsTotalContainer);
        exoticsNatContainer = (LinearLayout) view.findViewById(R.id.exoticsNatContainer);
        exoticsProvContainer = (LinearLayout) view.findViewById(R.id.exoticsProvContainer);
        exoticsEscapeeContainer = (LinearLayout) view.findViewById(R.id.exoticsEscapeeContainer);
        exoticsUndescribedContainer = (LinearLayout) view.findViewById(R.id.exoticsUndescribedContainer);
        exoticsHybridContainer = (LinearLayout) view.findViewById(R.id.exoticsHybridContainer);
        exoticsAdditionalContainer = (LinearLayout) view.findViewById(R.id.exoticsAdditionalContainer);
        filterTopRow = (LinearLayout) view.findViewById(R.id.filterTopRow);
        filterSecondRow = (LinearLayout) view.findViewById(R.id.filterSecondRow);
        filterSecondRowTitle = (TextView) view.findViewById(R.id.filterSecondRowTitle);
        filterContainer = (LinearLayout) view.findViewById(R.id.filterContainer);
        exoticsTotalCount = (TextView) view.findViewById(R.id.exoticTotalCount);
        exoticsNatCount = (TextView) view.findViewById(R.id.exoticNatCount);
        exoticsProvCount = (TextView) view.findViewById(R.id.exoticProvCount);
        exoticsEscapeeCount = (TextView) view.findViewById(R.id.exoticEscapeeCount);
        exoticsUndescribedCount = (TextView) view.findViewById(R.id.exoticUndescribedCount);
        exoticsHybridCount = (TextView) view.findViewById(R.id.exoticHybridCount);
        exoticsAdditionalCount = (TextView) view.findViewById(R.id.exoticAdditionalCount);
        openFilters = (ImageView) view.findViewById(R.id.filterDropdown);
        // Opening the panel shows every entry with startUp off; closing it resets the highlight to
        // the total chip, turns startUp on and reapplies the remembered chip and sort order.
        openFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter == null) return;
                if (!showingFilters) {
                    openFilters.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_chevron_up));
                    filterContainer.setVisibility(View.VISIBLE);
                    showingFilters = true;
                    // These listeners use mAdapter, which exists only after the download succeeds.
                    // A tap before that point is ignored.
                    mAdapter.startUp = false;
                    mAdapter.showTotal();
                } else {
                    openFilters.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_chevron_down));
                    filterContainer.setVisibility(View.GONE);
                    showingFilters = false;
                    // Resetting the highlight first makes selectedContainerName
                    // "exoticsTotalContainer" before the adapter re-sorts.
                    handleFilterSelectionNew(filterButtons, exoticsTotalContainer, true, false);
                    mAdapter.startUp = true;
                    mAdapter.handleSortedContainer(selectedContainerName, sortOrder);
                }
            }
        });

        // Tapping the subtitle always returns to the total chip and reapplies the sort; when the
        // panel was open it also closes it and restores startUp.
        speciesTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter == null) return;
                if (showingFilters) {
                    openFilters.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_chevron_down));
                    filterContainer.setVisibility(View.GONE);
                    showingFilters = false;
                    mAdapter.startUp = true;
                    handleFilterSelectionNew(filterButtons, exoticsTotalContainer, true, false);
                    mAdapter.handleSortedContainer(selectedContainerName, sortOrder);
                } else {
                    handleFilterSelectionNew(filterButtons, exoticsTotalContainer, true, false);
                    mAdapter.handleSortedContainer(selectedContainerName, sortOrder);
                }
            }
        });

        filterButtons = new ArrayList<>();
        filterButtons.add(exoticsTotalContainer);
        filterButtons.add(exoticsNatContainer);
        filterButtons.add(exoticsProvContainer);
        filterButtons.add(exoticsEscapeeContainer);
        filterButtons.add(exoticsHybridContainer);
        filterButtons.add(exoticsUndescribedContainer);
        filterButtons.add(exoticsAdditionalContainer);

        // Each chip first changes the adapter's filter and then moves the highlight, which also
        // records that chip's name in selectedContainerName.
        exoticsTotalContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.showTotal();
                handleFilterSelectionNew(filterButtons, exoticsTotalContainer, true, false);
            }
        });

        exoticsNatContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.showNatsOnly();
                handleFilterSelectionNew(filterButtons, exoticsNatContainer, false, false);
            }
        });

        exoticsProvContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.showProvisionalsOnly();
                handleFilterSelectionNew(filterButtons, exoticsProvContainer, false, true);
            }
        });

        exoticsEscapeeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number passed matches the bin order that prepareSpeciesData counts for this
                // chip: 3 escapees, 4 undescribed, 5 hybrids, 6 additionals.
                mAdapter.showLowerFilterData(3, getString(R.string.escapee), true);
                handleFilterSelectionNew(filterButtons, exoticsEscapeeContainer, true, false);
            }
        });

        exoticsUndescribedContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.showLowerFilterData(4, getString(R.string.undescribed), false);
                handleFilterSelectionNew(filterButtons, exoticsUndescribedContainer, false, false);
            }
        });

        exoticsHybridContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.showLowerFilterData(5, getString(R.string.hybrid), false);
                handleFilterSelectionNew(filterButtons, exoticsHybridContainer, false, false);
            }
        });

        exoticsAdditionalContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.showLowerFilterData(6, getString(R.string.additional_taxa), false);
                handleFilterSelectionNew(filterButtons, exoticsAdditionalContainer, false, true);
            }
        });

        // Arguments override the defaults; missing keys keep "life", "world" and "World".
        bundle = getArguments();
        if (bundle != null) {
            ttype = bundle.getString("TTYPE", "life");
            region = bundle.getString("REGION", "world");
            regionName = bundle.getString("REGION_NAME", "World");
            // getInt returns 0 for a missing key, and a negative value such as -1 also becomes 0.
            timeVariable = bundle.getInt("t") > 0 ? bundle.getInt("t") : 0;
        }
        // Title is regionName, a space, then the list label; for "year" with t of 3 it reads
        // "World 3 ", the year string, a space and the list string, and any other ttype leaves
        // just the name and the space.
        StringBuilder titleString = new StringBuilder();
        titleString.append(regionName).append(" ");
        switch (ttype) {
            case "life":
                titleString.append(getString(R.string.life_list));
                break;
            case "year":
                titleString.append(String.valueOf(timeVariable)).append(" ").append(getString(R.string.year_leading_capitised)).append(" ").append(getString(R.string.list));
                break;
            case "month":
                titleString.append(monthOnlyFormat.format(Calendar.getInstance().getTime())).append(" ").append(String.valueOf(timeVariable)).append(" ").append(getString(R.string.list));
                break;
        }
        collToolbar.setTitle(titleString);

        // The download runs asynchronously, so the view is returned with empty counts and no
        // adapter until onSuccess.
        processSpeciesList();

        return view;
    }

    /**
     * Each container's first two children must be TextViews, the title and the count, because they
     * are cast directly. The chip matched by id gets the filled style and every other chip the
     * plain style. getResourceName returns "package:id/entry", so cutting after the first "/"
     * turns a name ending in "id/exoticsNatContainer" into "exoticsNatContainer".
     */
    private void handleFilterSelectionNew(ArrayList<LinearLayout> list, LinearLayout selectedContainer, boolean topLayout, boolean bottomLayout) {
        for (LinearLayout ll : list) {
            TextView title = (TextView) ll.getChildAt(0);
            TextView count = (TextView) ll.getChildAt(1);
            if (ll.getId() == selectedContainer.getId()) {
                setColoursAndDrawable(ll, title, count, R.drawable.border_8rad_info_filled, R.color.base_color_on_info_default);
            } else {
                setColoursAndDrawable(ll, title, count, R.drawable.border_8rad_stats_white, R.color.base_color_text_default);
            }
        }
        String viewIDText = getResources().getResourceName(selectedContainer.getId());
        selectedContainerName = viewIDText.substring(viewIDText.indexOf("/") + 1);
    }

    /**
     * Padding is set after the background because a new background drawable can replace the view's
     * padding; it is small on three sides and extra small on the right.
     */
    private void setColoursAndDrawable(LinearLayout ll, TextView title, TextView count, int drawableint, int colourInt) {
        ll.setBackground(this.getResources().getDrawable(drawableint));
        title.setTextColor(this.getResources().getColor(colourInt, null));
        count.setTextColor(this.getResources().getColor(colourInt, null));
        ll.setPadding(this.getResources().getDimensionPixelOffset(R.dimen.space_sm),
                this.getResources().getDimensionPixelOffset(R.dimen.space_sm),
                this.getResources().getDimensionPixelOffset(R.dimen.space_xs),
                this.getResources().getDimensionPixelOffset(R.dimen.space_sm));
    }

    /**
     * Ignored until the list has loaded; returning false lets the SearchView keep its default
     * handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (mAdapter != null) mAdapter.filterData(newText);
        return false;
    }

    /**
     * Filtering already happens on every change, so submitting only takes focus away from the
     * field.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        searchView.clearFocus();
        return false;
    }

    /**
     * Requests every taxon category with the time value and the taxonomy locale; processing
     * continues only in the callback.
     */
    private void processSpeciesList() {
        final HashMap<String, String> map = new HashMap<>();
        map.put("t", String.valueOf(timeVariable));
        map.put("sppLocale", EBirdUtils.taxonomyLocale(activity));
        map.put("showAllTaxa", "true");
        GenericDownload mylistDownload = new GenericDownload(activity, LIFELIST_CALL + region + "/" + ttype, map);

        mylistDownload.grabStringData(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String response) {
                // A reply that arrives after the user left the screen is dropped.
                if (!isAdded()) return;
                try {
                    // Unknown JSON properties are ignored, so extra fields in a sighting do not
                    // make the mapping fail.
                    objectMapper = new ObjectMapper();
                    objectMapper.setConfig(objectMapper.getDeserializationConfig().without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
                    JSONObject myObj = new JSONObject(response);
                    // A missing "sightings" key throws JSONException, which is only printed, so
                    // the adapter stays null and the counts stay empty.
                    JSONArray speciesArray = myObj.getJSONArray("sightings");

                    List<LifeListSpecies> fullLifeListSpecies;
                    try {
                        // The array is turned back into a string so Jackson can map it straight to
                        // a List of LifeListSpecies.
                        fullLifeListSpecies = objectMapper.readValue(speciesArray.toString(), objectMapper.getTypeFactory().constructCollectionType(List.class, LifeListSpecies.class));
                        prepareSpeciesData(fullLifeListSpecies);
                    } catch (
                            IOException e) {
                        e.printStackTrace();
                    }
                } catch (
                        JSONException e) {
                    e.printStackTrace();
                }
            }
        }, true);
    }

    /**
     * Clearing the list and zeroing the counts first keeps a repeated call from adding to the
     * previous results.
     */
    private void prepareSpeciesData(List<LifeListSpecies> fullLifeListSpecies) {
        speciesList.clear();
        countProvisional = countEscapees = countUndescribed = countHybrids = countAdditionals = 0;

        for (int i = 0; i < fullLifeListSpecies.size(); i++) {
            LifeListSpecies lifeListSpecies = fullLifeListSpecies.get(i);
            // The object returned by ExoticUtils, with its bin order set, is what gets stored, not
            // the parsed input.
            LifeListSpecies updatedSpecies = ExoticUtils.updateExoticBinBasedOnCategoryOrCode(lifeListSpecies);
            speciesList.add(updatedSpecies);
        }

        // Only bin orders 2 to 6 are counted; entries in any other bin count only toward the
        // totals below.
        for (LifeListSpecies lifeListSpecies : speciesList) {
            if (lifeListSpecies.getBinOrder() == 2) {
                countProvisional++;
            }
            if (lifeListSpecies.getBinOrder() == 3) {
                countEscapees++;
            }
            if (lifeListSpecies.getBinOrder() == 4) {
                countUndescribed++;
            }
            if (lifeListSpecies.getBinOrder() == 5) {
                countHybrids++;
            }
            if (lifeListSpecies.getBinOrder() == 6) {
                countAdditionals++;
            }
        }

        // Total leaves out bins 3 to 6 but keeps provisionals: 100 entries with 5 provisional, 3
        // escapees and 2 hybrids give a total of 95 and a naturalised count of 100 − 5 − 5 = 90.
        int total = speciesList.size() - (countEscapees + countUndescribed + countHybrids + countAdditionals);
        speciesTitle.setText(String.format("%d %s", total, getString(R.string.species_lc)));

        exoticsTotalCount.setText(String.valueOf(total));
        exoticsNatCount.setText(String.valueOf(speciesList.size() - countProvisional - (countEscapees + countUndescribed + countHybrids + countAdditionals)));
        exoticsProvCount.setText(String.valueOf(countProvisional));
        exoticsEscapeeCount.setText(String.valueOf(countEscapees));
        exoticsUndescribedCount.setText(String.valueOf(countUndescribed));
        exoticsHybridCount.setText(String.valueOf(countHybrids));
        exoticsAdditionalCount.setText(String.valueOf(countAdditionals));


        // With the "both" name setting the alternate preference decides, and otherwise it depends
        // on whether the display name is scientific.
        boolean showSciName = false;

        if (Utils.getPreferredNameDisplay(activity).equals(getString(R.string.both))) {
            showSciName = Utils.getAlternatePreferredNameDisplay(activity);
        } else {
            showSciName = Utils.isDisplayNameScientific(activity);
        }

        // A new adapter is built on every successful load, sharing the speciesList instance.
        mAdapter = new MyEbirdSpeciesListAdapterRecycler(activity, speciesList, showSciName, bundle, this);
        recyclerView.setAdapter(mAdapter);

        boolean showFilters = false;

        // The top row appears only when provisionals exist, the second row only when bins 3 to 6
        // have entries, and the dropdown only when either row does.
        if (countProvisional > 0) {
            showFilters = true;
            filterTopRow.setVisibility(View.VISIBLE);
        } else {
            filterTopRow.setVisibility(View.GONE);
        }

        if (countEscapees > 0 || countHybrids > 0 || countUndescribed > 0 || countAdditionals > 0) {
            showFilters = true;
            filterSecondRow.setVisibility(View.VISIBLE);
            filterSecondRowTitle.setVisibility(View.VISIBLE);
        } else {
            filterSecondRow.setVisibility(View.GONE);
            filterSecondRowTitle.setVisibility(View.GONE);
        }


        if (!showFilters) {
            openFilters.setVisibility(View.GONE);
        } else {
            openFilters.setVisibility(View.VISIBLE);
        }

        // Starts from the total chip, then applies the stored sort order, which may have been
        // chosen in the menu before the list arrived.
        handleFilterSelectionNew(filterButtons, exoticsTotalContainer, true, false);
        mAdapter.handleSortedContainer(selectedContainerName, sortOrder);

        exoticsTotalContainer.clearFocus();
        // This needs the menu items set in onCreateOptionsMenu. If the download finishes before
        // the menu is created, onCreateOptionsMenu marks the sort instead.
        updateMenu();
    }

    /**
     * Puts a check on exactly one sort item according to the adapter's order, with unmatched
     * orders going to state/province, then mirrors the detail state on the toggle item. It needs
     * mAdapter, so its callers run after the adapter is built or check for it.
     */
    public void updateMenu() {
        if (last_seen_sort == null) return;
        if (mAdapter.getSortOrder().equals("dateLastSeen")) {
            last_seen_sort.setIcon(R.drawable.lichen_ic_check);
            first_seen_sort.setIcon(R.drawable.ic_empty);
            taxonomic_sort.setIcon(R.drawable.ic_empty);
            location_sort.setIcon(R.drawable.ic_empty);
            state_province.setIcon(R.drawable.ic_empty);
        } else if (mAdapter.getSortOrder().equals("dateFirstSeen")) {
            last_seen_sort.setIcon(R.drawable.ic_empty);
            first_seen_sort.setIcon(R.drawable.lichen_ic_check);
            taxonomic_sort.setIcon(R.drawable.ic_empty);
            location_sort.setIcon(R.drawable.ic_empty);
            state_province.setIcon(R.drawable.ic_empty);
        } else if (mAdapter.getSortOrder().equals("taxonomic")) {
            last_seen_sort.setIcon(R.drawable.ic_empty);
            first_seen_sort.setIcon(R.drawable.ic_empty);
            taxonomic_sort.setIcon(R.drawable.lichen_ic_check);
            location_sort.setIcon(R.drawable.ic_empty);
            state_province.setIcon(R.drawable.ic_empty);
        } else if (mAdapter.getSortOrder().equals("location")) {
            last_seen_sort.setIcon(R.drawable.ic_empty);
            first_seen_sort.setIcon(R.drawable.ic_empty);
            taxonomic_sort.setIcon(R.drawable.ic_empty);
            location_sort.setIcon(R.drawable.lichen_ic_check);
            state_province.setIcon(R.drawable.ic_empty);
        } else {
            last_seen_sort.setIcon(R.drawable.ic_empty);
            first_seen_sort.setIcon(R.drawable.ic_empty);
            taxonomic_sort.setIcon(R.drawable.ic_empty);
            location_sort.setIcon(R.drawable.ic_empty);
            state_province.setIcon(R.drawable.lichen_ic_check);
        }
        if (mAdapter.detailsShowing()) {
            toggle_detail.setIcon(R.drawable.lichen_ic_check);
        } else {
            toggle_detail.setIcon(R.drawable.ic_empty);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu before inflating, so only this fragment's items
        // remain.
        menu.clear();
        inflater.inflate(R.menu.menu_my_ebird_species_list, menu);
        final MenuItem searchItem = menu.findItem(R.id.search);
        // The action view is cast to the androidx SearchView, so the menu layout must use that
        // class.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The app bar collapses while searching and expands again when the search closes;
                // on close the query is cleared and the chip and sort view are reapplied.
                appBarLayout.setExpanded(false);
                return true; // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchView.setQuery("", false);
                if (mAdapter != null) mAdapter.handleSortedContainer(selectedContainerName, sortOrder);
                appBarLayout.setExpanded(true);
                return true; // Return true to collapse action view
            }
        });

        // Clearing the text fires onQueryTextChange with an empty string, which passes it to the
        // adapter's filter.
        searchView.findViewById(androidx.appcompat.R.id.search_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setQuery("", false);
            }
        });


        // Cached for updateMenu and handleToggle; if the list has already loaded, the check marks
        // are set here.
        toggle_detail = menu.findItem(R.id.toggle_detail);
        last_seen_sort = menu.findItem(R.id.last_seen_sort);
        first_seen_sort = menu.findItem(R.id.first_seen_sort);
        taxonomic_sort = menu.findItem(R.id.taxonomic_sort);
        location_sort = menu.findItem(R.id.location_sort);
        state_province = menu.findItem(R.id.state_province);
        if (mAdapter != null) updateMenu();

        // Group dividers exist only from API 28, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            menu.setGroupDividerEnabled(true);
        }
    }

    /**
     * After hideDetails the whole list is redrawn and the toggle icon follows detailsShowing; a
     * NullPointerException, such as before the adapter or menu exists, is only printed.
     */
    public void handleToggle() {
        try {
            mAdapter.hideDetails();
            mAdapter.notifyDataSetChanged();
            if (mAdapter.detailsShowing()) {
                toggle_detail.setIcon(R.drawable.lichen_ic_check);
            } else {
                toggle_detail.setIcon(R.drawable.ic_empty);
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * The order is stored first so it is still applied by prepareSpeciesData if the list has not
     * loaded yet.
     */
    public void handleOtherMenuItems(String sortOrder) {
        this.sortOrder = sortOrder;
        // Before the list has loaded, the order is only kept for it.
        if (mAdapter == null) return;
        mAdapter.handleSortedContainer(selectedContainerName, sortOrder);
        updateMenu();
    }

    /**
     * Writes the species code under "SPP" into the caller's bundle and replaces the frameLayout
     * content with the single-species screen on the back stack. commitAllowingStateLoss lets the
     * commit go through even after the activity has saved its state.
     */
    public void startSpeciesListView(LifeListSpecies species, Bundle extras) {
        extras.putString("SPP", species.getSpeciesCode());

        MyEbirdSingleSpeciesFragment mFragment = new MyEbirdSingleSpeciesFragment();
        mFragment.setArguments(extras);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.frameLayout, mFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Uses the live-checklist margin while TrackService runs and zero otherwise; a
     * NullPointerException, such as before onCreateView sets co and ll, is swallowed.
     */
    public void setBottomMargin() {
        try {
            boolean trackerServiceRunning = Utils.isServiceRunning(activity, TrackService.class);

            try {
                // Leave room at the bottom while the tracking service is running
                if (trackerServiceRunning) {
                    ll.bottomMargin = EBirdConstants.MYEBIRD_LIVE_CHECKLIST_BOTTOM_MARGIN;
                } else {
                    ll.bottomMargin = 0;
                }
                co.setLayoutParams(ll);
            } catch (NullPointerException ex) {

            }
        } catch (NullPointerException ex) {

        }
    }

    /**
     * Returning false leaves closing to the SearchView's default behaviour.
     */
    @Override
    public boolean onClose() {
        return false;
    }
}

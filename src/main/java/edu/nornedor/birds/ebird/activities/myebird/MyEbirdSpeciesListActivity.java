/*
 * Shows one user's species list for a region and period, downloaded as JSON and grouped into count
 * categories with filter buttons, sort options and text search. onCreate reads the region and list
 * type from the intent extras, wires up the views, builds the toolbar subtitle and starts the
 * download. When the download succeeds, prepareSpeciesData fills speciesList, tallies each bin
 * order and creates the adapter. Every filter, sort, search and panel action is then handed to
 * that adapter. The activity keeps selectedContainerName and sortOrder so that each later call to
 * handleSortedContainer reapplies the same filter and order.
 */
package edu.nornedor.birds.ebird.activities.myebird;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.BaseActivity;
import edu.nornedor.birds.ebird.adapters.myebird.MyEbirdSpeciesListAdapterRecycler;
import edu.nornedor.birds.ebird.fragments.IconLegendDialogFragment;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the SearchView's query and close listener; the query listener is attached in
 * onCreateOptionsMenu.
 */
public class MyEbirdSpeciesListActivity extends BaseActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /* Intent extras */
    private Bundle bundle;

    /* Recycler View */
    private MyEbirdSpeciesListAdapterRecycler mAdapter;
    /**
     * Uses a vertical LinearLayoutManager; its adapter is set only once the download has been
     * parsed.
     */
    private RecyclerView recyclerView;

    /*Layout Items & Tools */
    private SearchView searchView;
    /**
     * Each count view is read by handleFilterSelection as child 0 of its container, so these ids
     * must stay the first child of those layouts.
     */
    private TextView speciesTitle, exoticsTotalCount, exoticsNatCount, exoticsProvCount, exoticsEscapeeCount,
            exoticsUndescribedCount, exoticsHybridCount, exoticsAdditionalCount, filterSecondRowTitle;
    /**
     * The seven exotics containers act as filter buttons; filterContainer holds them and is opened
     * or closed by the openFilters arrow.
     */
    private LinearLayout exoticsNatContainer, exoticsTotalContainer, exoticsProvContainer,
            exoticsEscapeeContainer, exoticsHybridContainer, exoticsUndescribedContainer,
            exoticsAdditionalContainer, filterContainer, filterTopRow, filterSecondRow;
    /**
     * Every filter container; handleFilterSelection restyles all of them on each selection, so a
     * new filter button must be added here to be deselected correctly.
     */
    private ArrayList<LinearLayout> filterButtons;
    private ImageView openFilters, moreOptions;

    /* Data */
    private List<LifeListSpecies> speciesList = new ArrayList<>();
    /**
     * Built in the download callback with unknown-property failure switched off, so extra fields
     * in each sighting are ignored rather than failing the parse.
     */
    private ObjectMapper objectMapper;
    /**
     * Defaults apply when the bundle lacks a key; with all defaults the request path becomes
     * "product/lifelist/world/life".
     */
    private String ttype = "life", region = "world", regionName = "World";
    /**
     * Sent as the "t" request parameter and shown in month and year subtitles; values at or below
     * zero are stored as 0.
     */
    private int timeVariable = 0;
    /**
     * True while filterContainer is visible; the arrow and the subtitle both read and flip it.
     */
    private boolean showingFilters = false;

    /* Additional Taxa Count */
    private int countEscapees, countUndescribed, countHybrids, countAdditionals, countProvisional;
    /**
     * Holds the resource entry name of the selected filter, the text after "/" in the full
     * resource name, so it matches the container id names such as the default shown here.
     */
    private String selectedContainerName = "exoticsTotalContainer";
    /**
     * Last sort key chosen in the popup; passed with selectedContainerName whenever the adapter
     * list is rebuilt.
     */
    private String sortOrder = "dateLastSeen";

    /**
     * Formats only the month abbreviation of the device's current date, for the subtitle of a
     * "month" list.
     */
    private SimpleDateFormat monthOnlyFormat = new SimpleDateFormat("MMM");

    /**
     * Base of the request path; processSpeciesList appends region, a slash and ttype.
     */
    private static final String LIFELIST_CALL = "product/lifelist/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every view lookup would return
        // null.
        setContentView(R.layout.myebird_species_list_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        // Custom action bar: the default title is hidden and getCustomActionBar's view, set later,
        // shows the region name and list subtitle.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrowleft);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        recyclerView = findViewById(R.id.species_list_recycler_view);
        LinearLayoutManager mLayoutManager =
                new LinearLayoutManager(MyEbirdSpeciesListActivity.this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        speciesTitle = findViewById(R.id.myebird_species_list_subtitle);

        exoticsTotalContainer = findViewById(R.id.exoticsTotalContainer);
        exoticsNatContainer = findViewById(R.id.exoticsNatContainer);
        exoticsProvContainer = findViewById(R.id.exoticsProvContainer);
        exoticsEscapeeContainer = findViewById(R.id.exoticsEscapeeContainer);
        exoticsUndescribedContainer = findViewById(R.id.exoticsUndescribedContainer);
        exoticsHybridContainer = findViewById(R.id.exoticsHybridContainer);
        exoticsAdditionalContainer = findViewById(R.id.exoticsAdditionalContainer);

        filterTopRow = findViewById(R.id.filterTopRow);
        filterSecondRow = findViewById(R.id.filterSecondRow);
        filterSecondRowTitle = findViewById(R.id.filterSecondRowTitle);
        filterContainer = findViewById(R.id.filterContainer);

        exoticsTotalCount = findViewById(R.id.exoticTotalCount);
        exoticsNatCount = findViewById(R.id.exoticNatCount);
        exoticsProvCount = findViewById(R.id.exoticProvCount);
        exoticsEscapeeCount = findViewById(R.id.exoticEscapeeCount);
        exoticsUndescribedCount = findViewById(R.id.exoticUndescribedCount);
        exoticsHybridCount = findViewById(R.id.exoticHybridCount);
        exoticsAdditionalCount = findViewById(R.id.exoticAdditionalCount);

        openFilters = findViewById(R.id.filterDropdown);
        openFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter == null) return;
                // Opening shows the panel and the unfiltered total list; closing resets the
                // buttons to Total and reapplies the stored container and sort order.
                if (!showingFilters) {
                    openFilters.setImageDrawable(getDrawable(R.drawable.ic_triangleup));
                    filterContainer.setVisibility(View.VISIBLE);
                    showingFilters = true;

                    // startUp is switched to false before showTotal here and back to true before
                    // handleSortedContainer when closing; the adapter's own code decides what that
                    // flag changes.
                    mAdapter.startUp = false;
                    mAdapter.showTotal();
                } else {
                    openFilters.setImageDrawable(getDrawable(R.drawable.ic_triangledown));
                    filterContainer.setVisibility(View.GONE);
                    showingFilters = false;

                    // Get total back with no filter
                    handleFilterSelection(filterButtons, exoticsTotalContainer, true, false);
                    mAdapter.startUp = true;
                    mAdapter.handleSortedContainer(selectedContainerName, sortOrder);
                }

            }
        });

        speciesTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter == null) return;
                // Tapping the subtitle always returns to the Total filter with the current sort;
                // when the panel is open it also closes it and restores startUp.
                if (showingFilters) {
                    openFilters.setImageDrawable(getDrawable(R.drawable.ic_triangledown));
                    filterContainer.setVisibility(View.GONE);
                    showingFilters = false;

                    mAdapter.startUp = true;
                    // Get total back with no filter
                    handleFilterSelection(filterButtons, exoticsTotalContainer, true, false);
                    mAdapter.handleSortedContainer(selectedContainerName, sortOrder);
                } else {
                    // Get total back with no filter
                    handleFilterSelection(filterButtons, exoticsTotalContainer, true, false);
                    mAdapter.handleSortedContainer(selectedContainerName, sortOrder);
                }
            }
        });

        moreOptions = findViewById(R.id.filterMore);
        moreOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the sort and detail popup anchored to the more-options icon.
                onPopupButtonClick(moreOptions);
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

        // Each filter click asks the adapter for its subset first, then restyles the buttons,
        // which also records this container as the selection for later sorts and search resets.
        exoticsTotalContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter == null) return;
                mAdapter.showTotal();
                handleFilterSelection(filterButtons, exoticsTotalContainer, true, false);
            }
        });

        exoticsNatContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter == null) return;
                mAdapter.showNatsOnly();
                // The two flags choose rounded corners on one side: Total and Escapee pass left,
                // Provisional and Additional pass right, the others pass neither.
                handleFilterSelection(filterButtons, exoticsNatContainer, false, false);
            }
        });

        exoticsProvContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter == null) return;
                mAdapter.showProvisionalsOnly();
                handleFilterSelection(filterButtons, exoticsProvContainer, false, true);
            }
        });

        exoticsEscapeeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter == null) return;
                // The numbers 3 to 6 passed to showLowerFilterData are the same bin orders tallied
                // into countEscapees, countUndescribed, countHybrids and countAdditionals in
                // prepareSpeciesData.
                mAdapter.showLowerFilterData(3, getString(R.string.escapee), true);
                handleFilterSelection(filterButtons, exoticsEscapeeContainer, true, false);
            }
        });

        exoticsUndescribedContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter == null) return;
                mAdapter.showLowerFilterData(4, MyEbirdSpeciesListActivity.this.getString(R.string.undescribed), false);
                handleFilterSelection(filterButtons, exoticsUndescribedContainer, false, false);
            }
        });

        exoticsHybridContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter == null) return;
                mAdapter.showLowerFilterData(5, getString(R.string.hybrid), false);
                handleFilterSelection(filterButtons, exoticsHybridContainer, false, false);
            }
        });

        exoticsAdditionalContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter == null) return;
                mAdapter.showLowerFilterData(6, MyEbirdSpeciesListActivity.this.getString(R.string.additional_taxa), false);
                handleFilterSelection(filterButtons, exoticsAdditionalContainer, false, true);
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            // Reads everything from the "SPECIES_LIST_BUNDLE" extra; the same bundle is later
            // handed to the adapter.
            bundle = intent.getBundleExtra("SPECIES_LIST_BUNDLE");
            ttype = bundle.getString("TTYPE", "life");
            region = bundle.getString("REGION", "world");
            regionName = bundle.getString("REGION_NAME", "World");
            // Only a positive "t" is kept; for example t = 5 stays 5, while t = -2 or a missing
            // key gives 0.
            timeVariable = bundle.getInt("t", 0) > 0 ? bundle.getInt("t") : 0;
        }

        StringBuilder sb = new StringBuilder();
        // Builds the subtitle from ttype; an unknown ttype matches no case and leaves the subtitle
        // empty.
        switch (ttype) {
            case "life":
                sb.append(getString(R.string.life_list));
                break;
            case "month":
                // A "month" subtitle joins the current month abbreviation, timeVariable and the
                // localized list word, each separated by a space.
                sb.append(monthOnlyFormat.format(Calendar.getInstance().getTime()));
                sb.append(" ");
                sb.append(String.valueOf(timeVariable));
                sb.append(" ");
                sb.append(getString(R.string.list));
                break;
            case "year":
                sb.append(String.valueOf(timeVariable));
                sb.append(" ");
                sb.append(getString(R.string.year_picker_description));
                break;
        }
        actionBar.setCustomView(getCustomActionBar(regionName, sb.toString()));
        // Starts the asynchronous download; mAdapter stays null until its success callback has run
        // prepareSpeciesData.
        processSpeciesList();

        // Check for the live check list service and display warning if running/listening
        LinearLayout ll = findViewById(R.id.track_warning_layout);
        // When TrackService is running a warning banner is shown; tapping it opens the live
        // checklist and finishes this activity.
        if (Utils.isServiceRunning(MyEbirdSpeciesListActivity.this, TrackService.class)) {
            ll.setVisibility(View.VISIBLE);
            ll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(Utils.gotoLiveCheckList(MyEbirdSpeciesListActivity.this));
                    finish();
                }
            });
        } else {
            ll.setVisibility(View.GONE);
        }
    }

    /**
     * Highlights specificButton (primary_5 background, white text) and gives every other button a
     * white background with primary_5 text, then stores its entry name in selectedContainerName.
     * leftOnly is checked before rightOnly, and the chosen corner shape is applied to every
     * button, not only the selected one.
     */
    private void handleFilterSelection(ArrayList<LinearLayout> buttonsToChange, LinearLayout specificButton, boolean leftOnly, boolean rightOnly) {
        for (LinearLayout ll : buttonsToChange) {
            // Assumes child 0 is the count TextView and child 1 is the title TextView; any other
            // layout would make these casts fail.
            TextView count = (TextView) ll.getChildAt(0);
            TextView title = (TextView) ll.getChildAt(1);

            // Matches by view id, so each container needs a distinct id.
            if (ll.getId() == specificButton.getId()) {
                if (leftOnly) {
                    setColoursAndDrawable(ll, count, title, R.drawable.border_primary5_left_radius_only, R.color.white);
                } else if (rightOnly) {
                    setColoursAndDrawable(ll, count, title, R.drawable.border_primary5_right_radius_only, R.color.white);
                } else {
                    setColoursAndDrawable(ll, count, title, R.color.primary_5, R.color.white);
                }
            } else {
                if (leftOnly) {
                    setColoursAndDrawable(ll, count, title, R.drawable.border_white_left_radius_only, R.color.primary_5);
                } else if (rightOnly) {
                    setColoursAndDrawable(ll, count, title, R.drawable.border_white_right_radius_only, R.color.primary_5);
                } else {
                    setColoursAndDrawable(ll, count, title, R.color.white, R.color.primary_5);
                }
            }
        }
        // Keep track of the currently selected button
        String fullContainerName = getResources().getResourceName(specificButton.getId());
        // Keeps only the text after the first "/"; a full name such as
        // "<package>:id/exoticsNatContainer" becomes "exoticsNatContainer".
        selectedContainerName = fullContainerName.substring(fullContainerName.indexOf("/") + 1);
    }

    /**
     * drawableToSet can be a drawable or a color resource such as R.color.white;
     * Resources.getDrawable turns a color resource into a solid color drawable.
     */
    private void setColoursAndDrawable(LinearLayout container, TextView topTv, TextView bottomTv, int drawableToSet, int textColor) {
        container.setBackground(getResources().getDrawable(drawableToSet));
        topTv.setTextColor(getResources().getColor(textColor, null));
        bottomTv.setTextColor(getResources().getColor(textColor, null));
    }

    public View getCustomActionBar(String title, String subtitle) {
        LayoutInflater mInflater = getLayoutInflater();
        // Inflated with no parent because the result is passed to ActionBar.setCustomView.
        View v = mInflater.inflate(R.layout.myebird_spp_custom_title, null);
        TextView mTitleTextView = v.findViewById(R.id.myebird_custom_title);
        mTitleTextView.setText(title);
        TextView mSubtitleTextView = v.findViewById(R.id.myebird_custom_subtitle);
        mSubtitleTextView.setText(subtitle);
        return v;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke refilters the adapter; returning false leaves SearchView's default
        // handling in place.
        if (mAdapter != null) mAdapter.filterData(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only drops focus from the search field; the list was already filtered as the
        // text changed.
        searchView.clearFocus();
        return false;
    }

    private void processSpeciesList() {
        Map<String, String> params = new HashMap<>();
        // "t" carries timeVariable, "sppLocale" the taxonomy locale from EBirdUtils, and
        // "showAllTaxa" asks for every taxon category.
        params.put("t", String.valueOf(timeVariable));
        params.put("sppLocale", EBirdUtils.taxonomyLocale(MyEbirdSpeciesListActivity.this));
        params.put("showAllTaxa", "true");

        // The path joins the base call, region and ttype, for example
        // "product/lifelist/world/year" for a world year list.
        GenericDownload download = new GenericDownload(MyEbirdSpeciesListActivity.this, LIFELIST_CALL + region + '/' + ttype, params);
        download.grabStringData(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    objectMapper = new ObjectMapper();
                    objectMapper.setConfig(objectMapper.getDeserializationConfig().
                            without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
                    JSONObject jsonObject = new JSONObject(result);
                    // Only the "sightings" array is used; a missing key throws JSONException,
                    // which is printed, and the adapter is then never created.
                    JSONArray jsonArray = jsonObject.getJSONArray("sightings");
                    try {
                        // The array is turned back into a string so Jackson can map it to a List
                        // of LifeListSpecies.
                        List<LifeListSpecies> lls = objectMapper.readValue(jsonArray.toString(),
                                objectMapper.getTypeFactory().constructCollectionType(List.class, LifeListSpecies.class));
                        prepareSpeciesData(lls);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, true);
    }

    /**
     * Appends to speciesList and adds to the count fields without resetting them, so its totals
     * are correct only for one call per activity instance; processSpeciesList is called once, from
     * onCreate.
     */
    private void prepareSpeciesData(List<LifeListSpecies> results) {
        for (int i = 0; i < results.size(); i++) {
            LifeListSpecies llSpp = results.get(i);
            // Re-assign bin order based on the category or species code
            llSpp = ExoticUtils.updateExoticBinBasedOnCategoryOrCode(llSpp);
            speciesList.add(llSpp);
        }

        // Count each of the taxa
        for (LifeListSpecies sightings : speciesList) {
            // Bin 2 counts as provisional, 3 as escapee, 4 as undescribed, 5 as hybrid and 6 as
            // additional; other bins are counted only in the overall total.
            if (sightings.getBinOrder() == 2) {
                countProvisional++;
            }
            if (sightings.getBinOrder() == 3) {
                countEscapees++;
            }
            if (sightings.getBinOrder() == 4) {
                countUndescribed++;
            }
            if (sightings.getBinOrder() == 5) {
                countHybrids++;
            }
            if (sightings.getBinOrder() == 6) {
                countAdditionals++;
            }
        }

        // Escapees, undescribed, hybrids and additionals are left out of the species total;
        // provisionals are kept in it.
        int additionalCount = countEscapees + countUndescribed + countHybrids + countAdditionals;

        // Populate layout
        int species = this.speciesList.size() - additionalCount;
        speciesTitle.setText(String.format("%d %s", species, getString(R.string.species_lc)));
        exoticsTotalCount.setText(String.valueOf(species));
        exoticsNatCount.setText(String.valueOf(speciesList.size() - countProvisional - additionalCount));
        exoticsProvCount.setText(String.valueOf(countProvisional));
        exoticsEscapeeCount.setText(String.valueOf(countEscapees));
        exoticsUndescribedCount.setText(String.valueOf(countUndescribed));
        exoticsHybridCount.setText(String.valueOf(countHybrids));
        exoticsAdditionalCount.setText(String.valueOf(countAdditionals));

        boolean showScientificName;
        // When the name preference equals the localized "both" string, the alternate preference
        // decides whether scientific names show; otherwise the scientific-name display setting
        // decides.
        if (Utils.getPreferredNameDisplay(this).equals(getString(R.string.both))) {
            showScientificName = Utils.getAlternatePreferredNameDisplay(this);
        } else {
            showScientificName = Utils.isDisplayNameScientific(this);
        }

        // The adapter is first created here, after the data arrives; every handler that calls
        // mAdapter depends on this having run.
        mAdapter = new MyEbirdSpeciesListAdapterRecycler(MyEbirdSpeciesListActivity.this, speciesList, showScientificName, bundle);
        recyclerView.setAdapter(mAdapter);

        // Despite its name, this flag is set by either filter row and controls only whether the
        // openFilters arrow is shown.
        boolean filterTopVisible = false;
        if (countProvisional > 0) {
            filterTopRow.setVisibility(View.VISIBLE);
            filterTopVisible = true;
        } else {
            filterTopRow.setVisibility(View.GONE);
        }

        // The second row and its title appear when any of the four additional-taxa counts is above
        // zero.
        if (countEscapees > 0 || countHybrids > 0 || countUndescribed > 0 || countAdditionals > 0) {
            filterSecondRow.setVisibility(View.VISIBLE);
            filterTopVisible = true;
            filterSecondRowTitle.setVisibility(View.VISIBLE);
        } else {
            filterSecondRow.setVisibility(View.GONE);
            filterSecondRowTitle.setVisibility(View.GONE);
        }

        if (!filterTopVisible) {
            openFilters.setVisibility(View.GONE);
        } else {
            openFilters.setVisibility(View.VISIBLE);
        }

        // Show first tab/total
        handleFilterSelection(filterButtons, exoticsTotalContainer, true, false);

        // Parse back through and display as needed depending on user selections from sort
        mAdapter.handleSortedContainer(selectedContainerName, sortOrder);

        // Don't auto focus the first filter
        exoticsTotalContainer.clearFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_ebird_species_list, menu);

        // Search view
        MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing the search clears the query and rebuilds the list for the stored
                // filter and sort, dropping the text filter.
                searchView.setQuery("", false);
                if (mAdapter != null) mAdapter.handleSortedContainer(selectedContainerName, sortOrder);
                return true;
            }
        });

        // Clear the search text
        searchView.findViewById(R.id.search_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setQuery("", false);
            }
        });

        MenuItem detailToggle = menu.findItem(R.id.toggle_detail);
        // The detail toggle is hidden in the action bar; the sort popup offers the same option.
        detailToggle.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home closes the screen; every item returns true, so all selections count as handled
        // here.
        if (itemId == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Builds a popup from the sort menu each time, ticks the adapter's current sort order, and
     * applies the chosen sort or detail toggle through the adapter.
     */
    public void onPopupButtonClick(View button)
    {
        if (mAdapter == null) return;
        // Pop-up menu to display sort options
        final MenuBuilder menuBuilder = new MenuBuilder(this);
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu_myebird_species_sort, menuBuilder);
        MenuCompat.setGroupDividerEnabled(menuBuilder, true);
        // Display icon
        MenuPopupHelper optionsMenu = new MenuPopupHelper(this,menuBuilder,button);
        // Forcing icons on is needed because the ticked or empty icon is the only sign of the
        // current sort choice.
        optionsMenu.setForceShowIcon(true);
        // Set checkbox and drawable
        if (mAdapter.getSortOrder().equals("dateLastSeen")) {
            // Default sort option
            menuBuilder.findItem(R.id.last_seen_sort).setIcon(R.drawable.ic_check);
            menuBuilder.findItem(R.id.first_seen_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.taxonomic_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.location_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.state_province).setIcon(R.drawable.ic_empty);
        } else if(mAdapter.getSortOrder().equals("dateFirstSeen")) {
            menuBuilder.findItem(R.id.last_seen_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.first_seen_sort).setIcon(R.drawable.ic_check);
            menuBuilder.findItem(R.id.taxonomic_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.location_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.state_province).setIcon(R.drawable.ic_empty);
        } else if(mAdapter.getSortOrder().equals("taxonomic")) {
            menuBuilder.findItem(R.id.last_seen_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.first_seen_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.taxonomic_sort).setIcon(R.drawable.ic_check);
            menuBuilder.findItem(R.id.location_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.state_province).setIcon(R.drawable.ic_empty);
        } else if(mAdapter.getSortOrder().equals("location")) {
            menuBuilder.findItem(R.id.last_seen_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.first_seen_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.taxonomic_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.location_sort).setIcon(R.drawable.ic_check);
            menuBuilder.findItem(R.id.state_province).setIcon(R.drawable.ic_empty);
        } else {
            // State sort
            menuBuilder.findItem(R.id.last_seen_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.first_seen_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.taxonomic_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.location_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.state_province).setIcon(R.drawable.ic_check);
        }

        // The detail icon reflects the adapter's current detail state before the popup opens.
        if (mAdapter.detailsShowing()) {
            menuBuilder.findItem(R.id.toggle_detail).setIcon(R.drawable.ic_detail_expand_green);
        } else {
            menuBuilder.findItem(R.id.toggle_detail).setIcon(R.drawable.ic_detail_collapse_green);
        }

        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder builder, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.first_seen_sort:
                        // Each sort choice stores its key in sortOrder and rebuilds the list for
                        // the same selected filter container.
                        sortOrder = "dateFirstSeen";
                        mAdapter.handleSortedContainer(selectedContainerName, sortOrder);
                        return true;
                    case R.id.last_seen_sort:
                        sortOrder = "dateLastSeen";
                        mAdapter.handleSortedContainer(selectedContainerName, sortOrder);
                        return true;
                    case R.id.taxonomic_sort:
                        sortOrder = "taxonomic";
                        mAdapter.handleSortedContainer(selectedContainerName, sortOrder);
                        return true;
                    case R.id.location_sort:
                        sortOrder = "location";
                        mAdapter.handleSortedContainer(selectedContainerName, sortOrder);
                        return true;
                    case R.id.state_province:
                        sortOrder = "state";
                        mAdapter.handleSortedContainer(selectedContainerName, sortOrder);
                        return true;
                    case R.id.toggle_detail:
                        try{
                            // hideDetails is called before detailsShowing is read again, so the
                            // icon shows the state after the toggle; notifyDataSetChanged redraws
                            // every row.
                            mAdapter.hideDetails();
                            mAdapter.notifyDataSetChanged();
                            if (mAdapter.detailsShowing()) {
                                menuBuilder.findItem(R.id.toggle_detail).setIcon(R.drawable.ic_detail_expand_green);
                            } else {
                                menuBuilder.findItem(R.id.toggle_detail).setIcon(R.drawable.ic_detail_collapse_green);
                            }
                        } catch (NullPointerException e) {
                            // A NullPointerException during the toggle is printed and the item
                            // still counts as handled.
                            e.printStackTrace();
                        }
                        return true;
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {

            }
        });
        // Shows the popup when it is not showing, otherwise dismisses it.
        if (!optionsMenu.isShowing()) {
            optionsMenu.show();
        } else {
            optionsMenu.dismiss();
        }
    }

    public void showIconLegend() {
        IconLegendDialogFragment dialog = new IconLegendDialogFragment();
        Bundle args = new Bundle();
        // The "myebird" value under "icon_legend_layout" tells the dialog which legend layout to
        // show.
        args.putString("icon_legend_layout", "myebird");
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), IconLegendDialogFragment.TAG);
    }

    @Override
    public boolean onClose() {
        // Returning false lets SearchView handle closing as it normally would.
        return false;
    }
}

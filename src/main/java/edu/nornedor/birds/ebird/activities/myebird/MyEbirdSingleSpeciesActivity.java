/*
 * Shows every recorded sighting of a single species (the SPP code) on one life, year or month list
 * for one region. onCreate reads the list type, region, time value and species code from the
 * intent bundle. It starts the download, then titles the action bar with the species name looked
 * up in the local taxonomy tables. The download callback maps the response's "sightings" array to
 * LifeListSpecies objects, and prepareSpeciesData turns them into the count subtitle and a new
 * adapter. Search filtering and the sort/detail popup both act on that adapter, so they do nothing
 * until a response has been parsed.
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
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.BaseActivity;
import edu.nornedor.birds.ebird.adapters.myebird.MyEbirdSingleSpeciesListAdapterRecycler;
import edu.nornedor.birds.ebird.myebird.LifeListSpecies;
import edu.nornedor.birds.ebird.operations.GenericDownload;
import edu.nornedor.birds.ebird.services.TrackService;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon;
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon$Table;
import edu.nornedor.birds.ebirdcore.models.Taxon;
import edu.nornedor.birds.ebirdcore.models.Taxon$Table;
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

public class MyEbirdSingleSpeciesActivity extends BaseActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Endpoint prefix; processSpeciesList appends region and ttype, so the defaults give
     * "product/lifelist/world/life".
     */
    private static final String LIFELIST_CALL = "product/lifelist/";
    private TextView title;
    private Bundle bundle;
    private TextView subtitle;
    private ImageView moreOptions;
    private ImageView openFilters;
    private RecyclerView recyclerView;
    private ObjectMapper objectMapper;
    private MyEbirdSingleSpeciesListAdapterRecycler mAdapter;
    /**
     * Backing list handed to the adapter; prepareSpeciesData appends to it rather than replacing
     * it.
     */
    private List<LifeListSpecies> speciesList = new ArrayList<>();
    /**
     * Defaults used when the bundle lacks a key. ttype picks both the URL's last segment and the
     * subtitle wording, and spp is the species code used for the request and both taxonomy
     * lookups.
     */
    private String ttype = "life", region = "world", regionName = "World", spp;
    /**
     * Year or month number depending on ttype, sent to the server as "t"; zero when absent or not
     * positive.
     */
    private int timeVariable = 0;
    /**
     * "MMM" gives the abbreviated month name in the default locale, used only for the month-list
     * subtitle.
     */
    private SimpleDateFormat monthOnlyFormat = new SimpleDateFormat("MMM");
    /**
     * Written by the popup callback before it is passed to the adapter; the popup's check marks
     * are read back from the adapter, not from this field.
     */
    private String sortOrder = "dateLastSeen";
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myebird_species_list_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionbar = getSupportActionBar();
        // The built-in title is hidden because a custom two-line view is set at the end of
        // onCreate.
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setHomeAsUpIndicator(R.drawable.ic_arrowleft);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        openFilters = findViewById(R.id.filterDropdown);
        // The filter dropdown is hidden on this screen; only the more-options button is wired.
        openFilters.setVisibility(View.GONE);
        moreOptions = findViewById(R.id.filterMore);
        moreOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPopupButtonClick(moreOptions);
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.species_list_recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        subtitle = (TextView) findViewById(R.id.myebird_species_list_subtitle);
        Intent intent = getIntent();
        if (intent != null) {
            // Every read below falls back to the field defaults when its key is missing from the
            // bundle.
            bundle = intent.getBundleExtra("SPECIES_LIST_BUNDLE");
            ttype = bundle.getString("TTYPE", "life");
            region = bundle.getString("REGION", "world");
            regionName = bundle.getString("REGION_NAME", "World");
            // getInt returns 0 for a missing key, and negative values are also clamped to 0.
            timeVariable = (bundle.getInt("t") > 0) ? bundle.getInt("t") : 0;
            spp = bundle.getString("SPP", "");
        }
        // Started before the title is built; the list arrives only through the download callback,
        // and mAdapter stays null until then.
        processSpeciesList();

        //First check if we're recording a list
        LinearLayout trackWarningLayout = findViewById(R.id.track_warning_layout);
        // While a checklist is being tracked, a warning bar is shown; tapping it opens the live
        // checklist and closes this screen.
        if (Utils.isServiceRunning(this, TrackService.class)) {
            trackWarningLayout.setVisibility(View.VISIBLE);
            trackWarningLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(Utils.gotoLiveCheckList(MyEbirdSingleSpeciesActivity.this));
                    finish();
                }
            });
        } else {
            trackWarningLayout.setVisibility(View.GONE);
        }
        String speciesName = "";
        boolean showScientific;
        // When the preference is "both", the alternate preference decides which name to show;
        // otherwise the scientific-name preference decides.
        if (Utils.getPreferredNameDisplay(this).equals(getString(R.string.both))) {
            showScientific = Utils.getAlternatePreferredNameDisplay(this);
        } else {
            showScientific = Utils.isDisplayNameScientific(this);
        }
        if (showScientific) {
            // Scientific names come from Taxon and common names from LocalizedTaxon, each as a
            // single row matched on spp.
            speciesName = SQLite.select().from(Taxon.class).where(Taxon$Table.speciesCode.eq(spp)).querySingle().scientificName;
        } else {
            speciesName = SQLite.select().from(LocalizedTaxon.class).where(LocalizedTaxon$Table.speciesCode.eq(spp)).querySingle().commonName;
        }
        StringBuilder sb = new StringBuilder();
        // Builds the action-bar subtitle. With year and t=N it reads N, a space, then the year
        // description string. With month it reads the current month's abbreviation, N, then the
        // list string. Any other ttype leaves it empty.
        switch (ttype) {
            case "life":
                sb.append(getString(R.string.life_list));
                break;
            case "year":
                sb.append(String.valueOf(timeVariable));
                sb.append(" ");
                sb.append(getString(R.string.year_picker_description));
                break;
            case "month":
                sb.append(monthOnlyFormat.format(Calendar.getInstance().getTime()));
                sb.append(" ");
                sb.append(String.valueOf(timeVariable));
                sb.append(" ");
                sb.append(getString(R.string.list));
                break;
        }
        if (actionbar != null) {
            actionbar.setCustomView(getCustomActionBar(speciesName, sb.toString()));
        }
    }

    /**
     * Inflates the custom title layout without a parent and fills its title and subtitle text
     * views.
     */
    public View getCustomActionBar(String speciesName, String subtitle) {
        LayoutInflater inflator = getLayoutInflater();
        View v = inflator.inflate(R.layout.myebird_spp_custom_title, null);
        TextView speciesNametv = v.findViewById(R.id.myebird_custom_title);
        speciesNametv.setText(speciesName);
        TextView subtitletv = v.findViewById(R.id.myebird_custom_subtitle);
        subtitletv.setText(subtitle);
        return v;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Like the popup, this depends on mAdapter existing; typing in search before the list
        // arrives is ignored.
        if (mAdapter != null) {
            // Filtering happens on every keystroke; returning false leaves the SearchView's own
            // handling in place.
            mAdapter.filterData(newText);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The query has already been applied by onQueryTextChange, so submitting only drops focus
        // from the field.
        searchView.clearFocus();
        return false;
    }

    /**
     * Get the species list from the REST API and put the species in this adapter
     */
    private void processSpeciesList() {
        // The request body carries the time value, the taxonomy locale, the species code and a
        // flag asking for all taxa.
        Map<String, String> postParams = new HashMap<>();
        postParams.put("t", String.valueOf(timeVariable));
        postParams.put("sppLocale", EBirdUtils.taxonomyLocale(this));
        postParams.put("spp", spp);
        postParams.put("showAllTaxa", "true");
        // Path is prefix, region, then list type, for example "product/lifelist/world/year".
        GenericDownload speciesList = new GenericDownload(this, LIFELIST_CALL + region + "/" + ttype, postParams);
        speciesList.grabStringData(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Unknown JSON properties are ignored, so extra fields in a sighting do not
                    // fail the mapping to LifeListSpecies.
                    objectMapper = new ObjectMapper();
                    objectMapper.setConfig(objectMapper.getDeserializationConfig()
                            .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
                    // org.json extracts the "sightings" array, which is re-serialized as text for
                    // Jackson. A missing key (JSONException) or a mapping error (IOException) is
                    // only printed, so no adapter is created and the subtitle stays unset.
                    JSONObject jObj = new JSONObject(response);
                    JSONArray array = jObj.getJSONArray("sightings");
                    try {
                        List<LifeListSpecies> speciesDataList = objectMapper.readValue(array.toString(),
                                objectMapper.getTypeFactory().constructCollectionType(List.class,
                                        LifeListSpecies.class));
                        prepareSpeciesData(speciesDataList);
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
     * Take the species data list, initialize and align the info with the view elements
     *
     * @param speciesDataList the downloaded sightings
     */
    private void prepareSpeciesData(List<LifeListSpecies> speciesDataList) {
        // Appends every downloaded sighting to the field list that the adapter below receives.
        for (LifeListSpecies speciesData : speciesDataList) {
            speciesList.add(speciesData);
        }
        // Singular string only for exactly one sighting; 0 or 3 use the plural string, each
        // formatted with the count.
        if (speciesDataList.size() == 1) {
            subtitle.setText(String.valueOf(getString(R.string.sighting_lowercase, speciesDataList.size())));
        } else {
            subtitle.setText(String.valueOf(getString(R.string.sightings_lowercase, speciesDataList.size())));
        }
        // A new adapter is built on each successful response and replaces whatever the
        // RecyclerView had.
        mAdapter = new MyEbirdSingleSpeciesListAdapterRecycler(MyEbirdSingleSpeciesActivity.this, speciesList);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Wires the search view to this activity's query listener, clears the query on collapse or
        // close, and hides the toolbar's detail toggle.
        getMenuInflater().inflate(R.menu.menu_my_ebird_species_list, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the text runs onQueryTextChange with an empty string, which resets the
                // adapter's filter.
                searchView.setQuery("", false);
                return true;
            }
        });
        View closeBtn = searchView.findViewById(R.id.search_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setQuery("", false);
            }
        });
        MenuItem toggleList = menu.findItem(R.id.toggle_detail);
        // The detail toggle is offered in the popup menu instead of the toolbar.
        toggleList.setVisible(false);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Up is handled, by finishing; true is returned for every item, so none reaches
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Builds a popup from the sort menu resource anchored to the given button, hides the taxonomic
     * sort, marks the current sort and detail state, and routes choices to the adapter.
     */
    public void onPopupButtonClick(View button) {
        //Create the menu and it's adapter
        MenuBuilder menuBuilder = new MenuBuilder(this);
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu_myebird_species_sort, menuBuilder);
        //Let the system know that the group of items has its own divider
        MenuCompat.setGroupDividerEnabled(menuBuilder, true);
        MenuPopupHelper optionsMenu = new MenuPopupHelper(this, menuBuilder, button);
        optionsMenu.setForceShowIcon(true);
        MenuItem taxonItem = menuBuilder.findItem(R.id.taxonomic_sort);
        taxonItem.setVisible(false);
        // mAdapter is created only in prepareSpeciesData, so tapping the menu button before the
        // download finishes, or after a parse failure, shows nothing.
        if (mAdapter == null) {
            return;
        }
        // Exactly one of the four sort items gets the check icon. Any order other than the first
        // three falls to the last branch, which is where "state" set below ends up.
        if (mAdapter.getSortOrder().equals("dateLastSeen")) {
            menuBuilder.findItem(R.id.last_seen_sort).setIcon(R.drawable.ic_check);
            menuBuilder.findItem(R.id.first_seen_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.location_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.state_province).setIcon(R.drawable.ic_empty);
        } else if (mAdapter.getSortOrder().equals("dateFirstSeen")) {
            menuBuilder.findItem(R.id.last_seen_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.first_seen_sort).setIcon(R.drawable.ic_check);
            menuBuilder.findItem(R.id.location_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.state_province).setIcon(R.drawable.ic_empty);
        } else if (mAdapter.getSortOrder().equals("location")) {
            menuBuilder.findItem(R.id.last_seen_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.first_seen_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.location_sort).setIcon(R.drawable.ic_check);
            menuBuilder.findItem(R.id.state_province).setIcon(R.drawable.ic_empty);
        } else {
            menuBuilder.findItem(R.id.last_seen_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.first_seen_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.location_sort).setIcon(R.drawable.ic_empty);
            menuBuilder.findItem(R.id.state_province).setIcon(R.drawable.ic_check);
        }
        // The expand icon is shown while details are visible and the collapse icon otherwise.
        if (mAdapter.detailsShowing()) {
            menuBuilder.findItem(R.id.toggle_detail).setIcon(R.drawable.ic_detail_expand_green);
        } else {
            menuBuilder.findItem(R.id.toggle_detail).setIcon(R.drawable.ic_detail_collapse_green);
        }

        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                switch (item.getItemId()) {
                    // Each sort case records the order on the adapter before sorting. Last seen
                    // uses sortDate(false) and first seen uses sortDate(true).
                    case R.id.last_seen_sort:
                        sortOrder = "dateLastSeen";
                        mAdapter.setSortOrder(sortOrder);
                        mAdapter.sortDate(false);
                        return true;
                    case R.id.first_seen_sort:
                        sortOrder = "dateFirstSeen";
                        mAdapter.setSortOrder(sortOrder);
                        mAdapter.sortDate(true);
                        return true;
                    case R.id.location_sort:
                        sortOrder = "location";
                        mAdapter.setSortOrder(sortOrder);
                        mAdapter.sortLocation();
                        return true;
                    case R.id.state_province:
                        sortOrder = "state";
                        mAdapter.setSortOrder(sortOrder);
                        mAdapter.sortRegion();
                        return true;
                    case R.id.toggle_detail:
                        try {
                            // The adapter's detail flag is changed, rows are rebound, and then the
                            // icon is refreshed from the new state. A NullPointerException from
                            // this block is printed and the item still counts as handled.
                            mAdapter.hideDetails();
                            mAdapter.notifyDataSetChanged();
                            if (mAdapter.detailsShowing()) {
                                menuBuilder.findItem(R.id.toggle_detail).setIcon(R.drawable.ic_detail_expand_green);
                            } else {
                                menuBuilder.findItem(R.id.toggle_detail).setIcon(R.drawable.ic_detail_collapse_green);
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        return true;
                }
                // Returning false for unmatched ids leaves them unhandled.
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {

            }
        });

        // Shows the popup, or dismisses it if this helper reports it is already showing.
        if (!optionsMenu.isShowing()) {
            optionsMenu.show();
        } else {
            optionsMenu.dismiss();
        }
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView's default close behaviour run.
        return false;
    }
}

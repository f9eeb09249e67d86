/*
 * Shows every sighting of one species for a region and a life, year or month list, downloaded from
 * the lifelist endpoint. onCreateView reads the arguments and starts the download. It then titles
 * the collapsing toolbar with the species name from the local taxonomy tables and builds a
 * subtitle naming the region and list type. The download callback parses the "sightings" array,
 * creates the adapter and sets the observation count. Search text filters the adapter, and sort
 * choices arrive through handleOtherMenuItems. updateMenu shows the check mark for the current
 * sort once both the adapter and the options menu exist; either one can be ready first.
 */
package edu.nornedor.birds.ebird.fragments.myebird;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyEbirdSingleSpeciesFragment extends Fragment
        implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    public static final String TAG = "MyEbirdSingleSpeciesFragment";
    /**
     * With the default region and list type, the request path is "product/lifelist/world/life".
     */
    private static final String LIFELIST_CALL = "product/lifelist/";
    private View view;
    private List<LifeListSpecies> speciesList = new ArrayList<>();
    private Activity activity;
    private RecyclerView recyclerView;
    private MyEbirdSingleSpeciesListAdapterRecycler mAdapter;
    private Bundle bundle;
    /**
     * These defaults apply when no arguments are given, and they match the fallbacks read from the
     * bundle.
     */
    private String ttype = "life";
    private String region = "world";
    private String regionName = "World";
    private String spp;
    /**
     * Sent as the "t" request parameter and shown in the year and month subtitles.
     */
    private int timeVariable = 0;
    private TextView subtitle, locationSubTitle;
    private ObjectMapper objectMapper;
    /**
     * Uses the default locale, so the month abbreviation in the subtitle follows the device
     * language.
     */
    private SimpleDateFormat monthOnlyFormat = new SimpleDateFormat("MMM");
    /**
     * Records the last sort passed to handleOtherMenuItems; the check marks read the adapter's own
     * order instead.
     */
    private String sortOrder = "dateLastSeen";
    private SearchView searchView;
    public ActionBar actionBar;
    public AppBarLayout appBarLayout;
    private CoordinatorLayout co;
    private FrameLayout.LayoutParams ll;
    public CollapsingToolbarLayout collToolbar;
    private ImageView openFilters, speciesIcon;
    /**
     * These stay null until onCreateOptionsMenu runs, and updateMenu tests last_seen_sort to tell
     * whether the menu exists yet.
     */
    private MenuItem toggle_detail, last_seen_sort, first_seen_sort, taxonomic_sort,
            location_sort, state_province;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        setHasOptionsMenu(true);
        view = inflater.inflate(R.layout.myebird_single_species_view, container, false);
        MaterialToolbar toolbar = view.findViewById(R.id.myebirdSingleSpeciesToolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        collToolbar = view.findViewById(R.id.myebirdSingleSpeciesCollapsingToolbar);
        appBarLayout = view.findViewById(R.id.myebirdSingleSpeciesAppBarLayout);
        co = view.findViewById(R.id.myebirdCoordinator);
        // Kept so that setBottomMargin can change the coordinator's margin later; the cast
        // requires its parent to be a FrameLayout.
        ll = (FrameLayout.LayoutParams) co.getLayoutParams();
        openFilters = view.findViewById(R.id.filterDropdown);
        openFilters.setVisibility(View.GONE);
        speciesIcon = view.findViewById(R.id.speciesIcon);
        speciesIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_circle_check_fill, null));
        locationSubTitle = view.findViewById(R.id.myebird_species_list_subtitle_location);
        locationSubTitle.setVisibility(View.VISIBLE);

        recyclerView = view.findViewById(R.id.species_list_recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        subtitle = view.findViewById(R.id.myebird_species_list_subtitle);
        bundle = getArguments();

        if (bundle != null) {
            ttype = bundle.getString("TTYPE", "life");
            region = bundle.getString("REGION", "world");
            regionName = bundle.getString("REGION_NAME", "World");
            // Zero or negative values fall back to 0; for example, 5 stays 5 and -1 becomes 0.
            timeVariable = (bundle.getInt("t") > 0) ? bundle.getInt("t") : 0;
            spp = bundle.getString("SPP", "");
        }
        // The download is asynchronous, so the name lookup and title below finish before any
        // sightings arrive.
        processSpeciesList();
        String speciesName;
        // With the "both" setting, the alternate preference decides which name is shown; otherwise
        // the scientific-name setting decides. A true result reads Taxon, a false one
        // LocalizedTaxon.
        boolean showBothNames = Utils.getPreferredNameDisplay(activity).equals(getString(R.string.both));
        if (showBothNames ? Utils.getAlternatePreferredNameDisplay(activity) : Utils.isDisplayNameScientific(activity)) {
            Taxon taxon = SQLite.select().from(Taxon.class).where(Taxon$Table.speciesCode.eq(spp)).querySingle();
            // querySingle returns null when no taxon matches spp; the code itself is shown then.
            speciesName = taxon != null ? taxon.scientificName : spp;
        } else {
            LocalizedTaxon localizedTaxon = SQLite.select()
                    .from(LocalizedTaxon.class)
                    .where(LocalizedTaxon$Table.speciesCode.eq(spp))
                    .querySingle();
            // The species code is shown when no localized name is stored.
            speciesName = localizedTaxon != null ? localizedTaxon.commonName : spp;
        }

        // For example, region name "World", list type "year" and timeVariable 5 give "World 5",
        // then the year and list strings. An unknown list type leaves only the region name and a
        // space.
        StringBuilder sb = new StringBuilder();
        sb.append(regionName + " ");
        switch (ttype) {
            case ("life"):
                sb.append(getString(R.string.life_list));
                break;
            case ("year"):
                sb.append(String.valueOf(timeVariable)).append(" ").append(getString(R.string.year_leading_capitised)).append(" ").append(getString(R.string.list));
                break;
            case ("month"):
                // The month name comes from today's date and the number comes from timeVariable.
                sb.append(monthOnlyFormat.format(Calendar.getInstance().getTime())).append(" ").append(String.valueOf(timeVariable)).append(" ").append(getString(R.string.list));
                break;
        }
        collToolbar.setTitle(speciesName);
        locationSubTitle.setText(sb.toString());

        return view;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Removes focus from the search field; returning false leaves the rest of the submit
        // handling to SearchView.
        searchView.clearFocus();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing before the first download has created mAdapter is ignored.
        if (mAdapter != null) {
            // Filtering runs on each keystroke.
            mAdapter.filterData(newText);
        }
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * The species code, taxonomy locale and time value are sent as query parameters, with region
     * and list type placed in the path.
     */
    private void processSpeciesList() {
        HashMap<String, String> params = new HashMap<>();
        params.put("t", String.valueOf(timeVariable));
        params.put("sppLocale", EBirdUtils.taxonomyLocale(activity));
        params.put("spp", spp);
        params.put("showAllTaxa", "true");
        GenericDownload speciesDownload = new GenericDownload(activity, LIFELIST_CALL + region + "/" + ttype, params);
        speciesDownload.grabStringData(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // A reply that arrives after the user left the screen is dropped.
                if (!isAdded()) return;
                JSONObject jObj;
                try {
                    objectMapper = new ObjectMapper();
                    // Unknown fields in each sighting are ignored, so extra fields from the server
                    // do not make the parse fail.
                    objectMapper.setConfig(objectMapper.getDeserializationConfig().without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
                    jObj = new JSONObject(result);
                    // A missing "sightings" key throws JSONException, which is caught; no adapter
                    // is built and the list stays empty.
                    JSONArray jsonArray = jObj.getJSONArray("sightings");
                    try {
                        // The collection type keeps the element class past type erasure, so each
                        // element becomes a LifeListSpecies.
                        List<LifeListSpecies> speciesFromJson = objectMapper.readValue(jsonArray.toString(), objectMapper.getTypeFactory().constructCollectionType(List.class, LifeListSpecies.class));
                        prepareSpeciesData(speciesFromJson);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }, true);
    }

    private void prepareSpeciesData(List<LifeListSpecies> speciesFromJson) {
        // A new adapter is built over this list on every successful download.
        speciesList.clear();
        for (LifeListSpecies species : speciesFromJson) {
            speciesList.add(species);
        }
        // The singular string is used only for exactly one sighting; zero and larger counts use
        // the plural string.
        if (speciesFromJson.size() == 1) {
            subtitle.setText(String.valueOf((getString(R.string.observation, speciesFromJson.size()))));
        } else {
            subtitle.setText(String.valueOf((getString(R.string.observations, speciesFromJson.size()))));
        }
        mAdapter = new MyEbirdSingleSpeciesListAdapterRecycler(activity, speciesList);
        recyclerView.setAdapter(mAdapter);
        // The sort items are assigned in onCreateOptionsMenu; if the menu is not built yet, it
        // sets the check marks when it is.
        updateMenu();
    }

    public void updateMenu() {
        // Needs both the loaded list and the built menu; whichever comes second sets the marks.
        if (mAdapter == null || last_seen_sort == null) return;
        // Any order other than the three named here, such as "state", puts the check mark on
        // state_province.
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
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items that were already in the menu, so only this fragment's items remain.
        menu.clear();
        inflater.inflate(R.menu.menu_my_ebird_species_list, menu);
        MenuItem search = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(search);
        // Typed text reaches onQueryTextChange from here; searchView is assigned before the close
        // button and onQueryTextSubmit use it.
        searchView.setOnQueryTextListener(this);
        search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The app bar collapses while searching. On close, the query is cleared so the
                // full list comes back, and the bar expands again.
                appBarLayout.setExpanded(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchView.setQuery("", false);
                appBarLayout.setExpanded(true);
                return true;
            }
        });
        // The close button clears the text without collapsing the search view; the text change
        // still reaches onQueryTextChange, which resets the filter.
        View closeButton = searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setQuery("", false);
            }
        });

        toggle_detail = menu.findItem(R.id.toggle_detail);
        last_seen_sort = menu.findItem(R.id.last_seen_sort);
        first_seen_sort = menu.findItem(R.id.first_seen_sort);
        taxonomic_sort = menu.findItem(R.id.taxonomic_sort);
        location_sort = menu.findItem(R.id.location_sort);
        state_province = menu.findItem(R.id.state_province);

        // Hidden here, so the taxonomic sort cannot be chosen on this screen.
        toggle_detail.setVisible(false);
        taxonomic_sort.setVisible(false);
        // Sets the marks now if the sightings loaded before the menu was built.
        updateMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only "state", "dateLastSeen", "dateFirstSeen" and "location" re-sort the list; any other
     * value only stores the order on the adapter.
     */
    public void handleOtherMenuItems(String sortCat) {
        sortOrder = sortCat;
        // Before the sightings have loaded there is nothing to sort.
        if (mAdapter == null) return;
        mAdapter.setSortOrder(sortCat);
        switch (sortCat) {
            case "state":
                mAdapter.sortRegion();
                break;
            case "dateLastSeen":
                // false sorts by date last seen and true by date first seen, in line with the menu
                // item names.
                mAdapter.sortDate(false);
                break;
            case "dateFirstSeen":
                mAdapter.sortDate(true);
                break;
            case "location":
                mAdapter.sortLocation();
                break;
        }
        updateMenu();
    }

    // Leaves room at the bottom while the tracking service is running
    public void setBottomMargin() {
        try {
            // If this runs before onCreateView, ll and co are still null; the NullPointerException
            // is caught and the margin stays as it was.
            boolean running = Utils.isServiceRunning(activity, TrackService.class);
            if (running) {
                ll.bottomMargin = EBirdConstants.MYEBIRD_LIVE_CHECKLIST_BOTTOM_MARGIN;
            } else {
                ll.bottomMargin = 0;
            }
            // The changed params are set on the view again so the new margin is laid out.
            co.setLayoutParams(ll);
        } catch (NullPointerException ignored) {

        }
    }
}

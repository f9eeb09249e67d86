/*
 * Shows the detail page for one hotspot or private location: a map marker, the distance, a
 * directions link, and a species list split into all-time, likely and recently seen tabs, with
 * search, sort and a targets-only mode. onCreateView reads the arguments, binds the views, starts
 * the map and begins two downloads. The first fills in the title, distance, directions and marker.
 * The second is a chain where each onSuccess starts the next step: life list, species list,
 * frequency buckets, bar chart, then recent observations. The chain steps share speciesListMap,
 * myLifeList, the target counter and the tab counters, and the last step builds the adapter and
 * installs the tab handlers. The activity calls updateSpeciesListAtHotspot to run the chain again
 * with its current radius, days and region.
 */
package edu.nornedor.birds.ebird.fragments.explore;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.explore.ExploreActivityV2;
import edu.nornedor.birds.ebird.adapters.explore.ExploreSingleHotspotSpeciesListAdapterRecycler;
import edu.nornedor.birds.ebird.models.LocalisedSpeciesDataObject;
import edu.nornedor.birds.ebird.models.NearbyHotspot;
import edu.nornedor.birds.ebird.myebird.Geocode;
import edu.nornedor.birds.ebird.operations.GenericDownload;
import edu.nornedor.birds.ebird.util.CustomEditText;
import edu.nornedor.birds.ebird.util.CustomMapViewInScoller;
import edu.nornedor.birds.ebird.util.ExoticUtils;
import edu.nornedor.birds.ebird.util.ExploreUtils;
import edu.nornedor.birds.ebird.util.SimpleDividerItemDecoration;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExploreHotspotDetailFragment extends Fragment implements OnMapsSdkInitializedCallback, OnMapReadyCallback {

    public static final String TAG = "ExploreHotspotDetailFragment";
    /**
     * Key under which the map view's own saved state is looked up in savedInstanceState before it
     * is passed to mapView.onCreate.
     */
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
    /**
     * Mirrors the targets-only preference; every filterList call passes it, and
     * adjustBackingScreen uses it to pick the target counters instead of the totals.
     */
    public boolean targetsOnly;
    /**
     * True while the search field has focus, so the back key closes the search instead of leaving
     * the page.
     */
    boolean isSearchOpen;
    private FragmentActivity activity;
    private Location aLoc; //Location when arriving at page
    private View mapBottomBorder;
    private TextView allTimeSpeciesCount;
    private TextView exploreCancelSearchButton;
    private ImageView exploreSpeciesSortButton;
    private TextView likelySpeciesCount;
    private TextView seenSpeciesCount;
    private TextView seenSpeciesTimeframe;
    /**
     * Map zoom level used both for the first camera position on aLoc and when plotHotspot
     * recentres on the hotspot.
     */
    private int zoom = 15;
    /**
     * Used only for distances under 10 units, giving at most one decimal place, e.g. 3.46 becomes
     * "3.5".
     */
    private DecimalFormat df = new DecimalFormat("#.#");
    private String locId, subNat2code, speciesCode;
    private double distanceFrom;
    /**
     * Selected tab: 0 all-time, 1 likely, 2 seen. It starts from the arguments and is later taken
     * back from the adapter whenever the adapter is rebuilt.
     */
    private int filterOption = 0;
    private CustomEditText searchView;
    private InputMethodManager imm;
    private TextView distance, noSpeciesFoundTextView, expandDateRangeTextView;
    private ProgressBar allTimePBar, likelyPBar, seenPBar;
    /**
     * radius and days are copied from the activity by updateOptionValues; targets is a running
     * count that each chain step increments as it marks species as targets.
     */
    private int radius, days, rares, targets;
    /**
     * Species codes from the observer's life list for the region; a species is a target only when
     * its code is absent here.
     */
    private ArrayList<String> myLifeList;
    /**
     * One entry per recent observation row that matched a known species; its size is the seen
     * count.
     */
    private ArrayList<String> speciesCodeList;
    private ArrayList<LocalisedSpeciesDataObject> speciesListDataObjects;
    /**
     * Shared by every chain step and keyed by species code, so each step can look up and replace
     * the entry an earlier step stored. The TreeMap keeps the adapter's input list in code order.
     */
    private TreeMap<String, LocalisedSpeciesDataObject> speciesListMap;
    private GoogleMap gmap;
    /**
     * Both fields are bound to the same exploreHotspotMapView view; mapView receives the lifecycle
     * calls and customMapViewInScoller is hidden and shown by toggleTopView.
     */
    private CustomMapViewInScoller mapView, customMapViewInScoller;
    private NearbyHotspot nearbyHotspot;
    private LinearLayout directionsIcon, seenSpeciesButton, likelySpeciesButton, allTimeSpeciesButton, exploreHotspotSpeciesChipContainer;
    private RecyclerView recyclerView;
    private RelativeLayout regionSubtitleContainer;
    private TextView locationTitle, locationSubTitle;
    private ExploreSingleHotspotSpeciesListAdapterRecycler mAdapter;
    private LinearLayoutManager mLayoutManager;
    private SimpleDateFormat dateWithTimeFormat, dateOnlyFormat;
    private TimeZone tz;
    private ObjectMapper objectMapper;
    private ImageButton deleteFromEditText;
    /**
     * The six counters feed the three tab counts and adjustBackingScreen; the plain counters count
     * all species, the target counters only species not on the life list.
     */
    private int allSpeciesCounter = 0;
    private int allTargetSpeciesCounter = 0; // new targets
    private int likelySpeciesCounter = 0;
    private int likelyTargetSpeciesCounter = 0;
    private int seenSpeciesCounter = 0;
    private int seenTargetsSpeciesCounter = 0;
    /**
     * Bar chart buckets per species code, filled by processGrabBarchart and handed to the adapter.
     */
    private TreeMap<String, ArrayList> speciesAndBucketPairings = new TreeMap<>();
    private DatabaseWrapper db;
    /**
     * Chooses the private-location endpoint over the hotspot one and selects the empty red marker.
     */
    private boolean locationPrivate = false;
    private BottomSheetDialog bottomSheetWebView = null;
    /**
     * Set true when processLocationSppList starts. updateSpeciesListAtHotspot only reruns the
     * chain when it is true and clears it at once, so a second refresh before the chain reaches
     * that step is ignored.
     */
    private boolean alreadyExecuted;
    /**
     * When true, a map tap just pops back without asking the activity to handle the hotspot.
     */
    private boolean notInRadius;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();
        // Requests the latest map renderer and reports back through onMapsSdkInitialized, which
        // takes no action.
        MapsInitializer.initialize(activity, MapsInitializer.Renderer.LATEST, this);

        // Lets this fragment take part in the activity's options menu.
        this.setHasOptionsMenu(true);

        // Local taxonomy database that getLocalizedTaxonInfo reads for each species code.
        db = EBirdDatabase.getDatabase();

        imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Get device timezone
        tz = TimeZone.getDefault();

        // Both formats use the device's default zone and locale. The first parses observation
        // times with a time part; the second parses date-only values.
        dateWithTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");
        ((ExploreActivityV2) getActivity()).toggleToolbarView(true);
        ((ExploreActivityV2) getActivity()).toggleBottomBarView(true);
        ((ExploreActivityV2) getActivity()).setActionBarIcon(true);
        ((ExploreActivityV2) getActivity()).hideUnwantedOptions(true);

        //Location when arriving at this page. Considered the correct loc to compare with as activity updates multiples times so current is not equal to original
        aLoc = ((ExploreActivityV2) Objects.requireNonNull(requireActivity())).getActivityLocation();
        ((ExploreActivityV2) getActivity()).hideCustomSubTitles(true);

        // Reset before the life list step, which resets them again, so each chain run starts from
        // zero.
        rares = 0;
        targets = 0;

        myLifeList = new ArrayList<>();
        speciesCodeList = new ArrayList<>();
        speciesListDataObjects = new ArrayList<>();
        speciesListMap = new TreeMap<>();


        // getArguments is dereferenced directly, so the fragment must be created with an arguments
        // bundle.
        Bundle bundle = this.getArguments();
        locId = bundle.getString("locId", "");
        // A value of -1 makes processHotspotInfo compute the distance from aLoc once the hotspot
        // coordinates arrive; it is 0 when the key is absent.
        distanceFrom = bundle.getDouble("distanceFrom", 0);
        filterOption = bundle.getInt("filterOption", 0);
        notInRadius = bundle.getBoolean("notInRadius", false);
        locationPrivate = bundle.getBoolean("locationPrivate", false);
        // An empty code means no scroll; otherwise updateSpeciesDataObjects scrolls the list to
        // this species once the adapter exists.
        speciesCode = bundle.getString("speciesCode", "");

        View view = inflater.inflate(R.layout.explore_hotspot_detail_frag, container, false);

        searchView = view.findViewById(R.id.exploreSearchSpecies);
        customMapViewInScoller = (CustomMapViewInScoller) view.findViewById(R.id.exploreHotspotMapView);
        mapBottomBorder = view.findViewById(R.id.mapBottomBorder);
        exploreSpeciesSortButton = (ImageView) view.findViewById(R.id.exploreSpeciesSortButton);
        exploreCancelSearchButton = (TextView) view.findViewById(R.id.exploreCancelSearchButton);
        regionSubtitleContainer = (RelativeLayout) view.findViewById(R.id.regionSubtitleContainer);
        locationTitle = (TextView) view.findViewById(R.id.locationTitle);
        locationSubTitle = (TextView) view.findViewById(R.id.locationSubTitle);

        // Check if show targets only
        if (Utilities.getPrefs(activity).getBoolean("edu.nornedor.birds.explore_targets_boolean", false)) {
            // Reads the same preference again in onResume, so the activity's options menu matches
            // it whenever this page returns.
            targetsOnly = true;
            ((ExploreActivityV2) getActivity()).toggleOptionsMenu(true);
        } else {
            targetsOnly = false;
            ((ExploreActivityV2) getActivity()).toggleOptionsMenu(false);
        }

        exploreHotspotSpeciesChipContainer = (LinearLayout) view.findViewById(R.id.explore_hotspot_species_chip_container);
        allTimePBar = (ProgressBar) view.findViewById(R.id.explore_hotspot_detail_alltime_pbar);
        likelyPBar = (ProgressBar) view.findViewById(R.id.explore_hotspot_detail_likely_pbar);
        seenPBar = (ProgressBar) view.findViewById(R.id.explore_hotspot_detail_seen_pbar);
        // The three spinners stay visible until the recent-observations step hides them and shows
        // the counts.
        allTimePBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.grey_neutral_2), PorterDuff.Mode.MULTIPLY);
        likelyPBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.grey_neutral_2), PorterDuff.Mode.MULTIPLY);
        seenPBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.grey_neutral_2), PorterDuff.Mode.MULTIPLY);


        exploreCancelSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });

        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the search hides the map, chips and sort button so the list gets the
                // screen; losing focus does nothing here, closeSearch restores them.
                if (hasFocus) {
                    exploreSpeciesSortButton.setVisibility(View.GONE);
                    exploreCancelSearchButton.setVisibility(View.VISIBLE);
                    toggleTopView(true);
                    isSearchOpen = true;
                    // Uses the count text on screen, so in targets-only mode the hint reads like
                    // "Search 12 species" with the target count.
                    String searchHint = String.format("%s %s %s", "Search", allTimeSpeciesCount.getText(), "species");
                    searchView.setHint(searchHint);
                }
            }
        });

        searchView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on ACTION_DOWN of the back key: if search is open it closes it and
                // consumes the key, otherwise it returns false and the activity handles back.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (isSearchOpen) {
                                closeSearch();
                                return true;
                            } else
                                return false;
                    }
                }
                return false;
            }
        });

        searchView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Shows the clear button while there is text; an empty field also hides the
                // no-species message.
                int spCount = s.toString().length();
                if (spCount > 0) {
                    deleteFromEditText.setVisibility(View.VISIBLE);
                } else {
                    deleteFromEditText.setVisibility(View.GONE);
                    showExpandSearchFields(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                int spCount = charSequence.toString().length();

                if (spCount > 0 && mAdapter != null) {
                    // mAdapter is null until the download chain finishes, so typing before then
                    // falls through to the branch below, which skips the filtering.
                    mAdapter.filterData(charSequence.toString());

                    // An empty filtered list hides the list and shows the no-species message, with
                    // the widen link when days is under 30.
                    if (mAdapter.getItemCount() == 0) {
                        recyclerView.setVisibility(View.GONE);
                        showExpandSearchFields(true);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        showExpandSearchFields(false);

                    }
                } else {
                    // We need to filter list again to real list in general
                    try {
                        // Restores the current tab's filter with the targets flag once the text is
                        // empty; if the adapter is not built yet the NullPointerException is
                        // caught and printed.
                        mAdapter.filterList(mAdapter.filterOption, targetsOnly);
                        showExpandSearchFields(false);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        deleteFromEditText = (ImageButton) view.findViewById(R.id.clear_search_exit_text);
        deleteFromEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires onTextChanged, which reapplies the tab filter as
                // well.
                searchView.setText("");
                mAdapter.filterList(mAdapter.filterOption, targetsOnly);
            }
        });

        directionsIcon = (LinearLayout) view.findViewById(R.id.directionsIcon);

        seenSpeciesButton = (LinearLayout) view.findViewById(R.id.explore_seen_species_button);
        likelySpeciesButton = (LinearLayout) view.findViewById(R.id.explore_likely_species_button);
        allTimeSpeciesButton = (LinearLayout) view.findViewById(R.id.explore_all_time_species_button);

        allTimeSpeciesCount = (TextView) view.findViewById(R.id.explore_all_time_species_count);
        likelySpeciesCount = (TextView) view.findViewById(R.id.explore_likely_species_count);
        seenSpeciesCount = (TextView) view.findViewById(R.id.explore_seen_species_count);
        seenSpeciesTimeframe = (TextView) view.findViewById(R.id.explore_seen_timeframe);
        recyclerView = (RecyclerView) view.findViewById(R.id.explore_species_list_recyclerview);
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(false);
        noSpeciesFoundTextView = (TextView) view.findViewById(R.id.exploreWidenSearchText);
        expandDateRangeTextView = view.findViewById(R.id.exploreWidenSearchLink);
        // The widen link clears the search and opens the activity's right drawer, where the date
        // range is changed.
        expandDateRangeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExpandSearchFields(false);
                searchView.setText("");
                // open right drawer
                ((ExploreActivityV2) getActivity()).openRightDrawer();
            }
        });

        // Must run before processObserversLifeListForRegion below because it sets subNat2code, and
        // after seenSpeciesTimeframe and noSpeciesFoundTextView are bound because it writes to
        // them.
        updateOptionValues();
        alreadyExecuted = false;

        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
        }

        mapView = (CustomMapViewInScoller) view.findViewById(R.id.exploreHotspotMapView);
        // Forwards the saved map bundle; the later onResume, onPause, onDestroy and onLowMemory
        // calls are also forwarded to this view.
        mapView.onCreate(mapViewBundle);

        mapView.getMapAsync(this);
        distance = (TextView) view.findViewById(R.id.hotspotDistanceValue);
        // Needs distance bound on the line above; when distanceFrom is -1 it is redone after the
        // hotspot info arrives.
        setDistance();
        // The hotspot info download runs alongside the species chain started on the next line;
        // neither waits for the other.
        processHotspotInfo(locId);
        processObserversLifeListForRegion(subNat2code);
        // Only marks the starting tab button as selected; the list filter itself is set when the
        // adapter is built with filterOption.
        setFilterOption();
        ((ExploreActivityV2) getActivity()).toggleInfoMenu(false, "explore_hotspot");
        return view;
    }

    public void closeSearch() {
        // Hides the keyboard, drops focus, restores the map and sort button, resets the hint and
        // empties the text, which in turn reapplies the tab filter.
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        searchView.clearFocus();
        showExpandSearchFields(false);
        exploreSpeciesSortButton.setVisibility(View.VISIBLE);
        exploreCancelSearchButton.setVisibility(View.GONE);
        toggleTopView(false);
        isSearchOpen = false;
        deleteFromEditText.setVisibility(View.GONE);
        searchView.setHint(activity.getString(R.string.search_species));
        searchView.setText("");
    }

    /**
     * Installed only at the end of the chain because every handler dereferences mAdapter. Each tab
     * selects its own button, clears the other two, filters the adapter with its index and updates
     * the empty-list message.
     */
    private void setOnClickListeners() {
        allTimeSpeciesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allTimeSpeciesButton.setSelected(true);
                likelySpeciesButton.setSelected(false);
                seenSpeciesButton.setSelected(false);

                mAdapter.filterList(0, targetsOnly);

                adjustBackingScreen(0);
            }
        });

        likelySpeciesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allTimeSpeciesButton.setSelected(false);
                likelySpeciesButton.setSelected(true);
                seenSpeciesButton.setSelected(false);

                mAdapter.filterList(1, targetsOnly);
                adjustBackingScreen(1);
            }
        });

        seenSpeciesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allTimeSpeciesButton.setSelected(false);
                likelySpeciesButton.setSelected(false);
                seenSpeciesButton.setSelected(true);

                mAdapter.filterList(2, targetsOnly);
                adjustBackingScreen(2);
            }
        });

        exploreSpeciesSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exploreHotspotSortPopup(view);
            }
        });
    }

    /**
     * Shows the empty-list message when the chosen tab's total counter is zero: 0 is all-time, 1
     * is likely, 2 is seen. It checks the target counters when targets only is on.
     */
    private void adjustBackingScreen(int filterOption) {

        switch (filterOption) {
            case 0:
                if ((targetsOnly ? allTargetSpeciesCounter : allSpeciesCounter) == 0) {
                    showExpandSearchFields(true);
                } else {
                    showExpandSearchFields(false);
                }
                break;
            case 1:
                if ((targetsOnly ? likelyTargetSpeciesCounter : likelySpeciesCounter) == 0) {
                    showExpandSearchFields(true);
                } else {
                    showExpandSearchFields(false);
                }
                break;
            case 2:
                if ((targetsOnly ? seenTargetsSpeciesCounter : seenSpeciesCounter) == 0) {
                    showExpandSearchFields(true);
                } else {
                    showExpandSearchFields(false);
                }
                break;
        }
    }

    /**
     * Only marks the starting button; any value other than 0, 1 or 2 leaves all three unselected.
     */
    private void setFilterOption() {

        switch (filterOption) {
            case 0:
                allTimeSpeciesButton.setSelected(true);
                break;
            case 1:
                likelySpeciesButton.setSelected(true);
                break;
            case 2:
                seenSpeciesButton.setSelected(true);
                break;
        }
    }


    /**
     * Builds the sort menu with a check icon beside the adapter's current sort option and applies
     * the chosen sort to the adapter.
     */
    public void exploreHotspotSortPopup(View view) {
        PopupMenu popup = new PopupMenu(activity, view);

        try {
            // Calls the menu's non-public setOptionalIconsVisible by reflection so the check icons
            // are drawn; if the call fails the stack trace is printed and the menu still opens.
            Method method = popup.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            method.setAccessible(true);
            method.invoke(popup.getMenu(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.menu_explore_hotspot_detail_sort, menu);
        // Mark the currently active sort option
        MenuItem sort_by_taxonomy = menu.findItem(R.id.sort_by_taxonomy);
        MenuItem sort_by_date = menu.findItem(R.id.sort_by_date);
        MenuItem sort_by_likely = menu.findItem(R.id.sort_by_likely);

        // sortOption 0 is taxonomy, 1 date, 2 likely; any other value leaves the icons as the menu
        // resource defines them.
        switch (mAdapter.sortOption) {
            case 0:
                sort_by_taxonomy.setIcon(R.drawable.lichen_ic_check);
                sort_by_date.setIcon(R.drawable.ic_empty);
                sort_by_likely.setIcon(R.drawable.ic_empty);

                break;
            case 1:
                sort_by_taxonomy.setIcon(R.drawable.ic_empty);
                sort_by_date.setIcon(R.drawable.lichen_ic_check);
                sort_by_likely.setIcon(R.drawable.ic_empty);
                break;
            case 2:
                sort_by_taxonomy.setIcon(R.drawable.ic_empty);
                sort_by_date.setIcon(R.drawable.ic_empty);
                sort_by_likely.setIcon(R.drawable.lichen_ic_check);
                break;

        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.sort_by_taxonomy:
                        // The option is stored on the adapter before sorting so the next popup
                        // marks the right item.
                        mAdapter.sortOption = 0;
                        mAdapter.sortBySortOption(0);
                        return true;
                    case R.id.sort_by_date:
                        mAdapter.sortOption = 1;
                        mAdapter.sortBySortOption(1);
                        return true;
                    case R.id.sort_by_likely:
                        mAdapter.sortOption = 2;
                        mAdapter.sortBySortOption(2);
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Passing true hides the map, its border, the tab chips and the region subtitle while
     * searching; false shows them again.
     */
    private void toggleTopView(boolean gone) {
        customMapViewInScoller.setVisibility(gone ? View.GONE : View.VISIBLE);
        mapBottomBorder.setVisibility(gone ? View.GONE : View.VISIBLE);
        exploreHotspotSpeciesChipContainer.setVisibility(gone ? View.GONE : View.VISIBLE);
        regionSubtitleContainer.setVisibility(gone ? View.GONE : View.VISIBLE);
    }

    /**
     * Converts distanceFrom from kilometres to miles when that unit is set, then formats it: 10 or
     * more is truncated to a whole number, e.g. 12.7 becomes "12", smaller values keep one
     * decimal.
     */
    private void setDistance() {
        double currentDistance = distanceFrom;

        if (Utils.isDistanceUnitMiles(activity)) {
            currentDistance = Utilities.kmToMiles(currentDistance);
        }
        String distance_string;

        if (currentDistance >= 10) {
            distance_string = "" + (int) currentDistance;
        } else {
            distance_string = df.format(currentDistance);
        }

        boolean isDistanceUnitMiles = Utils.isDistanceUnitMiles(activity);
        String distanceAbbreviatedUnit = isDistanceUnitMiles ? activity.getString(R.string.mi_miles_lowercase)
                : activity.getString(R.string.km_kilometers_lowercase);
        distance.setText(String.format("%s %s", distance_string, distanceAbbreviatedUnit));
    }

    /**
     * Replaces the directions button's click listener; until the hotspot info arrives the button
     * has no listener from this class.
     */
    public void createDirectionIntent(final Location location, String locName) {

        directionsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Create a Uri from an intent string. Use the result to create an Intent.
                Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?q=" + location.getLatitude() + "," + location.getLongitude() +
                        "(" + Uri.encode(locName) + ")");
                // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                try {
                    // Attempt to start an activity that can handle the Intent
                    Utils.logEvent("Explore_Nav_From_Details", new Bundle());
                    activity.startActivity(mapIntent);
                } catch (ActivityNotFoundException e) {
                    // If no activity handles the first intent, a second ACTION_VIEW intent for the
                    // same URI is tried, and a toast asks for a mapping app when that fails too.
                    try {
                        Intent unrestrictedMapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        Utils.logEvent("Explore_Nav_From_Details", new Bundle());
                        activity.startActivity(unrestrictedMapIntent);
                    } catch (ActivityNotFoundException innerEx) {
                        Toast.makeText(activity, R.string.please_install_mapping_app, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

    }

    @Override
    public void onMapReady(GoogleMap map) {
        gmap = map;

        // Centres on the user's position at arrival until plotHotspot moves the camera to the
        // hotspot; the toolbar and my-location button are disabled only in this branch.
        if (aLoc != null) {
            LatLng Hotspot = new LatLng(aLoc.getLatitude(), aLoc.getLongitude());
            gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(Hotspot, zoom));
            gmap.getUiSettings().setMapToolbarEnabled(false);
            gmap.getUiSettings().setMyLocationButtonEnabled(false);

        }
        // Any tap on the map or marker leaves the detail page through doMapClickAction.
        gmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                doMapClickAction();
            }
        });

        gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                doMapClickAction();
                // Returning false keeps the map's default marker click behaviour after the page
                // action runs.
                return false;
            }
        });
    }

    /**
     * Resets the activity header, logs the event and, unless notInRadius, passes locId and
     * speciesCode to the activity before popping this fragment off the back stack.
     */
    private void doMapClickAction() {

        ((ExploreActivityV2) getActivity()).resetHeaderToLandingPage();
        Utils.logEvent("Explore_Details_To_Mapview", new Bundle());
        //If not in radius, just go back to mapview
        if (!notInRadius) {
            ((ExploreActivityV2) getActivity()).handleHotspotDetailMapClick(locId, speciesCode);
        }

        // The action bar icon is restored only when the activity was showing its bottom-sheet list
        // view.
        if (((ExploreActivityV2) getActivity()).inBottomSheetListView) {
            ((ExploreActivityV2) getActivity()).setActionBarIcon(true);
        }

        activity.getSupportFragmentManager().popBackStack();
    }


    private void plotHotspot(LatLng aHotspot, boolean isUserHotspot) {

        // Does nothing until onMapReady has set gmap, so a download that finishes first draws no
        // marker.
        if (gmap != null) {

            // Clears any earlier marker so each call leaves exactly one; the page calls this after
            // the info download with false and after the recent observations with true.
            gmap.clear();

            gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(aHotspot, zoom));

            // locationPrivate takes precedence: a private location always gets the empty red
            // marker, whatever isUserHotspot is.
            if (locationPrivate) {

                gmap.addMarker(new MarkerOptions().position(aHotspot).icon(Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_empty_red_36)));

            } else if (isUserHotspot) {

                gmap.addMarker(new MarkerOptions().position(aHotspot).icon(Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_hotspot_generic_red_36)));

            } else {

                gmap.addMarker(new MarkerOptions().position(aHotspot).icon(Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_hotspot_generic_blue_36)));
            }
        }

    }

    private void updateOptionValues() {

        // Copies RADIUS, DAYS and targetRegionCode from the activity so a refresh picks up values
        // changed in its drawer.
        radius = ((ExploreActivityV2) getActivity()).RADIUS;
        days = ((ExploreActivityV2) getActivity()).DAYS;
        //TODO: what happens if subNat2code is null?
        subNat2code = ((ExploreActivityV2) getActivity()).targetRegionCode;

        String timeFrameMessage;
        String noSpeciesMessage;

        // One day uses the singular strings; any other value formats the count in, e.g. days 14
        // fills 14 into last_x_days and no_species_last_x_days.
        if (days == 1) {
            timeFrameMessage = activity.getString(R.string.last_day);
            noSpeciesMessage = activity.getString(R.string.no_species_last_day);
        } else {
            timeFrameMessage = String.format(activity.getString(R.string.last_x_days), days);
            noSpeciesMessage = String.format(activity.getString(R.string.no_species_last_x_days), days);
        }

        seenSpeciesTimeframe.setText(timeFrameMessage);
        noSpeciesFoundTextView.setText(noSpeciesMessage);

    }


    // Fetch the hotspot (or private location) details and plot it on the map
    private void processHotspotInfo(String locid) {

        String hotspotPrefix = "ref/hotspot/info/";
        String privateLocationPrefix = "ref/location/info/";


        // Private locations and public hotspots are fetched from different info endpoints with the
        // same locId suffix.
        String typePrefix = locationPrivate ? privateLocationPrefix : hotspotPrefix;

        GenericDownload downloader = new GenericDownload(activity, typePrefix + locid);

        downloader.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // An empty response changes nothing, so the title, subtitle, directions and marker
                // stay unset.
                if (result.length() > 0) {
                    try {
                        // Unknown JSON properties are ignored so only the Geocode fields present
                        // in the response are mapped.
                        objectMapper = new ObjectMapper();
                        objectMapper.setConfig(objectMapper.getDeserializationConfig().
                                without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));

                        Geocode geocodeValues = objectMapper.readValue(result, Geocode.class);

                        String placeName = geocodeValues.getFinestResolutionName();
                        String countryCode = geocodeValues.getCountryCode();
                        String place = String.format("%s, %s", placeName, countryCode);

                        // The same response is parsed again with org.json for name, locId, lat,
                        // lng and hierarchicalName; a missing key throws JSONException, which is
                        // caught below and leaves the rest of the UI unfilled.
                        JSONObject jobject = new JSONObject(result);
                        nearbyHotspot = new NearbyHotspot(jobject.getString("name"), jobject.getString("locId"),
                                jobject.getDouble("lat"), jobject.getDouble("lng"));

                        nearbyHotspot.hierarchicalName = jobject.getString("hierarchicalName");

                        //Populate the place details in its respective places in UI
                        locationTitle.setText(nearbyHotspot.name);
                        locationSubTitle.setText(place);

                        Location loc = new Location("");
                        loc.setLatitude(nearbyHotspot.lat);
                        loc.setLongitude(nearbyHotspot.lng);

                        // If distance wasn't set earlier fill it in now
                        if (distanceFrom == -1) {
                            // distanceTo returns metres and the division gives kilometres, e.g.
                            // 2500 m becomes 2.5 before setDistance formats it.
                            double distance = aLoc.distanceTo(loc);
                            distance = new Double(distance) / 1000.0;
                            distanceFrom = distance;
                            setDistance();
                        }

                        // The response can arrive after the fragment is detached, when getActivity
                        // returns null.
                        if (getActivity() != null) {
                            ((ExploreActivityV2) getActivity()).resetCustomSubTitleRegion(place);
                        }

                        //Create intent of the new loc
                        createDirectionIntent(loc, nearbyHotspot.name);

                        // Passes false so a public hotspot first gets the blue marker; the
                        // recent-observations step replots it with true.
                        plotHotspot(new LatLng(nearbyHotspot.lat, nearbyHotspot.lng), false);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, false);
    }

    private void processObserversLifeListForRegion(String subnat2Code) {
        // Calendar.MONTH is zero-based, so one is added: January sends "1".
        Calendar cal = Calendar.getInstance();
        String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
        String year = String.valueOf(cal.get(Calendar.YEAR));

        Map<String, String> params = new HashMap<String, String>();
        params.put("m", month);
        params.put("t", year);
        params.put("sppLocale", EBirdUtils.taxonomyLocale(activity));
        params.put("showAllTaxa", "true");

        // Cleared before the download so a rerun does not mix in the previous region's life list.
        myLifeList.clear();
        rares = 0;
        targets = 0;

        // The request path is the region code, a double slash, then the activity's target time
        // period.
        GenericDownload downloader = new GenericDownload(activity, "product/lifelist/" + subnat2Code + "//"
                + ((ExploreActivityV2) getActivity()).targetTimePeriod, params);

        downloader.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // Any parse failure is caught and the chain still continues below with whatever
                // codes were collected, so an empty or broken life list makes every full species a
                // target.
                try {
                    objectMapper = new ObjectMapper();
                    objectMapper.setConfig(objectMapper.getDeserializationConfig().
                            without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
                    if (result.length() > 0) {

                        try {

                            JSONObject jObject = new JSONObject(result);
                            JSONArray jArray = jObject.getJSONArray("sightings");

                            if (jArray.length() > 0) {
                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject jo_inside = (JSONObject) jArray.get(i);
                                    String speciesCode = (String) jo_inside.get("speciesCode");
                                    myLifeList.add(speciesCode);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs after every onSuccess, even an empty one, so the species list step always
                // follows the life list.
                processLocationSppList(locId);
            }
        }, true);
    }

    private void processLocationSppList(final String locId) {
        // Clears all shared state from a previous run; allSpeciesCounter keeps its old value when
        // the response below is empty.
        alreadyExecuted = true;
        speciesListDataObjects.clear();
        speciesAndBucketPairings.clear();
        speciesListMap.clear();
        likelySpeciesCounter = 0;

        GenericDownload downloader = new GenericDownload(activity, "product/sppinfolist/" + locId);

        downloader.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                if (result.length() > 0) {
                    try {
                        JSONArray jArray = new JSONArray(result);

                        if (jArray.length() > 0) {
                            // The all-time count is the number of rows in the species info list.
                            allSpeciesCounter = jArray.length();
                            allTimeSpeciesCount.setText(String.valueOf(allSpeciesCounter));

                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jo_inside = jArray.getJSONObject(i);
                                String speciesCode = jo_inside.getString("s");

                                LocalisedSpeciesDataObject lsdo = ExploreUtils.getLocalizedTaxonInfo(db, speciesCode); //Get details from db of species
                                // The exotic category from the row's "e" key is set before
                                // ExoticUtils recomputes the exotic bin from it.
                                lsdo.exoticCategory = jo_inside.optString("e"); //Get additional details that is not in db
                                lsdo = ExoticUtils.updateExoticBinBasedOnCategoryOrCode(lsdo);

                                // Every species gets the same fixed observation time here; only
                                // species matched by the recent-observations step later receive
                                // their own obsDt.
                                Date initialDate = dateWithTimeFormat.parse("1900-01-01 13:00");
                                // Set time zone independent date string yyyy-mm-dd
                                Date obsDt = EBirdUtils.getTimeZoneIndependentDateString(initialDate, tz.getID());
                                lsdo.obsDt = obsDt;

                                // A target is a species not on the life list whose category is
                                // "issf" or "species"; any other category value is never a target.
                                if (!myLifeList.contains(lsdo.speciesCode) && (lsdo.category.equals("issf") || lsdo.category.equals("species"))) {
                                    targets++;//add to targets
                                    lsdo.target = true;
                                } else {
                                    lsdo.target = false;
                                }

                                speciesListMap.put(speciesCode, lsdo);
                                // Tracks the running target total so the all-time target count is
                                // set even before targets-only mode recomputes it.
                                allTargetSpeciesCounter = targets;
                            }
                        }
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Always moves on to the frequency step, even when this response was empty or
                // failed to parse.
                processGrabFrequenciesSingleCall(locId);
            }

        }, false);
    }

    private void processGrabFrequenciesSingleCall(final String locId) {
        Calendar rightNow = Calendar.getInstance();//get the instance of the current Calendar

        Map<String, String> params = new HashMap<String, String>();
        params.put("locId", locId);

        params.put("minPrecision", "loc");
        params.put("filterSync", "none");
        params.put("includeSubspecies", "false");
        // Today's day and month, e.g. the 7th of March sends d=7 and m=3.
        params.put("d", String.valueOf(rightNow.get(Calendar.DAY_OF_MONTH)));
        params.put("m", String.valueOf(rightNow.get(Calendar.MONTH) + 1));

        GenericDownload downloader = new GenericDownload(activity, "product/geo/bucket-list", params);

        downloader.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        if (result.length() > 0) {
                            try {
                                JSONArray jArray = new JSONArray(result);

                                if (jArray.length() > 0) {
                                    for (int i = 0; i < jArray.length(); i++) {
                                        JSONObject jo_inside = (JSONObject) jArray.get(i);
                                        String speciesCode = (String) jo_inside.get("s");

                                        // Builds a fresh object from the database for each row,
                                        // replacing any species info entry for the same code in
                                        // the map below.
                                        LocalisedSpeciesDataObject lsdo = ExploreUtils.getLocalizedTaxonInfo(db, speciesCode);

                                        Date initialDate = dateWithTimeFormat.parse("1900-01-01 13:00");
                                        // Set time zone independent date string yyyy-mm-dd
                                        Date obsDt = EBirdUtils.getTimeZoneIndependentDateString(initialDate, tz.getID());
                                        lsdo.obsDt = obsDt;

                                        int likelyval = 0;
                                        // isNull covers both a missing key and a JSON null, so a
                                        // row without "b" is treated as not likely.
                                        if (!jo_inside.isNull("b")) {
                                            likelySpeciesCounter++;
                                            lsdo.likely = true;
                                            // A row such as one with "b" equal to 3 counts as
                                            // likely and stores 3 as the current period bin;
                                            // without "b" the bin is 0.
                                            likelyval = jo_inside.getInt("b");
                                        } else {
                                            likelyval = 0;
                                        }
                                        lsdo.currentPeriodBinValue = likelyval;

                                        if (!myLifeList.contains(lsdo.speciesCode) && (lsdo.category.equals("issf") || lsdo.category.equals("species"))) {
                                            targets++;//add to targets
                                            lsdo.target = true;
                                        } else {
                                            lsdo.target = false;
                                        }

                                        //now import values from the main hotspot table
                                        LocalisedSpeciesDataObject mainLSDO = speciesListMap.get(speciesCode);
                                        // Carries over the exotic category and bin order computed
                                        // in the species info step, which this fresh object lacks.
                                        if (mainLSDO != null) {
                                            lsdo.setExoticCategory(mainLSDO.getExoticCategory());
                                            lsdo.setBinOrder(mainLSDO.getBinOrder());
                                        }
                                        // Species missing from the species info list are added
                                        // too, so the map can hold more entries than
                                        // allSpeciesCounter.
                                        speciesListMap.put(speciesCode, lsdo);
                                    }
                                    // Updated only when the array has rows; otherwise the label
                                    // keeps its previous text.
                                    likelySpeciesCount.setText(String.valueOf(likelySpeciesCounter));
                                }
                            } catch (JSONException | ParseException e) {
                                e.printStackTrace();
                            }

                        }
                        // Always continues to the bar chart step.
                        processGrabBarchart(locId);
                    }
                }

                , true
        )
        ;

    }

    private void processGrabBarchart(String locId) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("r", locId);

        GenericDownload downloader = new GenericDownload(activity, "product/barchart", params);

        downloader.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                if (result.length() > 0) {

                    try {

                        JSONObject jObject = new JSONObject(result);

                        // Proceeds when the object has any key; a missing "dataRows" array throws
                        // JSONException, which is logged and skips all pairings.
                        if (jObject.length() > 0) {

                            JSONArray jArray = jObject.getJSONArray("dataRows");
                            for (int i = 0; i < jArray.length(); i++) {

                                ArrayList<Float> bucketList = new ArrayList<>();
                                JSONObject jo_inside = (JSONObject) jArray.get(i);
                                String speciesCode = (String) jo_inside.get("speciesCode");
                                // A row without buckets stores an empty list, so the adapter still
                                // finds an entry for that species.
                                JSONArray buckets = jo_inside.optJSONArray("buckets");

                                if (buckets != null) {
                                    for (int iterate = 0; iterate < buckets.length(); iterate++) {
                                        // Each bucket is read as an int and widened to float for
                                        // the chart data.
                                        bucketList.add((float) buckets.getInt(iterate));
                                    }
                                }
                                speciesAndBucketPairings.put(speciesCode, bucketList);


                            }
                        }
                    } catch (JSONException e) {
                        Log.d(e.getMessage());

                    }
                }
                // Always continues to the recent-observations step.
                processGrabSpecies(locId);
            }
        }, true);
    }

    private void processGrabSpecies(String locId) {
        speciesCodeList.clear();
        // Reset here, and speciesCodeList cleared above, so the seen count reflects only this run.
        seenSpeciesCounter = 0;
        Map<String, String> params = new HashMap<String, String>();

        params.put("sppLocale", EBirdUtils.taxonomyLocale(activity));
        // "back" limits the observations to the last days days, matching the timeframe label.
        params.put("back", String.valueOf(days));
        params.put("detail", "full");
        params.put("includeProvisional", "true");
        params.put("cat", ExploreUtils.categories);

        GenericDownload downloader = new GenericDownload(activity, "data/obs/" + locId + "/recent", params);

        downloader.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                if (result.length() > 0) {
                    try {
                        JSONArray jArray = new JSONArray(result);
                        if (jArray.length() > 0) {
                            String dateStr;
                            for (int i = 0; i < jArray.length(); i++) {

                                JSONObject jo_inside = (JSONObject) jArray.get(i);

                                String speciesCode = jo_inside.getString("speciesCode");

                                // Only species already in the map from the earlier steps are
                                // updated; observations of any other species are skipped.
                                LocalisedSpeciesDataObject lsdo = speciesListMap.get(speciesCode);

                                if (lsdo != null) {
                                    lsdo.exoticCategory = jo_inside.optString("exoticCategory"); //Get additional details that is not in db
                                    lsdo.observer = jo_inside.getString("userDisplayName");
                                    lsdo = ExoticUtils.updateExoticBinBasedOnCategoryOrCode(lsdo);


                                    // A 16-character value in yyyy-MM-dd HH:mm form is parsed with
                                    // dateWithTimeFormat, a 10-character yyyy-MM-dd value with
                                    // dateOnlyFormat; an empty string keeps the earlier obsDt.
                                    dateStr = jo_inside.optString("obsDt", "1900-01-01 13:00");

                                    if (dateStr.length() > 0) {
                                        if (dateStr.length() > 10) {
                                            // Set timezone independent date string yyyy-mm-dd
                                            lsdo.obsDt = EBirdUtils.getTimeZoneIndependentDateString(dateWithTimeFormat.parse(dateStr), tz.getID());
                                        } else {
                                            lsdo.obsDt = EBirdUtils.getTimeZoneIndependentDateString(dateOnlyFormat.parse(dateStr), tz.getID());
                                        }
                                    }

                                    if (!myLifeList.contains(lsdo.speciesCode) && (lsdo.category.equals("issf") || lsdo.category.equals("species"))) {
                                        targets++;//add to targets
                                        lsdo.target = true;
                                    } else {
                                        lsdo.target = false;
                                    }

                                    // Recent sightings are marked seen, not rare, with the
                                    // checklist id or "-" when absent.
                                    lsdo.rare = false;

                                    lsdo.seen = true;

                                    lsdo.subId = jo_inside.optString("subId", "-");

                                    // The entry for this code is replaced with the updated object
                                    // so the map holds whatever ExoticUtils returned.
                                    speciesListMap.remove(lsdo.speciesCode);

                                    speciesListMap.put(lsdo.speciesCode, lsdo);
                                    speciesCodeList.add(lsdo.speciesCode);
                                }


                            }
                            // Runs only when there were observations. If the hotspot info has not
                            // arrived, nearbyHotspot is null and the NullPointerException is
                            // caught below, leaving the marker as it was.
                            plotHotspot(new LatLng(nearbyHotspot.lat, nearbyHotspot.lng), true);
                        }


                    } catch (JSONException | ParseException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                // Runs after every response, empty or not, so the spinners always give way to the
                // counts.
                allTimePBar.setVisibility(View.GONE);
                allTimeSpeciesCount.setVisibility(View.VISIBLE);
                likelyPBar.setVisibility(View.GONE);
                likelySpeciesCount.setVisibility(View.VISIBLE);
                seenPBar.setVisibility(View.GONE);
                seenSpeciesCount.setVisibility(View.VISIBLE);

                seenSpeciesCounter = speciesCodeList.size();
                seenSpeciesCount.setText(String.valueOf(seenSpeciesCounter));

                // The tab handlers need mAdapter, which the next calls create; clicks before then
                // do nothing.
                setOnClickListeners();


                updateSpeciesDataObjects();
                // Applies the targets-only filter and sets the tab counts to target or total
                // values; it must follow the adapter build.
                updateShowTargetsOnly(targetsOnly);
            }
        }, true);
    }

    private void updateSpeciesDataObjects() {
        try {
            // Keeps the tab chosen on the previous adapter across a refresh; on the first build
            // mAdapter is null and the value from the arguments stays.
            filterOption = mAdapter.filterOption;
        } catch (NullPointerException e) {

        }

        // The adapter gets a new list of the map's values in species code order, plus the radius,
        // days, tab and bar chart data.
        mAdapter = new ExploreSingleHotspotSpeciesListAdapterRecycler(this, activity, new ArrayList<LocalisedSpeciesDataObject>(speciesListMap.values()), radius, days, filterOption, speciesAndBucketPairings);

        recyclerView.setAdapter(mAdapter);

        // Add divider to recyclerview
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(activity));
        }

        if (speciesCode.length() > 0) {
            // Scrolls the species passed in the arguments into view with a 40 pixel offset from
            // the top.
            mLayoutManager.scrollToPositionWithOffset(mAdapter.getSpeciesItemPosition(speciesCode), 40);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // Resumes the map and re-syncs the activity's options menu with the targets preference,
        // which may have changed while away.
        mapView.onResume();
        // Check if show targets only
        if (Utilities.getPrefs(activity).getBoolean("edu.nornedor.birds.explore_targets_boolean", false)) {
            ((ExploreActivityV2) getActivity()).toggleOptionsMenu(true);
        } else {
            ((ExploreActivityV2) getActivity()).toggleOptionsMenu(false);
        }
        ((ExploreActivityV2) getActivity()).setTitleToGone(true);

    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
    /**
     * Required by OnMapsSdkInitializedCallback; the reported renderer is not used.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {

    }

    // MAIN ACTIVITY CALLS HERE
    public void updateSpeciesListAtHotspot() {

        // Reruns the whole chain with fresh option values and shows the spinners again; see
        // alreadyExecuted for when a call is ignored.
        if (alreadyExecuted) {

            updateOptionValues();
            initiateSpinners();
            processObserversLifeListForRegion(subNat2code);
            alreadyExecuted = false;
        }
    }

    /**
     * The reverse of the end of processGrabSpecies: spinners shown and counts hidden until the
     * chain finishes.
     */
    private void initiateSpinners() {
        allTimePBar.setVisibility(View.VISIBLE);
        likelyPBar.setVisibility(View.VISIBLE);
        seenPBar.setVisibility(View.VISIBLE);
        allTimeSpeciesCount.setVisibility(View.GONE);
        likelySpeciesCount.setVisibility(View.GONE);
        seenSpeciesCount.setVisibility(View.GONE);
    }

    /**
     * Dereferences mAdapter, so it can only run once the chain has built the adapter.
     */
    public void updateShowTargetsOnly(boolean targetsOnly) {

        // The adapter is filtered with the new flag before the field is updated.
        mAdapter.filterOnTargetsOnly(targetsOnly);
        mAdapter.filterList(mAdapter.filterOption, targetsOnly);
        this.targetsOnly = targetsOnly;
        if (targetsOnly) {

            //Let us find out number of known all species
            seenTargetsSpeciesCounter = 0;
            likelyTargetSpeciesCounter = 0;
            allTargetSpeciesCounter = 0;

            // Counts over every entry in the map, e.g. a target that is both likely and seen adds
            // one to each of the three target counters.
            for (LocalisedSpeciesDataObject lsdo : speciesListMap.values()) {

                if (lsdo.target) {
                    allTargetSpeciesCounter++;
                }

                //if not in mylifelist and likely
                if (lsdo.target && lsdo.likely) {
                    likelyTargetSpeciesCounter++;
                }

                //if not in mylifelist and recently reported
                if (lsdo.target && lsdo.seen) {
                    seenTargetsSpeciesCounter++;
                }

            }
            allTimeSpeciesCount.setText(String.valueOf(allTargetSpeciesCounter));

            likelySpeciesCount.setText(String.valueOf(likelyTargetSpeciesCounter));

            seenSpeciesCount.setText(String.valueOf(seenTargetsSpeciesCounter));
        } else {
            // With targets-only off the totals come back; the seen count is the number of matched
            // observation rows.
            allTimeSpeciesCount.setText(String.valueOf(allSpeciesCounter));
            likelySpeciesCount.setText(String.valueOf(likelySpeciesCounter));
            seenSpeciesCount.setText(String.valueOf(speciesCodeList.size()));

        }

    }

    public void showExpandSearchFields(boolean show) {
        if (show) {
            noSpeciesFoundTextView.setVisibility(View.VISIBLE);
            // The widen-date-range link is offered only when the window is under 30 days; at 30 or
            // more only the message shows.
            if (this.days < 30) {
                expandDateRangeTextView.setVisibility(View.VISIBLE);
            } else {
                expandDateRangeTextView.setVisibility(View.GONE);
            }
        } else {
            noSpeciesFoundTextView.setVisibility(View.GONE);
            expandDateRangeTextView.setVisibility(View.GONE);
        }
    }

}

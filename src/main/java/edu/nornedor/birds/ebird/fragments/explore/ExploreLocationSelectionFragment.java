/*
 * Runs a full-screen dialog where the user picks the area the host explore activity should show: a
 * point for a radius search, or a named region. A radius point comes from the Places autocomplete
 * widget. It is stored on the activity and then reverse-geocoded through the "ref/geocode"
 * endpoint. A region comes from a typed query against "ref/region/find", and the chosen row is
 * looked up with "ref/region/info" so the search can be centred on its bounding box. Both paths
 * write their results straight into public fields and methods of the host, which must be an
 * ExploreActivityV2, and then close the dialog. Region picks are also kept in a recent-searches
 * list in shared preferences, shown latest first, while the current-location and map buttons hand
 * off to the activity or to a map dialog.
 */
package edu.nornedor.birds.ebird.fragments.explore;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.StringUtils;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.explore.ExploreActivityV2;
import edu.nornedor.birds.ebird.adapters.explore.ExplorePreviousSearchesAdapterRecycler;
import edu.nornedor.birds.ebird.models.ExploreSearchLocation;
import edu.nornedor.birds.ebird.myebird.Geocode;
import edu.nornedor.birds.ebird.operations.GenericDownload;
import edu.nornedor.birds.ebird.util.DesignUtils;
import edu.nornedor.birds.ebird.util.ExploreUtils;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.NetworkUtils;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The radius/region toggle decides which input is visible and which mode the current-location and
 * map buttons pass on. Its starting state is taken from the activity's inRegion flag each time the
 * view is built.
 */
public class ExploreLocationSelectionFragment extends DialogFragment {

    public static final String TAG = "ExploreLocationSelectionFragment";

    /**
     * Location read from the activity when the view is built; getRegion takes a parameter with the
     * same name, which shadows this field inside that method.
     */
    private Location aLoc;
    /**
     * Copied from the activity's RADIUS and DAYS by updateRadiusAndDays each time the view is
     * built.
     */
    private int radius, days;
    /**
     * Last token delivered to the auth callback in runQuery. It keeps its value across queries,
     * and the type-ahead request is made only while it is non-null.
     */
    private String auth;
    /**
     * Relative path of the region type-ahead endpoint, combined with the query parameters by
     * NetworkUtils.urlForRequest into the request URL.
     */
    private String eBirdTypeAheadUrl = "ref/region/find";
    /**
     * Region search box. Its suggestions come from adapter, and a clear icon is drawn at its right
     * end whenever it holds text.
     */
    private AutoCompleteTextView actv;
    private SimpleCursorAdapter adapter;
    /**
     * Created again for each reverse-geocode reply in getRegion, configured so that unknown JSON
     * properties are ignored.
     */
    private ObjectMapper objectMapper;
    /**
     * Geocode parsed from the last reverse-geocode reply; it stays null until one succeeds.
     */
    private Geocode geocodeObject = null;
    /**
     * Recent region searches. The list is held oldest first while it is updated and stored, and
     * reversed to latest first for display. The same list object is handed to
     * adapterRegionSearches.
     */
    private ArrayList<ExploreSearchLocation> recentRegionLocations;
    /**
     * Only adapterRegionSearches is created and attached to a view here.
     */
    private ExplorePreviousSearchesAdapterRecycler adapterRadiusSearches, adapterRegionSearches;
    private ImageView closeCross;
    private LinearLayout currentLocationButton;
    private LinearLayout mapButton;
    private LinearLayout exploreRadiusSearchContainer;
    private LinearLayout exploreRegionSearchContainer;
    private MaterialButton exploreRadius;
    private MaterialButton exploreRegion;
    private MaterialButtonToggleGroup materialButtonToggleGroup;
    private RecyclerView explorePreviousRegionsSearchesRecyclerView;
    private TextView exploreRecentLocsTitle;
    private ImageView searchIcon;
    /**
     * Places widget for picking a radius-search point. It is a child fragment of this dialog and
     * is removed again on dismiss and when the view is destroyed.
     */
    private AutocompleteSupportFragment locationAutocompleteFragment;
    /**
     * Host activity, saved in onViewCreated so that the callbacks and the preference helpers can
     * reach it later.
     */
    private FragmentActivity activity;

    public ExploreLocationSelectionFragment() {
        // The recent list exists from construction, so onViewCreated can clear and refill it
        // without a null check.
        recentRegionLocations = new ArrayList<>();
    }

    /**
     * Factory that stores the given title in the arguments under the key "title".
     */
    public static ExploreLocationSelectionFragment newInstance(String title) {
        ExploreLocationSelectionFragment mSearchLocationSelectionFragment = new ExploreLocationSelectionFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        mSearchLocationSelectionFragment.setArguments(args);
        return mSearchLocationSelectionFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout; all wiring of views and listeners happens in onViewCreated.
        View mRootView = inflater.inflate(R.layout.fragment_explore_locations, container);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout root = view.findViewById(R.id.rootLayout);
        EdgeToEdgeUtil.insetEdges(root, true, true);
        // Must be set before the preference helpers below run, because
        // loadRecentRegionSearchesArray opens its preferences through this field.
        activity = getActivity();

        // Places is initialised before the autocomplete widget is configured, so the widget can
        // run its queries.
        Places.initialize(getActivity(), "YOUR_GOOGLE_PLACES_API_KEY");
        // Radius, days and the recent list are refreshed each time the view is built, so a
        // reopened dialog sees the activity's latest values and the stored searches.
        updateRadiusAndDays();
        recentRegionLocations.clear();
        loadRecentRegionSearchesArray();
        // The list is filled before the adapter is built on it, so the first layout already shows
        // the stored searches, latest first.
        adapterRegionSearches = new ExplorePreviousSearchesAdapterRecycler(activity, this, recentRegionLocations, false);

        // Initialize the AutocompleteSupportFragment.
        aLoc = ((ExploreActivityV2) Objects.requireNonNull(requireActivity())).getActivityLocation();
        closeCross = view.findViewById(R.id.exploreGreenCrossClose);
        locationAutocompleteFragment = (AutocompleteSupportFragment)
                getChildFragmentManager().findFragmentById(R.id.explore_location_autocomplete_fragment);
        // Only ID, display name and location are requested; onPlaceSelected reads just the
        // location.
        locationAutocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.DISPLAY_NAME, Place.Field.LOCATION));
        locationAutocompleteFragment.setHint(activity.getString(R.string.city_zip_place));
        View mLayout = locationAutocompleteFragment.getView();

        // The widget's own search button and text input are restyled through the Places library's
        // view ids.
        ImageButton searchButton = mLayout.findViewById(com.google.android.libraries.places.R.id.places_autocomplete_search_button);
        searchButton.setPadding(36, 40,10,40);
        EditText autocompleteInput = mLayout.findViewById(com.google.android.libraries.places.R.id.places_autocomplete_search_input);
        autocompleteInput.setPadding(-4,0,0,0);
        autocompleteInput.setTextAppearance(R.style.TextAppearance_Lichen_BodyLarge);
        autocompleteInput.setHintTextColor(getResources().getColor(R.color.base_color_text_hint, null));
        autocompleteInput.setTextColor(getResources().getColor(R.color.base_color_text_default, null));
        actv = view.findViewById(R.id.explore_location_region_search);
        searchIcon = view.findViewById(R.id.explore_location_search_icon);
        // ImageView alpha uses a 0 to 255 scale, so 128 draws the icon at about half opacity.
        searchIcon.setAlpha(128);
        // Suggestions are requested only once at least two characters are typed, so a single
        // letter never starts a network query.
        actv.setThreshold(2);
        // Looked up from this dialog's root view, which contains the autocomplete widget's layout,
        // so this finds the same search button as above and gives it the app's search icon.
        ImageButton searchButtonNew = view.findViewById(com.google.android.libraries.places.R.id.places_autocomplete_search_button);
        searchButtonNew.setImageDrawable(activity.getResources().getDrawable(R.drawable.lichen_ic_search, null));
        searchButtonNew.setAlpha(128);
        actv.setHintTextColor(activity.getColor(R.color.base_color_text_hint));
        actv.setTextColor(activity.getColor(R.color.base_color_text_default));
        currentLocationButton = view.findViewById(R.id.exploreCurrentLocationContainer);
        mapButton = view.findViewById(R.id.exploreMapButtonContainer);
        materialButtonToggleGroup = view.findViewById(R.id.explore_location_options);
        exploreRadius = view.findViewById(R.id.explore_radius);
        exploreRegion = view.findViewById(R.id.explore_region);
        exploreRecentLocsTitle = view.findViewById(R.id.exploreRecentLocsTitle);
        closeCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });
        // A chosen place starts a radius search at its coordinates. Errors reported by the widget
        // are ignored and leave the dialog open.
        locationAutocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(@NonNull Place place) {
                LatLng placeLoc = place.getLocation();
                handleRadiusSearch(placeLoc);
            }
            @Override
            public void onError(@NonNull Status status) {
            }
        });
        currentLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The mode is read from the toggle at click time: radius checked means not in a
                // region. Both inRegion and newInRegion are set before the activity refreshes from
                // the device location, and then the dialog closes.
                boolean inRegion = !exploreRadius.isChecked();
                ((ExploreActivityV2) getActivity()).inRegion = inRegion;
                ((ExploreActivityV2) getActivity()).newInRegion = inRegion;
                ((ExploreActivityV2) getActivity()).refreshWithCurrentLocation();
                closeDialog();
            }
        });
        // Opens the map picker as a full-screen dialog. Its second argument is true in region mode
        // and false in radius mode.
        mapButton.setOnClickListener(v -> {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ExploreMapSelectionFragment mapSelectionFragment;
            if (exploreRadius.isChecked()) {
                mapSelectionFragment = ExploreMapSelectionFragment.newInstance("", false);
            } else {
                mapSelectionFragment = ExploreMapSelectionFragment
                        .newInstance("", true);
            }
            mapSelectionFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
            mapSelectionFragment.show(ft, "ExploreMapSelectionFragment");
            ft.addToBackStack(null);
        });
        exploreRadiusSearchContainer = view.findViewById(R.id.explore_radius_search_container);
        exploreRegionSearchContainer = view.findViewById(R.id.explore_region_search_container);
        explorePreviousRegionsSearchesRecyclerView = view.findViewById(R.id.explore_previous_region_searches);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        explorePreviousRegionsSearchesRecyclerView.setLayoutManager(linearLayoutManager);
        explorePreviousRegionsSearchesRecyclerView.setItemAnimator(new DefaultItemAnimator());
        explorePreviousRegionsSearchesRecyclerView.setAdapter(adapterRegionSearches);
        // The starting toggle state mirrors the activity's inRegion flag. Each branch sets the
        // same four views as the matching branch of the toggle listener below, so the dialog opens
        // in whichever mode the activity last recorded.
        if (!((ExploreActivityV2) getActivity()).inRegion) {
            exploreRadius.setChecked(true);
            // returnStyledButton returns the button it styles, and the fields are reassigned from
            // its result so later styling calls work on the returned reference.
            exploreRadius = DesignUtils.returnStyledButton(activity, exploreRadius, true);
            exploreRegion = DesignUtils.returnStyledButton(activity, exploreRegion, false);
            exploreRadiusSearchContainer.setVisibility(View.VISIBLE);
            exploreRegionSearchContainer.setVisibility(View.GONE);
            explorePreviousRegionsSearchesRecyclerView.setVisibility(View.GONE);
            exploreRecentLocsTitle.setVisibility(View.GONE);
        }else{
            exploreRegion.setChecked(true);
            exploreRadius = DesignUtils.returnStyledButton(activity, exploreRadius, false);
            exploreRegion = DesignUtils.returnStyledButton(activity, exploreRegion, true);
            exploreRadiusSearchContainer.setVisibility(View.GONE);
            exploreRegionSearchContainer.setVisibility(View.VISIBLE);
            explorePreviousRegionsSearchesRecyclerView.setVisibility(View.VISIBLE);
            exploreRecentLocsTitle.setVisibility(View.VISIBLE);
        }
        // Only checked events are handled. The unchecked event fired for the other button is
        // ignored, because the checked branch already styles both buttons and sets all four views.
        materialButtonToggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                if (isChecked) {
                    if (checkedId == R.id.explore_radius) {
                        exploreRadius = DesignUtils.returnStyledButton(activity, exploreRadius, true);
                        exploreRegion = DesignUtils.returnStyledButton(activity, exploreRegion, false);
                        exploreRadiusSearchContainer.setVisibility(View.VISIBLE);
                        exploreRegionSearchContainer.setVisibility(View.GONE);
                        explorePreviousRegionsSearchesRecyclerView.setVisibility(View.GONE);
                        exploreRecentLocsTitle.setVisibility(View.GONE);
                    }else if (checkedId == R.id.explore_region) {
                        exploreRadius = DesignUtils.returnStyledButton(activity, exploreRadius, false);
                        exploreRegion = DesignUtils.returnStyledButton(activity, exploreRegion, true);
                        exploreRadiusSearchContainer.setVisibility(View.GONE);
                        exploreRegionSearchContainer.setVisibility(View.VISIBLE);
                        explorePreviousRegionsSearchesRecyclerView.setVisibility(View.VISIBLE);
                        exploreRecentLocsTitle.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // The column names
        final String[] columns = { "name", "code", "countryCode", "countryName",
                "subnational1Code", "subnational1Name", "subnational2Code",
                "subnational2Name"};
        // The views that should be populated in the layout
        final int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
        // Set up SimpleCursorAdapter
        adapter = new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, null, columns, to, 0);
        // The adapter binds name to text1 and code to text2. Index 1 of the cursor built in
        // runQuery is name, because _id is at index 0, so choosing a suggestion puts the region
        // name, not its code, into the text box.
        adapter.setStringConversionColumn(1);
        // Set up a FilterQueryProvider for generating query from user input
        FilterQueryProvider filterQuery = new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // A null constraint returns no cursor, which leaves the list without suggestions.
                if (constraint == null) {
                    return null;
                }
                // Map to get query parameters
                HashMap<String, String> params = new HashMap<>();
                // Example: typing "Tomp" sends q=Tomp, limit=35 and includeAncestry=true as the
                // query parameters.
                params.put("q", constraint.toString());
                params.put("limit", "35");
                params.put("includeAncestry", "true");
                // The table columns
                String[] columns = new String[] { "_id", "name", "code", "countryCode", "countryName",
                        "subnational1Code", "subnational1Name", "subnational2Code",
                        "subnational2Name", "hierarchicalName"};
                // Create Cursor object using columns as header and set up data using params
                MatrixCursor c = new MatrixCursor(columns);
                // The token arrives through a callback, and auth is read right after the call. So
                // the request uses whatever token has been stored by this or an earlier callback;
                // if none has been stored yet, the empty cursor is returned. When no token can be
                // obtained, an alert is shown.
                AuthenticationManager.getInstance(activity).getCurrentUserAuthToken(
                        "edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic", activity,
                        new AuthenticationManager.OnAuthTokenObtainedListener() {
                            @Override
                            public void onAuthTokenObtained(String authToken) {
                                auth = authToken;
                            }

                            @Override
                            public void onAuthTokenObtainFailed() {
                                Log.e("No Authentication Token available");
                                String title = activity.getString(R.string.auth_error);
                                String message = activity.getString(R.string.auth_error_message);
                                MaterialDialogUtils.materialAlert(activity, title, message);
                            }
                        });
                if (auth != null) {
                    try {
                        // Two headers go with the request: the API key, and HTTP basic
                        // authorization built from the stored token.
                        URL requestUrl = new URL(NetworkUtils.urlForRequest(eBirdTypeAheadUrl, params));
                        HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
                        connection.setRequestMethod("GET");
                        // Add api token header
                        connection.setRequestProperty("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                        // Add auth token header
                        connection.setRequestProperty("Authorization", "Basic " + auth);
                        // The inner finally disconnects whether parsing succeeds or throws. The
                        // outer catch then logs the failure, and any rows added before it are
                        // still returned.
                        try {
                            ObjectMapper mapper = new ObjectMapper();
                            InputStream in = new BufferedInputStream(connection.getInputStream());
                            // The whole reply is read as a single line and parsed as a JSON array
                            // of matches.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            // Read the JSON output as a string
                            String jsonComplete = reader.readLine();
                            // Create the JSON array
                            JSONArray json = new JSONArray(jsonComplete);
                            // Loop through to get the data from the JSONObject
                            for(int i = 0; i < json.length(); i++){
                                // The row _id is the index in the whole reply, so numbers are
                                // skipped where entries are dropped. For example, if replies at
                                // positions 0, 1 and 2 arrive and only 0 and 2 have hyphenated
                                // codes, the rows get _id 0 and 2.
                                JSONObject jobj = json.getJSONObject(i);
                                String code = jobj.getString("code");
                                // Only add hierarchical (ex US-NY-109) codes
                                if(code.contains("-")) {
                                    String name = jobj.getString("name");
                                    JSONObject locObject = jobj.getJSONObject("location");
                                    // The nested location object is mapped to Geocode. A parse
                                    // failure here jumps to the outer catch and ends the loop, so
                                    // only the rows added so far are returned.
                                    Geocode loc = mapper.readValue(locObject.toString(), Geocode.class);
                                    // Values must be added in the order of the columns array,
                                    // because onItemClick reads them back by index 1 to 9.
                                    c.newRow().add(i).add(name).add(code).add(loc.getCountryCode()).add(loc.getCountryName()).add(loc.getSubnational1Code()).add(loc.getSubnational1Name()).add(loc.getSubnational2Code()).add(loc.getSubnational2Name()).add(loc.getHierarchicalName());
                                }
                            }
                        } finally {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The cursor is returned even when no token was stored or the request failed; in
                // those cases it has no rows.
                return c;
            }
        };
        adapter.setFilterQueryProvider(filterQuery);
        // Bind data model to shown TextView
        actv.setAdapter(adapter);
        // adapter.getItem moves the cursor to the clicked row. Values are then read by the indexes
        // runQuery wrote: 1 name, 2 code, 3 to 8 the country and subnational fields, and 9 the
        // hierarchical name.
        actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Click for autocomplete selection
                MatrixCursor cursor = (MatrixCursor) adapter.getItem(i);
                String name = cursor.getString(1);
                String code = cursor.getString(2);
                String countryCode = cursor.getString(3);
                String countryName = cursor.getString(4);
                String subnational1Code = cursor.getString(5);
                String subnational1Name = cursor.getString(6);
                String subnational2Code = cursor.getString(7);
                String subnational2Name = cursor.getString(8);
                String hierarchicalName = cursor.getString(9);
                Geocode loc = new Geocode();
                loc.setCountryCode(countryCode);
                loc.setCountryName(countryName);
                loc.setSubnational1Code(subnational1Code);
                loc.setSubnational1Name(subnational1Name);
                // Subnational2 fields are copied only when a code is present, so a first-level
                // region leaves them unset on the new Geocode.
                if(subnational2Code != null) {
                    loc.setSubnational2Code(subnational2Code);
                    loc.setSubnational2Name(subnational2Name);
                }
                loc.setHierarchicalName(hierarchicalName);
                // The region lookup finishes asynchronously, and the dialog closes only after its
                // reply has been handled.
                getRegionKernel(name, code, loc);
            }
        });
        // A click on the box makes it focusable, focuses it and shows the text cursor.
        actv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Click to active search
                if (view.getId() == actv.getId())
                {
                    actv.setFocusable(true);
                    actv.requestFocus();
                    actv.setCursorVisible(true);
                }
            }
        });
        // Explicit bounds are set because setCompoundDrawables draws a drawable with whatever
        // bounds it already has.
        Drawable clearIcon = getResources().getDrawable(R.drawable.lichen_ic_close);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        // The icon is shown only when the text is non-empty; the text watcher below applies the
        // same rule on every change.
        actv.setCompoundDrawables(null, null, actv.getText().toString().equals("") ? null : clearIcon, null);
        actv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Index 2 of getCompoundDrawables is the right-hand drawable, so touches pass
                // straight through when no clear icon is shown.
                if (actv.getCompoundDrawables()[2] == null) {
                    return false;
                }
                if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // A release counts as a tap on the icon when it lands within the icon's width left
                // of the right padding. For a box 1000 pixels wide with 40 pixels of right padding
                // and a 48-pixel icon, any x above 912 clears the text.
                if (motionEvent.getX() > actv.getWidth() - actv.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                    actv.setText("");
                    actv.setCompoundDrawables(null, null, null, null);
                }
                // Returns false in every case, so the text box still gets the touch for its
                // default handling.
                return false;
            }
        });
        actv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                actv.setCompoundDrawables(null, null, actv.getText().toString().equals("") ? null : clearIcon, null);
            }
            @Override
            public void afterTextChanged(Editable editable) { }
        });
    }

    /**
     * Puts the activity into radius mode at the given point and updates its icon and title. It
     * then reverse-geocodes the point, and the dialog closes once that reply has been handled.
     */
    public void handleRadiusSearch(LatLng placeLoc) {
        Location pLoc = setLocation(placeLoc.latitude, placeLoc.longitude);
        ((ExploreActivityV2) getActivity()).newInRegion = false;
        ((ExploreActivityV2) getActivity()).setPreferredLoc(pLoc);
        ((ExploreActivityV2) getActivity()).updateExploreLocationIcon(false);
        ((ExploreActivityV2) getActivity()).updateExploreLocationTitle(false);
        getRegion(pLoc);
    }

    /**
     * Wraps the coordinates in a Location; the provider string is only a label, and no other field
     * is set.
     */
    private Location setLocation(double lat, double lon) {
        Location tempLoc = new Location("test");
        tempLoc.setLatitude(lat);
        tempLoc.setLongitude(lon);
        return tempLoc;
    }

    /**
     * getDialog is null when the fragment is not shown as a dialog, hence the check. The
     * action-bar icon is reset only when the fragment manager holds more than three fragments.
     */
    public void closeDialog(){
        if(getDialog() != null){
            getDialog().dismiss();
        }
        if(getFragmentManager().getFragments().size() > 3){
            ((ExploreActivityV2) getActivity()).setActionBarIcon(false);
        }
    }

    // Grab the radius and days from the activity
    private void updateRadiusAndDays(){
        // Reads public fields on the host, so this relies on the activity being an
        // ExploreActivityV2.
        radius = ((ExploreActivityV2) getActivity()).RADIUS;
        days = ((ExploreActivityV2) getActivity()).DAYS;
    }

    /**
     * Removes the Places widget on dismiss, found in the activity's fragment manager by its layout
     * id. The null check on activity covers a dismiss that comes before onViewCreated has run.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if(activity != null) {
            // Remove the places autocomplete fragment
            Fragment autocompleteFragment = activity.getSupportFragmentManager().findFragmentById(R.id.explore_location_autocomplete_fragment);
            if (autocompleteFragment != null) {
                getFragmentManager().beginTransaction().remove(autocompleteFragment).commit();
            }
        }
    }

    /**
     * Repeats the removal done in onDismiss when the view is torn down, using the activity saved
     * in onViewCreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Fragment autocompleteFragment = activity.getSupportFragmentManager().findFragmentById(R.id.explore_location_autocomplete_fragment);
        if (autocompleteFragment != null) {
            getFragmentManager().beginTransaction().remove(autocompleteFragment).commit();
        }
    }

    /**
     * Reverse-geocodes a point and, on success, copies the result into the activity: geocode,
     * drawer label, region code, alert geocode, names and codes, and target name and code. It then
     * closes the dialog.
     */
    private void getRegion(Location aLoc) {
        Calendar calendar = Calendar.getInstance();
        // Coordinates are formatted with Locale.US, so the decimal separator is always a dot, and
        // with ten decimals. For example, latitude 42.45 and longitude -76.5 give
        // ref/geocode/42.4500000000/-76.5000000000.
        String urlGetRegion = new StringBuilder().append("ref/geocode/")
                .append(String.format(Locale.US, "%.10f", aLoc.getLatitude()))
                .append("/")
                .append(String.format(Locale.US, "%.10f", aLoc.getLongitude()))
                .toString();
        GenericDownload genericDownload = new GenericDownload(activity, urlGetRegion);
        genericDownload.grabStringData(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    objectMapper = new ObjectMapper();
                    // Unknown properties in the reply are ignored, so extra fields do not fail the
                    // parse.
                    objectMapper.setConfig(objectMapper.getDeserializationConfig().
                            without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
                    geocodeObject = objectMapper.readValue(result, Geocode.class);
                    // The label is the finest-resolution name, a comma and the country code; for
                    // example, "Tompkins" and "US" give "Tompkins, US".
                    String regionName = geocodeObject.getFinestResolutionName() + ", " + geocodeObject.getCountryCode();
                    // The stored position, or -1 when none has been saved, is passed to
                    // ExploreUtils together with the parsed region cache. ExploreUtils then
                    // derives the target name (true) and the target code (false).
                    int geoPosition = Utilities.getPrefs(activity).getInt("edu.nornedor.birds.explore_region_geocode_position", -1);
                    String[] regionGeoCodes = ExploreUtils.parseCachedRegionGeocode(activity);
                    String targetName = ExploreUtils.getTargetNameOrCode(activity, geocodeObject, regionGeoCodes, geoPosition, true);
                    String targetCode = ExploreUtils.getTargetNameOrCode(activity, geocodeObject, regionGeoCodes, geoPosition, false);
                    ((ExploreActivityV2) getActivity()).geoCode = geocodeObject;
                    ((ExploreActivityV2) getActivity()).updateDrawerLocationLabel(regionName);
                    ((ExploreActivityV2) getActivity()).inRegionCode = geocodeObject.getFinestResolutionCode();
                    ((ExploreActivityV2) getActivity()).alertGeocode = geocodeObject;
                    ((ExploreActivityV2) getActivity()).populateAlertsRegionNames(geocodeObject);
                    ((ExploreActivityV2) getActivity()).populateAlertsRegionCodes(geocodeObject);
                    ((ExploreActivityV2) getActivity()).autoUpdateTargets();
                    ((ExploreActivityV2) getActivity()).newTargetRegionName = targetName;
                    ((ExploreActivityV2) getActivity()).newTargetRegionCode = targetCode;
                    closeDialog();
                } catch (IOException e) {
                    // A parse failure is only logged. The dialog stays open, and none of the
                    // activity fields set above are changed.
                    e.printStackTrace();
                } // end objectMapper
            } // end onSuccess
        }, false);
    }

    /**
     * Looks up a region's bounds, centres the search on the middle of its bounding box and passes
     * the result to handleGetRegionKernelStuff. An empty reply, or one missing the bounds object
     * or any of its four numbers, changes nothing and leaves the dialog open.
     */
    private void getRegionKernel(String regionName, String regionCode, Geocode geocode){
        GenericDownload genericDownload = new GenericDownload(activity, new StringBuilder().append("ref/region/info/").append(regionCode).toString());
        genericDownload.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                if(result.length() > 0) {
                    try {
                        // X values are longitudes and Y values are latitudes, so (minY, minX) is
                        // the south-west corner and (maxY, maxX) the north-east one.
                        JSONObject bounds = new JSONObject(result).getJSONObject("bounds");
                        double x1Point = bounds.getDouble("minX");
                        double x2Point = bounds.getDouble("maxX");
                        double y1Point = bounds.getDouble("minY");
                        double y2Point = bounds.getDouble("maxY");
                        // Use google map util to get centroid (X is longitude, Y is latitude)
                        LatLng leftBound = new LatLng(y1Point, x1Point);
                        LatLng rightBound = new LatLng(y2Point, x2Point);
                        LatLngBounds boxBound = new LatLngBounds.Builder().include(leftBound).include(rightBound).build();
                        // Example: minX -77, maxX -76, minY 42 and maxY 43 give a centre at
                        // latitude 42.5, longitude -76.5.
                        LatLng centroid = boxBound.getCenter();
                        // The call below passes only the text before the first comma of the region
                        // name, so the name must contain a comma; "Tompkins, New York, US" becomes
                        // "Tompkins".
                        Location pLoc = setLocation(centroid.latitude, centroid.longitude);
                        // Call the common handler
                        handleGetRegionKernelStuff(pLoc, geocode, regionName.substring(0, regionName.indexOf(",")), regionCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, false);
    }
    /**
     * Switches the activity to region mode at the given centre and updates its icon, title,
     * labels, region code, alert fields and target options. It then records the region in the
     * recent list, saves the list and closes the dialog.
     */
    public void handleGetRegionKernelStuff(Location newLoc, Geocode geoCode, String regionName,
                                           String regionCode){
        // Only the current year is taken from this, for the text of the targets option.
        Calendar calendar = Calendar.getInstance();
        ((ExploreActivityV2) getActivity()).newInRegion = true;
        ((ExploreActivityV2) getActivity()).updateExploreLocationIcon(true);
        ((ExploreActivityV2) getActivity()).setPreferredLoc(newLoc);
        ((ExploreActivityV2) getActivity()).updateExploreLocationTitle(true);
        // The activity's target period is passed through StringUtils.capitalize before it goes
        // into the targets option text.
        String newPeriod = ((ExploreActivityV2) getActivity()).targetTimePeriod;
        // The label is rebuilt as name plus country code; for example, "Tompkins" and "US" give
        // "Tompkins, US".
        String regionName2 = String.format("%s, %s", regionName, geoCode.getCountryCode());
        ((ExploreActivityV2) getActivity()).geoCode = geoCode;
        ((ExploreActivityV2) getActivity()).updateDrawerLocationLabel(regionName2);
        ((ExploreActivityV2) getActivity()).resetCustomSubTitleRegion(regionName2);
        ((ExploreActivityV2) getActivity()).mCustomSubTitleRegion = regionName2;
        ((ExploreActivityV2) getActivity()).inRegionCode = regionCode;
        ((ExploreActivityV2) getActivity()).alertGeocode = geoCode;
        ((ExploreActivityV2) getActivity()).populateAlertsRegionNames(geoCode);
        ((ExploreActivityV2) getActivity()).populateAlertsRegionCodes(geoCode);
        // The target name and code are derived the same way as in getRegion, from the stored
        // position and the parsed region cache.
        int geoPosition = Utilities.getPrefs(activity).getInt("edu.nornedor.birds.explore_region_geocode_position", -1);
        String[] regionGeoCodes = ExploreUtils.parseCachedRegionGeocode(activity);
        String targetName = ExploreUtils.getTargetNameOrCode(activity, geoCode, regionGeoCodes, geoPosition, true);
        String targetCode = ExploreUtils.getTargetNameOrCode(activity, geoCode, regionGeoCodes, geoPosition, false);

        ((ExploreActivityV2) getActivity()).newTargetRegionName = targetName;
        ((ExploreActivityV2) getActivity()).newTargetRegionCode = targetCode;
        ((ExploreActivityV2) getActivity()).autoUpdateTargets();
        ((ExploreActivityV2) getActivity()).updateTargetsOptionText(calendar.get(Calendar.YEAR),
                targetName, StringUtils.capitalize(newPeriod));
        // The recent list is updated in memory first and then written to preferences. The list is
        // held latest first for display, so it is put back in stored order before the update.
        Collections.reverse(recentRegionLocations);
        // Any earlier entry with the same region name is dropped and the new one is appended, so
        // once saved it is the newest entry in stored order.
        safelyAddToRecentRegionLocations(new ExploreSearchLocation(geoCode,
                newLoc.getLatitude(),  newLoc.getLongitude(), regionName, regionCode));
        // The list is saved while still in stored order and is not reversed back afterwards.
        saveRecentRegionSearchesArray();
        closeDialog();
    }

    /**
     * Duplicates are matched by region name only, not by code or coordinates. For example, with
     * names [A, B, C] and B added again, the list becomes [A, C, B]. Only the first match is
     * removed.
     */
    private void safelyAddToRecentRegionLocations(ExploreSearchLocation searchLocation){
        ArrayList<String> regionNames = new ArrayList<>();
        for(ExploreSearchLocation location : recentRegionLocations){
            regionNames.add(location.regionName);
        }
        if(regionNames.contains(searchLocation.regionName)){
            recentRegionLocations.remove(regionNames.indexOf(searchLocation.regionName));
        }
        recentRegionLocations.add(searchLocation);
    }
    // Load the stored RecentSearchLocations from their JSON strings
    public void loadRecentRegionSearchesArray(){
        // Entries are read from the keys Status_0 up to Status_(size-1) of a private preferences
        // file, with Status_size as the count. When nothing has been stored, the count is 0 and
        // the list stays empty.
        ObjectMapper objectMapper = new ObjectMapper();
        SharedPreferences prefs = activity.getSharedPreferences(
                "edu.nornedor.birds.explore_region_search_list_archive_items", Context.MODE_PRIVATE);
        recentRegionLocations.clear();
        int size = prefs.getInt("Status_size", 0);
        for(int i=0; i<size; i++)
        {
            ExploreSearchLocation obj;
            try {
                // An entry that fails to parse is logged and skipped, so the loaded list can be
                // shorter than Status_size.
                obj = objectMapper.readValue(prefs.getString("Status_" + i, null), ExploreSearchLocation.class);
                recentRegionLocations.add(obj);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Keeps the 25 newest entries by dropping from the front, where the oldest are; 27 stored
        // entries lose the first two. The cap is applied only here, so a save after adding one
        // more may store 26 entries until the next load.
        if(recentRegionLocations.size() > 25){
            while(recentRegionLocations.size() > 25){
                recentRegionLocations.remove(0);
            }
        }
        // The list is written back right away, in stored order with the latest entry last.
        saveRecentRegionSearchesArray();
        // Reverse the list order
        Collections.reverse(recentRegionLocations);
    }
    // Store the RecentSearchLocations as JSON strings
    private boolean saveRecentRegionSearchesArray(){
        // Writes every entry to Status_0 onward and the count to Status_size. Keys beyond the new
        // count are left in place but never read, since loading stops at Status_size.
        ObjectMapper objectMapper = new ObjectMapper();
        SharedPreferences prefs = activity.getSharedPreferences(
                "edu.nornedor.birds.explore_region_search_list_archive_items", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Status_size", recentRegionLocations.size());
        for(int i = 0; i<recentRegionLocations.size(); i++)
        {
            editor.remove("Status_" + i);
            try {
                editor.putString("Status_" + i, objectMapper.writeValueAsString(recentRegionLocations.get(i)));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }
}

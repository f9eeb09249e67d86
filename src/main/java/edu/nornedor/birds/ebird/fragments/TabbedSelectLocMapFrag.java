/*
 * Drives a map screen for choosing or creating a birding location. It loads the user's nearby
 * saved locations from the local SQLite database and, on a first load with a network, hotspot,
 * project and personal locations from the server, merges them in setBirdingLocationList, and plots
 * them as markers around a center point. The hosting TabbedSelectLocationActivity supplies the
 * device location, track, working submission and flags such as inProject, restrictedPlaces,
 * pastDate and personalLocationCreationAllowed, and it receives the final choice through
 * onLocationSelected. locList, locMap and recommended are shared state: initiateLocationLoader
 * refills locList, setBirdingLocationList rebuilds locMap and recommended, and the markers,
 * bottom-sheet list and swipe cards all read them. Tapping a marker shows swipe cards, and a long
 * press at zoom 16 or more starts a two-step dialog that names a new location and hands it to the
 * activity.
 */
package edu.nornedor.birds.ebird.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.Operator;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.TabbedSelectLocationActivity;
import edu.nornedor.birds.ebird.adapters.TabbedSelectLocNearbyAdapterRecycler;
import edu.nornedor.birds.ebird.adapters.TabbedSelectLocSwipeCardAdapter;
import edu.nornedor.birds.ebird.operations.GenericDownloadErrorInterface;
import edu.nornedor.birds.ebird.util.BoundaryUtilities;
import edu.nornedor.birds.ebird.util.CustomEditText;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.NetworkUtils;
import edu.nornedor.birds.ebird.util.ProjectUtils;
import edu.nornedor.birds.ebird.util.RecommendedUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation$Table;
import edu.nornedor.birds.ebirdcore.models.EBirdModel;
import edu.nornedor.birds.ebirdcore.models.LocationBounds;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;
import edu.nornedor.birds.ebirdcore.util.ErrorHandlingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabbedSelectLocMapFrag extends Fragment implements OnMapsSdkInitializedCallback, OnMapReadyCallback, PlaceSelectionListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Orders locations by locationID, ignoring case. The TreeSet in setBirdingLocationList uses it
     * as equality, so two entries whose IDs differ only in letter case count as one. Both IDs must
     * be non-null, which is why local rows with null IDs get a string before they reach it.
     */
    public class BirdLocComparator implements Comparator<BirdingLocation> {

        @Override
        public int compare(BirdingLocation a, BirdingLocation b) {
            return a.locationID.compareToIgnoreCase(b.locationID);
        }
    }

    /**
     * Host activity captured in onCreateView. It is the Context for services, dialogs and marker
     * icons; shared state is read elsewhere by casting getActivity() to
     * TabbedSelectLocationActivity.
     */
    private Activity activity;

    //Search and Recycler View Variables
    private SearchView searchView;
    /**
     * Working list of candidate locations for the current center. initiateLocationLoader clears
     * and refills it, the server callback appends to it, and setBirdingLocationList replaces it
     * with a deduplicated copy sorted by distance.
     */
    private List<BirdingLocation> locList = new ArrayList<>();
    /**
     * Set when the offline location's freqCacheKey is 0. Together with a track of at most one
     * point, it suppresses the initial location load.
     */
    private boolean isCountryCentroid = false;

    //Buttons
    private ImageView mapOptionsFab;
    private ImageButton closeHorizontalRecycler;
    /**
     * Refresh control shown after the user pans the map. Tapping it reloads locations around the
     * camera target.
     */
    private TextView loadPointsButton;
    private ImageView fabInfoButton;
    private ImageView recenterFAB;
    private ImageView placesSearchFAB;

    //Card Variables
    private LinearLayoutManager hLayoutManager;
    private RecyclerView horizontalLocationRecyclerView;
    private TabbedSelectLocSwipeCardAdapter horizontalSwipeCardAdapter;

    //Various Map Utils
    private int offSet = 10; //subtracted from the bottom sheet peek height

    //eBirdData Variables
    private BirdingLocation offlineBirdingLocation;
    private Submission workingSubmission;

    //Keyboard Utils
    private InputMethodManager imm;

    /////////GoogleMap Variables////////////////////////////////////////////////////

    private GoogleMap gmap;
    private MapView mapView;
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
    private Location aLoc; //The location of the activity, passed from the activity
    private Location recommendedCenterAnchor; //The location from which to generate the recommended locs
    private Location mapCenterLocation; //The location of the center of the map methods should be aware of
    /**
     * Locations chosen by RecommendedUtils.recommendedList from locMap, keyed by locationID.
     * Membership decides between green and blue markers and is passed to both adapters. It is null
     * until the first setBirdingLocationList.
     */
    private LinkedHashMap<String, BirdingLocation> recommended;
    /**
     * Maps locationID to location for everything plotted. The marker click listener looks up
     * titles here, so a marker whose title has no entry, such as the orange new-location marker or
     * a track end marker, is not treated as a location.
     */
    private LinkedHashMap<String, BirdingLocation> locMap = new LinkedHashMap<>();
    /**
     * Bounds builder fed by addTrackLine. Because it is a field, it keeps every track point
     * included during this fragment's life. getZoomBasedOnTrack and the track camera move read it.
     */
    private LatLngBounds.Builder builder = new LatLngBounds.Builder();
    private List<LocationTrack> tracks;
    /**
     * Default zoom when centering on a point, and the 600 to 1500 m band in getZoomBasedOnTrack.
     */
    private static int ZOOM_LEVEL = 14;

    //Bottom Sheet Ui
    private ImageView bottomSheetToggle;
    private BottomSheetBehavior sheetBehavior;

    //Bottom Sheet Recycler View
    private RelativeLayout theMainBottomSheet;
    private RecyclerView bottomSheetListRecyclerView;
    private TabbedSelectLocNearbyAdapterRecycler bottomSheetListAdapter;
    /**
     * Collapsed peek height of the bottom sheet in pixels. It is computed once in onCreateView and
     * reused to restore the sheet and to pad the map.
     */
    private int displayMetricValueHeight = 0;
    /**
     * While this is false, hideBottomSheet pads the map 35 pixels less than the peek height.
     */
    private boolean initialPass = false;
    private String cardShowing = "";

    //Haptics
    private Vibrator vibe;

    //Collections
    //Single-element arrays so inner classes can reach the currently shown marker
    private Marker[] selectedMarkers = new Marker[1];
    private Marker[] newOrangeMarkers = new Marker[1];

    /**
     * Arms the refresh button. The first camera change after a reset only sets this to true, and
     * the next one shows loadPointsButton. Every load started from the UI resets it to false.
     */
    private boolean showRefreshButton;

    //Overlays shown while locations load
    private LinearLayout selectMapOverlayTop;
    private LinearLayout selectMapOverlayBottom;

    /////Enhanced Bottom  Sheet Dialog
    private BottomSheetDialog step1NewLocationBottomSheetDialog;
    /**
     * Two-step new-location flow. Step 1 shows the geocoded name. Step 2 lets the user edit and
     * save it, and it hides rather than dismisses step 1 so that Cancel can show step 1 again.
     */
    private BottomSheetDialog step2EditLocationBottomSheetDialog;

    @Nullable
    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {
        // This must run first, because every later call here uses activity as the Context.
        activity = getActivity();
        View view = inflater.inflate( R.layout.tabbed_select_loc_map_view, container, false );
        // Requests the latest map renderer. onMapsSdkInitialized receives the outcome and ignores
        // it.
        MapsInitializer.initialize(activity, MapsInitializer.Renderer.LATEST, this);

        vibe = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        // Places must be initialized before placesSearchFAB builds the autocomplete intent.
        Places.initialize(getActivity(), "YOUR_PLACES_API_KEY");

        Bundle mapViewBundle = null;
        // onSaveInstanceState stores map state nested under MAP_VIEW_BUNDLE_KEY. MapView.onCreate
        // needs that state before getMapAsync is called.
        if ( savedInstanceState != null ){ mapViewBundle = savedInstanceState.getBundle( MAP_VIEW_BUNDLE_KEY ); }
        mapView = view.findViewById( R.id.mapView );
        mapView.onCreate( mapViewBundle );
        // onMapReady later receives the map. Until then gmap is null, which is why the helpers
        // that touch the map check it.
        mapView.getMapAsync( this );
        imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        /////////Bottom Sheet Initialization//////////////////////////////////////////////////////////

        theMainBottomSheet = view.findViewById( R.id.mainBottomSheet );
        // Giving the sheet a click listener makes it clickable, so taps on it are consumed by the
        // sheet instead of reaching the map underneath.
        theMainBottomSheet.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View v ) {
            }
        });
        sheetBehavior = BottomSheetBehavior.from( theMainBottomSheet );
        DisplayMetrics dm = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics( dm );
        //height to set bottomsheet Initially
        int high = (int) (0.35 * dm.heightPixels);
        // Example: on a display 2400 pixels tall, high is 840 and finalHigh is 830. That value
        // becomes both the peek height and displayMetricValueHeight.
        int finalHigh = high - offSet;
        displayMetricValueHeight = finalHigh;
        sheetBehavior.setPeekHeight( finalHigh );
        bottomSheetToggle = view.findViewById( R.id.bottomSheetToggle );
        fabInfoButton = view.findViewById( R.id.fabInfoButton );


        loadPointsButton = view.findViewById( R.id.mapRefreshButton );
        // Stays hidden until the user has moved the camera; see showRefreshButton.
        loadPointsButton.setVisibility(View.INVISIBLE);
        mapOptionsFab = view.findViewById(R.id.fab_map_toggle);
        recenterFAB = view.findViewById(R.id.fab_return_home);
        placesSearchFAB = view.findViewById(R.id.fab_search);

        selectMapOverlayTop = view.findViewById(R.id.selectMapOverlayTop);
        // Setting even a null listener marks the overlay clickable, so while it is visible it
        // swallows taps meant for the map beneath.
        selectMapOverlayTop.setOnClickListener(null);

        selectMapOverlayBottom = view.findViewById(R.id.selectMapOverlayBottom);
        selectMapOverlayBottom.setOnClickListener(null);

        // Flips between expanded and collapsed. Any other state, including hidden, goes to
        // expanded.
        bottomSheetToggle.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                if( sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED ) {
                    sheetBehavior.setState( BottomSheetBehavior.STATE_EXPANDED );
                } else {
                    sheetBehavior.setState( BottomSheetBehavior.STATE_COLLAPSED );
                }
            }
        });

        sheetBehavior.addBottomSheetCallback( new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged( @NonNull View bottomSheet, int newState ) { }

            @Override
            public void onSlide( @NonNull View bottomSheet, float slideOffset ) { }
        });

        /////////Get Last Known Location/////////////////////////////////////////////////////////
        aLoc = ((TabbedSelectLocationActivity)getActivity()).getLocation();

        ////////Load Recently Used//////////////////////////////
        offlineBirdingLocation = ((TabbedSelectLocationActivity)getActivity()).getOfflineBirdingLocation();
        tracks = ((TabbedSelectLocationActivity) getActivity()).tracks;

        // With more than one track point, the anchor becomes the center of the track polygon, so
        // recommendations and distances are measured from the track. Otherwise the device location
        // is the anchor.
        if (tracks != null && tracks.size() > 1){
            LatLng aCenter = RecommendedUtils.getPolygonCenterPoint(tracks);
            recommendedCenterAnchor = RecommendedUtils.getLocationFromLatLng(aCenter);
        } else {
            recommendedCenterAnchor = aLoc;
        }

        workingSubmission = ((TabbedSelectLocationActivity)getActivity()).getWorkingSubmission();

        ////Setup mapCenterLocation
        setMapCenter(recommendedCenterAnchor);

        /////Setup RecyclerView for BottomSheet
        bottomSheetListAdapter = new TabbedSelectLocNearbyAdapterRecycler(activity, recommendedCenterAnchor, this);
        bottomSheetListRecyclerView = view.findViewById( R.id.nearby_list_recyclerview);
        LinearLayoutManager lllManager = new LinearLayoutManager(activity);
        bottomSheetListRecyclerView.setLayoutManager(lllManager);
        bottomSheetListRecyclerView.setItemAnimator( new DefaultItemAnimator());
        // The list is filled later, through updateLocList in setBirdingLocationList.
        bottomSheetListRecyclerView.setAdapter(bottomSheetListAdapter);

        //////////////////////Pad recyclerView/////////////////////////////
        EdgeToEdgeUtil.padViewBottom(bottomSheetListRecyclerView);
        /////////////////////////////////////////////////////////////////////////////////////////////


        //other recycler view stuff
        closeHorizontalRecycler = view.findViewById(R.id.closeHorizontalRecycler);
        horizontalLocationRecyclerView = view.findViewById(R.id.hRecyclerView);
        // Horizontal manager for the swipe cards. showCardsSpecificLocation and the idle-scroll
        // handler read card positions from it.
        hLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        horizontalLocationRecyclerView.setLayoutManager(hLayoutManager);
        // Starts disarmed, so the camera moves made during startup do not show the refresh button
        // at once.
        showRefreshButton = false;

        ////////////////////Searchview Setup///////////////////////////////////
        searchView = view.findViewById(R.id.simpleSearchView);
        // Query text goes to onQueryTextChange, which filters the bottom-sheet list.
        searchView.setOnQueryTextListener(this);

        //Expand if clicked
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.onActionViewExpanded();
            }
        });

        //fix styling
        Utils.applySearchViewHardStyle(searchView, activity);
        //Set Icon from our resources
        ImageView searchViewIcon = searchView.findViewById(androidx.appcompat.R.id.search_mag_icon);
        searchViewIcon.setImageResource(R.drawable.lichen_ic_search);
        ///////////////////////////////////////////////////////////////////

        mapOptionsFab.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Each control first clears the search field, so any pending filter and the
                // keyboard go away before the control acts.
                removeFocusFromSearch();
                //instantiating popup menu
                PopupMenu popupMenu = new PopupMenu( activity, view );

                //inflating menu from xml resource
                popupMenu.getMenuInflater().inflate(R.menu.menu_select_map_type, popupMenu.getMenu());

                //adding click listener
                popupMenu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Translates menu item ids into the 0 to 3 codes that adjustGoogleMapType
                        // expects.
                        int itemId = item.getItemId();
                        if (itemId == R.id.sat) {
                            adjustGoogleMapType(0);
                        } else if (itemId == R.id.hybrid) {
                            adjustGoogleMapType(1);
                        } else if (itemId == R.id.map) {
                            adjustGoogleMapType(2);
                        } else if (itemId == R.id.terrain) {
                            adjustGoogleMapType(3);
                        }
                        return true;
                    }
                });
                //displaying the popup
                popupMenu.show();
            }
        } );


        loadPointsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                removeFocusFromSearch();
                //reload everything around the current camera target
                locList.clear();
                locMap.clear();
                // The camera target, not the device location, becomes the new center. The lists
                // are cleared first because initiateLocationLoader and the server callback append
                // to them.
                LatLng llCorner = gmap.getCameraPosition().target;

                Location recenterAnchor = RecommendedUtils.getLocationFromLatLng(llCorner);

                setMapCenter(recenterAnchor);
                // false shows the loading overlays. setBirdingLocationList and
                // plotLocationsAndTrack hide them again once results are plotted.
                toggleSpinningProgressOverlays(false);
                // Passing true allows a server fetch when a network connection is available.
                initiateLocationLoader(mapCenterLocation, true);

                //Adjust UI
                loadPointsButton.setVisibility(View.INVISIBLE);
                showRefreshButton = false;
            }
        } );

        recenterFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFocusFromSearch();
                //1st: Animate Camera back to the center of points
                CameraUpdate here = CameraUpdateFactory
                        .newLatLngZoom(new LatLng(recommendedCenterAnchor.getLatitude(), recommendedCenterAnchor.getLongitude()),
                                gmap.getCameraPosition().zoom);
                // Keeps the current zoom and only moves the camera back to the anchor.
                gmap.animateCamera( here );

                //2nd: Remove Map Refresh Button
                loadPointsButton.setVisibility(View.INVISIBLE);
                showRefreshButton = false;

                //3rd: Set Map Center
                setMapCenter(recommendedCenterAnchor);

                //4th: reinitiate the location loader
                initiateLocationLoader(recommendedCenterAnchor, true);
            }
        });

        placesSearchFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFocusFromSearch();
                //Specify the fields to return.
                List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.DISPLAY_NAME, Place.Field.LOCATION);
                //Start the autocomplete intent
                Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, placeFields)
                        .build(activity);
                // Request code 1000 is what onActivityResult checks to route the chosen place to
                // onPlaceSelected.
                startActivityForResult(intent, 1000);
            }
        });

        fabInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFocusFromSearch();
                RecommendedUtils.showMapLegend(activity);
            }
        });

        closeHorizontalRecycler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false brings the bottom sheet back after the cards close.
                hideCards(false);
            }
        });

        /////Determine behaviour of Map at start based on vagueness of the location
        handlePresentingMarkersEtcetera();
        return view;
    }


    /**
     * Returns the view's top-left corner in absolute screen pixels.
     */
    public static Point getLocationOnScreen( View view ) {
        int[] location = new int[2];
        view.getLocationOnScreen( location );
        return new Point( location[0], location[1] );
    }

    /**
     * Decides how the screen starts. A past-date checklist zooms out to the whole world and loads
     * nothing. A location with freqCacheKey 0 is treated as a country centroid and, without a
     * usable track, zooms to level 4 without loading. Every other case loads locations around
     * recommendedCenterAnchor. checkAuth also re-runs this after a password update.
     */
    private void handlePresentingMarkersEtcetera(){
        if (((TabbedSelectLocationActivity)getActivity()).pastDate){

            RecommendedUtils.handleBlueAlert(activity, fabInfoButton);

            // These UI changes run one second later on the main thread. The zoom helpers do
            // nothing if gmap is still null by then.
            new Handler().postDelayed( new Runnable() {
                @Override
                public void run() {
                    toggleSpinningProgressOverlays(true);
                    hideBottomSheet(true, 0);
                    hideCards(true);
                    zoomOutToMax();
                }
            }, 1000);
            // Returning here skips the location load entirely.
            return;

        } else if (offlineBirdingLocation.freqCacheKey == 0){

            //Handle Country centroid Zooming
            isCountryCentroid = true;
            // If the track has two or more points, the zoom-out is skipped: the track-centered
            // anchor is kept and locations load normally.
            if ( tracks != null && tracks.size() <= 1){
                RecommendedUtils.handleBlueAlert(activity, fabInfoButton);

                new Handler().postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        toggleSpinningProgressOverlays(true);
                        hideBottomSheet(true, 0);
                        hideCards(true);
                        zoomOutToCountryCentroidLevel(recommendedCenterAnchor);
                    }
                }, 1000);
            }
        }

        //Country centroid without a usable track: don't load locations
        if (!(isCountryCentroid && tracks != null && tracks.size() <= 1)){
            // Example: freqCacheKey 0 with a three-point track sets isCountryCentroid, but
            // tracks.size() is 3, so loading still happens.
            initiateLocationLoader(recommendedCenterAnchor, true);
        }
    }

    /**
     * Clears all markers and overlays, then shows the whole world at zoom 1, centered on latitude
     * 0 and longitude 0.
     */
    private void zoomOutToMax(){
        if ( gmap != null ){
            gmap.clear();
            double const_Lat = 0.0;
            double const_Long = 0.0;
            CameraUpdate here = CameraUpdateFactory
                    .newLatLngZoom(new LatLng(const_Lat, const_Long),
                            1);
            gmap.animateCamera( here );
        }
    }

    /**
     * Clears the map, then shows the anchor at zoom 4 for a country-wide view.
     */
    private void zoomOutToCountryCentroidLevel(Location anchor){
        if ( gmap != null ){
            gmap.clear();
            CameraUpdate here = CameraUpdateFactory
                    .newLatLngZoom(new LatLng(anchor.getLatitude(), anchor.getLongitude()),
                           4);
            gmap.animateCamera( here );
        }
    }

    /**
     * Rebuilds locList for the given center. It adds local personal locations unless the activity
     * is in a project with restricted places. If nothing was found and personal location creation
     * is allowed, it adds the offline location. Then it either starts a server fetch, which
     * appends results and ends in setBirdingLocationList, or calls setBirdingLocationList right
     * away. The parameter aLoc shadows the field of the same name.
     */
    public void initiateLocationLoader(Location aLoc, boolean firstLoad){

        //Clear out our lists
        locList.clear();
        locMap.clear();

        List<BirdingLocation> personalLocs;
        // Outside a project, personal locations always load. Inside a project, they load only when
        // restrictedPlaces is false.
        if (! ((TabbedSelectLocationActivity)getActivity()).inProject){
            personalLocs = loadPersonalLocationsFromSQLite(aLoc);
            locList.addAll(personalLocs);
        } else if (! ((TabbedSelectLocationActivity)getActivity()).restrictedPlaces){
            Log.d();
            personalLocs = loadPersonalLocationsFromSQLite(aLoc);
            locList.addAll(personalLocs);
        }

        // The fallback applies only when the local query returned nothing. Server results arrive
        // later and are not considered here.
        if (locList.isEmpty()){
            if (((TabbedSelectLocationActivity)getActivity()).personalLocationCreationAllowed) {
                locList.add(offlineBirdingLocation);
            }
        }

        //handle getting HotspotLocations from the server
        if ( firstLoad && Utilities.isNetworkConnectionAvailable( activity )) {
            // The server callback appends to locList and then calls setBirdingLocationList itself,
            // so this branch must not call it as well.
            loadHotspotsFromServer(aLoc);
        } else {
            setBirdingLocationList();
        }
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // The adapter exists from onCreateView on; this check guards against calls that arrive
        // earlier.
        if (bottomSheetListAdapter!= null) {
            bottomSheetListAdapter.filterData(s);
        }
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting only removes focus, because filtering already happened on each text change.
        searchView.clearFocus();
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }


    @Override
    public void onPlaceSelected(@NonNull Place place) {
        // Moves to the place instantly, then animates to zoom 13 there.
        gmap.moveCamera(CameraUpdateFactory.newLatLng(place.getLocation()));
        gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getLocation(), 13));
        // The searched point becomes the center for this load. recommendedCenterAnchor is left
        // unchanged, so distances and recommendations still use the original anchor.
        Location newSearchedCenter = RecommendedUtils.getLocationFromLatLng(place.getLocation());
        setMapCenter(newSearchedCenter);
        initiateLocationLoader(newSearchedCenter, true);

        //Adjust UI
        loadPointsButton.setVisibility(View.INVISIBLE);
        showRefreshButton = false;
    }

    /**
     * Logs the failure status and shows it in a short toast. onActivityResult also sends
     * autocomplete errors here.
     */
    @Override public void onError(@NonNull Status status) {
        Log.d("onError: Status = " + status.toString());
        Toast.makeText(activity, "Place selection failed: " + status.getStatusMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // 1000 matches the request started by placesSearchFAB. A cancelled autocomplete, meaning
        // any other result code, does nothing.
        if (requestCode == 1000) { //places autocomplete request
            if (resultCode ==  Activity.RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                onPlaceSelected(place);
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                onError(status);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With hide true, the sheet becomes hideable and hidden, and the map's bottom padding is set
     * to peekHeight, which is 0 from every caller here. With hide false, the sheet returns to the
     * saved peek height and collapsed state on the next main-loop pass, and a further posted step
     * pads the map. Example: with a saved height of 830 and initialPass false, the padding is 795.
     */
    public void hideBottomSheet( boolean hide, int peekHeight ) {
        if( hide ) {
            sheetBehavior.setHideable( true );
            sheetBehavior.setPeekHeight( peekHeight );
            sheetBehavior.setState( BottomSheetBehavior.STATE_HIDDEN );
            // Posted so the padding change runs after the current state change has been handled.
            new Handler().post( new Runnable() {

               @Override
               public void run() {
                  mapView.setPadding( 0, 0, 0, peekHeight );
               }
            });
        } else {
            new Handler().post( new Runnable() {
                @Override
                public void run() {
                    sheetBehavior.setPeekHeight(displayMetricValueHeight);
                    sheetBehavior.setHideable( false );
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    // The nested post pads the map only after the collapse has been applied.
                    new Handler().post( new Runnable() {
                        @Override
                        public void run() {
                            int heightToUseToAdjustMap = initialPass ? displayMetricValueHeight : displayMetricValueHeight -35;
                            mapView.setPadding( 0, 0, 0, heightToUseToAdjustMap );
                        }
                    });
                }
            });
        }
    }


    //Map Center is the point around which locations are loaded and plotted
    public void setMapCenter(Location loc){
        mapCenterLocation = loc;
    }

    //Builds the location map from locList and refreshes the list and the map
    public void setBirdingLocationList() {

        // Rebuilds locMap and recommended from locList, updates the bottom-sheet list, plots the
        // markers and shows the sheet. locMap is only added to and removed from here, so callers
        // must clear it first.
        List<BirdingLocation> hotSpots = new ArrayList<>();
        List<BirdingLocation> nonhotSpots = new ArrayList<>();

        for( BirdingLocation someLoc : locList ){
            if (someLoc.hotspot){
                hotSpots.add(someLoc);
            } else {
                nonhotSpots.add(someLoc);
            }
        }

        //unique set by location id, hotspots added first
        Set<BirdingLocation> reorderedSet = new TreeSet<>( new BirdLocComparator() );
        // A TreeSet keeps the first element it sees for each ID, so adding hotspots first means a
        // hotspot wins over a non-hotspot with the same ID. Example: if L1 is in both lists, only
        // the hotspot entry survives.
        reorderedSet.addAll(hotSpots);
        reorderedSet.addAll(nonhotSpots);

        // This copy is in locationID order; the next line replaces that with distance order.
        locList = new ArrayList<>( reorderedSet );

        //Default to geographical sort order rather than location id order
        Collections.sort( locList, new RecommendedUtils.DistanceComparatorFromLocation(recommendedCenterAnchor));

        for (BirdingLocation location : locList){
            // Each entry's recommended value is reset to 0 before recommendedList runs again.
            location.recommended = 0;
            locMap.put(location.locationID, location);
        }

        //Weed out Recent Spots other than the working submission's location
        ArrayList<String> badRecentSpots = new ArrayList<>();
        // A key starting with RS is kept only when its _ID equals the working submission
        // location's _ID. Removals are collected first, because removing from locMap while
        // iterating its keySet would throw ConcurrentModificationException.
        for (String someKey : locMap.keySet()){
            if (someKey.startsWith("RS") && ( locMap.get(someKey)._ID != workingSubmission.getLocation()._ID) ){
                badRecentSpots.add(someKey);
            }
        }

       for (String aBadGuy : badRecentSpots){
            locMap.remove(aBadGuy);
        }

        // recommendedList receives the track, the anchor, the filtered locMap and the working
        // submission.
        recommended = RecommendedUtils.recommendedList(tracks, recommendedCenterAnchor, locMap, workingSubmission);

        ////notify adapter of resort
        bottomSheetListAdapter.updateLocList(locMap, recommended);
        // Loading has finished, so the bottom overlay goes; plotLocationsAndTrack removes the top
        // one.
        selectMapOverlayBottom.setVisibility(View.GONE);

        // mapCenterLocation, not the anchor, decides where the camera goes when no nearby track
        // applies.
        plotLocationsAndTrack(mapCenterLocation);


        // Restores the collapsed sheet, now holding the filled list.
        hideBottomSheet( false, 0 );
    }


    /**
     * Replaces every marker with one per locMap entry, draws the track, moves the camera and adds
     * the project layers. Marker titles carry the locationID so the click listener in onMapReady
     * can find the location again. Nothing is drawn while gmap is null, but the top overlay is
     * still removed.
     */
    private void plotLocationsAndTrack(Location theMapCenter){

        if (gmap!= null){
            gmap.clear();

            //set Marker Images
            BitmapDescriptor newIconSO = Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_unselected_orange_plus_16);
            BitmapDescriptor greenStar = Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_recom_hotspot_green_24);
            BitmapDescriptor blueFlame = Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_hotspot_flame_blue_24);
            BitmapDescriptor greenDot = Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_empty_green_16);
            BitmapDescriptor blueDot = Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_empty_blue_16);
            BitmapDescriptor greenProject = Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_project_green_24);
            BitmapDescriptor blueProject = Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_project_blue_24);

            for (BirdingLocation somePlace : locMap.values()) {
                //Build the locations and add them to the map
                LatLng point = new LatLng(somePlace.latitude, somePlace.longitude);
                // Recommended entries get green icons and z-index 1.0, so they draw above the blue
                // markers, which keep the default z-index of zero.
                boolean isRecommended = recommended.keySet().contains(somePlace.locationID);
                // Icons by kind: IDs starting with RS get the orange plus, hotspots a star or
                // flame, project locations project icons, and everything else dots.
                if( somePlace.locationID != null && somePlace.locationID.startsWith( "RS" )) {
                    Marker myMarker = gmap.addMarker( new MarkerOptions().title( somePlace.locationID ).position( point ).icon( newIconSO ));
                    // Float.MIN_VALUE is the smallest positive float, so these markers sit just
                    // above default-zero markers and below the recommended ones at 1.0.
                    myMarker.setZIndex( Float.MIN_VALUE );
                } else if ( somePlace.hotspot ){
                    if ( isRecommended ){
                        Marker m = gmap.addMarker( new MarkerOptions().title( somePlace.locationID ).position( point ).icon( greenStar ));
                        m.setZIndex(  1.0f );
                    } else {
                        gmap.addMarker( new MarkerOptions().title( somePlace.locationID ).position( point ).icon( blueFlame ));
                    }
                } else if ( somePlace.projectLoc ){
                    if ( isRecommended ){
                        Marker m =  gmap.addMarker( new MarkerOptions().title( somePlace.locationID ).position( point ).icon( greenProject ));
                        m.setZIndex(  1.0f );
                    } else {
                        gmap.addMarker( new MarkerOptions().title( somePlace.locationID ).position( point ).icon( blueProject ));
                    }
                } else if ( isRecommended ){
                    Marker m = gmap.addMarker( new MarkerOptions().title( somePlace.locationID ).position( point ).icon( greenDot ));
                    m.setZIndex(  1.0f );
                } else if (!isRecommended ){
                    gmap.addMarker( new MarkerOptions().title( somePlace.locationID ).position( point ).icon( blueDot ));
                }
            }

            //draw track polyline and position the camera
            LatLng center = new LatLng( theMapCenter.getLatitude(), theMapCenter.getLongitude() );
            CameraUpdate here;
            // The view fits the track only when the device location is within 1000 m of the
            // center. Example: after panning 5 km away, the camera centers on the new point at
            // ZOOM_LEVEL instead, although the track is still drawn.
            if (tracks != null && tracks.size() > 0 && aLoc.distanceTo(theMapCenter) < 1000f) {
                addTrackLine(tracks);

                int zoom;
                // The zoom comes from the span of all track points in builder, and the camera goes
                // to the center of that span.
                zoom = getZoomBasedOnTrack();

                here = CameraUpdateFactory
                        .newLatLngZoom(builder.build().getCenter(),
                            zoom);
                gmap.animateCamera( here );
            } else {
                if ( tracks != null && tracks.size() > 0){
                    addTrackLine(tracks);
                }
                here = CameraUpdateFactory
                        .newLatLngZoom( center,
                                ZOOM_LEVEL);
                gmap.animateCamera( here );
            }

            //project boundaries and other overlays
            if (gmap != null){
                handleExtraLayers();
            }

            (new Handler()).postDelayed( new Runnable() {
                @Override
                public void run() {
                    // The camera animations above fire camera-change events that can show the
                    // refresh button. Hiding it two seconds later undoes that for moves caused by
                    // loading.
                    loadPointsButton.setVisibility( View.INVISIBLE );
                }
            }, 2000 );
        }

        // This runs even without a map, so the loading overlay never stays up.
        selectMapOverlayTop.setVisibility(View.GONE);

    }

    /**
     * Draws the track as a 14-pixel geodesic polyline and adds its points to builder. The first
     * point gets the track-end icon and the last gets the track-start icon, both centered on their
     * points. It needs at least one point, which every caller checks with size() > 0.
     */
    private void addTrackLine(List<LocationTrack> mTrack) {

        List<LatLng> trackPoints = new ArrayList<>();
        for( LocationTrack point : mTrack ){
            LatLng someTrackPoint = new LatLng( point.getLat(), point.getLon() );
            trackPoints.add( someTrackPoint );
            builder.include(someTrackPoint);
        }

        gmap.addPolyline( new PolylineOptions()
                .addAll( trackPoints )
                .width( 14 )
                .geodesic( true )
                .color( EBirdConstants.TRACK_COLOUR ));

        gmap.addMarker(new MarkerOptions()
                .position(trackPoints.get(0))
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_icon_trackend)));
        gmap.addMarker(new MarkerOptions()
                .position(trackPoints.get(trackPoints.size() - 1))
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_icon_trackstart)));
    }

    /**
     * Picks a zoom from the diagonal distance between the northeast and southwest corners of
     * builder's bounds: under 300 m gives 16, 300 to 600 m gives 15, 600 to 1500 m gives
     * ZOOM_LEVEL (14), 1500 to 3000 m gives 13, and 3000 m or more gives 12. Example: a 2200 m
     * diagonal gives 13. builder must hold at least one point, or build() throws.
     */
    private int getZoomBasedOnTrack(){
        // Locations with an empty provider serve only as endpoints for distanceTo.
        Location newActLocFromBounds = new Location("");
        newActLocFromBounds.setLatitude(builder.build().northeast.latitude);
        newActLocFromBounds.setLongitude(builder.build().northeast.longitude);

        Location secondNewActLocFromBounds = new Location("");
        secondNewActLocFromBounds.setLatitude(builder.build().southwest.latitude);
        secondNewActLocFromBounds.setLongitude(builder.build().southwest.longitude);

        float landDistance = newActLocFromBounds.distanceTo(secondNewActLocFromBounds);

        int zoom = ZOOM_LEVEL;
        if (landDistance < 300f){
            zoom = 16;
        } else if (landDistance >= 300f && landDistance < 600f){
            zoom = 15;
        } else if (landDistance >= 600f && landDistance < 1500f){
            zoom = ZOOM_LEVEL;
        } else if (landDistance >= 1500f && landDistance < 3000f){
            zoom = 13;
        } else if (landDistance >= 3000f){
            zoom = 12;
        }

        return zoom;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Map state goes into its own nested bundle under MAP_VIEW_BUNDLE_KEY, the same key
        // onCreateView reads back.
        Bundle mapViewBundle = outState.getBundle( MAP_VIEW_BUNDLE_KEY );
        if ( mapViewBundle == null ){
            mapViewBundle = new Bundle();
            outState.putBundle( MAP_VIEW_BUNDLE_KEY, mapViewBundle );
        }
        mapView.onSaveInstanceState( mapViewBundle );
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs each fragment lifecycle call forwarded to it, here and in the overrides
        // below.
        mapView.onResume();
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

    @Override
    public void onMapsSdkInitialized( @NonNull MapsInitializer.Renderer renderer) {
    }

    @Override
    public void onMapReady( GoogleMap googleMap ) {

        // From here on, the helpers that check gmap for null can act.
        gmap = googleMap;

        LatLng mapCenter = new LatLng( aLoc.getLatitude(), aLoc.getLongitude() );
        // Starts at the device location at zoom 12; plotting later animates the camera elsewhere.
        gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapCenter, 12));

        //Keep the map content clear of the bottom sheet
        new Handler().post( new Runnable() {
            @Override
            public void run() {
                // Uses the same 35-pixel reduction that hideBottomSheet applies while initialPass
                // is false.
                mapView.setPadding( 0, 0, 0, displayMetricValueHeight - 35 );
            }
        });

        // Rotation gestures, zoom buttons and the built-in my-location button are all disabled.
        gmap.getUiSettings().setRotateGesturesEnabled( false );
        gmap.getUiSettings().setZoomControlsEnabled(false);
        gmap.getUiSettings().setMyLocationButtonEnabled(false);

        gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Titles are locationIDs. A marker without a matching entry is treated as the
                // orange new-location marker and removed. Returning true stops the map's own click
                // handling, such as opening an info window.
                BirdingLocation mappedClickLoc = locMap.get(marker.getTitle());
                if (mappedClickLoc == null){
                    //The marker being clicked is the big orange one
                    cleanOutOrangeMarkers();
                } else {
                    showCardsSpecificLocation(mappedClickLoc);
                }
                return true;
            }
        });

        gmap.setOnMapLongClickListener( new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // Outside a project, any long press can start a new location. Inside one, it can
                // only when personal location creation is allowed; otherwise a warning snackbar
                // asks for a project location.
                if (!((TabbedSelectLocationActivity) getActivity()).inProject) {
                    handleLongClick(latLng);
                } else {
                    if (((TabbedSelectLocationActivity) getActivity()).personalLocationCreationAllowed){
                        handleLongClick(latLng);
                    } else {
                        Snackbar snackToDisplay = Snackbar.make(getView(), R.string.please_choose_a_project_location, Snackbar.LENGTH_SHORT);
                        snackToDisplay.setTextColor(getResources().getColor(R.color.base_color_text_warning, null));
                        snackToDisplay.setBackgroundTint(getResources().getColor(R.color.base_color_surface_container_warning, null));
                        snackToDisplay.show();
                    }
                }
            }
        }) ;

        gmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                removeFocusFromSearch();
            }
        });

        gmap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                removeFocusFromSearch();
                // Every camera move, programmatic ones included, sets mapCenterLocation to the new
                // target. The refresh button and the extra layers then use that center.
                LatLng newCenter = cameraPosition.target;

                //makeNewCenterLocation
                Location theNewCenter = new Location("");
                theNewCenter.setLatitude( newCenter.latitude );
                theNewCenter.setLongitude( newCenter.longitude );

                setMapCenter( theNewCenter );

                // The first change after a reset only arms the flag; later changes show the
                // refresh button.
                if (showRefreshButton){
                    loadPointsButton.setVisibility(View.VISIBLE);
                }
                showRefreshButton = true;
            }
        }) ;
    }

    /**
     * Below zoom 16, only a snackbar asks the user to zoom closer. Otherwise it hides the cards
     * and sheet and removes the old selected and orange markers. It then creates a new unsaved
     * BirdingLocation at the pressed point, named by the geocoder, and shows the orange marker and
     * the step 1 dialog.
     */
    private void handleLongClick(LatLng latLng){
        float currentZoom = gmap.getCameraPosition().zoom;
        if ( currentZoom < 16 ){
            Snackbar snackbar = Snackbar.make(
                    getView(), R.string.fragment_locations_map_zoom_to_plot_location, Snackbar.LENGTH_SHORT);
            snackbar.show();
        } else {

            hideCards(false);
            hideBottomSheet(true, 0);

            // Uses the device locale for the geocoded name.
            Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
            cleanOutSelectedMarkers();
            cleanOutOrangeMarkers();
            final BirdingLocation someNewLocation = new BirdingLocation();
            someNewLocation.latitude = latLng.latitude;
            someNewLocation.longitude = latLng.longitude;
            someNewLocation.setNameWithGeoCoderAndContext(geocoder, activity);

            Utils.handleHaptics(activity);
            addLargerOrangeMarker(someNewLocation);
            step1NewLocNameBottomSheet(someNewLocation);
        }
    }

    private void removeFocusFromSearch(){
        // If the text was not already empty, clearing the query with submit false fires
        // onQueryTextChange with an empty string, which resets the list filter.
        searchView.setQuery("", false);
        searchView.clearFocus();
        searchView.setQueryHint(activity.getString(R.string.search_nearby_locations));
        // Keeps the search field expanded instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);
    }

    //Location selection is handed on to the activity
    public void onLocationSelected( BirdingLocation birdingLocation, String trackingString ) {
        ((TabbedSelectLocationActivity)getActivity()).onLocationSelected( birdingLocation, trackingString );
    }

    /**
     * Does the same hand-off as onLocationSelected, but first names the location with the
     * geocoder.
     */
    public void onAutoSelectedLocationSelected(BirdingLocation birdingLocation, String trackingString ){
        //Add geocoder name
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
        birdingLocation.name = birdingLocation.getNameWithGeoCoderAndContext(geocoder, activity);
        // Saves the location with its new name before the activity receives it.
        birdingLocation.save();

        ((TabbedSelectLocationActivity)getActivity()).onLocationSelected( birdingLocation, trackingString );
    }

    /**
     * Maps menu choices 0 to 3 onto GoogleMap map-type constants: 0 becomes 2 (satellite), 1
     * becomes 4 (hybrid), 2 becomes 1 (normal) and 3 stays 3 (terrain). Other values, and a null
     * map, do nothing.
     */
    public void adjustGoogleMapType(int navItem){
        switch (navItem){
            case 0 : if (gmap!= null) gmap.setMapType(2);
                break;

            case 1: if (gmap!= null) gmap.setMapType(4);
                break;

            case 2: if (gmap!= null) gmap.setMapType(1);
                break;

            case 3: if (gmap!= null) gmap.setMapType(3);
                break;
        }
    }



    ////////////////////////////////////////ADAPTER UTILITY METHODS///////////////////////////////////////////////

    public List<LocationTrack> getTracks() {
        // Returns null rather than an empty list when there are no track points.
        if (tracks.size() > 0) {
            return tracks;
        }
        return null;
    }

    /**
     * Removes the enlarged selection marker and the card strip. direction is passed on to
     * hideBottomSheet, so true also hides the sheet and false restores it.
     */
    public void hideCards( boolean direction ) {
        cleanOutSelectedMarkers();
        closeHorizontalRecycler.setVisibility( View.GONE );
        horizontalLocationRecyclerView.setVisibility( View.GONE );
        hideBottomSheet( direction, 0 );
    }

    //Shows the swipe cards scrolled to the given location
    public void showCardsSpecificLocation(BirdingLocation someLocation){
        // Marks the location, shows a fresh card strip, then scrolls the strip so this location's
        // card sits 8 pixels from the start. The position comes from a distance-sorted copy of
        // locList, which must match the card adapter's order for the right card to appear.
        removeFocusFromSearch();
        if (bottomSheetListAdapter != null){
            bottomSheetListAdapter.addHeaders();
        }

        addLargerMarkerOnSelect(someLocation);
        showCards();

        //Find the card position of the selected location
        ArrayList<BirdingLocation> giantLocList = new ArrayList<>(locList);

        //The swipe card list is sorted by distance
        Collections.sort( giantLocList , new RecommendedUtils.DistanceComparatorFromLocation(recommendedCenterAnchor));

        // IDs are collected so that indexOf can compare by locationID string.
        List<String> locIdList = new ArrayList<>();
        for (BirdingLocation aLoc : giantLocList){
            locIdList.add(aLoc.locationID);
        }

        int index = locIdList.indexOf(someLocation.locationID);
        hLayoutManager.scrollToPositionWithOffset(index, 8);
    }

    ///Adapter Utilities
    public void showCards() {
        // Closes the keyboard before the cards cover the lower part of the screen.
        imm.hideSoftInputFromWindow(bottomSheetListRecyclerView.getWindowToken(), 0);
        // Each call builds a new adapter from the current locMap, tracks, anchor and recommended.
        horizontalSwipeCardAdapter = new TabbedSelectLocSwipeCardAdapter(this, activity, locMap, tracks, recommendedCenterAnchor, recommended);
        horizontalLocationRecyclerView.setAdapter(horizontalSwipeCardAdapter);
        horizontalLocationRecyclerView.setVisibility(View.VISIBLE);
        closeHorizontalRecycler.setVisibility(View.VISIBLE);

        // When scrolling stops, the card at the first fully visible position gets the enlarged
        // marker and the camera. If no card is fully visible, the card after the first partly
        // visible one gets them instead.
        horizontalLocationRecyclerView.clearOnScrollListeners();
        horizontalLocationRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int indexCheck = hLayoutManager.findFirstCompletelyVisibleItemPosition();
                    //if scrolling while new card loading
                    if (indexCheck != RecyclerView.NO_POSITION) {
                        //get the card at the first visible position
                        addLargerMarkerOnSelect(horizontalSwipeCardAdapter.getItemAtPosition(hLayoutManager.findFirstCompletelyVisibleItemPosition()));
                    } else {
                        addLargerMarkerOnSelect(horizontalSwipeCardAdapter.getItemAtPosition(hLayoutManager.findFirstVisibleItemPosition() + 1));
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        //to make the card adapter view visible
        hideBottomSheet( true, 0 );
    }

    /**
     * Replaces the enlarged selection marker with one for mLocation, centers the camera so the
     * marker sits 150 pixels above screen center, and stores the marker in selectedMarkers[0] so
     * it can be removed later. Its 48-pixel icon follows the same kind and recommended rules as
     * the small markers, and a Float.MAX_VALUE z-index keeps it on top. recommended must already
     * be set by setBirdingLocationList.
     */
    public void addLargerMarkerOnSelect(BirdingLocation mLocation){
        cleanOutSelectedMarkers();

        LatLng newCenter = new LatLng(mLocation.latitude, mLocation.longitude);
        //Make recenter immediate
        recenterMap(newCenter);
        boolean isRecommended = recommended.keySet().contains(mLocation.locationID);
        //Set Marker Images
        BitmapDescriptor newIconSO = Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_unselected_orange_plus_48);
        BitmapDescriptor greenStar48 = Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_recom_hotspot_green_48);
        BitmapDescriptor blueFlame48 = Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_hotspot_flame_blue_48);
        BitmapDescriptor greenPersonal48 = Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_recom_persloc_green_48);
        BitmapDescriptor blueDot48 = Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_empty_blue_48);
        BitmapDescriptor greenProject48 = Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_project_green_48);
        BitmapDescriptor blueProject48 = Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_project_blue_48);
        BitmapDescriptor markerToUse = null;

        if( mLocation.locationID != null && mLocation.locationID.startsWith( "RS" )) {
            markerToUse = newIconSO;
        } else if( mLocation.hotspot ) {
            markerToUse = isRecommended ? greenStar48 : blueFlame48 ;
        } else if (mLocation.projectLoc){
            markerToUse = isRecommended ? greenProject48 : blueProject48 ;
        } else {
            markerToUse = isRecommended ? greenPersonal48 : blueDot48 ;
        }

        // anchor(0.5, 0.8) places the point 80% of the way down the icon rather than at its bottom
        // edge.
        Marker selectedMarker = gmap.addMarker( new MarkerOptions()
                .title( mLocation.locationID ).anchor( 0.5f, 0.8f )
                        .position( newCenter )
                .icon( markerToUse ));

        selectedMarker.setZIndex( Float.MAX_VALUE );
        selectedMarkers[0] = selectedMarker;
    }

    /**
     * Removes the marker from the map; the array slot still holds the old reference.
     */
    private void cleanOutSelectedMarkers(){
        if (selectedMarkers[0] != null){
            selectedMarkers[0].remove();
        }
    }

    /**
     * Keeps at most one orange new-location marker. It has no title, so tapping it takes the null
     * branch of the marker listener.
     */
    private void addLargerOrangeMarker(BirdingLocation newBirdingLocation){
        if (newOrangeMarkers[0] != null){
            newOrangeMarkers[0].remove();
        }

        LatLng newOrangeCenter = new LatLng(newBirdingLocation.latitude, newBirdingLocation.longitude);

        //Make recenter immediate
        recenterMap(newOrangeCenter);

        BitmapDescriptor newIconSO = Utils.bitmapDescriptorFromVector(
                activity, R.drawable.ic_marker_unselected_orange_plus_48);

        Marker someMarker = gmap.addMarker( new MarkerOptions()
                .position( newOrangeCenter ).icon( newIconSO ));

        someMarker.setZIndex( Float.MAX_VALUE );
        newOrangeMarkers[0] = someMarker;
    }

    private void cleanOutOrangeMarkers(){
        if (newOrangeMarkers[0] != null){
            newOrangeMarkers[0].remove();
        }
    }

    /**
     * Projects the point to screen pixels, moves it 150 pixels down and converts it back.
     * Animating the camera to that lower point leaves the selected marker 150 pixels above center,
     * at the same zoom.
     */
    private void recenterMap(LatLng theSelectedLoc) {

        //handle our re-centering
        Projection projection = gmap.getProjection();
        Point markerPoint = projection.toScreenLocation(theSelectedLoc);
        //Shift the selected marker up a little
        markerPoint.y += 150;
        LatLng tappedMarkerDown = projection.fromScreenLocation(markerPoint);

        if (gmap != null ) {
            // Enabling the my-location layer throws SecurityException without location permission.
            // That only prints a stack trace, and the camera still moves.
            try {
                gmap.setMyLocationEnabled( true );
            } catch( SecurityException e ) {
                e.printStackTrace();
            }
            gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(tappedMarkerDown, gmap.getCameraPosition().zoom));
        }
    }


    //BottomSheet Dialog helpers
    private void toggleFABSandOtherMapItems(boolean show){

        // Hides or shows all floating controls together, around the edit dialog. Showing them also
        // makes the refresh button visible, whatever showRefreshButton holds.
        if (show){
            fabInfoButton.setVisibility(View.VISIBLE);
            loadPointsButton.setVisibility(View.VISIBLE);
            mapOptionsFab.setVisibility(View.VISIBLE);
            recenterFAB.setVisibility(View.VISIBLE);
            placesSearchFAB.setVisibility(View.VISIBLE);
        } else {
            fabInfoButton.setVisibility(View.GONE);
            loadPointsButton.setVisibility(View.GONE);
            mapOptionsFab.setVisibility(View.GONE);
            recenterFAB.setVisibility(View.GONE);
            placesSearchFAB.setVisibility(View.GONE);
        }
    }

    /**
     * Second step of the new-location flow. It hides the cards, sheet and floating controls, hides
     * step 1, and shows a non-cancelable sheet prefilled with the geocoded name. Save rejects a
     * name already in use with an alert; otherwise it sets the name and passes the location to the
     * activity with tracking string Location_Select_Nearby. Cancel dismisses this sheet, brings
     * back the controls and step 1, and hides the main sheet 100 ms later.
     */
    public void step2EditLocNameBottomSheet(BirdingLocation newBirdingLocation){
        hideCards(true);
        toggleFABSandOtherMapItems(false);

        if (step1NewLocationBottomSheetDialog != null && step1NewLocationBottomSheetDialog.isShowing()){
            // hide() rather than dismiss() keeps step 1 alive for Cancel and does not run its
            // dismiss listener, so the orange marker stays.
            step1NewLocationBottomSheetDialog.hide();
        }

        //Add geocoder name
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
        String newName = newBirdingLocation.getNameWithGeoCoderAndContext(geocoder, activity);

        step2EditLocationBottomSheetDialog = new BottomSheetDialog(activity, R.style.BottomSheetDialog);
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view2 = layoutInflater.inflate( R.layout.tabbed_select_loc_edit_bottomsheet, null );

        LinearLayout containerlayout = view2.findViewById( R.id.editAutoSelectedLocationContainer);
        MaterialButton saveLocationButton = view2.findViewById( R.id.saveLocation);
        MaterialButton cancelNewLocationButton = view2.findViewById( R.id.cancelNewLocation);

        CustomEditText editText = view2.findViewById(R.id.editAutoSelectedLocation);
        ImageView clearText = view2.findViewById(R.id.clearAutoSelectedLocation);

        //setup editText
        int selectPos = newName.length();
        editText.requestFocus();
        editText.setText(newName);
        // Puts the cursor at the end of the name, for example at position 12 for a 12-character
        // name.
        editText.setSelection(selectPos);

        clearText.setVisibility(View.VISIBLE);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.toString().length();
                // The clear icon shows only while there is text to clear.
                if (length > 0){
                    clearText.setVisibility(View.VISIBLE);
                } else {
                    clearText.setVisibility(View.INVISIBLE);
                }
            }
        });

        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText("");
            }
        });

        cancelNewLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    //Keyboard plus views restructuring
                    imm.hideSoftInputFromWindow(saveLocationButton.getWindowToken(), 0);
                    step2EditLocationBottomSheetDialog.dismiss();

                    toggleFABSandOtherMapItems(true);
                    step1NewLocationBottomSheetDialog.show();

                    //Add a slight delay before hiding the bottom sheet
                    Runnable forcedelay = new Runnable() {
                        @Override
                        public void run() {
                            hideBottomSheet(true, 0);
                        }
                    };
                    Utilities.runAfterDelay(forcedelay, 100);
                } catch(NullPointerException npe){
                }
            }
        });

        saveLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Keyboard stuff
                imm.hideSoftInputFromWindow(saveLocationButton.getWindowToken(), 0);

                String newAutodefinedNameString = editText.getText().toString();
                toggleFABSandOtherMapItems(true);

                // Duplicate names are checked with RecommendedUtils.locNameExists. On a duplicate,
                // the dialog stays open for another try, although the floating controls were
                // already restored above.
                if (RecommendedUtils.locNameExists(newAutodefinedNameString)){
                    //reprompt User
                    MaterialDialogUtils.materialAlert(activity, getString(R.string.existing_name), getString(R.string.existing_name_warning_text));
                } else {
                    //Proceed
                    newBirdingLocation.name = newAutodefinedNameString;

                    onLocationSelected(newBirdingLocation, "Location_Select_Nearby");
                    step2EditLocationBottomSheetDialog.dismiss();
                    if (step1NewLocationBottomSheetDialog != null) {
                        step1NewLocationBottomSheetDialog.dismiss();
                    }
                }
            }});

        // Neither an outside touch nor back can dismiss this sheet; only its buttons close it.
        step2EditLocationBottomSheetDialog.setCanceledOnTouchOutside(false);
        step2EditLocationBottomSheetDialog.setCancelable(false);
        step2EditLocationBottomSheetDialog.setContentView(view2);
        // Removes the dim so the map and orange marker stay fully visible behind the sheet.
        step2EditLocationBottomSheetDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (!activity.isFinishing() && step2EditLocationBottomSheetDialog != null) {
            step2EditLocationBottomSheetDialog.show();
        }
    }

    /**
     * First step of the new-location flow. It shows the geocoded name, a create button that opens
     * step 2, and a close button. Closing or dismissing restores the main sheet and removes the
     * orange marker, and the main sheet is hidden while this sheet shows.
     */
    public void step1NewLocNameBottomSheet(BirdingLocation newBirdingLocation) {

        step1NewLocationBottomSheetDialog = new BottomSheetDialog(activity, R.style.CustomBottomSheetDialogTheme);
        LayoutInflater layoutInflator = activity.getLayoutInflater();
        View view2 = layoutInflator.inflate( R.layout.tabbed_select_loc_newloc_bottomsheet, null );

        TextView geoCoderTextView = (TextView) view2.findViewById(R.id.newLocGeocodeAddress);
        //Show the geocoded name
        geoCoderTextView.setText(newBirdingLocation.name);

        // The same cleanup runs for any dismissal, including back or an outside touch, not only
        // for the close button.
        step1NewLocationBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                hideBottomSheet(false, 0);
                cleanOutOrangeMarkers();
                step1NewLocationBottomSheetDialog.dismiss();
            }
        });

        MaterialButton callAutoDefineButton = view2.findViewById(R.id.createLocationButton);
        callAutoDefineButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick( View view ) {

                step2EditLocNameBottomSheet(newBirdingLocation);
            }});

        ImageView cancelNewLocationButton = view2.findViewById(R.id.closeNewLocationButton);
        cancelNewLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideBottomSheet(false, 0);
                cleanOutOrangeMarkers();
                step1NewLocationBottomSheetDialog.dismiss();
            }
        });


        step1NewLocationBottomSheetDialog.setContentView(view2);
        step1NewLocationBottomSheetDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (!activity.isFinishing()) {
            if (step1NewLocationBottomSheetDialog != null){
                hideBottomSheet(true, 0);
                step1NewLocationBottomSheetDialog.show();
            }
        }
    }

    /**
     * Queries the current user's locally saved, non-archived personal locations inside
     * LocationBounds built around aLoc with the argument 10.00. Hotspots, project locations and
     * locationID -1 are excluded. IDs starting with RS are dropped, null IDs become the literal
     * ??? so they can be keyed and plotted, and the working submission's location is appended when
     * no row matched.
     */
    private List<BirdingLocation> loadPersonalLocationsFromSQLite(Location aLoc){
        LocationBounds allLocationsWithinTenMile = new LocationBounds( aLoc, 10.00 );

        List<BirdingLocation> birdingLocations;
        OperatorGroup locationCriteria = OperatorGroup.clause()
            .and(Operator.op(NameAlias.builder( "hotspot" ).build()).eq(false))
            .and(Operator.op(NameAlias.builder( "projectLoc" ).build()).eq(false))
            .and(Operator.op(NameAlias.builder( "locationID" ).build()).isNot("-1"))
            .and(Operator.op(  NameAlias.builder( "latitude" ).build()  ).greaterThanOrEq(allLocationsWithinTenMile.getSouthwestBounds().getLatitude())  )
            .and(Operator.op(  NameAlias.builder( "latitude" ).build()  ).lessThanOrEq(allLocationsWithinTenMile.getNortheastBounds().getLatitude()) )
            .and(EBirdModel.getNotArchivedCondition())
            .and(BirdingLocation$Table._userID.eq(User.getCurrentUser(activity)._ID))
            .and(BirdingLocation$Table.projectLoc.eq(false));

        //When span the -180/+180 boundary, we use an OR clause
        if( allLocationsWithinTenMile.contains180DegreeMeridian()) {
            // When the bounds span the 180° meridian, the west and east limits are grouped with
            // OR, so a longitude may meet either limit. Otherwise both longitude limits must hold.
            locationCriteria.and(OperatorGroup.clause()
                    .or(BirdingLocation$Table.longitude.greaterThanOrEq(allLocationsWithinTenMile.getSouthwestBounds().getLongitude()))
                    .or(BirdingLocation$Table.longitude.lessThanOrEq(allLocationsWithinTenMile.getNortheastBounds().getLongitude())));
        } else {
            locationCriteria.and(BirdingLocation$Table.longitude.greaterThanOrEq(allLocationsWithinTenMile.getSouthwestBounds().getLongitude()));
            locationCriteria.and(BirdingLocation$Table.longitude.lessThanOrEq(allLocationsWithinTenMile.getNortheastBounds().getLongitude()));
        }

        birdingLocations = SQLite.select()
                .from(BirdingLocation.class)
                .where(locationCriteria)
                .queryList();


        //Weed out Recent Spots
        ArrayList<BirdingLocation> badRecentSpots = new ArrayList<>();
        // Removal happens in a second loop, because removing inside the for-each over
        // birdingLocations would throw ConcurrentModificationException.
        for (BirdingLocation someBirdingLocation : birdingLocations){
            if (someBirdingLocation.locationID != null && someBirdingLocation.locationID.startsWith("RS")){
                badRecentSpots.add(someBirdingLocation);
            }
        }

        for (BirdingLocation aBadGuy : badRecentSpots){
            if (birdingLocations.contains(aBadGuy)){
                birdingLocations.remove(aBadGuy);
            }
        }

        //Make sure the working submission's location is part of the list
        boolean alreadyContained = false;
        for (BirdingLocation savedLoc : birdingLocations){
            // Compares each row's _ID with the submission location's _ID to decide whether that
            // location must be appended.
            if (savedLoc._ID == workingSubmission.getLocation()._ID){
                alreadyContained = true;
            }
            if (savedLoc.locationID == null){
                //Map plotting needs a location id, one of its own so the list keeps every place
                savedLoc.locationID = "???" + savedLoc._ID;
            }
        }


        if (!alreadyContained){
            if (workingSubmission.getLocation().locationID == null){
                // A null ID here gets the plain ??? string; the rows above add their _ID to it.
                workingSubmission.getLocation().locationID = "???";
            }
            birdingLocations.add(workingSubmission.getLocation());
        }

        return birdingLocations;
    }


    /**
     * Requests locations near the point as JSON from the ref/location/geo endpoint, adding project
     * IDs when in a project. On success, the project, hotspot and personal arrays are appended to
     * locList and setBirdingLocationList runs. On failure, an error dialog appears and the locally
     * loaded list is shown.
     */
    private void loadHotspotsFromServer(Location location){
        HashMap<String, String> urlParams = new HashMap<>();
        // Locale.US guarantees a period as the decimal separator, with 10 digits; for example,
        // 42.4 becomes 42.4000000000.
        urlParams.put("lat", String.format(Locale.US,"%.10f",location.getLatitude()));
        urlParams.put("lng", String.format(Locale.US,"%.10f",location.getLongitude()));
        if (((TabbedSelectLocationActivity) getActivity()).inProject) {
            StringBuilder stringBuilder = new StringBuilder();
            String[] projectArray = ProjectUtils.getArrayFromProjectsString(workingSubmission.projectsList);
            // Joins the trimmed project IDs with commas, and the trailing comma is cut afterwards.
            // Example: ["A", " B"] gives A,B.
            for (int i = 0; i <projectArray.length; i++){
                stringBuilder.append(projectArray[i].trim());
                stringBuilder.append(",");
            }
            String imploded = stringBuilder.toString();
            imploded = imploded.substring(0,imploded.length() -1);
            urlParams.put("projectIds", imploded);
        }
        urlParams.put("fmt", "json");

        GenericDownloadErrorInterface cmsDownloadInterface = new GenericDownloadErrorInterface(this.activity,"ref/location/geo", urlParams);
        cmsDownloadInterface.grabJSONData(new GenericDownloadErrorInterface.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // An empty response leaves the overlays and the list as they are.
                if (result.length() > 0){
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        //bundle our projectLocations
                        if ( ((TabbedSelectLocationActivity)getActivity()).inProject ){
                            JSONArray projectLocs = jsonObject.getJSONArray("projectLocs");
                            for (int i = 0; i < projectLocs.length(); i++){
                                JSONObject projObject = (JSONObject) projectLocs.get(i);
                                BirdingLocation soBirdingLocation = new BirdingLocation();
                                soBirdingLocation.loadFromJsonObject( projObject );
                                // Server project entries are flagged as project locations and not
                                // hotspots, which decides their icon.
                                soBirdingLocation.hotspot = false;
                                soBirdingLocation.projectLoc = true;
                                locList.add(soBirdingLocation);
                            }
                        }

                        JSONArray hotspotLocs = jsonObject.getJSONArray("hotspotLocs");

                        for (int i = 0; i < hotspotLocs.length(); i++){
                            JSONObject hotspotObject = (JSONObject) hotspotLocs.get(i);
                            BirdingLocation hotspotBirdingLocation = new BirdingLocation();
                            hotspotBirdingLocation.loadFromJsonObject( hotspotObject );
                            locList.add(hotspotBirdingLocation);
                        }

                        JSONArray personalLocs = jsonObject.getJSONArray("personalLocs");
                        for (int i = 0; i < personalLocs.length(); i++){
                            JSONObject locObject = (JSONObject) personalLocs.get(i);
                            BirdingLocation yetAnotherBirdingLocation = new BirdingLocation();
                            yetAnotherBirdingLocation.loadFromJsonObject( locObject );
                            // Personal entries are forced to non-hotspots, while hotspot entries
                            // keep whatever loadFromJsonObject set.
                            yetAnotherBirdingLocation.hotspot = false;
                            locList.add(yetAnotherBirdingLocation);
                        }

                        // locList already holds any local personal locations, so this alert
                        // appears only when both local and server results are empty while in a
                        // project.
                        if (((TabbedSelectLocationActivity)getActivity()).inProject && locList.size() == 0) {
                            //No locations for the selected projects: offer to change projects
                            AlertDialog checkProjectAlert = new AlertDialog.Builder(activity,
                                        R.style.AlertDialog_Rounded)
                                        .setTitle("Check selected projects")
                                        .setMessage("No valid locations near here. Check your selected projects to continue.")
                                        .setPositiveButton(R.string.continue_string, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("screen", "location_selection");
                                                Utils.logEvent("Choose_Projects_Tapped", bundle);
                                                ProjectsLocationDialogFragment selectProjectsDialog = new ProjectsLocationDialogFragment();
                                                Bundle selectProjectsBundle = new Bundle();
                                                selectProjectsBundle.putString( "projectList", workingSubmission.projectsList );
                                                selectProjectsDialog.setArguments( selectProjectsBundle );
                                                selectProjectsDialog.show( getActivity().getSupportFragmentManager(), ProjectsLocationDialogFragment.TAG );

                                             }
                                        })
                                        .setNegativeButton(R.string.cancel, null).create();
                                checkProjectAlert.show();
                                checkProjectAlert.getWindow().setLayout(Utilities.defaultDialogWidth_90Percent(activity), Utilities.defaultDialogHeight());
                            }
                        // Runs whether or not the alert above was shown.
                        setBirdingLocationList();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        toggleSpinningProgressOverlays(true);
                        setBirdingLocationList();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Throwable.toString returns just the class name when there is no message, so this
                // matches only an AuthFailureError that has no message.
                boolean auth = error.toString().equals("com.android.volley.AuthFailureError");
                //Prompt user to enter password
                if (auth){
                    MaterialDialogUtils.materialAlert(activity,
                            activity.getString(R.string.auth_error),
                            activity.getString(R.string.authentication_error_text),

                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    handleUpdatingPasswordAndRefresh(activity);
                                }
                            });
                } else {
                    MaterialDialogUtils.materialAlertWithSavedError(
                            activity,
                            activity.getString(R.string.dialog_downloading_checklist_error_title),
                            activity.getString(R.string.generic_download_error),
                            error.toString(),
                            ErrorHandlingUtils.getVolleyErrorResponseMessage(error), "loadNearbyLocsFromServer");
                }

                //Show the locally loaded locations if unsuccessful
                toggleSpinningProgressOverlays(true);
                // Local results are still listed and plotted after an error.
                setBirdingLocationList();
            }
        }, true);
    }

    //Pop Dialog Utilities

    private void handleUpdatingPasswordAndRefresh(Activity activity) {

        // Asks for a new password. Update stores it on the current user and calls checkAuth;
        // Cancel closes the host activity.
        AlertDialog updatePassword = new AlertDialog.Builder(activity).create();
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view = layoutInflater.inflate( R.layout.dialog_update_password, null );

        TextInputEditText updatePasswordEditText = view.findViewById(R.id.updatePasswordEditText);
        updatePasswordEditText.setTypeface(Typeface.DEFAULT);
        // Masks the typed characters.
        updatePasswordEditText.setTransformationMethod(new PasswordTransformationMethod());

        updatePassword.setView( view );

        //when clicked
        int dialogButtonUpdate = AlertDialog.BUTTON_POSITIVE;
        updatePassword.setButton(dialogButtonUpdate, activity.getString(R.string.update).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        String password = updatePasswordEditText.getText().toString();
                        // changePassword runs before checkAuth, which then asks for a token.
                        User.getCurrentUser(activity).changePassword(password, activity);
                        dialog.dismiss();
                        checkAuth();
                    }
                });

        int dialogButtonCancel = AlertDialog.BUTTON_NEGATIVE;
        updatePassword.setButton(dialogButtonCancel, activity.getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        });


        updatePassword.show();
    }

    ///Auth Check
    private void checkAuth(){
        // Gets a basic-auth token, then sends a GET to the prefs-update URL using it. Success
        // re-runs handlePresentingMarkersEtcetera to reload, and any failure shows the sign-in
        // failed alert.
        final AuthenticationManager authenticationManager = AuthenticationManager.getInstance( this.activity );
        authenticationManager.getCurrentUserAuthToken(
                "edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic",
                this.activity,
                new AuthenticationManager.OnAuthTokenObtainedListener() {
                    @Override
                    public void onAuthTokenObtained( final String authToken ) {
                        StringRequest request = new StringRequest( Request.Method.GET,
                                NetworkUtils.urlForRequest_PrefsUpdate(),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse( String s  ) {

                                        handlePresentingMarkersEtcetera();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse( VolleyError volleyError ) {
                                        MaterialDialogUtils.materialAlert(activity,
                                                edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_title,
                                                edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_message);
                                    }
                                }){
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {

                                Map<String, String> headers = new HashMap<>();
                                // Each request carries the API token header plus a Basic
                                // Authorization header built from the token.
                                headers.put( "X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                                String basicAuth = "Basic " + authToken;
                                headers.put( "Authorization", basicAuth );
                                return headers;
                            }
                        };

                        // Uses a 7500 ms timeout and one retry; the backoff multiplier of 1.0
                        // gives the retry the same timeout.
                        request.setRetryPolicy(new DefaultRetryPolicy(7500, 1, 1.0f));
                        EBirdRequestQueue.getInstance().getRequestQueue().add(request);

                    }

                    @Override
                    public void onAuthTokenObtainFailed() {
                        Log.d("No Authentication Token available");
                        MaterialDialogUtils.materialAlert(activity,
                                edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_title,
                                edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_message);
                    }
                });
    }

    /**
     * In a project, plots grid blocks for each listed project. Projects in
     * EBirdConstants.listOfBoundaries use plotBlocksThreaded, and pentad-grid projects use
     * plotPentadBlocks near the submission's location. A NullPointerException ends the project
     * part without skipping the P84 step below.
     */
    private void handleExtraLayers(){
        //Add in Project Grids...Blocks first
        try {
            if (((TabbedSelectLocationActivity) getActivity()).inProject){
                String[] projectArray = ProjectUtils.getArrayFromProjectsString(workingSubmission.projectsList);
                for (int i = 0; i < projectArray.length; i++){

                    String aProject = projectArray[i].trim();
                    if (EBirdConstants.listOfBoundaries().contains(aProject)){
                        BoundaryUtilities boundaryBlocks = new BoundaryUtilities(activity, gmap, aProject, mapCenterLocation);
                        boundaryBlocks.plotBlocksThreaded();
                    } else if (ProjectUtils.isPentadGridProject( aProject, User.getCurrentUser(activity)._ID )) {
                        BoundaryUtilities pentadBlocks = new BoundaryUtilities(activity, gmap, aProject, mapCenterLocation);
                        pentadBlocks.plotPentadBlocks(true, workingSubmission.getLocation() != null ? workingSubmission.getLocation().getLocation() : null);
                    }
                }
            }
        }catch (NullPointerException npe){
        }

        //Protocol P84 blocks
        if (workingSubmission.protocolId!= null && workingSubmission.protocolId.equals("P84")){
            // protocolId is checked for null first, so a submission without one skips this step.
            BoundaryUtilities mspBlocks = new BoundaryUtilities();
            mspBlocks.plotMSP_Blocks_Using_Threads(true);
        }

    }

    /**
     * true hides both loading overlays; false shows them.
     */
    public void toggleSpinningProgressOverlays(boolean remove){
        LinearLayout topOverlay = selectMapOverlayTop;
        if (remove){
            topOverlay.setVisibility(View.GONE);
            selectMapOverlayBottom.setVisibility(View.GONE);
        } else {
            topOverlay.setVisibility(View.VISIBLE);
            selectMapOverlayBottom.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Declares the state of an explore screen built as an Android Fragment that also serves as the
 * Google Maps ready callback and the Maps SDK initialized callback. It holds view references for
 * chips, progress bars, counters, search fields and four RecyclerViews, along with the MapView and
 * GoogleMap, the adapter fields and the hotspot and species collections. Some fields are public or
 * package-private, so other classes in the package can read or set the sheet, sort, visit and
 * hotspot state directly. Most references start null, and only a few collections, formatters and
 * placeholders are created when the fragment is constructed.
 */
package edu.nornedor.birds.ebird.fragments.explore;

import android.app.Dialog;
import android.location.Location;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import edu.nornedor.birds.ebird.adapters.explore.ExploreAreaSpeciesListAdapterRecycler;
import edu.nornedor.birds.ebird.adapters.explore.ExploreAreaSpeciesLocationsAdapterRecycler;
import edu.nornedor.birds.ebird.adapters.explore.ExploreHorizontalHotspotsAdapterRecycler;
import edu.nornedor.birds.ebird.adapters.explore.ExploreNearbyLocationsAdapterRecycler;
import edu.nornedor.birds.ebird.adapters.explore.ExploreStringAdapter;
import edu.nornedor.birds.ebird.models.LocalisedSpeciesDataObject;
import edu.nornedor.birds.ebird.models.NearbyHotspot;
import edu.nornedor.birds.ebird.myebird.Geocode;
import edu.nornedor.birds.ebird.util.CustomEditText;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import com.google.android.gms.maps.MapsInitializer;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.explore.ExploreActivityV2;
import edu.nornedor.birds.ebird.util.CustomEditText.OnKeyPreImeListener;
import edu.nornedor.birds.ebird.util.ExploreUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.util.Objects;
import android.view.Window;
import android.widget.AdapterView;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.util.SimpleDividerItemDecoration;
import java.util.Collections;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import edu.nornedor.birds.ebird.operations.GenericDownload;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import androidx.appcompat.app.AlertDialog;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.google.android.material.textfield.TextInputEditText;
import edu.nornedor.birds.android.commons.util.StringUtils;
import edu.nornedor.birds.ebird.operations.GenericDownloadErrorInterface;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.ErrorHandlingUtils;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import android.content.Intent;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import edu.nornedor.birds.ebird.barchart.FrequencyUtil;
import edu.nornedor.birds.ebird.util.ExoticUtils;
import edu.nornedor.birds.ebird.util.NetworkUtils;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;
import java.text.ParseException;
import java.util.Map;
import android.os.Handler;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import edu.nornedor.birds.ebird.util.MapHelper;
import java.util.Date;
import it.sephiroth.android.library.tooltip.Tooltip;

/**
 * Explore screen: holds the views, map, adapters, search state and data
 * for nearby hotspots and species.
 */
public class ExploreMainFragmentV2 extends Fragment implements OnMapReadyCallback, OnMapsSdkInitializedCallback {
    public static final String TAG = "ExploreMainFragmentV2";
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
    /**
     * Static, so a single reference is shared by every instance of this class and outlives any one
     * fragment; it stays null until something assigns it.
     */
    private static ExploreMainFragmentV2 instance;

    private DatabaseWrapper db;
    public int sheetNumber;

    /**
     * A static final int, so the value is fixed at compile time and is the same for every
     * instance.
     */
    private static final int EXPLORE_CACHE_TIME_LIMIT = 300000;

    private Geocode geocodeObject = null;
    private Dialog primarySearchDialog;

    /**
     * Each fragment instance starts with 10 here; nothing else in these declarations changes it.
     */
    private int zoom = 10;


    private ImageButton deleteFromSpeciesEditText,
            deleteFromHotspotEditText,
            deleteFromSpeciesLocsEditText,
            closeHorizontalRecycler;
    private LinearLayout allSpeciesChip,
            targetSpeciesChip,
            visitedHotspotsChip,
            unvisitedHotspotsChip,
            allHotspotsChip,
            hRecyclerContainer,
            needsAlertContainer,
            top100Container,


    rareBirdsAlertsContainer, exploreWebLifeTargetsContainer, exploreWebMonthTargetsContainer, exploreWebYearTargetsContainer
            ;

    private ProgressBar
            visitedSppPBar,
            unvisitedSppPBar,
            hotspotSppPBar,
            exploreMapPBar,
            speciesSeenPBar,
            targetsPBar
            ;

    private TextView
            allHotspotsCount,
            visitedHotspotsCount,
            unvisitedHotspotsCount,
            exploreSpeciesSortButton,
            exploreSpeciesLocsSortButton,
            exploreHotspotsSortButton,
            exploreMainMapLegend,
            exploreSpeciesCancelButton,
            exploreSpeciesLocsCancelButton,
            exploreHotspotCancelButton,
            noHotspotResultsFound,
            noSpeciesResultsFound,
            noSpeciesLocsResultsFound_A,
            noSpeciesLocsResultsFound_B,
            explorePrimarySearchField,
            hotspotSubHeader,
            speciesSubHeader,
            allSpeciesCount,
            targetSpeciesCount,
            widenHotspotSearch,
            widenSpeciesSearch,
            exploreWebLifeTargetsText,
            exploreWebMonthTargetsText,
            exploreWebYearTargetsText
            ;
    public TextView targetsText;

    private ImageView hotspotSearchIcon,
            closeHotspotSearch,
            speciesSearchIcon,
            closeSpeciesSearch,
            expandFab,
            recenterFab,
            mapLayerToggle,
            bottomSheetToggle,
            newTargetsInfoButton,
            exploreMainMapLegendContainer;
    private LinearLayout bottomSheet;
    private NestedScrollView statsView;
    private LinearLayout explorePrimarySearchToggleContainer, explorePrimarySearchButton, speciesView, spotsView, speciesLocsView, speciesLocsSearchContainer;
    private GoogleMap gmap;
    private MapView mapView;
    private CustomEditText inputSpeciesSearch, inputHotspotSearch, speciesRecyclerSearchView, hotspotRecyclerSearchView, speciesLocsRecyclerSearchView;
    private RecyclerView speciesRecyclerView, hotspotRecyclerView, speciesLocsRecyclerView, horizontalHotspotRecyclerView;
    private ExploreAreaSpeciesLocationsAdapterRecycler mainSpeciesLocsAdapter;
    private LinearLayoutManager hLayoutManager;

    private int selectedSpeciesFilterOption;
    /**
     * Public and starting at 0, while selectedSpeciesFilterOption has no initializer and so also
     * starts at Java's default of 0.
     */
    public int selectedSpeciesSortOption = 0;
    private ArrayList<String> visitedList, targetList,
            listOfNearbyHotspotsNames, localSpeciesList, myLifeList;
    /**
     * Only genericLocationsForMapping gets an initializer, so nearbyHotspotTree is null until
     * assigned. Both maps iterate in ascending String.compareTo order of their keys, which puts
     * "Zebra" before "apple" because uppercase letters sort first.
     */
    private TreeMap<String, NearbyHotspot> nearbyHotspotTree, genericLocationsForMapping = new TreeMap<>();
    /**
     * Created eagerly, so it is never null at construction. The values use the raw ArrayList type,
     * so the compiler checks no element type.
     */
    private TreeMap<String, ArrayList> speciesAndBucketPairings = new TreeMap<>();
    private ExploreAreaSpeciesListAdapterRecycler mainSpeciesAdapter;
    private ExploreNearbyLocationsAdapterRecycler mainHotspotAdapter;
    private ExploreHorizontalHotspotsAdapterRecycler horizontalHotspotAdapter;
    private ExploreStringAdapter newAdapter;

    private SimpleDateFormat dateOnlyFormat;

    private InputMethodManager imm;
    private FragmentActivity activity;

    private int days;
    private int displayMetricValueHeight = 0;
    private int displayMetricValueWidth = 0;

    private BottomSheetBehavior sheetBehavior;
    private ListView lv;

    private TimeZone tz;
    private SimpleDateFormat dateWithTimeFormat;
    private Location deviceLoc;

    private boolean showDetails = true;
    /**
     * Package-private and starting at 0, so classes in the same package can read or change it
     * without a setter.
     */
    int visitStatus = 0;

    private TextView landingPageTargetText,
            landingPageVisitedHotspotsButton,
            landingPageNotVisitedHotspotsButton,
            landingPageAllHotspotsButton,
            landingPageAllSpeciesButton,
            landingPageTargetSpeciesButton;

    /**
     * Neither flag is initialized, so both start false by Java's default.
     */
    private boolean isSpeciesSearch, notInRadius;

    /**
     * The pattern keeps at most one fractional digit and drops a trailing zero, so 3.14 formats as
     * "3.1" and 5.0 formats as "5".
     */
    private DecimalFormat df = new DecimalFormat("#.#");
    /**
     * Created once per fragment, so this reference is never null after construction, even before
     * any real coordinates are set on it.
     */
    private Location l = new Location("");

    /**
     * A one-slot array whose single element starts null, so it holds at most one Marker at a time.
     */
    private Marker[] selectedMarkers = new Marker[1];

    /**
     * Starts as an empty string rather than null, so calling methods on it right after
     * construction does not throw.
     */
    private String cardShowing = "";

    private ObjectMapper objectMapper;

    private TreeMap<String, LocalisedSpeciesDataObject> speciesListDataObjects;

    /**
     * All four lists stay null until assigned, so they must be set before anything is added to
     * them.
     */
    private List<String> searchHotspotStrings, searchHotspotIds, searchHotspotStringsCopy, searchHotspotIdsCopy;

    private int radius;
    private Location preferredLoc;
    private ExploreAreaSpeciesListAdapterRecycler speciesNewAdapter;
    private LinearLayout widenSpeciesSearchToWeb;

    /**
     * Starts at 10 for each fragment instance.
     */
    private int offSet = 10;

    public boolean showingHotspots = true;

    /**
     * Public and starting non-null, so other classes can read or overwrite it directly.
     */
    public String recoverableSpeciesCode = "";

    private String legendString = "";

/*
 * Builds the explore screen: a map with a bottom sheet whose pages (a stats page, a hotspot list,
 * a species list and a species-locations list) are reached from landing-page buttons and narrowed
 * by filter chips. onCreateView finds every view, stores the activity, input manager, date formats
 * and database handle in fields, and attaches listeners that later read those fields and the three
 * list adapters. The adapter fields are read only when a tap happens, not when a listener is made.
 * The map starts in two asynchronous steps: MapsInitializer reports to this object as an
 * OnMapsSdkInitializedCallback, and getMapAsync reports to it as an OnMapReadyCallback; gmap can
 * only be used after the second.
 */
/**
 * Implements both map callbacks so that the same fragment receives the SDK-initialized signal from
 * MapsInitializer and the ready map from MapView.getMapAsync, both registered in onCreateView.
 */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    // The activity is stored first because the input manager, the window metrics and several
    // listeners all go through it.
    activity = getActivity();
    // Overwrites the static instance, so after a re-creation it points at the newest fragment.
    instance = this;
    sheetNumber = 0;

    // Asks for the latest map renderer; the outcome is delivered to this fragment through the
    // OnMapsSdkInitializedCallback it implements.
    MapsInitializer.initialize(activity, MapsInitializer.Renderer.LATEST, this);

    setHasOptionsMenu(true);
    // Kept in a field because many listeners below hide the soft keyboard through it.
    imm = (InputMethodManager) activity
      .getSystemService(Context.INPUT_METHOD_SERVICE);

    tz = TimeZone.getDefault();
    dateWithTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");
    db = EBirdDatabase.getDatabase();
    // attachToRoot is false because the fragment returns the view and the framework adds it to the
    // container; attaching here too would add it twice.
    View rootView = inflater.inflate(R.layout.fragment_explore_main,
      container, false);

    // Assigns bottomSheet and captures its CoordinatorLayout params in one expression; lp is final
    // so the toggle listener can later change its top margin and set it back on the sheet.
    final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) (bottomSheet = (LinearLayout) rootView
      .findViewById(R.id.mainBottomSheet)).getLayoutParams();

    // Giving the sheet a click listener makes it clickable, so taps on its empty areas are
    // consumed by the sheet and do not reach the views behind it.
    bottomSheet.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d();
      }
    });

    sheetBehavior = BottomSheetBehavior.from(bottomSheet);
    final DisplayMetrics displaymetrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay()
      .getMetrics(displaymetrics);
    // Worked example: a screen 2000 px tall gives (int)(2000 * 0.35) - 10 = 700 - 10 = 690 px of
    // peek height.
    displayMetricValueHeight = (int) (displaymetrics.heightPixels * 0.35)
      - offSet;
    // Worked example: a screen 1080 px wide gives (int)(1080 * 0.9) = 972 px.
    displayMetricValueWidth = (int) (displaymetrics.widthPixels * 0.9);
    sheetBehavior.setPeekHeight(displayMetricValueHeight);

    bottomSheetToggle = (ImageView) rootView
      .findViewById(R.id.bottomSheetToggle);
    hotspotRecyclerSearchView = (CustomEditText) rootView
      .findViewById(R.id.exploreSearchHotspots);
    speciesRecyclerSearchView = (CustomEditText) rootView
      .findViewById(R.id.exploreSearchSpecies);
    speciesLocsRecyclerSearchView = (CustomEditText) rootView
      .findViewById(R.id.exploreSearchSpeciesLocs);
    deleteFromHotspotEditText = (ImageButton) rootView
      .findViewById(R.id.clear_search_exit_text);
    deleteFromSpeciesEditText = (ImageButton) rootView
      .findViewById(R.id.clear_species_search_exit_text);
    deleteFromSpeciesLocsEditText = (ImageButton) rootView
      .findViewById(R.id.clear_species_locs_search_exit_text);

    noHotspotResultsFound = (TextView) rootView
      .findViewById(R.id.noResultsFound);
    noSpeciesResultsFound = (TextView) rootView
      .findViewById(R.id.noSpeciesResultsFound);
    noSpeciesLocsResultsFound_A = (TextView) rootView
      .findViewById(R.id.noSpeciesLocsResultsFound_A);
    noSpeciesLocsResultsFound_B = (TextView) rootView
      .findViewById(R.id.noSpeciesLocsResultsFound_B);

    exploreHotspotsSortButton = (TextView) rootView
      .findViewById(R.id.exploreHotspotSortButton);
    exploreHotspotCancelButton = (TextView) rootView
      .findViewById(R.id.exploreHotspotCancelButton);
    exploreSpeciesSortButton = (TextView) rootView
      .findViewById(R.id.exploreSpeciesSortButton);
    exploreSpeciesCancelButton = (TextView) rootView
      .findViewById(R.id.exploreSpeciesCancelButton);
    exploreSpeciesLocsSortButton = (TextView) rootView
      .findViewById(R.id.exploreSpeciesLocsSortButton);
    exploreSpeciesLocsCancelButton = (TextView) rootView
      .findViewById(R.id.exploreSpeciesLocsCancelButton);

    bottomSheetToggle.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // The top margin is set to space_lg_75 on every tap, before the state change, so the
        // expanded sheet stops that far below the top of the parent.
        lp.setMargins(
          0,
          (int) getResources().getDimension(
            R.dimen.space_lg_75), 0, 0);
        bottomSheet.setLayoutParams(lp);

        // Any state other than expanded (collapsed, dragging, settling or hidden) leads to
        // expanded; only an already expanded sheet is collapsed.
        int nextState = sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED ? BottomSheetBehavior.STATE_EXPANDED
          : BottomSheetBehavior.STATE_COLLAPSED;

        if (nextState == BottomSheetBehavior.STATE_EXPANDED) {
          sheetBehavior
            .setState(BottomSheetBehavior.STATE_EXPANDED);
        } else if (nextState == BottomSheetBehavior.STATE_COLLAPSED) {
          sheetBehavior
            .setState(BottomSheetBehavior.STATE_COLLAPSED);
          // Only the collapse path hides the keyboard, since the search fields that raise it live
          // inside the sheet.
          imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
      }
    });

    // Both callbacks are empty, so sheet state changes and slides cause no further action here.
    sheetBehavior
      .addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet,
                                   int newState) {

        }

        @Override
        public void onSlide(@NonNull View bottomSheet,
                            float slideOffset) {

        }
      });

    statsView = (NestedScrollView) rootView
      .findViewById(R.id.explore_landing_sheet_stats_view);
    spotsView = (LinearLayout) rootView
      .findViewById(R.id.explore_landing_sheet_hotspot_view);
    speciesView = (LinearLayout) rootView
      .findViewById(R.id.explore_landing_sheet_species_view);
    speciesLocsView = (LinearLayout) rootView
      .findViewById(R.id.explore_landing_sheet_species_locs_view);
    hotspotRecyclerView = (RecyclerView) rootView
      .findViewById(R.id.hotspot_list_recyclerview);
    horizontalHotspotRecyclerView = (RecyclerView) rootView
      .findViewById(R.id.hRecyclerView);
    hRecyclerContainer = (LinearLayout) rootView
      .findViewById(R.id.hRecyclerViewContainer);
    closeHorizontalRecycler = (ImageButton) rootView
      .findViewById(R.id.closeHorizontalRecycler);

    speciesRecyclerView = (RecyclerView) rootView
      .findViewById(R.id.species_list_recyclerview);
    speciesLocsRecyclerView = (RecyclerView) rootView
      .findViewById(R.id.species_locs_list_recyclerview);

    // Each RecyclerView gets its own LinearLayoutManager, since one manager cannot be attached to
    // two lists.
    LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
    hotspotRecyclerView.setLayoutManager(layoutManager);
    hotspotRecyclerView.setItemAnimator(new DefaultItemAnimator());

    LinearLayoutManager sppLayoutManager = new LinearLayoutManager(
      activity);
    speciesRecyclerView.setLayoutManager(sppLayoutManager);
    speciesRecyclerView.setItemAnimator(new DefaultItemAnimator());

    LinearLayoutManager sppLocsLayoutManager = new LinearLayoutManager(
      activity);
    speciesLocsRecyclerView.setLayoutManager(sppLocsLayoutManager);
    speciesLocsRecyclerView.setItemAnimator(new DefaultItemAnimator());

    speciesLocsSearchContainer = (LinearLayout) rootView
      .findViewById(R.id.speciesLocsSearchContainer);

    // Horizontal and not reversed, so position 0 is the leftmost hotspot card.
    hLayoutManager = new LinearLayoutManager(activity,
      LinearLayoutManager.HORIZONTAL, false);
    horizontalHotspotRecyclerView
      .setLayoutManager(hLayoutManager);
    horizontalHotspotRecyclerView
      .addOnScrollListener(new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(
          @NonNull RecyclerView recyclerView,
          int newState) {
          super.onScrollStateChanged(recyclerView,
            newState);

          // Only when scrolling stops is a card chosen, so the map marker changes once per fling
          // rather than on every frame.
          if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // Worked example: if cards 2 and 3 are on screen and card 3 is fully visible, position
            // 3 is used. If no card is fully visible, the first partly visible position plus one
            // is used, e.g. position 2 gives the card at 3.
            int childPos = hLayoutManager
              .findFirstCompletelyVisibleItemPosition();
            if (childPos != RecyclerView.NO_POSITION) {
              addLargerMarkerOnSelect(horizontalHotspotAdapter
                .getItemAtPosition(hLayoutManager
                  .findFirstCompletelyVisibleItemPosition()));
            } else {
              addLargerMarkerOnSelect(horizontalHotspotAdapter
                .getItemAtPosition(hLayoutManager
                  .findFirstVisibleItemPosition()
                  + 1));
            }
          }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView,
                               int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
        }

      });

    // The sort popup receives mainHotspotAdapter as it stands at tap time and applies the chosen
    // order to it.
    exploreHotspotsSortButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ExploreUtils.exploreHotspotSortPopup(activity, v,
          mainHotspotAdapter);
      }
    });

    exploreHotspotCancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The keyboard is hidden with the search field's window token before the search is closed,
        // so it does not stay open over the list.
        imm.hideSoftInputFromWindow(
          hotspotRecyclerSearchView.getWindowToken(), 0);
        closeHotspotRecyclerSearch();
      }
    });

    exploreSpeciesSortButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ExploreUtils.exploreSpeciesSortPopup(activity, v,
          mainSpeciesAdapter);
      }
    });

    exploreSpeciesCancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        imm.hideSoftInputFromWindow(
          speciesRecyclerSearchView.getWindowToken(), 0);
        closeSpeciesRecyclerSearch();
      }
    });

    exploreSpeciesLocsSortButton
      .setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          ExploreUtils.exploreSpeciesLocsSortPopup(activity, v,
            mainSpeciesLocsAdapter);
        }
      });

    exploreSpeciesLocsCancelButton
      .setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          imm.hideSoftInputFromWindow(
            speciesLocsRecyclerSearchView.getWindowToken(),
            0);
          closeSpeciesLocsRecyclerSearch();
        }
      });

    // Listener to call the search method
    hotspotRecyclerSearchView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clicking and touching the three search fields both call handleRecyclerSearchListener
        // with that field's own sort and cancel buttons.
        handleRecyclerSearchListener(hotspotRecyclerSearchView,
          exploreHotspotsSortButton,
          exploreHotspotCancelButton);
      }
    });

    speciesRecyclerSearchView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        handleRecyclerSearchListener(speciesRecyclerSearchView,
          exploreSpeciesSortButton,
          exploreSpeciesCancelButton);
      }

    });

    speciesLocsRecyclerSearchView
      .setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          handleRecyclerSearchListener(
            speciesLocsRecyclerSearchView,
            exploreSpeciesLocsSortButton,
            exploreSpeciesLocsCancelButton);
        }

      });

    hotspotRecyclerSearchView.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the touch continue to the edit text, so it still takes focus,
        // places the cursor and shows the keyboard.
        handleRecyclerSearchListener(hotspotRecyclerSearchView,
          exploreHotspotsSortButton,
          exploreHotspotCancelButton);
        return false;
      }
    });

    speciesRecyclerSearchView.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        handleRecyclerSearchListener(speciesRecyclerSearchView,
          exploreSpeciesSortButton,
          exploreSpeciesCancelButton);
        return false;
      }

    });

    speciesLocsRecyclerSearchView
      .setOnTouchListener(new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          handleRecyclerSearchListener(
            speciesLocsRecyclerSearchView,
            exploreSpeciesLocsSortButton,
            exploreSpeciesLocsCancelButton);
          return false;
        }

      });

    speciesLocsRecyclerView
      .addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(
          @NonNull RecyclerView recyclerView,
          int newState) {
          super.onScrollStateChanged(recyclerView,
            newState);
          // Worked example: with a peek height of 690, 690 < 790 holds, so any scroll state change
          // in the species-locations list, including reaching idle, expands the sheet.
          if (sheetBehavior.getPeekHeight() < (displayMetricValueHeight + 100))
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView,
                               int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
        }

      });

    hotspotRecyclerSearchView
      .setOnKeyPreImeListener(new OnKeyPreImeListener() {
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
          // Only ACTION_DOWN of the back key is handled, so the matching ACTION_UP does not close
          // the search a second time.
          if (event.getAction() == KeyEvent.ACTION_DOWN
            && keyCode == KeyEvent.KEYCODE_BACK) {
            closeHotspotRecyclerSearch();
            // Returning true marks the back press as handled, so it does not also go on to other
            // back handling.
            return true;
          }

          return false;
        }
      });

    speciesRecyclerSearchView
      .setOnKeyListener(new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          // Enter only hides the keyboard; returning false lets the key continue through normal
          // handling.
          if (event.getAction() == KeyEvent.ACTION_DOWN
            && keyCode == KeyEvent.KEYCODE_ENTER) {
            imm.hideSoftInputFromWindow(
              speciesRecyclerSearchView.getWindowToken(), 0);
          }
          return false;
        }

      });

    speciesRecyclerSearchView
      .setOnKeyPreImeListener(new OnKeyPreImeListener() {
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
          if (event.getAction() == KeyEvent.ACTION_DOWN
            && keyCode == KeyEvent.KEYCODE_BACK) {
            closeSpeciesRecyclerSearch();
            return true;
          }

          return false;
        }
      });

    speciesLocsRecyclerSearchView
      .setOnKeyPreImeListener(new OnKeyPreImeListener() {
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
          if (event.getAction() == KeyEvent.ACTION_DOWN
            && keyCode == KeyEvent.KEYCODE_BACK) {
            closeSpeciesLocsRecyclerSearch();
            return true;
          }

          return false;
        }
      });

    speciesLocsRecyclerSearchView
      .setOnKeyListener(new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          if (event.getAction() == KeyEvent.ACTION_DOWN
            && keyCode == KeyEvent.KEYCODE_ENTER) {
            imm.hideSoftInputFromWindow(
              speciesLocsRecyclerSearchView.getWindowToken(),
              0);
          }
          return false;
        }

      });

    deleteFromHotspotEditText.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // The text is cleared before filtering so the adapter rebuilds from an empty query,
        // keeping the current visitStatus and the adapter's own sortFlag.
        hotspotRecyclerSearchView.setText("");
        mainHotspotAdapter.filterByVisitStatus(visitStatus, mainHotspotAdapter.sortFlag);
      }
    });

    deleteFromSpeciesEditText.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        speciesRecyclerSearchView.setText("");
        mainSpeciesAdapter
          .filterList(selectedSpeciesSortOption);
      }
    });

    deleteFromSpeciesLocsEditText
      .setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          speciesLocsRecyclerSearchView.setText("");
          // The species-locations list always returns to option 0, unlike the species list, which
          // returns to selectedSpeciesSortOption.
          mainSpeciesLocsAdapter.filterList(0);
        }
      });

    allHotspotsChip = (LinearLayout) rootView
      .findViewById(R.id.explore_all_hotspot_button);
    visitedHotspotsChip = (LinearLayout) rootView
      .findViewById(R.id.explore_visited_hotspot_button);
    unvisitedHotspotsChip = (LinearLayout) rootView
      .findViewById(R.id.explore_unvisited_hotspot_button);

    allHotspotsCount = (TextView) rootView
      .findViewById(R.id.explore_hotspots_all_count);
    visitedHotspotsCount = (TextView) rootView
      .findViewById(R.id.explore_hotspots_visited_count);
    unvisitedHotspotsCount = (TextView) rootView
      .findViewById(R.id.explore_hotspots_unvisited_count);

    allSpeciesChip = (LinearLayout) rootView
      .findViewById(R.id.explore_all_species_button);
    targetSpeciesChip = (LinearLayout) rootView
      .findViewById(R.id.explore_targets_button);

    allSpeciesCount = (TextView) rootView
      .findViewById(R.id.explore_species_all_count);
    targetSpeciesCount = (TextView) rootView
      .findViewById(R.id.explore_targets_count);

    landingPageAllSpeciesButton = (TextView) rootView
      .findViewById(R.id.explore_1_species);
    landingPageTargetSpeciesButton = (TextView) rootView
      .findViewById(R.id.explore_1_targets);
    landingPageTargetText = (TextView) rootView
      .findViewById(R.id.targetText);

    landingPageAllHotspotsButton = (TextView) rootView
      .findViewById(R.id.explore_1_hotspots);
    landingPageVisitedHotspotsButton = (TextView) rootView
      .findViewById(R.id.explore_1_visited);
    landingPageNotVisitedHotspotsButton = (TextView) rootView
      .findViewById(R.id.explore_1_not_visited);
    // Species search is the default, matching the species icon and hint that the toggle restores
    // when it sets this back to true.
    isSpeciesSearch = true;
    speciesSubHeader = (TextView) rootView
      .findViewById(R.id.speciesSubHeader);
    hotspotSubHeader = (TextView) rootView
      .findViewById(R.id.hotspotSubHeader);

    explorePrimarySearchButton = (LinearLayout) rootView
      .findViewById(R.id.exploreSearchContainer);
    explorePrimarySearchField = (TextView) rootView
      .findViewById(R.id.explore_search_field);
    explorePrimarySearchToggleContainer = (LinearLayout) rootView
      .findViewById(R.id.explore_search_toggle_container);
    speciesSearchIcon = (ImageView) rootView
      .findViewById(R.id.toggle_explore_search_species);
    hotspotSearchIcon = (ImageView) rootView
      .findViewById(R.id.toggle_explore_hotspot_species);

    hotspotSppPBar = (ProgressBar) rootView
      .findViewById(R.id.explore_1_hotspots_pBar);
    visitedSppPBar = (ProgressBar) rootView
      .findViewById(R.id.explore_1_visited_pBar);
    unvisitedSppPBar = (ProgressBar) rootView
      .findViewById(R.id.explore_1_unvisited_pBar);

    exploreMapPBar = (ProgressBar) rootView
      .findViewById(R.id.explore_map_PBar);

    // MULTIPLY tints the indeterminate spinner drawable with the neutral grey; the map's bar uses
    // a different grey.
    hotspotSppPBar
      .getIndeterminateDrawable()
      .setColorFilter(
        getResources().getColor(
          R.color.grey_neutral_2),
        PorterDuff.Mode.MULTIPLY);

    visitedSppPBar
      .getIndeterminateDrawable()
      .setColorFilter(
        getResources().getColor(
          R.color.grey_neutral_2),
        PorterDuff.Mode.MULTIPLY);

    unvisitedSppPBar
      .getIndeterminateDrawable()
      .setColorFilter(
        getResources().getColor(
          R.color.grey_neutral_2),
        PorterDuff.Mode.MULTIPLY);

    exploreMapPBar
      .getIndeterminateDrawable()
      .setColorFilter(
        getResources().getColor(
          R.color.grey_neutral_3),
        PorterDuff.Mode.MULTIPLY);

    speciesSeenPBar = (ProgressBar) rootView
      .findViewById(R.id.explore_1_species_pBar);
    targetsPBar = (ProgressBar) rootView
      .findViewById(R.id.explore_1_targets_pBar);

    speciesSeenPBar
      .getIndeterminateDrawable()
      .setColorFilter(
        getResources().getColor(R.color.grey_neutral_2),
        PorterDuff.Mode.MULTIPLY);
    targetsPBar
      .getIndeterminateDrawable()
      .setColorFilter(
        getResources().getColor(R.color.grey_neutral_2),
        PorterDuff.Mode.MULTIPLY);

    // Initialize the Map View
    Bundle mapViewBundle = null;
    // On first creation there is no saved state and MapView.onCreate receives null; otherwise the
    // map state saved under "MapViewBundleKey" is restored.
    if (savedInstanceState != null)
      mapViewBundle = savedInstanceState
        .getBundle("MapViewBundleKey");
    mapView = (MapView) rootView.findViewById(R.id.exploreMapView);
    // MapView needs its onCreate forwarded before getMapAsync, which later delivers the map to
    // this fragment's onMapReady.
    mapView.onCreate(mapViewBundle);
    mapView.getMapAsync(this);

    targetsText = (TextView) rootView.findViewById(R.id.targetsText);

    newTargetsInfoButton = (ImageView) rootView
      .findViewById(R.id.newTargetsInfoButton);

    newTargetsInfoButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ExploreUtils.showTargetsInfo(activity);
      }
    });

    exploreWebLifeTargetsText = (TextView) rootView
      .findViewById(R.id.exploreWebLifeTargetsText);
    exploreWebYearTargetsText = (TextView) rootView
      .findViewById(R.id.exploreWebYearTargetsText);
    exploreWebMonthTargetsText = (TextView) rootView
      .findViewById(R.id.exploreWebMonthTargetsText);

    // Called only after the target text views above are found.
    setupEmptyContainers();

    explorePrimarySearchToggleContainer
      .setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // The toggle swaps which icon is visible and the hint text, keeping both in step with
          // isSpeciesSearch.
          if (isSpeciesSearch) {
            isSpeciesSearch = false;
            hotspotSearchIcon.setVisibility(View.VISIBLE);
            speciesSearchIcon.setVisibility(View.GONE);
            explorePrimarySearchField
              .setText(activity
                .getString(R.string.search_hotspots_in_this_area));
          } else {
            isSpeciesSearch = true;
            hotspotSearchIcon.setVisibility(View.GONE);
            speciesSearchIcon.setVisibility(View.VISIBLE);
            explorePrimarySearchField
              .setText(activity
                .getString(R.string.search_species_in_this_area));
          }
        }

      });

    landingPageAllHotspotsButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The three landing-page hotspot buttons share this sequence and differ only in the logged
        // event name and the index (0, 1 or 2) passed to setHotspotButtons; the chips below reuse
        // the same indices.
        keepBottomSheetActiveAndHamburgerInactive();
        setBottomSheetView(1);
        Utils.logEvent("Explore_Nearby_Hotspots_All", new Bundle());
        setHotspotButtons(0);
      }
    });

    landingPageVisitedHotspotsButton
      .setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          keepBottomSheetActiveAndHamburgerInactive();
          setBottomSheetView(1);
          Utils.logEvent("Explore_Nearby_Hotspots_Visited", new Bundle());
          setHotspotButtons(1);

        }
      });

    landingPageNotVisitedHotspotsButton
      .setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          keepBottomSheetActiveAndHamburgerInactive();
          setBottomSheetView(1);
          Utils.logEvent("Explore_Nearby_Hotspots_Unvisited", new Bundle());
          setHotspotButtons(2);

        }
      });

    allHotspotsChip.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {

        // The chips call only setHotspotButtons, without switching the sheet page or logging an
        // event.
        setHotspotButtons(0);

      }
    });

    visitedHotspotsChip.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {

        setHotspotButtons(1);

      }
    });

    unvisitedHotspotsChip.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {

        setHotspotButtons(2);

      }
    });

    landingPageAllSpeciesButton
      .setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          // The species buttons switch to page 2 with index 0 or 1 and, unlike the hotspot
          // buttons, log no event.
          keepBottomSheetActiveAndHamburgerInactive();
          setBottomSheetView(2);

          setSpeciesButtons(0);
        }
      });

    landingPageTargetSpeciesButton
      .setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          keepBottomSheetActiveAndHamburgerInactive();
          setBottomSheetView(2);

          setSpeciesButtons(1);
        }
      });


    allSpeciesChip.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        setSpeciesButtons(0);
      }
    });

    targetSpeciesChip.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        setSpeciesButtons(1);
      }
    });

    recenterFab = (ImageView) rootView
      .findViewById(R.id.hotspot_list_map_recenter);

    exploreMainMapLegendContainer = (ImageView) rootView.findViewById(R.id.exploreMainMapLegendFAB);
    exploreMainMapLegendContainer.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showLegend();
      }
    });

    expandFab = (ImageView) rootView
      .findViewById(R.id.hotspot_list_map_expand);
    // Starts with the expand icon, matching the initial showDetails value of true.
    expandFab.setImageResource(R.drawable.lichen_ic_expand);
    expandFab.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each tap swaps the icon, flips showDetails and resizes the map, so the icon always shows
        // the action the next tap will take.
        if (showDetails) {
          expandFab
            .setImageResource(R.drawable.lichen_ic_expand_exit);
          showDetails = false;
          changeMapDimension(true);
        } else {
          expandFab
            .setImageResource(R.drawable.lichen_ic_expand);
          showDetails = true;
          changeMapDimension(false);
        }
      }
    });

    mapLayerToggle = (ImageView) rootView
      .findViewById(R.id.hotspot_list_map_toggle);
    mapLayerToggle.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Terrain switches to hybrid; any other type, including the default normal map, switches
        // to terrain. This reads gmap, which is only set once the map is ready.
        if (gmap.getMapType() == GoogleMap.MAP_TYPE_TERRAIN)
          gmap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        else
          gmap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
      }
    });

    closeHorizontalRecycler.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        closeCards();
      }
    });

    noSpeciesLocsResultsFound_B.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        ((ExploreActivityV2) getActivity()).openRightDrawer();

      }
    });

    exploreWebLifeTargetsContainer = (LinearLayout) rootView.findViewById(R.id.exploreWebLifeTargetsContainer);
    exploreWebYearTargetsContainer = (LinearLayout) rootView.findViewById(R.id.exploreWebYearTargetsContainer);
    exploreWebMonthTargetsContainer = (LinearLayout) rootView.findViewById(R.id.exploreWebMonthTargetsContainer);

    exploreWebLifeTargetsContainer.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The three target containers pass "life", "year" or "month" to openTargetsUrl.
        openTargetsUrl("life");
      }
    });

    exploreWebYearTargetsContainer.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openTargetsUrl("year");
      }
    });

    exploreWebMonthTargetsContainer.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openTargetsUrl("month");
      }
    });

    needsAlertContainer = (LinearLayout) rootView.findViewById(R.id.needsContent);
    rareBirdsAlertsContainer = (LinearLayout) rootView.findViewById(R.id.rbaContent);
    top100Container = (LinearLayout) rootView.findViewById(R.id.top100Content);

    // Called last, after every container it could need has been found.
    handleBlueBubbles();

    // The framework attaches the returned view to the container, since inflate was called with
    // attachToRoot false.
    return rootView;
  }

/*
 * Drives an explore screen made of a Google map and a bottom sheet that switches between four
 * panels: stats, a hotspot list, a species list and a species-locations list. grabServerData
 * resets the panels and starts loading for a location, and setBottomSheetView picks the visible
 * panel, redraws hotspot markers and updates the host activity's title and info menu. Each of the
 * three list search fields gets a TextWatcher that filters its adapter as the user types and shows
 * a no-results message, while the matching close method clears the field and restores the
 * adapter's filter. Panel number, visit-status filter and species option are kept in fields shared
 * across these methods, and every method casts the host activity to ExploreActivityV2, so the
 * fragment must be attached to that activity and its views, adapters, sheet behavior and input
 * manager must be bound first.
 */
/**
 * Implements the Maps SDK initialization and map-ready callbacks; gmap is null-checked in
 * recenterMap but dereferenced directly elsewhere, so most map work assumes the map is already
 * ready.
 */
    /**
     * Builds a fresh dialog on every call, fills it with legendString, and lets it be dismissed by
     * touching outside or pressing back. The show call is skipped when the activity is finishing,
     * because showing a window for a finishing activity can fail.
     */
    private void showLegend() {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(activity);
        View sheetView = getActivity().getLayoutInflater().inflate(R.layout.explore_map_legend, null);
        exploreMainMapLegend = sheetView.findViewById(R.id.mapLegendText);
        exploreMainMapLegend.setText(legendString);
        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.setCanceledOnTouchOutside(true);
        mBottomSheetDialog.setCancelable(true);
        if (!activity.isFinishing()) {
            mBottomSheetDialog.show();
        }
    }

    /**
     * Turns a search field into editing mode by showing its cursor and swapping the search view
     * for the cancel view. The sheet is expanded only for a small peek height: with
     * displayMetricValueHeight 600, a peek of 650 is below 700 and expands it, while a peek of 800
     * leaves the sheet unchanged.
     */
    private void handleRecyclerSearchListener(CustomEditText customEditText, TextView searchImage, TextView cancelImage) {
        customEditText.setCursorVisible(true);
        searchImage.setVisibility(View.GONE);
        cancelImage.setVisibility(View.VISIBLE);
        if (sheetBehavior.getPeekHeight() < displayMetricValueHeight + 100) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Tells the host activity that a bottom-sheet list is open, both by its action bar icon flag
     * and by the inBottomSheetListView field it reads elsewhere.
     */
    private void keepBottomSheetActiveAndHamburgerInactive() {
        ((ExploreActivityV2) getActivity()).setActionBarIcon(true);
        ((ExploreActivityV2) getActivity()).inBottomSheetListView = true;
    }

    /**
     * Resets the screen and loads data for preferredLoc. Spinners and empty containers are set up
     * before loading, and the primary search button is disabled here so a list cannot be opened
     * mid-load. requireActivity throws IllegalStateException if the fragment is not attached.
     */
    public void grabServerData(Location preferredLoc, boolean shouldRecenterMap) {
        initiateSpinners();
        explorePrimarySearchButton.setEnabled(false);
        setupEmptyContainers();
        this.preferredLoc = preferredLoc;
        this.deviceLoc = ((ExploreActivityV2) Objects.requireNonNull(requireActivity())).getActivityLocation();
        updateRadiusAndDays();
        clearAndDecorateMap();
        // The stored preferredLoc and the host's inRegion flag decide which region is requested;
        // shouldRecenterMap is passed through unchanged.
        getRegion(this.preferredLoc, ((ExploreActivityV2) getActivity()).inRegion, shouldRecenterMap);
    }

    /**
     * Storing the index in sortFlag makes later visit-status filters reuse the same sort, since
     * they pass sortFlag back in.
     */
    public void sortHotspotRecycler(int index) {
        mainHotspotAdapter.sortFlag = index;
        mainHotspotAdapter.sort(index);
    }

    private void openHotspotInDrawerSearch() {
        // Each call registers another watcher on the field, so this is expected to run once per
        // view setup.
        hotspotRecyclerSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence query, int start, int before, int count) {
                // A non-empty query filters by text and shows the message only when nothing
                // matches; an empty query clears the message and goes back to the visit-status
                // filter with the current sort.
                if (query.toString().length()>0) {
                    mainHotspotAdapter.filterData(query.toString());
                    int hotspotListCount = mainHotspotAdapter.getItemCount();
                    if (hotspotListCount == 0) { noHotspotResultsFound.setText(activity.getString(R.string.no_location_search_message)); }
                    else { noHotspotResultsFound.setText(""); }
                }
                else {
                    noHotspotResultsFound.setText("");
                    // If the call with sortFlag throws NullPointerException, it is retried with
                    // sort flag 1.
                    try {
                        mainHotspotAdapter.filterByVisitStatus(visitStatus, mainHotspotAdapter.sortFlag);
                    } catch (NullPointerException nullPointerException) {
                        mainHotspotAdapter.filterByVisitStatus(visitStatus, 1);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while the field holds text.
                if (s.toString().length()>0) { deleteFromHotspotEditText.setVisibility(View.VISIBLE); }
                else { deleteFromHotspotEditText.setVisibility(View.GONE); }
            }
        });
    }

    /**
     * Opens the species list (panel 2) or the hotspot list (panel 1), focuses its search field and
     * asks for the keyboard. The chips are reset to "all" (0) each time, which also refilters the
     * chosen adapter.
     */
    private void openPrimarySearchButton() {
        explorePrimarySearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSpeciesSearch) {
                    keepBottomSheetActiveAndHamburgerInactive();
                    setBottomSheetView(2);
                    speciesRecyclerSearchView.requestFocus();
                    imm.showSoftInput(speciesRecyclerSearchView, InputMethodManager.SHOW_IMPLICIT);
                    setSpeciesButtons(0);
                }
                else {
                    keepBottomSheetActiveAndHamburgerInactive();
                    setBottomSheetView(1);
                    hotspotRecyclerSearchView.requestFocus();
                    imm.showSoftInput(hotspotRecyclerSearchView, InputMethodManager.SHOW_IMPLICIT);
                    setHotspotButtons(0);
                }
            }
        });
    }

    private void openSpeciesInDrawerSearch() {
        speciesRecyclerSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence query, int start, int before, int count) {
                // Same pattern as the hotspot watcher, but an empty query restores the adapter's
                // own sortOption instead of a visit filter.
                if (query.toString().length()>0) {
                    mainSpeciesAdapter.filterData(query.toString());
                    int speciesListCount = mainSpeciesAdapter.getItemCount();
                    if (speciesListCount == 0) { noSpeciesResultsFound.setText(activity.getString(R.string.no_species_match_search)); }
                    else { noSpeciesResultsFound.setText(""); }
                }
                else {
                    noSpeciesResultsFound.setText("");
                    try {
                        // If sorting by the stored option throws NullPointerException, sort option
                        // 0 is used instead.
                        mainSpeciesAdapter.sortBySortOption(mainSpeciesAdapter.sortOption);
                    } catch (NullPointerException nullPointerException) {
                        mainSpeciesAdapter.sortBySortOption(0);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length()>0) { deleteFromSpeciesEditText.setVisibility(View.VISIBLE); }
                else { deleteFromSpeciesEditText.setVisibility(View.GONE); }
            }
        });
    }

    private void openSpeciesLocsInDrawerSearch() {
        speciesLocsRecyclerSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence query, int start, int before, int count) {
                // No match shows a two-line message split across the two TextViews; any match or
                // an empty query clears both lines.
                if (query.toString().length()>0) {
                    mainSpeciesLocsAdapter.filterData(query.toString());
                    int speciesListCount = mainSpeciesLocsAdapter.getItemCount();
                    if (speciesListCount == 0) {
                        noSpeciesLocsResultsFound_A.setText(R.string.no_species_message_one);
                        noSpeciesLocsResultsFound_B.setText(R.string.no_species_message_two);
                    }
                    else {
                        noSpeciesLocsResultsFound_A.setText("");
                        noSpeciesLocsResultsFound_B.setText("");
                    }
                }
                else {
                    noSpeciesLocsResultsFound_A.setText("");
                    noSpeciesLocsResultsFound_B.setText("");
                    try {
                        // If sorting by sortFlag throws NullPointerException, flag 0 is used
                        // instead.
                        mainSpeciesLocsAdapter.sort(mainSpeciesLocsAdapter.sortFlag);
                    } catch (NullPointerException nullPointerException) {
                        mainSpeciesLocsAdapter.sort(0);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length()>0) { deleteFromSpeciesLocsEditText.setVisibility(View.VISIBLE); }
                else { deleteFromSpeciesLocsEditText.setVisibility(View.GONE); }
            }
        });
    }

    /**
     * Leaves hotspot search mode: the keyboard is hidden using the field's window token, the
     * cancel view gives way to the sort button, and the text, focus and cursor are cleared.
     * Emptying the text also fires the watcher's empty branch; the filter is then applied again
     * here with the current visitStatus and sortFlag, and a NullPointerException is only printed.
     */
    public void closeHotspotRecyclerSearch() {
        imm.hideSoftInputFromWindow(hotspotRecyclerSearchView.getWindowToken(),0);
        exploreHotspotCancelButton.setVisibility(View.GONE);
        exploreHotspotsSortButton.setVisibility(View.VISIBLE);
        hotspotRecyclerSearchView.setText("");
        hotspotRecyclerSearchView.clearFocus();
        hotspotRecyclerSearchView.setCursorVisible(false);
        noHotspotResultsFound.setText("");
        try {
            mainHotspotAdapter.filterByVisitStatus(visitStatus,mainHotspotAdapter.sortFlag);
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
        }
    }

    /**
     * Clears species search mode and reapplies filter option 0 whatever selectedSpeciesSortOption
     * holds; the chip selection is not changed here.
     */
    public void closeSpeciesRecyclerSearch() {
        imm.hideSoftInputFromWindow(speciesRecyclerSearchView.getWindowToken(),0);
        exploreSpeciesCancelButton.setVisibility(View.GONE);
        exploreSpeciesSortButton.setVisibility(View.VISIBLE);
        speciesRecyclerSearchView.setText("");
        speciesRecyclerSearchView.clearFocus();
        speciesRecyclerSearchView.setCursorVisible(false);
        try {
            mainSpeciesAdapter.filterList(0);
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
        }
    }

    /**
     * Clears species-location search mode and reapplies filter 0 to that adapter; a
     * NullPointerException is only printed.
     */
    public void closeSpeciesLocsRecyclerSearch() {
        imm.hideSoftInputFromWindow(speciesLocsRecyclerSearchView.getWindowToken(),0);
        exploreSpeciesLocsCancelButton.setVisibility(View.GONE);
        exploreSpeciesLocsSortButton.setVisibility(View.VISIBLE);
        speciesLocsRecyclerSearchView.setText("");
        speciesLocsRecyclerSearchView.clearFocus();
        speciesLocsRecyclerSearchView.setCursorVisible(false);
        try {
            mainSpeciesLocsAdapter.filterList(0);
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
        }
    }

    /**
     * Selects exactly one hotspot chip, stores the matching visitStatus and refilters with the
     * current sortFlag. Any id other than 0, 1 or 2 changes nothing.
     */
    private void setHotspotButtons(int buttonId) {
        switch (buttonId) {
            case 1: {
                allHotspotsChip.setSelected(false);
                visitedHotspotsChip.setSelected(true);
                unvisitedHotspotsChip.setSelected(false);
                visitStatus = 1;
                mainHotspotAdapter.filterByVisitStatus(buttonId, mainHotspotAdapter.sortFlag);
                return;
            }
            case 2:{
                allHotspotsChip.setSelected(false);
                visitedHotspotsChip.setSelected(false);
                unvisitedHotspotsChip.setSelected(true);
                visitStatus = 2;
                mainHotspotAdapter.filterByVisitStatus(buttonId, mainHotspotAdapter.sortFlag);
                return;
            }
            case 0:{
                allHotspotsChip.setSelected(true);
                visitedHotspotsChip.setSelected(false);
                unvisitedHotspotsChip.setSelected(false);
                visitStatus = 0;
                mainHotspotAdapter.filterByVisitStatus(buttonId, mainHotspotAdapter.sortFlag);
            }
        }
    }

    /**
     * Selects one species chip and stores the option in both option fields. For an id other than 0
     * or 1 no chip changes, but filterList still runs with the previous selectedSpeciesSortOption.
     */
    private void setSpeciesButtons(int buttonId) {
        switch (buttonId) {
            case 1: {
                allSpeciesChip.setSelected(false);
                targetSpeciesChip.setSelected(true);
                selectedSpeciesSortOption = 1;
                selectedSpeciesFilterOption = 1;
                break;
            }
            case 0: {
                allSpeciesChip.setSelected(true);
                targetSpeciesChip.setSelected(false);
                selectedSpeciesSortOption = 0;
                selectedSpeciesFilterOption = 0;
                break;
            }
        }
        mainSpeciesAdapter.filterList(selectedSpeciesSortOption);
    }

    /**
     * Switches the bottom sheet panel. Positions 0, 1 and 2 clear the map and replot hotspots, so
     * gmap must be ready for them; the stats and species-location panels collapse the sheet, while
     * the two lists expand it. Example: position 2 shows the species panel, sets sheetNumber 2,
     * titles it species_observed, expands the sheet and hides the info menu. Positions -1 and 3
     * take the same steps, and any other value does nothing.
     */
    public void setBottomSheetView(int viewPosition) {
        boolean inRegion = ((ExploreActivityV2) getActivity()).inRegion;
        // The hotspot title depends on whether the host is exploring a region or the area nearby.
        String hotspotMessage = inRegion ? activity.getString(R.string.explore_a_region) : activity.getString(R.string.explore_nearby);

        switch (viewPosition) {
            case -1: {
                sheetNumber = 3;
                showSpeciesLocs();
                showingHotspots = false;
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                ((ExploreActivityV2) getActivity()).toggleInfoMenu(true, "explore_species");
                break;
            }
            case 0: {
                showStats();
                sheetNumber = 0;
                // Clearing first removes every marker, including any species-location markers, so
                // the replot leaves hotspots only.
                gmap.clear();
                plotHotspots();
                showingHotspots = true;
                ((ExploreActivityV2) getActivity()).setExploreTitle(hotspotMessage, false, 0);
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                ((ExploreActivityV2) getActivity()).toggleInfoMenu(true, "explore_hotspot");
                break;
            }
            case 1: {
                showSpots();
                sheetNumber = 1;
                gmap.clear();
                plotHotspots();
                showingHotspots = true;
                ((ExploreActivityV2) getActivity()).setExploreTitle(hotspotMessage, false, 0);
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                ((ExploreActivityV2) getActivity()).toggleInfoMenu(true, "explore_hotspot");
                break;
            }
            case 2: {
                showSpecies();
                sheetNumber = 2;
                gmap.clear();
                plotHotspots();
                showingHotspots = true;
                ((ExploreActivityV2) getActivity()).setExploreTitle(activity.getString(R.string.species_observed), false,0);
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                ((ExploreActivityV2) getActivity()).toggleInfoMenu(false, "explore_species");
                break;
            }
            case 3: {
                sheetNumber = 3;
                showSpeciesLocs();
                showingHotspots = false;
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                ((ExploreActivityV2) getActivity()).toggleInfoMenu(true, "explore_species");
                break;
            }
        }
    }

    /**
     * The four show methods keep exactly one of the four panels visible; the legend button is
     * hidden only for the species-locations panel.
     */
    private void showStats() {
        statsView.setVisibility(View.VISIBLE);
        spotsView.setVisibility(View.GONE);
        speciesView.setVisibility(View.GONE);
        speciesLocsView.setVisibility(View.GONE);
        exploreMainMapLegendContainer.setVisibility(View.VISIBLE);
    }

    private void showSpots() {
        statsView.setVisibility(View.GONE);
        spotsView.setVisibility(View.VISIBLE);
        speciesView.setVisibility(View.GONE);
        speciesLocsView.setVisibility(View.GONE);
        exploreMainMapLegendContainer.setVisibility(View.VISIBLE);
    }

    private void showSpecies() {
        statsView.setVisibility(View.GONE);
        spotsView.setVisibility(View.GONE);
        speciesView.setVisibility(View.VISIBLE);
        speciesLocsView.setVisibility(View.GONE);
        exploreMainMapLegendContainer.setVisibility(View.VISIBLE);
    }

    private void showSpeciesLocs() {
        statsView.setVisibility(View.GONE);
        spotsView.setVisibility(View.GONE);
        speciesView.setVisibility(View.GONE);
        speciesLocsView.setVisibility(View.VISIBLE);
        exploreMainMapLegendContainer.setVisibility(View.GONE);
    }

    /**
     * If deviceLoc is null, reading its coordinates throws NullPointerException and a short
     * generic error toast is shown instead of moving the map.
     */
    private void recenterOnDeviceLocation() {
        try {
            LatLng reCenter = new LatLng(deviceLoc.getLatitude(), deviceLoc.getLongitude());
            recenterMap(reCenter);
        } catch (NullPointerException nullPointerException) {
            Toast.makeText(activity,activity.getString(R.string.generic_download_error),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * recenterMap animates the map to the center point passed to it,
     * keeping the current zoom level.
     */
    private void recenterMap(LatLng center) {
        if (gmap != null) {
            try {
                // Without location permission this throws SecurityException; it is printed and the
                // camera still moves.
                gmap.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            // Reusing the current zoom means only the camera's position changes.
            float zoom = gmap.getCameraPosition().zoom;
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(center, zoom);
            gmap.animateCamera(cu);
        }
    }

    /**
     * Returns a point whose use as the camera target puts center in the middle of the map area
     * above the sheet, at the current projection. Example: map at y 0 with height 1000 and sheet
     * at y 600 give an offset of 300; a center at screen y 500 becomes 500 + 500 - 300 = 700.
     * Moving the camera there shifts content up by 200, so center lands at y 300, the middle of
     * the visible 0 to 600 band.
     */
    private LatLng getOffsetLatLng(LatLng center) {
        Projection projection = gmap.getProjection();
        Point centerPoint = projection.toScreenLocation(center);
        int bottomSheetOffset = (int) ((bottomSheet.getY()-mapView.getY())/2); // takes bottom sheet y pos, mapview start y pos, and divides it by 2 to generate offset
        centerPoint.y = centerPoint.y + mapView.getHeight()/2 - bottomSheetOffset;
        LatLng offsetLatLng = projection.fromScreenLocation(centerPoint);
        return offsetLatLng;
    }

    /**
     * Targeting a point 150 px below center leaves center drawn 150 px above the map's middle
     * after the animation, at the current zoom.
     */
    private void recenterMapWithOffset(LatLng center) {
        // The projection is read from gmap before the null check below, so gmap must already be
        // set when this is called.
        Projection projection = gmap.getProjection();
        Point centerPoint = projection.toScreenLocation(center);
        centerPoint.y = centerPoint.y + 150; // shifts the center point 150 px down the screen
        LatLng offsetLatLng = projection.fromScreenLocation(centerPoint);
        if (gmap != null) {
            try {
                gmap.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            float zoom = gmap.getCameraPosition().zoom;
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(offsetLatLng, zoom);
            gmap.animateCamera(cu);
        }
    }

/*
 * Runs two full-screen search dialogs for the explore screen: one over nearby hotspots and one
 * over species seen in the current area. Each dialog inflates its layout, forces the soft keyboard
 * open, builds a header from radius, days and the host activity's region subtitle, and filters its
 * list on every keystroke. When a filter matches nothing, a widen control appears that searches
 * the whole hotspot database, opens the host's right drawer, or opens a web map. Hotspot search
 * keeps parallel name and id lists plus copies so that filtering can be undone, and species search
 * keeps its dialog in a field so closePrimaryDialog can dismiss it from outside.
 */
    /**
     * Each entry must contain "||", or indexOf returns -1 and substring throws. Sorting the whole
     * "name||id" strings orders the list by name, and equal names are then ordered by id.
     */
    private void newSearchHotspotsDialog(ArrayList<String> searchHotspotStringsAndIds) {
        Utils.logEvent("Explore_Nearby_Hotspots_Search", new Bundle());
        Collections.sort(searchHotspotStringsAndIds);
        List<String> searchHotspotStrings = new ArrayList<>();
        List<String> searchHotspotIds = new ArrayList<>();
        int findDual = 0;
        String temp;
        // each entry is "name||id"
        for (String m : searchHotspotStringsAndIds) {
            // Splits at the first "||" only, so "Lake Park||L123" gives the name "Lake Park" and
            // the id "L123".
            findDual = m.indexOf("||");
            temp = m.substring(0, findDual);
            searchHotspotStrings.add(temp);
            temp = m.substring(findDual + 2);
            searchHotspotIds.add(temp);
        }
        instance.searchHotspotStrings = searchHotspotStrings;
        instance.searchHotspotIds = searchHotspotIds;
        // The copies are separate lists, so clearing the working lists in
        // resetHotspotSearchStringContainers leaves the originals intact.
        searchHotspotStringsCopy = new ArrayList<>();
        searchHotspotStringsCopy.addAll(searchHotspotStrings);
        searchHotspotIdsCopy = new ArrayList<>();
        searchHotspotIdsCopy.addAll(searchHotspotIds);
        // Cached in a field because the listeners below use it later to hide the keyboard.
        // SHOW_FORCED opens the keyboard at once, so the user can type straight into the focused
        // search box.
        imm = (InputMethodManager) (activity.getSystemService(activity.INPUT_METHOD_SERVICE));

        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // A light theme with no title gives a plain full-screen dialog. It is final so the inner
        // listeners can dismiss it.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View f = getLayoutInflater().inflate(R.layout.explore_hotspot_search_fragment, null);
        lv = (ListView) f.findViewById(R.id.list_view);
        inputHotspotSearch = f.findViewById(R.id.inputSearch);

        inputHotspotSearch.requestFocus();
        inputHotspotSearch.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Acting only on ACTION_DOWN makes one press of Back act once. Returning false
                // lets the event carry on, and the lists are restored before dismissing so the
                // next search starts from the originals.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    imm.hideSoftInputFromWindow(closeHotspotSearch.getWindowToken(), 0);
                    resetHotspotSearchStringContainers();
                    dialog.dismiss();
                }
                return false;
            }
        });
        closeHotspotSearch = (ImageView) f.findViewById(R.id.explore_search_close);
        ImageView searchBackArrow = (ImageView) f.findViewById(R.id.exploreSearchBackArrow);
        TextView optionsBar = (TextView) f.findViewById(R.id.exploreSearchOptionsBar);
        boolean isRegionInMiles = Utils.isDistanceUnitMiles(activity);
        // The unit label follows the user's distance setting and is only shown in radius mode.
        String regionUnitMiorKm = isRegionInMiles ? activity.getString(R.string.mi_miles_lowercase) :
                activity.getString(R.string.km_kilometers_lowercase);
        boolean inRegion = ((ExploreActivityV2) getActivity()).inRegion;
        String modifiedOptionsBarString;
        // Region mode leaves out the radius. With days = 7 the header is the last string, " 7" and
        // the plural days string, then two spaces and the region subtitle, all in upper case. With
        // days = 1 the number is dropped and the singular day string is used.
        if (inRegion) {
            modifiedOptionsBarString = String.format("%s%s %s  %s",
                    activity.getString(R.string.last),
                    days > 1 ? (" " + String.valueOf(days)) : "",
                    days > 1 ? activity.getString(R.string.days) : activity.getString(R.string.day),
                    ((ExploreActivityV2) getActivity()).mCustomSubTitleRegion).toUpperCase();
        } else {
            // Radius mode adds a radius group in front. For example, radius 25 in miles gives
            // "25", the mi label and the radius label, then two spaces, then the same days group
            // and subtitle as in region mode.
            modifiedOptionsBarString = String.format("%d %s %s  %s%s %s  %s",
                    radius, regionUnitMiorKm, activity.getString(R.string.radius),
                    activity.getString(R.string.last),
                    days > 1 ? (" " + String.valueOf(days)) : "",
                    days > 1 ? activity.getString(R.string.days) : activity.getString(R.string.day),
                    ((ExploreActivityV2) getActivity()).mCustomSubTitleRegion).toUpperCase();
        }
        optionsBar.setText(modifiedOptionsBarString);
        widenHotspotSearch = (TextView) f.findViewById(R.id.exploreWidenSearch);
        // Reset here because the species dialog shares this flag.
        notInRadius = false;
        newAdapter = new ExploreStringAdapter(activity, instance.searchHotspotStrings);
        lv.setAdapter(newAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Maps the clicked text back to its id by looking it up in a name list. With
                // duplicate names, indexOf returns the first match, so both rows open the first
                // hotspot's id.
                String searchText = String.valueOf(parent.getItemAtPosition(position));
                int searchPos;
                // When no filter match exists the working lists are searched, because
                // searchEntireHotspotDB may have filled them. Otherwise the copies are searched,
                // since they still hold the original order.
                if (notInRadius) {
                    searchPos = instance.searchHotspotStrings.indexOf(searchText);
                } else {
                    searchPos = instance.searchHotspotStringsCopy.indexOf(searchText);
                }
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                if (notInRadius) {
                    // Passes -1d and the current notInRadius value along with the chosen id, then
                    // restores the lists before closing.
                    startHotspotsDetailFragment(instance.searchHotspotIds.get(searchPos), -1d, notInRadius);
                } else {
                    startHotspotsDetailFragment(instance.searchHotspotIdsCopy.get(searchPos), -1d, notInRadius);
                }
                resetHotspotSearchStringContainers();
                dialog.dismiss();
            }
        });
        // Clearing the text calls onTextChanged with an empty filter. The lists are then restored,
        // and a fresh adapter over them replaces any widened results.
        closeHotspotSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lv.setVisibility(View.VISIBLE);
                widenHotspotSearch.setVisibility(View.GONE);

                inputHotspotSearch.setText("");
                resetHotspotSearchStringContainers();
                newAdapter = new ExploreStringAdapter(activity, instance.searchHotspotStrings);
                lv.setAdapter(newAdapter);
                notInRadius = false;
            }
        });
        inputHotspotSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Filters on every change. An empty result hides the list, shows the widen control
                // and marks notInRadius, and any match reverses all three.
                newAdapter.filterData(cs.toString());
                if (newAdapter.getCount() == 0) {
                    lv.setVisibility(View.GONE);
                    widenHotspotSearch.setVisibility(View.VISIBLE);
                    notInRadius = true;
                } else {
                    lv.setVisibility(View.VISIBLE);
                    widenHotspotSearch.setVisibility(View.GONE);
                    notInRadius = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                int textLength = text.length();
                // The clear icon shows only while there is text. INVISIBLE keeps its layout space,
                // so the search box does not shift.
                if (textLength > 0) {
                    closeHotspotSearch.setVisibility(View.VISIBLE);
                } else {
                    closeHotspotSearch.setVisibility(View.INVISIBLE);
                }
            }
        });

        widenHotspotSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the whole current query, not only the last change, to the database search.
                searchEntireHotspotDB(inputHotspotSearch.getText().toString());
            }
        });

        searchBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imm.hideSoftInputFromWindow(closeHotspotSearch.getWindowToken(), 0);
                resetHotspotSearchStringContainers();
                dialog.dismiss();
            }
        });
        // Content is set only after every listener is attached, so show displays a fully wired
        // view.
        dialog.setContentView(f);
        dialog.show();
    }

    /**
     * The dialog lives in primarySearchDialog rather than a local, so closePrimaryDialog and the
     * listeners can reach it.
     */
    private void newSearchSpeciesDialog(TreeMap<String, LocalisedSpeciesDataObject> species) {
        Utils.logEvent("Explore_Nearby_Species_Search", new Bundle());
        imm = (InputMethodManager) (activity.getSystemService(activity.INPUT_METHOD_SERVICE));

        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        primarySearchDialog = new Dialog(activity, android.R.style.Theme_Light);
        primarySearchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View f = getLayoutInflater().inflate(R.layout.explore_species_search_fragment, null);

        final RecyclerView recyclerView = (RecyclerView) f.findViewById(R.id.list_view);
        // A RecyclerView lays out no rows until it has a layout manager.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        inputSpeciesSearch = f.findViewById(R.id.inputSearch);

        inputSpeciesSearch.requestFocus();
        inputSpeciesSearch.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Unlike hotspot search, nothing needs restoring here, because every reset
                // rebuilds the adapter from thisData.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    imm.hideSoftInputFromWindow(closeSpeciesSearch.getWindowToken(), 0);
                    primarySearchDialog.dismiss();
                }
                return false;
            }
        });
        closeSpeciesSearch = (ImageView) f.findViewById(R.id.explore_search_close);
        ImageView searchBackArrow = (ImageView) f.findViewById(R.id.exploreSearchBackArrow);
        TextView optionsBar = (TextView) f.findViewById(R.id.exploreSearchOptionsBar);
        boolean isRegionInMiles = Utils.isDistanceUnitMiles(activity);
        String regionUnitMiorKm = isRegionInMiles ? activity.getString(R.string.mi_miles_lowercase) :
                activity.getString(R.string.km_kilometers_lowercase);
        boolean inRegion = ((ExploreActivityV2) getActivity()).inRegion;
        String modifiedOptionsBarString;
        if (inRegion) {
            modifiedOptionsBarString = String.format("%s%s %s  %s",
                    activity.getString(R.string.last),
                    days > 1 ? (" " + String.valueOf(days)) : "",
                    days > 1 ? activity.getString(R.string.days) : activity.getString(R.string.day),
                    ((ExploreActivityV2) getActivity()).mCustomSubTitleRegion).toUpperCase();
        } else {
            modifiedOptionsBarString = String.format("%d %s %s  %s%s %s  %s",
                    radius, regionUnitMiorKm, activity.getString(R.string.radius),
                    activity.getString(R.string.last),
                    days > 1 ? (" " + String.valueOf(days)) : "",
                    days > 1 ? activity.getString(R.string.days) : activity.getString(R.string.day),
                    ((ExploreActivityV2) getActivity()).mCustomSubTitleRegion).toUpperCase();
        }
        optionsBar.setText(modifiedOptionsBarString);
        widenSpeciesSearch = (TextView) f.findViewById(R.id.exploreWidenSearch);
        widenSpeciesSearchToWeb = (LinearLayout) f.findViewById(R.id.exploreWidenSearchToWeb);
        notInRadius = false;
        // Values come out in the TreeMap's key order. This snapshot is captured by the listeners
        // below, so every reset rebuilds the unfiltered list from the same data.
        ArrayList<LocalisedSpeciesDataObject> thisData = new ArrayList<>();
        thisData.addAll(species.values());
        // The 0 and true arguments are passed as they stand. The same argument list is repeated in
        // both reset handlers, so any change must be made in all three places.
        speciesNewAdapter = new ExploreAreaSpeciesListAdapterRecycler(this,
                activity, thisData, radius, days, 0, preferredLoc,
                ((ExploreActivityV2) getActivity()).inRegion, speciesAndBucketPairings, true,
                deviceLoc);
        recyclerView.setAdapter(speciesNewAdapter);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(activity));
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                primarySearchDialog.dismiss();
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        // Resets by building a new adapter instead of clearing the filter on the old one, and
        // passes the shared instance as owner.
        closeSpeciesSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.setVisibility(View.VISIBLE);
                widenSpeciesSearch.setVisibility(View.GONE);
                widenSpeciesSearchToWeb.setVisibility(View.GONE);

                inputSpeciesSearch.setText("");
                speciesNewAdapter = new ExploreAreaSpeciesListAdapterRecycler(instance,
                        activity, thisData, radius, days, 0, preferredLoc,
                        ((ExploreActivityV2) getActivity()).inRegion, speciesAndBucketPairings, true,
                        deviceLoc);
                recyclerView.setAdapter(speciesNewAdapter);
                recyclerView.addItemDecoration(new SimpleDividerItemDecoration(activity));
                notInRadius = false;
            }
        });
        inputSpeciesSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                speciesNewAdapter.filterData(cs.toString());
                // Picks which widen control to show when nothing matches. Outside a region, both
                // days and radius must be at least 30 to offer the web map: radius 50 with days 14
                // offers the drawer, while radius 30 with days 30 offers the web. Inside a region
                // only days decides, so days 29 offers the drawer and days 30 offers the web.
                if (speciesNewAdapter.getItemCount() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    if (!((ExploreActivityV2) getActivity()).inRegion) {
                        if (days >= 30 && radius >= 30) {
                            widenSpeciesSearch.setVisibility(View.GONE);
                            widenSpeciesSearchToWeb.setVisibility(View.VISIBLE);
                        } else {
                            widenSpeciesSearch.setVisibility(View.VISIBLE);
                            widenSpeciesSearchToWeb.setVisibility(View.GONE);
                        }
                    } else if (days < 30) {
                        widenSpeciesSearch.setVisibility(View.VISIBLE);
                        widenSpeciesSearchToWeb.setVisibility(View.GONE);
                    } else {
                        widenSpeciesSearch.setVisibility(View.GONE);
                        widenSpeciesSearchToWeb.setVisibility(View.VISIBLE);
                    }
                    notInRadius = true;
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    widenSpeciesSearch.setVisibility(View.GONE);
                    widenSpeciesSearchToWeb.setVisibility(View.GONE);
                    notInRadius = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                int textLength = text.length();
                if (textLength > 0) {
                    closeSpeciesSearch.setVisibility(View.VISIBLE);
                } else {
                    closeSpeciesSearch.setVisibility(View.INVISIBLE);
                }
            }
        });

        widenSpeciesSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard before opening the host's right drawer, then closes the
                // search.
                imm.hideSoftInputFromWindow(closeSpeciesSearch.getWindowToken(), 0);
                ((ExploreActivityV2) getActivity()).openRightDrawer();
                primarySearchDialog.dismiss();
            }
        });

        widenSpeciesSearchToWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the dialog exactly as the close icon does, so the list is unfiltered if
                // the user returns after the web page.
                recyclerView.setVisibility(View.VISIBLE);
                widenSpeciesSearch.setVisibility(View.GONE);
                widenSpeciesSearchToWeb.setVisibility(View.GONE);

                inputSpeciesSearch.setText("");
                speciesNewAdapter = new ExploreAreaSpeciesListAdapterRecycler(instance,
                        activity, thisData, radius, days, 0, preferredLoc,
                        ((ExploreActivityV2) getActivity()).inRegion, speciesAndBucketPairings, true,
                        deviceLoc);
                recyclerView.setAdapter(speciesNewAdapter);
                recyclerView.addItemDecoration(new SimpleDividerItemDecoration(activity));
                notInRadius = false;

                // Opens the map web page through Utilities.openURL with the current activity.
                final String url = "https://ebird.org/map";
                Utilities.openURL(url, activity);
            }
        });

        searchBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back only hides the keyboard and dismisses. Species data needs no restoring.
                imm.hideSoftInputFromWindow(closeSpeciesSearch.getWindowToken(), 0);
                primarySearchDialog.dismiss();
            }
        });
        primarySearchDialog.setContentView(f);
        primarySearchDialog.show();
    }

    /**
     * Does nothing while the activity is finishing. The null check covers calls made before a
     * species dialog was ever opened, and the field keeps its dialog after dismissal.
     */
    public void closePrimaryDialog() {
        if (!activity.isFinishing()) {
            if (primarySearchDialog != null) {
                primarySearchDialog.dismiss();
            }
        }
    }

    /**
     * Clears and refills the working lists in place, so anything holding a reference to them sees
     * the restored contents and order.
     */
    private void resetHotspotSearchStringContainers() {
        instance.searchHotspotStrings.clear();
        instance.searchHotspotStrings.addAll(searchHotspotStringsCopy);
        instance.searchHotspotIds.clear();
        instance.searchHotspotIds.addAll(searchHotspotIdsCopy);
    }

/*
 * Searches hotspots by name through a remote lookup, lists the matching names, and opens either a
 * hotspot detail screen or a full-screen location picker. The search callback fills two parallel
 * lists, one of names and one of ids, so a row's position in the list view also indexes its id.
 * The host activity must be stored in the activity field before any of these methods run, because
 * each one uses it for the download or for the fragment manager.
 */
    /**
     * Clears both result lists, then sends the name as query parameter "q" and handles the
     * response asynchronously. Names and ids are always appended together, so the two lists keep
     * the same length and order.
     */
    private void searchEntireHotspotDB(String searchByName) {
        searchHotspotStrings.clear();
        searchHotspotIds.clear();
        HashMap <String, String> queryParams = new HashMap<>();
        queryParams.put("q", searchByName);
        GenericDownload downloadInstance = new GenericDownload(activity, "/ref/hotspot/find", queryParams);
        downloadInstance.grabStringData(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // An empty response skips parsing, but the list view is still shown with an empty
                // adapter.
                if (result.length() > 0) {
                    try {
                        JSONArray allResults = new JSONArray(result);
                        for (int i = 0; i < allResults.length(); i++) {
                            JSONObject hotspotDetail = (JSONObject) allResults.get(i);
                            String code = hotspotDetail.getString("code");
                            // The location id is the part of the code before the first comma
                            String id = code.substring(0, code.indexOf(","));
                            String hotspotName = hotspotDetail.getString("name");
                            searchHotspotStrings.add(hotspotName);
                            searchHotspotIds.add(id);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A new adapter is built on the same name list after every search, replacing the
                // previous one.
                newAdapter  = new ExploreStringAdapter(activity, searchHotspotStrings);
                lv.setAdapter(newAdapter);
                lv.setVisibility(View.VISIBLE);
                widenHotspotSearch.setVisibility(View.GONE);
                // Marks the shown results as coming from the name search rather than from the
                // nearby set.
                notInRadius = true;
            }
        }, true);
    }

    /**
     * Passes the location id, the distance and the not-in-radius flag to a new detail fragment as
     * arguments.
     */
    public void startHotspotsDetailFragment(String locidOnClick, double dist, boolean nir){
        Bundle args = new Bundle();
        args.putString("locId", locidOnClick);
        args.putDouble("distanceFrom", dist);
        args.putBoolean("notInRadius", nir);
        ExploreHotspotDetailFragment hdFragment = new ExploreHotspotDetailFragment();
        hdFragment.setArguments(args);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The detail fragment is added on top of the explore container instead of replacing it,
        // and goes on the back stack, so pressing back returns to this view with its state intact.
        ft.add(R.id.fragment_container_explore, hdFragment, "ExploreHotspotDetailFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Swaps in new empty collections rather than clearing the existing ones, so any earlier
     * reference to the old collections keeps its old contents.
     */
    private void setupEmptyContainers(){
        localSpeciesList = new ArrayList<>();
        myLifeList = new ArrayList<>();
        targetList = new ArrayList<>();
        visitedList = new ArrayList<>();
        listOfNearbyHotspotsNames = new ArrayList<>();
        nearbyHotspotTree = new TreeMap<>();
        speciesListDataObjects = new TreeMap<>();
        speciesAndBucketPairings = new TreeMap<>();
        genericLocationsForMapping = new TreeMap<>();
    }

    public void startLocationSelectionFragment() {
        FragmentManager fm = activity.getSupportFragmentManager();
        ExploreLocationSelectionFragment locationSelector = ExploreLocationSelectionFragment.newInstance("Some Title");
        // Shows the picker as a dialog with no title bar, using the full-screen style.
        locationSelector.setStyle(locationSelector.STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
        locationSelector.show(fm, "ExploreLocationSelectionFragment");
    }

/*
 * Fills the Explore screen's region-based content. It turns a location into a geocode of nested
 * regions, stores the chosen region in shared preferences and on the host ExploreActivityV2, and
 * rebuilds the targets labels, subtitles and per-region link rows. getRegion either reuses region
 * lists the activity already holds or downloads a geocode for the given coordinates. On success it
 * feeds that geocode through the activity's populate methods before refreshing the views. Most
 * shared state lives in public fields of the activity, so updates take effect only while the
 * fragment is attached to an ExploreActivityV2. An authentication failure leads to a
 * password-update dialog that either re-runs the auth check or closes the activity.
 */
/**
 * Keeps view references and search settings in fields so the network callback can still update the
 * screen after getRegion has returned.
 */
    /**
     * Only inRegionSearch true with useCachedGeoCode false skips the network; every other
     * combination requests a geocode for loc, so loc must be non-null there. The request is
     * asynchronous, so nothing in that path has changed yet when this method returns.
     */
    private void getRegion(Location loc, final boolean inRegionSearch, final boolean useCachedGeoCode) {

        // Taken once on entry. Its year is used for every targets label, including those written
        // later in the callback.
        final Calendar mCalendar = Calendar.getInstance();

        /* In-region search on the cached geocode: refresh the screen without fetching a new geocode */
        if (inRegionSearch && !useCachedGeoCode) {

            // The hotspots call receives the activity's inRegionCode as it stands, because this
            // branch never changes it.
            openListeners();
            processLifeList(inRegionSearch);
            processNearbyHotspotsList(inRegionSearch, preferredLoc, ((ExploreActivityV2) getActivity()).inRegionCode);

            List<String> regionNames;
            List<String> regionCodes;


            ((ExploreActivityV2) getActivity()).updateTargetsText(((ExploreActivityV2) getActivity()).targetRegionName);
            ((ExploreActivityV2) getActivity())
                    .updateTargetsOptionText(mCalendar.get(Calendar.YEAR),
                            ((ExploreActivityV2) getActivity()).tempRegionNames.get(0),
                            StringUtils.capitalize(((ExploreActivityV2) getActivity()).targetTimePeriod));

            ((ExploreActivityV2) getActivity())
                    .updateTargetsOptionText(exploreWebLifeTargetsText, mCalendar.get(Calendar.YEAR), ((ExploreActivityV2) getActivity()).targetRegionName, "life");
            ((ExploreActivityV2) getActivity())
                    .updateTargetsOptionText(exploreWebYearTargetsText, mCalendar.get(Calendar.YEAR), ((ExploreActivityV2) getActivity()).targetRegionName, "year");
            ((ExploreActivityV2) getActivity())
                    .updateTargetsOptionText(exploreWebMonthTargetsText, mCalendar.get(Calendar.YEAR), ((ExploreActivityV2) getActivity()).targetRegionName, "month");



            // These temp lists must be index-aligned. The tempRegionNames.get(0) call above also
            // requires at least one entry.
            regionNames = ((ExploreActivityV2) getActivity()).tempRegionNames;
            regionCodes = ((ExploreActivityV2) getActivity()).tempRegionCodes;


            // Alert rows leave out the last region. With three names, indices 0 and 1 are added
            // and 2 is passed as the row count. Only the third argument differs between the three
            // containers.
            needsAlertContainer.removeAllViews();
            for (int i = 0; i < regionNames.size() - 1; i++) {
                needsAlertContainer.addView(ExploreUtils.webLinksLinearLayout(activity, regionNames.get(i), regionCodes.get(i), 1, i, regionNames.size() - 1));
            }

            rareBirdsAlertsContainer.removeAllViews();
            for (int i = 0; i < regionNames.size() - 1; i++) {
                rareBirdsAlertsContainer.addView(ExploreUtils.webLinksLinearLayout(activity, regionNames.get(i), regionCodes.get(i), 2, i, regionNames.size() - 1));
            }

            // Top-100 rows include every region. Three names give indices 0 to 2 with a count of
            // 3.
            top100Container.removeAllViews();
            for (int i = 0; i < regionNames.size(); i++) {
                top100Container.addView(ExploreUtils.webLinksLinearLayout(activity, regionNames.get(i), regionCodes.get(i), 3, i, regionNames.size()));
            }



            // With days = 7 this gives "7 " plus the plural string. Only the days subtitle is
            // reset here; the radius and region subtitles keep their earlier text.
            String displaydays = String.format("%s %s", days, activity.getString(days > 1 ? R.string.days : R.string.day));
            ((ExploreActivityV2) getActivity()).resetCustomSubTitleDays(displaydays);

        } else {

            // Coordinates use ten decimals and Locale.US, so the separator is always a dot
            // whatever the device locale. Latitude 42.4534 becomes "42.4534000000".
            GenericDownloadErrorInterface g = new GenericDownloadErrorInterface(activity,
                    "ref/geocode/" + String.format(Locale.US, "%.10f", loc.getLatitude()) +
                            "/" + String.format(Locale.US, "%.10f", loc.getLongitude()));

            // The callbacks run after getRegion has returned, so the fragment may be detached by
            // the time they fire.
            g.grabStringData(new GenericDownloadErrorInterface.VolleyCallback() {

                @Override
                public void onSuccess(String result) {

                    try {
                        // Unknown JSON properties are ignored, so extra server fields do not break
                        // parsing. Malformed JSON throws IOException, caught at the end, and
                        // nothing below runs.
                        objectMapper = new ObjectMapper();
                        objectMapper.setConfig(objectMapper.getDeserializationConfig().without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
                        geocodeObject = objectMapper.readValue(result, Geocode.class);

                        // Defaults to empty so StringUtils.capitalize gets a string even when the
                        // activity is gone.
                        String targetTimePeriod = "";

                        // If getActivity() returns null, the cast passes but the field access
                        // throws NullPointerException. It is swallowed here and execution goes on
                        // to the preference writes, so the geocode is persisted even when the
                        // activity is not updated.
                        try {
                            targetTimePeriod = ((ExploreActivityV2) getActivity()).targetTimePeriod;

                            ((ExploreActivityV2) getActivity()).geoCode = geocodeObject;
                            ((ExploreActivityV2) getActivity()).newGeocode = geocodeObject;

                            ((ExploreActivityV2) getActivity()).populateRegionNames(geocodeObject);
                            ((ExploreActivityV2) getActivity()).populateRegionCodes(geocodeObject);

                            ((ExploreActivityV2) getActivity()).alertGeocode = geocodeObject;
                            ((ExploreActivityV2) getActivity()).populateAlertsRegionNames(geocodeObject);
                            ((ExploreActivityV2) getActivity()).populateAlertsRegionCodes(geocodeObject);
                        } catch (NullPointerException npe) {
                            // ignored
                        }
                        // One editor serves all the writes below, and each apply commits the edits
                        // made so far.
                        SharedPreferences.Editor editor = Utilities.getPrefs(activity).edit();

                        // The region value and name are written only when no region value has been
                        // saved, so an earlier saved region survives a new location.
                        if (Utilities.getPrefs(activity).getString("edu.nornedor.birds.explore_region_value_key", "").equals("")) {

                            editor.putString("edu.nornedor.birds.explore_region_value_key", geocodeObject.getFinestResolutionCode());
                            editor.apply();

                            editor.putString("edu.nornedor.birds.explore_region_key", geocodeObject.getFinestResolutionName());
                            editor.apply();
                        }

                        // Overwritten on every success, unlike the region keys above. It is
                        // written before parseCachedRegionGeocode is called.
                        editor.putString("edu.nornedor.birds.explore_region_geocode_string", geocodeObject.toString());
                        editor.apply();

                        // -1 marks that no position is stored. The first time, the
                        // finest-resolution position is saved. Afterwards the else branch reads
                        // back the same stored value, so geocodePosition always ends up equal to
                        // the stored preference.
                        int geocodePosition = Utilities.getPrefs(activity).getInt("edu.nornedor.birds.explore_region_geocode_position", -1);

                        if (geocodePosition == -1) {
                            geocodePosition = geocodeObject.getFinestResolutionPosition();
                            editor.putInt("edu.nornedor.birds.explore_region_geocode_position", geocodePosition);
                            editor.apply();
                        } else {
                            geocodePosition = Utilities.getPrefs(activity).getInt("edu.nornedor.birds.explore_region_geocode_position", -1);
                        }

                        String[] geoCodeCache = ExploreUtils.parseCachedRegionGeocode(activity);

                        // Name and code come from identical inputs, and only the boolean flag
                        // selects which one is returned, so the two stay consistent.
                        String targetRegionName = ExploreUtils.getTargetNameOrCode(activity,
                                geocodeObject, geoCodeCache, geocodePosition, true);
                        String targetRegionCode = ExploreUtils.getTargetNameOrCode(activity,
                                geocodeObject, geoCodeCache, geocodePosition, false);

                        // If the activity is gone here, the catch returns and skips every later UI
                        // update and listener call. The preference writes above remain.
                        try {
                            ((ExploreActivityV2) getActivity()).targetRegionName = targetRegionName;
                            ((ExploreActivityV2) getActivity()).targetRegionCode = targetRegionCode;


                            ((ExploreActivityV2) getActivity()).newTargetRegionName = targetRegionName;
                            ((ExploreActivityV2) getActivity()).newTargetRegionCode = targetRegionCode;


                            ((ExploreActivityV2) getActivity())
                                    .updateTargetsOptionText(mCalendar.get(Calendar.YEAR),
                                            targetRegionName,
                                            StringUtils.capitalize(targetTimePeriod));

                            ((ExploreActivityV2) getActivity())
                                    .updateTargetsOptionText(exploreWebLifeTargetsText, mCalendar.get(Calendar.YEAR), targetRegionName, "life");
                            ((ExploreActivityV2) getActivity())
                                    .updateTargetsOptionText(exploreWebYearTargetsText, mCalendar.get(Calendar.YEAR), targetRegionName, "year");
                            ((ExploreActivityV2) getActivity())
                                    .updateTargetsOptionText(exploreWebMonthTargetsText, mCalendar.get(Calendar.YEAR), targetRegionName, "month");

                            // A finest name "Foo" with country code "US" gives "Foo, US". The same
                            // string feeds the targets text, subtitle, drawer label and
                            // mCustomSubTitleRegion.
                            String displayRegion = geocodeObject.getFinestResolutionName() + ", " + geocodeObject.getCountryCode();
                            String displayDistance;

                            // A radius of 5 with miles selected gives "5 " followed by the
                            // lowercase miles string.
                            if (Utils.isDistanceUnitMiles(activity)) {
                                displayDistance = String.format("%d %s", radius, activity.getString(R.string.mi_miles_lowercase));
                            } else {
                                displayDistance = String.format("%d %s", radius, activity.getString(R.string.km_kilometers_lowercase));
                            }
                            String displaydays = String.format("%s %s", days, activity.getString(days > 1 ? R.string.days : R.string.day));

                            ((ExploreActivityV2) getActivity()).updateTargetsText(displayRegion);
                            ((ExploreActivityV2) getActivity()).resetCustomSubTitleRadius(displayDistance);
                            ((ExploreActivityV2) getActivity()).resetCustomSubTitleDays(displaydays);
                            ((ExploreActivityV2) getActivity()).resetCustomSubTitleRegion(displayRegion);
                            ((ExploreActivityV2) getActivity()).updateDrawerLocationLabel(displayRegion);
                            ((ExploreActivityV2) getActivity()).mCustomSubTitleRegion = displayRegion;

                            // inRegionCode is replaced only when both flags are true. Otherwise
                            // its previous value is passed to the hotspots call below.
                            if (inRegionSearch) {
                                if (useCachedGeoCode) {
                                    ((ExploreActivityV2) getActivity()).inRegionCode = geocodeObject.getFinestResolutionCode();
                                }
                            }

                            // Runs after the labels and inRegionCode are set, so the hotspot
                            // processing receives the new code.
                            openListeners();
                            processLifeList(inRegionSearch);
                            processNearbyHotspotsList(inRegionSearch, preferredLoc, ((ExploreActivityV2) getActivity()).inRegionCode);

                            // A null determiningLocation means no progress dialog is open, so
                            // nothing is dismissed.
                            if (((ExploreActivityV2) getActivity()).determiningLocation != null) {
                                ((ExploreActivityV2) getActivity()).determiningLocation.dismiss();
                            }

                            // Uses the lists just filled by populateRegionNames and
                            // populateRegionCodes, not the temp lists of the other branch.
                            List<String> regionNames = ((ExploreActivityV2) getActivity()).regionNames;
                            List<String> regionCodes = ((ExploreActivityV2) getActivity()).regionCodes;


                            // Same row layout as the non-network branch: alert rows omit the last
                            // region, and the top-100 rows include all of them.
                            needsAlertContainer.removeAllViews();
                            for (int i = 0; i < regionNames.size() - 1; i++) {
                                needsAlertContainer.addView(ExploreUtils.webLinksLinearLayout(activity, regionNames.get(i), regionCodes.get(i), 1, i, regionNames.size() - 1));
                            }

                            rareBirdsAlertsContainer.removeAllViews();
                            for (int i = 0; i < regionNames.size() - 1; i++) {
                                rareBirdsAlertsContainer.addView(ExploreUtils.webLinksLinearLayout(activity, regionNames.get(i), regionCodes.get(i), 2, i, regionNames.size() - 1));
                            }

                            top100Container.removeAllViews();
                            for (int i = 0; i < regionNames.size(); i++) {
                                top100Container.addView(ExploreUtils.webLinksLinearLayout(activity, regionNames.get(i), regionCodes.get(i), 3, i, regionNames.size()));
                            }

                        } catch (NullPointerException npe) {
                            // Returning leaves the preferences saved above in place.
                            return;
                        }
                    } catch (IOException e1) {
                        // A parse failure is only printed. No spinner is stopped and no dialog is
                        // shown, unlike onError.
                        e1.printStackTrace();
                    }
                }

                @Override
                public void onError(VolleyError result) {

                    // Spinners stop before any dialog appears, whichever error occurred.
                    ExploreMainFragmentV2.this.stopSpinners();

                    Log.d(result.toString());
                    // Throwable.toString yields the bare class name only when the message is null.
                    // An AuthFailureError that carries a message therefore gets the generic
                    // dialog.
                    if (result.toString().equals("com.android.volley.AuthFailureError")) {
                        MaterialDialogUtils.materialAlert(activity,
                                activity.getString(R.string.auth_error),
                                activity.getString(R.string.authentication_error_text),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The password dialog opens only after the auth alert is
                                        // dismissed.
                                        handleUpdatingPasswordAndRefresh(activity);
                                    }
                                });

                    } else {
                        // The generic alert shows the raw error text and the server response
                        // message. The last argument names the failing operation.
                        MaterialDialogUtils.materialAlertWithSavedError(activity, activity.getString(R.string.dialog_downloading_checklist_error_title),
                                activity.getString(R.string.generic_download_error),
                                result.toString(), ErrorHandlingUtils.getVolleyErrorResponseMessage(result), "grabStringData");
                    }

                }

            }, false);

        }
    }


    /**
     * The Update button passes the typed password to changePassword and then calls checkAuth, in
     * that order. Cancel finishes the whole activity, not just the dialog.
     */
    private void handleUpdatingPasswordAndRefresh(final Activity activity) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        AlertDialog dialog = alertDialog.create();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with a null parent because the dialog provides the container when setView is
        // called.
        View dialogView = inflater.inflate(R.layout.dialog_update_password, null);

        final TextInputEditText passwordEditText = (TextInputEditText) dialogView.findViewById(R.id.updatePasswordEditText);
        // The default typeface is set before masking, so the masked field keeps the normal font.
        passwordEditText.setTypeface(Typeface.DEFAULT);
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
        dialog.setView(dialogView);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.update).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The text is read when the button is pressed, not when the dialog opens.
                String password = passwordEditText.getText().toString();
                User.getCurrentUser(activity).changePassword(password, activity);
                dialog.dismiss();
                checkAuth();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Finishing the activity leaves the Explore screen entirely, so no refresh follows
                // a cancel.
                activity.finish();
            }
        });
        dialog.show();
    }

/*
 * Builds the explore landing page's species and target counts from a chain of network downloads,
 * then hands the collected data to the species list adapter. processLifeList, processSpeciesList,
 * processGrabBarchart (only for a region) and updateSpeciesDataObjects each start from the
 * previous step's success callback. This order fills the life list before targets are decided and
 * attaches bar chart bin values before the adapter is built. The steps share the species map, the
 * life and target lists and the bucket pairings held in fields. checkAuth and
 * processNearbyHotspotsList are separate request paths: one updates preferences and restarts the
 * explore activity, the other fetches and stores hotspots.
 */
/**
 * Fields below carry state between the asynchronous download callbacks, so each step reads what
 * the earlier step's callback wrote.
 */
    /**
     * Gets an HTTP basic token, then sends an authorised GET for the preference update; success
     * finishes and relaunches the explore activity, while failure to get the token or a failed
     * request both show the same sign-in alert.
     */
    private void checkAuth() {
        AuthenticationManager authManager;
        authManager = AuthenticationManager.getInstance(this.activity);
        authManager.getCurrentUserAuthToken("edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic", this.activity, new AuthenticationManager.OnAuthTokenObtainedListener() {
            @Override
            public void onAuthTokenObtained(String authToken) {
                StringRequest prefsRequest = new StringRequest(Request.Method.GET, NetworkUtils.urlForRequest_PrefsUpdate(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Restart the explore screen once the preferences are updated
                        activity.finish();
                        // The activity is finished first so the relaunched one replaces it rather
                        // than stacking on top of it.
                        Intent restartIntent = new Intent(activity, ExploreActivityV2.class);
                        activity.startActivity(restartIntent);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MaterialDialogUtils.materialAlert(activity,
                                edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_title,
                                edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_message);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        // Each request carries both the API key header and Basic authorization
                        // built from the token just obtained.
                        headers.put("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                        headers.put("Authorization", "Basic " + authToken);
                        return headers;
                    }
                };
                // 7500 ms timeout with one retry; the backoff multiplier of 1.0 keeps the retry at
                // the same timeout.
                prefsRequest.setRetryPolicy(new DefaultRetryPolicy(7500, 1, 1.0f));
                EBirdRequestQueue.getInstance().getRequestQueue().add(prefsRequest);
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

    private void openListeners() {
        // The recenter button always recenters on the device location, whatever location the lists
        // were loaded for.
        this.recenterFab.setOnClickListener(view -> recenterOnDeviceLocation());
    }

    /**
     * Downloads the user's life list for the activity's target region and time period, then
     * continues to processSpeciesList with preferredLoc.
     */
    private void processLifeList(boolean isInRegion) {
        Calendar mCalendar = Calendar.getInstance();
        Map<String, String> paramsMap = new HashMap<>();
        // Calendar.MONTH is zero-based, so one is added: in March it yields 2 and "m" is sent as
        // "3".
        paramsMap.put("m", String.valueOf(mCalendar.get(Calendar.MONTH) + 1));
        paramsMap.put("t", String.valueOf(mCalendar.get(Calendar.YEAR)));
        paramsMap.put("sppLocale", EBirdUtils.taxonomyLocale(this.activity));
        GenericDownload grabLifeList = new GenericDownload(this.activity, "product/lifelist/" + ((ExploreActivityV2) this.getActivity()).targetRegionCode + "/" + ((ExploreActivityV2) getActivity()).targetTimePeriod, paramsMap);
        grabLifeList.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String ts) {
                try {
                    objectMapper = new ObjectMapper();
                    objectMapper.setConfig(objectMapper.getDeserializationConfig().without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
                    // An empty response skips parsing but still falls through to
                    // processSpeciesList, so species still load with an empty life list and every
                    // eligible species becomes a target.
                    if (ts.length() > 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(ts);
                            final JSONArray sightingsArray = jsonObject.getJSONArray("sightings");
                            if (sightingsArray.length()> 0) {
                                for (int a = 0; a < sightingsArray.length(); ++a) {
                                    JSONObject tempSightings = (JSONObject) sightingsArray.get(a);
                                  String speciesCode = (String) tempSightings.get("speciesCode");
                                    myLifeList.add(speciesCode);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    processSpeciesList(preferredLoc, isInRegion);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, true);
    }

    /**
     * Downloads recent observations either for the activity's inRegionCode or around a location,
     * fills the species map and target list, updates the count views, then moves on to the bar
     * chart or straight to the adapter.
     */
    private void processSpeciesList(Location location, boolean isInRegion) {
        // Cleared so a reload does not keep species from the previous area.
        speciesListDataObjects.clear();
        Map<String, String> paramsMap = new HashMap<>();
        String requestPiece;
        if (isInRegion) {
            requestPiece = "/data/obs/" + ((ExploreActivityV2) getActivity()).inRegionCode + "/recent";
        } else {
            // Coordinates are rounded to two decimals, and Locale.US keeps the decimal point a dot
            // in every device locale.
            paramsMap.put("lat", String.format(Locale.US, "%.2f", location.getLatitude()));
            paramsMap.put("lng", String.format(Locale.US, "%.2f", location.getLongitude()));
            // The API distance is in kilometres; with miles selected, a radius of 10 is sent as
            // about 16.09.
            double radiusVal = Utils.isDistanceUnitMiles(this.activity) ? Utilities.milesToKm(radius) : radius;
            paramsMap.put("dist", String.valueOf(radiusVal));
            requestPiece = "data/obs/geo/recent";
        }
        paramsMap.put("back", String.valueOf(days));
        paramsMap.put("sppLocale", EBirdUtils.taxonomyLocale(this.activity));
        GenericDownload grabSpeciesLists = new GenericDownload(this.activity, requestPiece, paramsMap);

        grabSpeciesLists.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String ts) {
                // Counts only species whose bin order is below 3, so it can differ from the number
                // of entries in the species map.
                int numberOfSpecies = 0;
                if (ts.length() > 0) {
                    try {
                        JSONArray speciesArray = new JSONArray(ts);
                        if (speciesArray.length() > 0) {
                            String speciesObsDate;

                          for(int h=0; h<speciesArray.length(); h++)
                            {
                                JSONObject tempSpecies = (JSONObject) speciesArray.get(h);
                                String speciesCode = (String) tempSpecies.get("speciesCode");
                                localSpeciesList.add(speciesCode);
                                // Taxonomy comes from the local database; the exotic category
                                // comes from the response (empty when absent), and the bin is
                                // recomputed from it.
                                LocalisedSpeciesDataObject mainSpecies = ExploreUtils.getLocalizedTaxonInfo(db,speciesCode);
                                mainSpecies.exoticCategory = tempSpecies.optString("exoticCategory");
                                mainSpecies = ExoticUtils.updateExoticBinBasedOnCategoryOrCode(mainSpecies);
                                if (mainSpecies.getBinOrder() < 3) {
                                    numberOfSpecies++;
                                }
                                // A missing obsDt gets a default that includes a time, so it takes
                                // the date-with-time branch.
                                speciesObsDate = tempSpecies.optString("obsDt", "1900-01-01 13:00");
                                if (speciesObsDate.length() > 0) {
                                    // Dates longer than 10 characters carry a time part
                                    if (speciesObsDate.length() > 10) {
                                        mainSpecies.obsDt = EBirdUtils.getTimeZoneIndependentDateString(dateWithTimeFormat.parse(speciesObsDate),tz.getID());
                                    } else {
                                        mainSpecies.obsDt = EBirdUtils.getTimeZoneIndependentDateString(dateOnlyFormat.parse(speciesObsDate),tz.getID());
                                    }
                                }
                            // Species flagged as targets with exotic category "X" are still marked
                            // target on the object but are left out of targetList and so out of
                            // the count.
                            if (!myLifeList.contains(mainSpecies.speciesCode) && (mainSpecies.category.equals("issf") || mainSpecies.category.equals("species"))) {

                                    if (!mainSpecies.exoticCategory.equals("X")) {
                                        targetList.add(speciesCode);
                                    }

                                    mainSpecies.target = true;
                                } else {
                                    mainSpecies.target = false;
                                }
                                // Every species from this response is marked seen and not rare.
                                mainSpecies.rare = false;
                                mainSpecies.seen = true;
                                speciesListDataObjects.put(mainSpecies.speciesCode,mainSpecies);


                        }

                        }

                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }

                }
                    // Count views are updated even after an empty or failed response, showing 0 in
                    // that case.
                    speciesSeenPBar.setVisibility(View.GONE);
                    landingPageAllSpeciesButton.setVisibility(View.VISIBLE);
                    landingPageAllSpeciesButton.setText(String.valueOf(numberOfSpecies));
                    String speciesIntroText = String.format("%d %s", numberOfSpecies, activity.getString(R.string.species));
                    allSpeciesCount.setText(speciesIntroText);
                    targetsPBar.setVisibility(View.GONE);
                    landingPageTargetSpeciesButton.setVisibility(View.VISIBLE);
                    landingPageTargetSpeciesButton.setText(String.valueOf(targetList.size()));
                    String targetSearchText, targetUplistText;
                    // One target uses the singular string; zero or several use the plural.
                    if (targetList.size() == 1) { // 1 species, need to use singular constant
                        targetSearchText = String.format("%d %s", targetList.size(), activity.getString(R.string.target));
                        targetUplistText = activity.getString(R.string.target);
                    }
                    else { // multiple targeted species, use plural constant
                        targetSearchText = String.format("%d %s", targetList.size(), activity.getString(R.string.targets));
                        targetUplistText = activity.getString(R.string.targets);
                    }
                    targetSpeciesCount.setText(targetSearchText);
                    landingPageTargetText.setText(targetUplistText);
                    // Only region mode fetches the bar chart; radius mode builds the adapter
                    // without bin values or bucket pairings.
                    if (isInRegion) {
                        processGrabBarchart(((ExploreActivityV2) getActivity()).inRegionCode);
                    } else {
                        updateSpeciesDataObjects();
                    }

            }
            }, true);

        }

    /**
     * Fetches the region bar chart, records each species' buckets, and sets its current-period bin
     * value before rebuilding the adapter.
     */
    private void processGrabBarchart(String region) {
        // Cleared so buckets from a previous region are not shown for the new one.
        this.speciesAndBucketPairings.clear();
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("r", region);
        GenericDownload grabBarchart = new GenericDownload(this.activity, "product/barchart", paramsMap);

        grabBarchart.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String response) {
                if (response.length() > 0) {
                    try {
                        JSONObject responseJSONObject = new JSONObject(response);
                        if (responseJSONObject.length() > 0) {
                            JSONArray responseArray = responseJSONObject.getJSONArray("dataRows");
                            Calendar mCalendar = Calendar.getInstance();
                          for(int k=0; k<responseArray.length(); k++) {
                              ArrayList<Float> bucketsLocal = new ArrayList<>();
                              ArrayList<Double> valsLocal = new ArrayList<>();
                              JSONObject tempSpeciesRowJSONObject = (JSONObject) responseArray.get(k);
                              JSONArray valuesArray = tempSpeciesRowJSONObject.optJSONArray("values");
                              String tempSpeciesCode = (String) tempSpeciesRowJSONObject.get("speciesCode");
                              JSONArray populatedBucketArray = tempSpeciesRowJSONObject.optJSONArray("buckets");
                              // A row without buckets leaves both lists empty; values are read at
                              // the same index as each bucket, so the two lists stay aligned.
                              if (populatedBucketArray != null) {
                                  for (int k2 = 0; k2 < populatedBucketArray.length(); k2++) {
                                      bucketsLocal.add((float) populatedBucketArray.getInt(k2));
                                      valsLocal.add(valuesArray.getDouble(k2));
                                  }
                              }
                              // Average the values around the current period for this species
                              assignAveragedBinValue(mCalendar, tempSpeciesCode, valsLocal);
                              // Stored for every bar chart species, including ones absent from the
                              // recent-observations map.
                              speciesAndBucketPairings.put(tempSpeciesCode, bucketsLocal);


                          }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // Runs whether or not the response parsed, so the adapter is always rebuilt after
                // this step.
                updateSpeciesDataObjects();
            }
        }, true);
    }

    /**
     * Averages three neighbouring values around the current frequency period and stores the
     * resulting bar chart bin on the matching species.
     */
    private void assignAveragedBinValue(Calendar c, String spCode, ArrayList<Double> barChartVals) {
        int currPeriod = EBirdUtils.getFrequencyPeriod(c.getTime());
        // getFrequencyPeriod is treated as one-based here; period 10 gives index 9 and averages
        // indexes 8, 9 and 10.
        int currIndex = currPeriod - 1;
        int[] relevantIndexes = new int[3];
        // Neighbouring periods wrap around the 48 periods of the year
        if (currIndex == 0) {
            relevantIndexes[0] = 47;
            relevantIndexes[1] = 0;
            relevantIndexes[2] = 1;
        } else if (currIndex == 47) {
            relevantIndexes[0] = 46;
            relevantIndexes[1] = 47;
            relevantIndexes[2] = 0;
        } else {
            relevantIndexes[0] = currPeriod - 2;
            relevantIndexes[1] = currIndex;
            relevantIndexes[2] = currPeriod;
        }
        // Rows with too few values for the chosen periods get no bin value.
        for (int idx : relevantIndexes) {
            if (idx >= barChartVals.size()) {
                return;
            }
        }
        // Values are fractions; for example 0.1, 0.2 and 0.3 average to 0.2, which is passed to
        // getBarchartBin as 20.0 after the scaling below.
        double barChartCurrVal = (barChartVals.get(relevantIndexes[0]) + barChartVals.get(relevantIndexes[1]) + barChartVals.get(relevantIndexes[2])) / 3.0;
        LocalisedSpeciesDataObject correspondingSpecies = speciesListDataObjects.get(spCode);

        // Species that appear in the bar chart but not in recent observations get no bin value.
        if (correspondingSpecies != null) {
            correspondingSpecies.currentPeriodBinValue = FrequencyUtil.getBarchartBin((float) (barChartCurrVal * 100.0));
            speciesListDataObjects.put(spCode,correspondingSpecies);
        }
    }

    /**
     * Copies the species map values into a list in species-code order and builds a new adapter
     * from them with the current radius, days, sort option, locations and bucket pairings.
     */
    private void updateSpeciesDataObjects() {
        try {
            // Rebuild the species adapter from the collected data objects
        ArrayList<LocalisedSpeciesDataObject> dataObjects = new ArrayList<>();
        dataObjects.addAll(speciesListDataObjects.values());
        mainSpeciesAdapter = new ExploreAreaSpeciesListAdapterRecycler(this, activity,dataObjects, radius, days, selectedSpeciesSortOption, preferredLoc, ((ExploreActivityV2) getActivity()).inRegion, speciesAndBucketPairings, false, deviceLoc);
        speciesRecyclerView.setAdapter(mainSpeciesAdapter);
        if (speciesRecyclerView.getItemDecorationCount() == 0) {
            speciesRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(activity));
        }
        // On each touch-down it asks the parent not to intercept, so scroll gestures go to the
        // list instead of the surrounding container; returning false leaves normal handling to the
        // RecyclerView.
        RecyclerView.OnItemTouchListener disabledTouchListener = new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    rv.getParent().requestDisallowInterceptTouchEvent(true);
                }

                return false;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }
        };
        speciesRecyclerView.addOnItemTouchListener(disabledTouchListener);
        openPrimarySearchButton();
        openSpeciesInDrawerSearch();
        // Reopens a remembered species after the rebuild, using the region or the radius lookup to
        // match the current mode.
        if (recoverableSpeciesCode.length() > 0 && sheetNumber == 3) {
            boolean isInRegion = ((ExploreActivityV2) getActivity()).inRegion;
            String passedCode = recoverableSpeciesCode;
            if (isInRegion) {
                getSpeciesRegion(passedCode);
            } else {
                getSpeciesRadius(passedCode);
            }
        }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Shows the hotspot progress bar, requests hotspots for the region or around the location,
     * then parses and stores the response before the visited-hotspot step.
     */
    private void processNearbyHotspotsList(boolean isInRegion, Location location, String region) {
        hotspotSppPBar.setVisibility(View.VISIBLE);
        landingPageAllHotspotsButton.setVisibility(View.GONE);
        String requestPiece = isInRegion ? "ref/hotspot/" + region : "ref/hotspot/geo";
        Map<String, String> paramsMap = new HashMap<>();
        if (!isInRegion) {
            // Unlike the species request, hotspot coordinates keep ten decimals; the distance uses
            // the same miles-to-kilometres conversion.
            paramsMap.put("lat", String.format(Locale.US, "%.10f", location.getLatitude()));
            paramsMap.put("lng", String.format(Locale.US, "%.10f", location.getLongitude()));
            double radiusVal = Utils.isDistanceUnitMiles(this.activity) ? Utilities.milesToKm(radius) : radius;
            paramsMap.put("dist", String.valueOf(radiusVal));
        }

        paramsMap.put("fmt", "json");
        GenericDownload grabHotspotList = new GenericDownload(this.activity, requestPiece, paramsMap);
        grabHotspotList.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String data) {
                // Parsing runs before the raw JSON is saved, and the save uses apply(), which
                // writes asynchronously.
                commonProcessNearbyHotspotJSON(data);

                // Keep the raw hotspot response in the shared preferences
                SharedPreferences.Editor editor = Utilities.getPrefs(activity).edit();
                editor.putString("edu.nornedor.birds.explore_nearby_hotspots_json", data);
                editor.apply();
                // Now, we pass this data to the next method for the 'visited' hotspot processing:
                processNearbyVisitedHotspotsList(isInRegion, location, region);
            }
        }, true);
    }

/*
 * Loads hotspot lists for the explore map, merges them into one tree keyed by location id, shows
 * counts, fills the searchable list, plots markers and opens a strip of hotspot cards on a marker
 * tap. processNearbyVisitedHotspotsList downloads the visited list, stores it in preferences and
 * passes it to commonProcessNearbyVisitedHotspotJSON, which merges, counts, builds the list
 * adapter and plots. Both parsers write into nearbyHotspotTree and reuse the scratch Location l,
 * and plotting makes genericLocationsForMapping the same map. gmap must come from onMapReady
 * before plotting, and deviceLoc must be set before parsing.
 */
/**
 * Fragment driving the explore map screen: hotspot data, hotspot lists and counters,
 * map markers and the hotspot cards.
 */
    /**
     * Parses the nearby hotspot JSON into the hotspot tree (as not visited) and updates the
     * all-hotspots counter.
     *
     * @param json the downloaded hotspot list, empty if nothing was loaded
     */
    private void commonProcessNearbyHotspotJSON(String json) {
        NearbyHotspot theHotspot = null;

        // An empty response skips parsing and shows a placeholder instead of a count.
        if (json.length() > 0) {
            JSONObject hotspotsJSONObject = null;
            JSONArray hotspotsJSONArray = null;
            try {
                hotspotsJSONArray = new JSONArray(json);

                for (int i = 0; i < hotspotsJSONArray.length(); i++) {
                    hotspotsJSONObject = (JSONObject) hotspotsJSONArray.get(i);
                    String locName = hotspotsJSONObject.getString("locName");
                    String locId = hotspotsJSONObject.getString("locId");
                    theHotspot = new NearbyHotspot(locName, locId,
                            hotspotsJSONObject.getDouble("lat"),
                            hotspotsJSONObject.getDouble("lng"));
                    l.setLatitude(hotspotsJSONObject.getDouble("lat"));
                    l.setLongitude(hotspotsJSONObject.getDouble("lng"));

                    // distanceTo returns metres, so dividing by 1000 stores kilometres: 2500 m
                    // becomes 2.5. A null deviceLoc gives a distance of 0.
                    theHotspot.distanceFrom = deviceLoc != null ? (new Double(deviceLoc.distanceTo(l)))/1000 : 0.0;

                    theHotspot.numSpeciesAllTime = hotspotsJSONObject.optInt("numSpeciesAllTime", 0);
                    // A missing date falls back to a 16-character default, which takes the
                    // with-time branch below.
                    String dateText = hotspotsJSONObject.optString("latestObsDt", "1900-01-01 13:00");
                    Date d  = null;
                    if (dateText.length() > 0) {
                        // Length picks the parser: strings longer than ten characters carry a time
                        // and use dateWithTimeFormat, ten or fewer use dateOnlyFormat; both
                        // results are then rewritten with the current time zone id.
                        if (dateText.length()>10) {
                            d = dateWithTimeFormat.parse(dateText);
                            d = EBirdUtils.getTimeZoneIndependentDateString(d, tz.getID());
                        }
                        else {
                            d = dateOnlyFormat.parse(dateText);
                            d = EBirdUtils.getTimeZoneIndependentDateString(d, tz.getID());
                        }
                        theHotspot.latestObsDt = d;
                    }

                    // Every entry from this list starts unvisited; the visited pass replaces it
                    // under the same locId.
                    theHotspot.visited = false;
                    nearbyHotspotTree.put(theHotspot.locId, theHotspot);
                }
            } catch (JSONException | ParseException | NullPointerException e) {
            }
            // The counter shows the length of the received array, not the size of the merged tree.
            landingPageAllHotspotsButton.setText(hotspotsJSONArray != null ? String.valueOf(hotspotsJSONArray.length()) : "\u003F\u003F");
            hotspotSppPBar.setVisibility(View.GONE);
            landingPageAllHotspotsButton.setVisibility(View.VISIBLE);
        } else {
            landingPageAllHotspotsButton.setText("\u003F\u003F");
            hotspotSppPBar.setVisibility(View.GONE);
            landingPageAllHotspotsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the visited hotspots from the server, either for a single region or around a location.
     *
     * @param isRecovering true to load the hotspots of the given id, false to load them around the location
     * @param l the location to search around
     * @param id the id appended to the hotspot request
     */
    private void processNearbyVisitedHotspotsList(boolean isRecovering, Location l, String id) {
        String url;

        // Both the visited and unvisited counters wait on this one download, so both spinners
        // start here.
        visitedSppPBar.setVisibility(View.VISIBLE);
        unvisitedSppPBar.setVisibility(View.VISIBLE);
        landingPageVisitedHotspotsButton.setVisibility(View.GONE);
        // Recovering fetches the hotspot path for the given id and sends no coordinates or
        // distance; otherwise the geo path is queried around l.
        if (isRecovering) {
            url = "ref/hotspot/" + id;
        } else {
            url = "ref/hotspot/geo";
        }
        HashMap<String, String> params = new HashMap<>();
        if (!isRecovering) {
            // Locale.US with ten decimals keeps the decimal separator a dot whatever the device
            // locale.
            params.put("lat", String.format(Locale.US,"%.10f", l.getLatitude()));
            params.put("lng", String.format(Locale.US,"%.10f", l.getLongitude()));

            // The flag holds isDistanceUnitMiles, so true means radius is in miles and is
            // converted with milesToKm before being sent as dist; otherwise radius is sent
            // unchanged.
            boolean isKilometer = Utils.isDistanceUnitMiles(activity);
            params.put("dist", (String.valueOf(isKilometer ? Utilities.milesToKm(radius)
                    : radius)));
        }
        // Format and day window are sent for both request kinds.
        params.put("fmt", "json");
        params.put("back",String.valueOf(days));
        GenericDownload getter = new GenericDownload(activity, url, params);

        getter.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // The response is parsed and displayed first, then stored raw under one preference
                // key, with the arrival time stored by a second apply under another.
                commonProcessNearbyVisitedHotspotJSON(result);
                SharedPreferences prefs = Utilities.getPrefs(activity);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("edu.nornedor.birds.explore_visited_hotspots_json", result);
                editor.apply();
                long currentTime = System.currentTimeMillis();
                editor.putLong("edu.nornedor.birds.explore_hotspot_data_timestamp",currentTime);
                editor.apply();
                // Once the data is in, radius and days are reread and an open hotspot detail
                // fragment is refreshed.
                updateRadiusAndDaysAndFragments();
            }
        },true);
    }

    /**
     * Parses the visited hotspot JSON into the hotspot tree, updates the counters, fills the
     * hotspot list and plots the hotspots.
     *
     * @param json the downloaded visited hotspot list, empty if nothing was loaded
     */
    private void commonProcessNearbyVisitedHotspotJSON(String json) {
        NearbyHotspot theHotspot = null;
        // Stays empty when the response is empty, so the list adapter built below then shows no
        // hotspots.
        ArrayList<NearbyHotspot> listOfNearbyHotspots = new ArrayList<>();
        if (json.length() > 0) {
            JSONObject hotspotsJSONObject = null;
            JSONArray hotspotsJSONArray = null;
            try {
                hotspotsJSONArray = new JSONArray(json);

                for (int i = 0; i < hotspotsJSONArray.length(); i++) {
                    hotspotsJSONObject = (JSONObject) hotspotsJSONArray
                            .get(i);
                    String locName = hotspotsJSONObject.getString("locName");
                    String locId = hotspotsJSONObject.getString("locId");
                    theHotspot = new NearbyHotspot(locName, locId,
                            hotspotsJSONObject.getDouble("lat"),
                            hotspotsJSONObject.getDouble("lng"));
                    l.setLatitude(hotspotsJSONObject.getDouble("lat"));
                    l.setLongitude(hotspotsJSONObject.getDouble("lng"));

                    double distanceFrom;

                    // Unlike the all-hotspots parser, a missing device location here gives a
                    // distance of 0 instead of ending the loop.
                    try {
                        distanceFrom = (new Double(deviceLoc.distanceTo(l)))/1000;
                    }

                    catch (NullPointerException e) {
                        distanceFrom = 0.0;
                        e.printStackTrace();
                    }

                    theHotspot.distanceFrom = distanceFrom;
                    theHotspot.numSpeciesAllTime = hotspotsJSONObject.optInt("numSpeciesAllTime", 0);
                    String dateText = hotspotsJSONObject.optString("latestObsDt", "1900-01-01 13:00");
                    Date d  = null;
                    // This parser always uses dateWithTimeFormat; a string it cannot parse throws
                    // ParseException, which ends the loop with the entries read so far kept.
                    if (dateText.length() > 0) {
                        d = dateWithTimeFormat.parse(dateText);
                        d = EBirdUtils.getTimeZoneIndependentDateString(d, tz.getID());
                        theHotspot.latestObsDt = d;
                    }

                    // Marking visited and putting under the same locId turns an entry from the
                    // all-hotspots pass into a visited one.
                    theHotspot.visited = true;

                    nearbyHotspotTree.put(theHotspot.locId,theHotspot);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Shows the number of visited records received, which can differ from the visited
            // count taken from the tree below.
            landingPageVisitedHotspotsButton.setText(hotspotsJSONArray != null ? String.valueOf(hotspotsJSONArray.length()) : "\u003F\u003F");
            // Counts come from the merged tree, not from this response alone.
            listOfNearbyHotspots = new ArrayList<NearbyHotspot>();
            listOfNearbyHotspots.addAll(nearbyHotspotTree.values());

            int allHotspots = listOfNearbyHotspots.size();
            int visited = 0; int unvisited = 0;
            // Example: a tree of 40 hotspots with 12 marked visited gives 40 hotspots, 12 visited
            // and 28 unvisited.
            for (NearbyHotspot t : listOfNearbyHotspots) {
                listOfNearbyHotspotsNames.add(t.name + "||"+t.locId);
                if (t.visited) {
                    visited+=1;
                } else {
                    unvisited+=1;
                }
            }

            allHotspotsCount.setText(String.format("%d %s",allHotspots, activity.getString(R.string.hotspots)));
            visitedHotspotsCount.setText(String.format("%d %s",visited, activity.getString(R.string.visited)));
            unvisitedHotspotsCount.setText(String.format("%d %s",unvisited, activity.getString(R.string.unvisited)));
            landingPageNotVisitedHotspotsButton.setText(String.valueOf(unvisited));

            visitedSppPBar.setVisibility(View.GONE);
            unvisitedSppPBar.setVisibility(View.GONE);
            landingPageVisitedHotspotsButton.setVisibility(View.VISIBLE);
            landingPageNotVisitedHotspotsButton.setVisibility(View.VISIBLE);

        } else {
            landingPageVisitedHotspotsButton.setText("\u003F\u003F");
            landingPageNotVisitedHotspotsButton.setText("\u003F\u003F");
            visitedSppPBar.setVisibility(View.GONE);
            unvisitedSppPBar.setVisibility(View.GONE);
            landingPageVisitedHotspotsButton.setVisibility(View.VISIBLE);
            landingPageNotVisitedHotspotsButton.setVisibility(View.VISIBLE);
        }

        // The search button is enabled after this pass whether or not data arrived.
        explorePrimarySearchButton.setEnabled(true);

        // A new adapter is built on every call, replacing the previous one.
        mainHotspotAdapter = new ExploreNearbyLocationsAdapterRecycler(activity,
                this,
                listOfNearbyHotspots,
                radius,
                days, visitStatus);

        hotspotRecyclerView.setAdapter(mainHotspotAdapter);

        openHotspotInDrawerSearch();

        hotspotRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(
                activity));

        // With a recoverable species on sheet 3 the hotspots are not plotted here.
        if (!(recoverableSpeciesCode.length()>0&&sheetNumber==3)) {
            plotHotspots();
        } else {
            exploreMapPBar.setVisibility(View.GONE);
        }

    }


    /**
     * Draws one marker per hotspot in the tree and moves the camera to fit them; needs gmap from
     * onMapReady and hides the map spinner at the end.
     */
    private void plotHotspots() {
        // Aliasing the tree lets marker titles resolve through genericLocationsForMapping when
        // markers are tapped and cards opened.
        genericLocationsForMapping
            = nearbyHotspotTree;

        ArrayList<NearbyHotspot> listOfNearbyHotspots = new ArrayList<>(
                nearbyHotspotTree.values());
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        BitmapDescriptor nLocationIcon = Utils.bitmapDescriptorFromVector(
                activity, R.drawable.ic_marker_hotspot_generic_blue_24);
        BitmapDescriptor vLocationIcon = Utils.bitmapDescriptorFromVector(
                activity, R.drawable.marker_m3_red_24);

        for (NearbyHotspot t : listOfNearbyHotspots) {
            LatLng pin = new LatLng(t.lat, t.lng);
            builder.include(pin);

            if (!t.visited) {
                // The marker title carries the locId, which the click listener uses as its lookup
                // key.
                Marker hotSpotMarker = gmap
                        .addMarker(new MarkerOptions().title(t.locId)
                                        .position(pin)
                                        .icon(nLocationIcon));
                // Float.MIN_VALUE is smaller than Float.MIN_NORMAL, so visited markers, given
                // MIN_NORMAL below, draw above unvisited ones where they overlap.
                hotSpotMarker.setZIndex(Float.MIN_VALUE);
            } else {
                Marker hotSpotMarker = gmap
                        .addMarker(new MarkerOptions().title(t.locId)
                                        .position(pin)
                                        .icon(vLocationIcon));
                hotSpotMarker.setZIndex(Float.MIN_NORMAL);
            }
        }

        try {
            // In a region the camera fits all pins with 75 pixels of padding; otherwise a circle
            // of the search radius in kilometres is drawn around preferredLoc and the camera fits
            // the radius bounds with 50 pixels of padding.
            boolean inRegion = ((ExploreActivityV2)getActivity()).inRegion;
            if (inRegion) {
                gmap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                        builder.build(), 75));
            } else {
                PolygonOptions po = MapHelper.createPolygonWithCircle(activity,new LatLng(preferredLoc.getLatitude(),
                        preferredLoc.getLongitude()), Utils.isDistanceUnitMiles(activity) ? Utilities.milesToKm(radius)
                        : radius);
                Polygon polygon1 = gmap.addPolygon(po);
                polygon1.setClickable(false);
                gmap.animateCamera(CameraUpdateFactory.newLatLngBounds(ExploreUtils.getRadiusBounds(activity,
                        preferredLoc, radius), 50));
            }
        }

        catch (NullPointerException e) {
            // Reached on a null activity or preferredLoc; the camera stays where it was, but the
            // spinner below is still hidden.
            e.printStackTrace();
        }

        exploreMapPBar.setVisibility(View.GONE);

    }

    /**
     * Perform any update that other fragments trigger.
     */
    public void performActionFromOtherFrags() {
        // Rereads radius and days and refreshes an open hotspot detail fragment.
        updateRadiusAndDaysAndFragments();
    }

    /**
     * Update the radius and days
     */
    private void updateRadiusAndDays() {
        // Defaults are 5 for radius and 7 for days when the preferences are unset.
        radius = Utilities.getPrefs(activity).getInt("edu.nornedor.birds.explore_radius_key", 5);
        days = Utilities.getPrefs(activity).getInt("edu.nornedor.birds.explore_days_key", 7);

        String subhead;
        String legend;

        // Plural wording for more than one day: days 7 formats the last_x_days string with 7,
        // while 1 or less uses the single-day strings.
        if (days>1) {
            subhead = String.format(activity.getString(R.string.last_x_days),days);
            legend = String.format(activity.getString(R.string.visited_in_last_x_days),days);
        } else {
            subhead = activity.getString(R.string.last_day);
            legend = activity.getString(R.string.visited_in_last_day);
        }

        // Both sub-headers share the same text.
        hotspotSubHeader.setText(subhead);
        speciesSubHeader.setText(subhead);
        legendString = legend;
    }

    /**
     * Empties the map and recentres it on preferredLoc at the current zoom; does nothing before
     * onMapReady sets gmap.
     */
    private void clearAndDecorateMap() {
        if (gmap != null) {
            try {
                // The LatLng is built before clear, so a null preferredLoc throws first and leaves
                // the existing markers on the map.
                LatLng currentLocation = new LatLng(
                        preferredLoc.getLatitude(),
                        preferredLoc.getLongitude());
                gmap.clear();

                // Update the location and zoom of the MapView
                gmap.setMyLocationEnabled(true);
                gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation,
                        zoom));
                gmap.getUiSettings().setMapToolbarEnabled(false);
            }

            catch (NullPointerException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                // setMyLocationEnabled throws SecurityException when location permission is
                // missing; it is only logged.
                e.printStackTrace();
            }
        }
    }

    /**
     * Rereads radius and days, then asks a hotspot detail fragment, if one is among the added
     * fragments, to rebuild its species list.
     */
    private void updateRadiusAndDaysAndFragments() {
        updateRadiusAndDays();

        List<Fragment> frags;
        try {
            frags = getFragmentManager().getFragments();
            // The check matches the class name in the list's text, then the fragment is fetched by
            // tag; a missing manager or a failed tag lookup throws NullPointerException, which is
            // swallowed and ends the update.
            if (frags.size() > 0 && frags.toString().contains("ExploreHotspotDetailFragment")) {
                ExploreHotspotDetailFragment fr = ((ExploreHotspotDetailFragment) getFragmentManager()
                        .findFragmentByTag("ExploreHotspotDetailFragment"));

                fr.updateSpeciesListAtHotspot();

            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Map view state is saved in a nested bundle under its own key, reusing one already present in
     * outState.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle mapViewBundle = outState.getBundle("MapViewBundleKey");
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle("MapViewBundleKey", mapViewBundle);
        }
        mapView.onSaveInstanceState(mapViewBundle);
    }

    /**
     * The MapView needs each lifecycle callback forwarded to it; onResume also rereads radius and
     * days so changed settings show on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        updateRadiusAndDays();
    }

    /**
     * Hides every progress bar and shows the hotspot counters; the species bars become INVISIBLE
     * rather than GONE, keeping their layout space.
     */
    public void stopSpinners() {
        exploreMapPBar.setVisibility(View.GONE);
        hotspotSppPBar.setVisibility(View.GONE);
        visitedSppPBar.setVisibility(View.GONE);
        unvisitedSppPBar.setVisibility(View.GONE);
        speciesSeenPBar.setVisibility(View.INVISIBLE);
        targetsPBar.setVisibility(View.INVISIBLE);
        landingPageAllHotspotsButton.setVisibility(View.VISIBLE);
        landingPageVisitedHotspotsButton.setVisibility(View.VISIBLE);
        landingPageNotVisitedHotspotsButton.setVisibility(View.VISIBLE);
    }

    /**
     * Reverse of stopSpinners for a new load, also hiding the two species buttons.
     */
    private void initiateSpinners() {
        exploreMapPBar.setVisibility(View.VISIBLE);
        hotspotSppPBar.setVisibility(View.VISIBLE);
        visitedSppPBar.setVisibility(View.VISIBLE);
        unvisitedSppPBar.setVisibility(View.VISIBLE);
        landingPageAllHotspotsButton.setVisibility(View.GONE);
        landingPageVisitedHotspotsButton.setVisibility(View.GONE);
        landingPageNotVisitedHotspotsButton.setVisibility(View.GONE);
        speciesSeenPBar.setVisibility(View.VISIBLE);
        targetsPBar.setVisibility(View.VISIBLE);
        landingPageAllSpeciesButton.setVisibility(View.GONE);
        landingPageTargetSpeciesButton.setVisibility(View.GONE);
    }

    /**
     * Pause, destroy and low-memory calls are forwarded so the MapView stays in step with the
     * fragment.
     */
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
    public void onMapReady(@NonNull GoogleMap googleMap) {
        gmap = googleMap;

        // The built-in toolbar and my-location button are turned off; the location dot itself is
        // enabled below.
        gmap.getUiSettings().setMapToolbarEnabled(false);
        gmap.getUiSettings().setMyLocationButtonEnabled(false);

        // Posting to a Handler defers the padding to a later pass of the main thread's queue
        // instead of running inside this callback; bottom padding is height minus twice offSet,
        // e.g. 800 - 10 - 10 = 780.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                gmap.setPadding(0, 0, 0, displayMetricValueHeight-offSet-offSet);
            }
        });

        // Without a preferred location the camera keeps its default position; a missing permission
        // makes setMyLocationEnabled throw SecurityException, which is only logged.
        if (preferredLoc != null) {
            LatLng currentLocation = new LatLng(preferredLoc.getLatitude(), preferredLoc.getLongitude());
            gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, zoom));
            try {
                gmap.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(@NonNull Marker marker) {

                // The title set in plotHotspots is the locId; tapping the hotspot whose cards
                // already show does nothing more.
                NearbyHotspot thisHotspot = genericLocationsForMapping.get(marker.getTitle());

                if (cardShowing.length()>0) {
                    if (!cardShowing.equals(thisHotspot.locId)) {
                        showHotspotCards(thisHotspot, recoverableSpeciesCode);
                    }
                }

                else {
                    showHotspotCards(thisHotspot, recoverableSpeciesCode);
                }

                // Returning true consumes the tap, so the map's default info window and camera
                // move do not happen.
                return true;
            }
        });

        gmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(@NonNull LatLng point) {
                // Tapping anywhere off a marker closes the cards.
                closeCards();
            }
        });

    }

    /**
     * Hides the card strip and its close button, clears cardShowing so any next marker tap reopens
     * cards, and resets the expand icon.
     */
    public void closeCards() {
        closeHorizontalRecycler.setVisibility(View.GONE);
        hRecyclerContainer.setVisibility(View.GONE);
        cardShowing = "";
        changeMapDimension(false);
        expandFab.setImageResource(R.drawable.lichen_ic_expand);
        cleanOutSelectedMarkers();
    }

    /**
     * Hides the search field's keyboard before opening the cards for the hotspot with that id.
     */
    public void showCardsFromHotspotDetail(String locid, String speciesCodeLinkedWithHotspot) {
        imm.hideSoftInputFromWindow(hotspotRecyclerSearchView.getWindowToken(),0);
        showHotspotCards(genericLocationsForMapping.get(locid), speciesCodeLinkedWithHotspot);
    }

    /**
     * Highlights h, builds a fresh card adapter over all mapped hotspots, scrolls to h, hides the
     * bottom sheet and removes the map padding.
     */
    private void showHotspotCards(NearbyHotspot h, String speciesCodeLinkedWithHotspot) {
        addLargerMarkerOnSelect(h);
        ArrayList<NearbyHotspot> listOfNearbyHotspots = new ArrayList<>();
        // Cards follow the TreeMap's key order, so a card's position depends on locId sorting, not
        // on distance.
        listOfNearbyHotspots.addAll(genericLocationsForMapping.values());

        horizontalHotspotAdapter = new ExploreHorizontalHotspotsAdapterRecycler(activity,
            this,
            listOfNearbyHotspots,
            myLifeList,
            radius,
            days, visitStatus, displayMetricValueWidth, showingHotspots, speciesCodeLinkedWithHotspot, speciesListDataObjects, displayMetricValueHeight);

        horizontalHotspotRecyclerView.setAdapter(horizontalHotspotAdapter);

        horizontalHotspotRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(
                activity));

        // Scrolls so h's card sits 6 pixels from the start of the strip.
        hLayoutManager.scrollToPositionWithOffset(listOfNearbyHotspots.indexOf(h), 6);

        closeHorizontalRecycler.setVisibility(View.VISIBLE);
        hRecyclerContainer.setVisibility(View.VISIBLE);
        // Recorded so a tap on the same marker is ignored until closeCards clears it.
        cardShowing = h.locId;

        // A bottom sheet can only enter STATE_HIDDEN when hideable, so setHideable comes first; a
        // peek height of 0 keeps it from showing a strip.
        sheetBehavior.setHideable(true);
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        sheetBehavior.setPeekHeight(0);

        // Padding is cleared on a later message, as in onMapReady, so the map uses the full height
        // under the cards.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                gmap.setPadding(0, 0, 0, 0);
            }
        });

        // The marker-click event is logged with an empty bundle.
        Bundle bundle = new Bundle();

        Utils.logEvent("Explore_Map_Marker_Clicked",bundle);
    }

/*
 * Shows a chosen species' recent sighting locations as a bottom-sheet list and as map markers. For
 * a species code it downloads recent observations, either within a radius of the preferred
 * location or within the host activity's region. Each JSON record is parsed into a NearbyHotspot
 * and collected in a TreeMap keyed by locId. That map feeds both the recycler adapter and
 * plotSpeciesLocations. The sheet's peek height and the map's bottom padding both come from
 * displayMetricValueHeight, so the visible map matches the collapsed sheet. Most methods cast
 * getActivity() to ExploreActivityV2 and read or write its fields, so the fragment only works
 * inside that activity.
 */
/**
 * Receives the Maps SDK initialization callback, which is left empty, and drives the GoogleMap
 * held in gmap.
 */
    /**
     * Swaps the previous enlarged marker for one at this location and recenters the map with an
     * offset.
     */
    public void addLargerMarkerOnSelect(NearbyHotspot hotspot){

        if (selectedMarkers[0] != null){
            selectedMarkers[0].remove();
        }

        LatLng latLng = new LatLng(hotspot.lat, hotspot.lng);
        recenterMapWithOffset(latLng);

        BitmapDescriptor icon;

        // In hotspot mode the icon shows visited (red) or unvisited (blue); in species mode
        // private locations get the empty red icon and others the flame icon.
        if (showingHotspots){
            if (hotspot.visited){
                icon = Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_hotspot_generic_red_48);
            }
            else {
                icon = Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_hotspot_generic_blue_48);
            }

        }
        else{
            if (hotspot.locationPrivate){
                icon = Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_empty_red_48);
            }
            else {
                icon = Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_hotspot_flame_red_48);
            }
        }

        Marker plotted = gmap.addMarker(new MarkerOptions()
                .title(hotspot.locId)
                .position(latLng)
                .icon(icon));

        // The top z-index keeps the selection above the plotted species markers, which use
        // Float.MIN_VALUE and Float.MIN_NORMAL.
        plotted.setZIndex(Float.MAX_VALUE);
        // Stored so the next selection or cleanOutSelectedMarkers can remove it.
        selectedMarkers[0] = plotted;


    }

    /**
     * Removes the enlarged marker from the map, but the reference stays in slot 0.
     */
    private void cleanOutSelectedMarkers(){
        Marker marker = selectedMarkers[0];
        if (marker != null){
            marker.remove();
        }

    }

    public void setTargetsText(String speciesCode){
        targetsText.setText(speciesCode);
    }

    /**
     * With reduce true the map gets the whole screen: the horizontal recycler, toolbar, bottom bar
     * and sheet are hidden. With reduce false the bars and the collapsed sheet come back.
     */
    private void changeMapDimension(boolean reduce){

        if (reduce){
            closeHorizontalRecycler.setVisibility(View.GONE);
            hRecyclerContainer.setVisibility(View.GONE);
            ((ExploreActivityV2)getActivity()).toggleToolbarView(false);
            ((ExploreActivityV2)getActivity()).toggleBottomBarView(false);
            // The sheet is made hideable with zero peek before the hidden state is requested,
            // because the hidden state is rejected on a sheet that is not hideable.
            sheetBehavior.setHideable(true);
            sheetBehavior.setPeekHeight(0);
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        else{
            ((ExploreActivityV2)getActivity()).toggleToolbarView(true);
            ((ExploreActivityV2)getActivity()).toggleBottomBarView(true);
            // Restoring the peek height and collapsed state is deferred to a later pass of the
            // main loop, after the toolbar and bottom bar toggles above have been handled.
            new Handler().post(new Runnable() {
                public void run() {
                    sheetBehavior.setPeekHeight(displayMetricValueHeight);
                    sheetBehavior.setHideable(false);
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            });

        }
        // Padding is also posted, so it is applied after the sheet changes; the full-map case
        // drops all padding.
        new Handler().post(new Runnable() {
                    public void run() {
                        if (reduce){
                            gmap.setPadding(0,0,0,0);
                        }
                        else{
                            gmap.setPadding(0,0,0,displayMetricValueHeight-(offSet*2));
                        }
                    }
                });

    }

    /**
     * Hides the keyboard and resets the hotspot search field, then swaps the cancel button back to
     * the sort button.
     */
    public void clearSearchFocus() {
        imm.hideSoftInputFromWindow(hotspotRecyclerSearchView.getWindowToken(),0);
        hotspotRecyclerSearchView.setText("");
        hotspotRecyclerSearchView.setCursorVisible(false);
        exploreHotspotsSortButton.setVisibility(View.VISIBLE);
        exploreHotspotCancelButton .setVisibility(View.GONE);
    }

    /**
     * Forwards the targets-only flag to the hotspot detail fragment when one is present.
     */
    public void updateShowTargetsOnly(boolean showtargetsOnly){
        List<Fragment> fragmentList = getFragmentManager().getFragments();

        // With no fragments there is nothing to update.
        if (fragmentList.size()<=0){
            return;
        }

        // Detection matches the class name in the list's string form, then looks the fragment up
        // by tag, so it depends on that fragment having been added under this tag.
        if (fragmentList.toString().contains("ExploreHotspotDetailFragment")) {
            ExploreHotspotDetailFragment hotspotDetailFragment = (ExploreHotspotDetailFragment) getFragmentManager().findFragmentByTag("ExploreHotspotDetailFragment");
            hotspotDetailFragment.updateShowTargetsOnly(showtargetsOnly);
        }
    }

    /**
     * Builds the web targets link for the current month only; for example, Calendar.MONTH is
     * zero-based, so in March both bmo and emo become 2 + 1 = 3.
     */
    private void openTargetsUrl(String targetSpeciesCode){

        String eBirdTargetsURL;
        int startMonth = Calendar.getInstance().get(Calendar.MONTH)+1;
        int endMonth = Calendar.getInstance().get(Calendar.MONTH)+1;

        // The finest-resolution code of the activity's geocode becomes r1, and the activity's
        // targetRegionCode becomes r2.
        Geocode geoCode = ((ExploreActivityV2)getActivity()).geoCode;

        eBirdTargetsURL = EBirdCoreConstants.getBaseEBirdUrl() + "/targets?r1="+
                geoCode.getFinestResolutionCode()+"&bmo="+startMonth+"&emo="+
                endMonth+"&r2="+((ExploreActivityV2)getActivity()).targetRegionCode+"&t2="+targetSpeciesCode;

        // The event is logged with an empty parameter bundle before the link opens.
        Bundle params = new Bundle();
        Utils.logEvent("Explore_Weblink_Targets", params);
        Utilities.openURL(eBirdTargetsURL,activity);
    }

    /**
     * Shows the map help tooltip only once per installation, tracked by the EXPLORE_MAP_BUBBLE
     * preference.
     */
    private void handleBlueBubbles(){
        SharedPreferences globalSettings = Utilities.getPrefs(activity);

        boolean hasShownMapBubble = globalSettings.getBoolean("EXPLORE_MAP_BUBBLE", false);

        if (!hasShownMapBubble) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

            // The tooltip is centred on the map and closes on a touch inside or outside or after
            // 10000 ms; its width is the screen width minus 150 px.
            Tooltip tooltip = Tooltip.make(activity,
                    new Tooltip.Builder(101)
                            .anchor(mapView, Tooltip.Gravity.CENTER)
                            .closePolicy(new Tooltip.ClosePolicy()
                                    .insidePolicy(true, false)
                                    .outsidePolicy(true, false), 10000)
                            .text(activity.getString(R.string.help_map_bubble_text))
                            .maxWidth(displayMetrics.widthPixels - 150)
                            .withStyleId(R.style.ToolTipLayoutCustomStyle)
                            .withArrow(true)
                            .withOverlay(true)
                            .build()
            );

            tooltip.show();

            // The flag is written right after showing, so later calls skip the tooltip even if it
            // was dismissed at once.
            SharedPreferences.Editor editor = globalSettings.edit();
            editor.putBoolean("EXPLORE_MAP_BUBBLE", true);
            editor.apply();
        }

    }

    public String getRegionCodeFromActivity(){
        return ((ExploreActivityV2)getActivity()).inRegionCode;
    }

    /**
     * Shows one species' locations: sets the activity title, builds a new adapter, shows or hides
     * the empty-state views and plots the markers. Both download callbacks call it on the main
     * response path.
     */
    public void showSpeciesLocationsInRecyclerView(TreeMap<String, NearbyHotspot> genericLocations, String speciesCode){

        imm.hideSoftInputFromWindow(speciesLocsRecyclerSearchView.getWindowToken(),0);

        genericLocationsForMapping = genericLocations;

        // Null when the code has no metadata entry; the caught NullPointerExceptions below keep
        // the exotic category empty and the title unchanged.
        LocalisedSpeciesDataObject dataHolder = speciesListDataObjects.get(speciesCode);

        int exoticImageHandle;
        String isExoticSpecies = "";

        try {
            isExoticSpecies = dataHolder.getExoticCategory();
        }
        catch (NullPointerException ex){
            // just in case it's not found, don't fail.
        }

        // Category "N", "P" and "X" pick the naturalized, provisional and escapee icons; anything
        // else, including the empty fallback, gets a blank spacer.
        if (isExoticSpecies.equals("N")) {
            exoticImageHandle = R.drawable.ic_naturalized_16;
        } else if (isExoticSpecies.equals("P")) {
            exoticImageHandle = R.drawable.ic_provisional_16;
        } else if (isExoticSpecies.equals("X")) {
            exoticImageHandle = R.drawable.ic_escapee_16;
        } else {
            exoticImageHandle = R.drawable.ic_space;
        }


        SharedPreferences prefs = Utilities.getPrefs(activity);
        String primaryDisplayPreference = prefs.getString(activity.getString(R.string.preference_species_display_name),
                activity.getString(R.string.common));

        String selectedDisplayPreference;

        // With the preference "both", the alternate preference decides; for example, primary
        // "both" and alternate "common" give the common name, while any value other than "common"
        // gives the scientific name.
        if ( primaryDisplayPreference.equals(activity.getString(R.string.both))){
            selectedDisplayPreference = prefs.getString(activity.getString(R.string.preference_species_display_name_alternate),
                    activity.getString(R.string.common));
        }
        else {
            selectedDisplayPreference = primaryDisplayPreference;
        }

        try {
            if (selectedDisplayPreference.equals(activity.getString(R.string.common))){
                ((ExploreActivityV2) getActivity()).setExploreTitle(dataHolder.speciesName,true, exoticImageHandle);
                ((ExploreActivityV2) getActivity()).mCustomTitle = dataHolder.speciesName;
            }
            else{
                ((ExploreActivityV2) getActivity()).setExploreTitle(dataHolder.sciName,true, exoticImageHandle);
                ((ExploreActivityV2) getActivity()).mCustomTitle = dataHolder.sciName;
            }
        }
        catch (NullPointerException ex){
            // just in case it's not found, don't fail.
        }

        ArrayList<NearbyHotspot> values = new ArrayList<>(genericLocations.values());

        // A new adapter is created for every result set, and filterList(0) applies filter option 0
        // before the list is shown.
        mainSpeciesLocsAdapter = new ExploreAreaSpeciesLocationsAdapterRecycler(activity, this, values, radius, days, visitStatus, speciesCode);

        speciesLocsRecyclerView.setAdapter(mainSpeciesLocsAdapter);
        mainSpeciesLocsAdapter.filterList(0);
        speciesLocsRecyclerView.setVisibility(View.VISIBLE);
        openSpeciesLocsInDrawerSearch();

        // On ACTION_DOWN the parent is asked not to intercept, so a scroll gesture in the list is
        // not taken as a bottom-sheet drag; returning false lets the recycler handle the touch
        // itself.
        final RecyclerView.OnItemTouchListener disallowSheetDragListener = new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Handle action down so that it is not intercepted by bottom sheet
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    rv.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        };
        speciesLocsRecyclerView.addOnItemTouchListener(disallowSheetDragListener);
        showSpeciesLocs();
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        // An empty result set hides the search, sort and list views and shows the two no-species
        // messages; a non-empty set shows them and clears the messages.
        if (genericLocations.size() ==0){
            speciesLocsSearchContainer.setVisibility(View.GONE);
            exploreSpeciesLocsSortButton.setVisibility(View.GONE);
            speciesLocsRecyclerView.setVisibility(View.GONE);
            noSpeciesLocsResultsFound_A.setText(R.string.no_species_message_one);
            noSpeciesLocsResultsFound_B.setText(R.string.no_species_message_two);
        }
        else {
            speciesLocsSearchContainer.setVisibility(View.VISIBLE);
            exploreSpeciesLocsSortButton.setVisibility(View.VISIBLE);
            speciesLocsRecyclerView.setVisibility(View.VISIBLE);
            noSpeciesLocsResultsFound_A.setText("");
            noSpeciesLocsResultsFound_B.setText("");
        }

        setSpeciesButtons(selectedSpeciesFilterOption);
        plotSpeciesLocations(new ArrayList<>(genericLocations.values()));
    }

    /**
     * Clears the map, which also drops any enlarged marker and radius circle, then plots one
     * marker per location and moves the camera.
     */
    private void plotSpeciesLocations(ArrayList<NearbyHotspot> values) {
        gmap.clear();
        // Switches addLargerMarkerOnSelect to the species icon set.
        showingHotspots = false;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        BitmapDescriptor markerDescriptorPrivate = Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_loc_personal);
        BitmapDescriptor markerDescriptor = Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_loc_hotspot);

        for (NearbyHotspot locationObject : values) {
            LatLng latLng = new LatLng(locationObject.lat, locationObject.lng);
            boolean isPrivate = locationObject.locationPrivate;

            // Private locations get Float.MIN_VALUE and public ones the larger Float.MIN_NORMAL,
            // so public markers draw above private ones where they overlap.
            if (isPrivate) {
                gmap.addMarker(new MarkerOptions()
                        .title(locationObject.locId)
                        .position(latLng)
                        .icon(markerDescriptorPrivate)).setZIndex(Float.MIN_VALUE);
            } else {
                gmap.addMarker(new MarkerOptions()
                        .title(locationObject.locId)
                        .position(latLng)
                        .icon(markerDescriptor)).setZIndex(Float.MIN_NORMAL);
            }
        }

        FragmentActivity fragmentActivity = activity;
        LatLng latLng;
        boolean isMiles;
        int distance;
        GoogleMap map;

        try {

            // Inside a region the camera fits all nearbyHotspotTree points with 75 px padding;
            // LatLngBounds.Builder.build needs at least one included point.
            if (((ExploreActivityV2)getActivity()).inRegion) {
                for (NearbyHotspot locationObject : nearbyHotspotTree.values()) {
                    latLng = new LatLng(locationObject.lat, locationObject.lng);
                    builder.include(latLng);
                }
                gmap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 75));
            }
            else{
                fragmentActivity = activity;
                latLng = new LatLng(preferredLoc.getLatitude(), preferredLoc.getLongitude());
                isMiles = Utils.isDistanceUnitMiles(activity);
                distance = radius;
                map = gmap;
                // Outside a region a non-clickable circle of the search radius in kilometres is
                // drawn, and the camera fits the radius bounds with 50 px padding.
                PolygonOptions mapRadius = MapHelper.createPolygonWithCircle(fragmentActivity, latLng, isMiles ? Utilities.milesToKm(distance) : distance);
                map.addPolygon(mapRadius).setClickable(false);

                map = gmap;
                LatLngBounds bounds = ExploreUtils.getRadiusBounds(activity, preferredLoc, radius);
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
            }

        } catch (NullPointerException ex) {
            // A missing activity field, location or hotspot tree stops only the camera and circle
            // step; the markers already added stay on the map.
            ex.printStackTrace();
        }
    }

    /**
     * Requests recent observations of the species around preferredLoc within the radius, then
     * shows them through showSpeciesLocationsInRecyclerView.
     */
    public void getSpeciesRadius(String speciesCode) {

        closeCards();
        recoverableSpeciesCode = speciesCode;

        // One Location object is reused for every record's distance calculation, since records are
        // parsed one after another.
        final Location spotBeingEvaledLoc = new Location("");
        // Keyed by locId, so several observations at one location collapse to the last one parsed,
        // and the list comes out in locId order.
        final TreeMap<String,NearbyHotspot> locationsForMapping = new TreeMap<>();

        HashMap<String, String> map = new HashMap<>();
        map.put("back", String.valueOf(days));
        map.put("sppLocale", EBirdUtils.taxonomyLocale(activity));
        // Coordinates are rounded to two decimals in Locale.US, so the decimal separator is always
        // a point; for example, 45.4567 becomes "45.46".
        map.put("lat",String.format(Locale.US, "%.2f", preferredLoc.getLatitude()));
        map.put("lng",String.format(Locale.US, "%.2f", preferredLoc.getLongitude()));

        boolean isMiles = Utils.isDistanceUnitMiles(activity);
        int distance = radius;

        // A radius of 5 in miles is sent as milesToKm(5), while a kilometre radius is sent as is.
        map.put("dist",String.valueOf(isMiles ? Utilities.milesToKm(distance) : distance));

        String urlPostfix = "data/obs/geo/recent/" + speciesCode;
        new GenericDownload(activity, urlPostfix, map).grabStringDataNoDialog(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String nearbyResultString) {
                try {
                    // An empty response or empty array still reaches the display call with an
                    // empty map, which shows the no-species messages.
                    if (nearbyResultString.length() > 0){
                        JSONArray myArr = new JSONArray(nearbyResultString);
                        if (myArr.length() > 0){
                            for (int i = 0; i < myArr.length(); i++) {
                                JSONObject jsSpot = (JSONObject) myArr.get(i);
                                NearbyHotspot hotspot = speciesLocationHandler(spotBeingEvaledLoc, jsSpot);
                                locationsForMapping.put(hotspot.locId,hotspot);
                            }
                        }
                    }
                    ((ExploreActivityV2) getActivity()).toggleInfoMenu(true,"explore_hotspot");
                    showSpeciesLocationsInRecyclerView(locationsForMapping,speciesCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },true);
    }

    /**
     * Same flow as getSpeciesRadius, but it queries the activity's region code with no coordinates
     * or distance, so the result set is bounded by the region.
     */
    public void getSpeciesRegion(String speciesCode) {

        closeCards();
        recoverableSpeciesCode = speciesCode;

        final Location spotBeingEvaledLoc = new Location("");
        final TreeMap<String,NearbyHotspot> locationsForMapping = new TreeMap<>();

        HashMap<String, String> map = new HashMap<>();
        map.put("back", String.valueOf(days));
        map.put("sppLocale", EBirdUtils.taxonomyLocale(activity));

        String urlPostfix = "data/obs/" + getRegionCodeFromActivity() + "/recent/" + speciesCode;
        new GenericDownload(activity, urlPostfix, map).grabStringDataNoDialog(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String nearbyResultString) {
                try {
                    if (nearbyResultString.length() > 0){
                        JSONArray myArr = new JSONArray(nearbyResultString);
                        if (myArr.length() > 0){
                            for (int i = 0; i < myArr.length(); i++) {
                                JSONObject jsSpot = (JSONObject) myArr.get(i);
                                NearbyHotspot hotspot = speciesLocationHandler(spotBeingEvaledLoc, jsSpot);
                                locationsForMapping.put(hotspot.locId,hotspot);
                            }
                        }
                    }
                    ((ExploreActivityV2) getActivity()).toggleInfoMenu(true,"explore_hotspot");
                    showSpeciesLocationsInRecyclerView(locationsForMapping,speciesCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },true);
    }

    /**
     * Builds a NearbyHotspot from one observation record. On a parse failure the object is
     * returned as far as it was filled, or null if the constructor's fields were missing.
     */
    private NearbyHotspot speciesLocationHandler(Location spotBeingEvaledLoc, JSONObject jsObj){
        NearbyHotspot hotspot = null;
        try {
            hotspot = new NearbyHotspot(jsObj.getString("locName"), jsObj.getString("locId"), jsObj.getDouble("lat"), jsObj.getDouble("lng"));
            spotBeingEvaledLoc.setLatitude(hotspot.lat);
            spotBeingEvaledLoc.setLongitude(hotspot.lng);
            // distanceTo yields metres, divided by 1000 for kilometres; for example, 2500 m gives
            // 2.5.
            hotspot.distanceFrom = Double.valueOf(deviceLoc.distanceTo(spotBeingEvaledLoc)) / 1000;
            hotspot.count = jsObj.optInt("howMany", 0);
            // A missing obsDt falls back to a 16-character date-and-time value, so it is parsed
            // with the time format.
            String dateStr = jsObj.optString("obsDt", "1900-01-01 13:00");
            // An empty obsDt leaves latestObsDt unset.
            if (dateStr.length() > 0){
                Date theDate;
                if (dateStr.length() > 10){
                    theDate = dateWithTimeFormat.parse(dateStr);
                    hotspot.latestObsDt = EBirdUtils.getTimeZoneIndependentDateString(theDate, tz.getID());
                }
                else {
                    theDate = dateOnlyFormat.parse(dateStr);
                    hotspot.latestObsDt = EBirdUtils.getTimeZoneIndependentDateString(theDate, tz.getID());
                }
            }
            // Unlike the optional fields, locationPrivate is required; if it is absent the
            // JSONException is caught and the hotspot returns without subId.
            hotspot.locationPrivate = jsObj.getBoolean("locationPrivate");
            hotspot.subId = jsObj.optString("subId", "");
            return hotspot;
        } catch (JSONException | ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        return hotspot;
    }

    /**
     * The chosen renderer is ignored.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {

    }
}

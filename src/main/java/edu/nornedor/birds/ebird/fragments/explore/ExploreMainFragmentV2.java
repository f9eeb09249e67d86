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

}

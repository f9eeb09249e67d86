/*
 * Shows life species and checklist totals plus per-year and per-month trend bars for one region,
 * chosen by a level: 1 country, 2 first subnational region, 3 second subnational region, 4 a
 * single named location, anything else the world. A fix from the fused location client is
 * reverse-geocoded through a `ref/geocode/lat/lon` request into a `Geocode`.
 * `processDependentResults` then picks the region code for the level and fires a summary request
 * that fills the totals and a trends request that fills two `RecyclerView` adapters and caches the
 * results in the activity's preferences. The fields `targetLevel`, `geocodeObject`, `aLoc` and the
 * level-4 name and code are shared by every path, and the host activity's `clickEnabled` flag is
 * cleared while a lookup runs and set again when a callback finishes. Recently viewed regions are
 * kept in a list that is persisted to its own preferences file.
 */
package edu.nornedor.birds.ebird.fragments.myebird;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.myebird.MyEbirdExoticsActivity;
import edu.nornedor.birds.ebird.adapters.myebird.MyEbirdBarStatsAdapterRecycler;
import edu.nornedor.birds.ebird.fragments.IconLegendDialogFragment;
import edu.nornedor.birds.ebird.myebird.Geocode;
import edu.nornedor.birds.ebird.myebird.MyEbirdReferencedLocations;
import edu.nornedor.birds.ebird.myebird.Trends;
import edu.nornedor.birds.ebird.operations.GenericDownload;
import edu.nornedor.birds.ebird.operations.GenericDownloadErrorInterface;
import edu.nornedor.birds.ebird.services.TrackService;
import edu.nornedor.birds.ebird.util.LocationUtils;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.MyEbirdUtils;
import edu.nornedor.birds.ebird.util.NetworkUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;
import edu.nornedor.birds.ebirdcore.util.ErrorHandlingUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every click handler and callback casts the host to `MyEbirdExoticsActivity` to read or write
 * `clickEnabled`, so this fragment only works inside that activity.
 */
public class MyEbirdExoticsMainFragment extends Fragment {

    public static final String TAG ="MyEbirdExoticsMainFragment";

    /**
     * Passed to `ActivityCompat.requestPermissions` on the host activity;
     * `onRequestPermissionsResult` below acts only on results carrying this code.
     */
    private static final int REQUEST_CODE_LOCATION = 2;
    /**
     * Set on the first permission request so that a later denied check shows the
     * precise-permission warning instead of asking again; it lives only in this fragment instance.
     */
    private boolean permissionRequested = false;
    private RecyclerView yearRecyclerView;
    private RecyclerView monthRecyclerView;
    private MyEbirdBarStatsAdapterRecycler yearAdapter;
    private MyEbirdBarStatsAdapterRecycler monthAdapter;
    public AppBarLayout appBarLayout;
    public CollapsingToolbarLayout collToolbar;
    public TextView regionSubTitle;
    /**
     * Region level in use: 1 country, 2 subnational1, 3 subnational2, 4 named location, any other
     * value the world. It is mirrored into the preferences under "targetLevel" by
     * `setTargetAsPreference`.
     */
    private int targetLevel = 3;
    private int maxYear = 0;
    /**
     * Default-locale formats: this one gives a short month and day such as "Mar 05" for the header
     * bars, and the next gives the full month name for the month heading.
     */
    private SimpleDateFormat reducedDateFormat = new SimpleDateFormat("MMM dd");
    private SimpleDateFormat monthOnlyFormat = new SimpleDateFormat("MMMM");
    /**
     * Null until a geocode response is parsed or `setGeocode` is called; levels 1 to 3 of
     * `processDependentResults` and the app bar offset listener dereference it.
     */
    private Geocode geocodeObject = null;
    /**
     * Insertion-ordered list with the most recently used region last; `safelyAddToRecentLocations`
     * keeps region names unique.
     */
    private ArrayList<MyEbirdReferencedLocations> recentLocations = new ArrayList<>();
    /**
     * Captured once in `onCreateView`; the trends request path and both header bars use this date,
     * not the time of each request.
     */
    private Calendar today;
    private TextView species;
    private TextView checklists;
    private TextView yearShowMore;
    private TextView monthShowMore;
    private int locationCaptured = 0;
    /**
     * Layout params of the coordinator layout, cast to `FrameLayout.LayoutParams` and reused by
     * `setBottomMargin` to change only the bottom margin.
     */
    private FrameLayout.LayoutParams ll;
    private CoordinatorLayout co;
    /**
     * Tracks whether the month list is expanded so that one button can toggle between "show all"
     * and "show less".
     */
    private boolean showingAllMonths = false;
    private TextView floatingYearShowLess;
    public FragmentActivity activity;
    /**
     * Filled only by the summary response; the life-list link stays inert while this is 0, even
     * when cached counts are already on screen.
     */
    private int lifeSpecies;
    private int lifeChecklists;
    private LinearLayout numSpeciesLink;
    private String locationName = "";
    /**
     * Per-activity preferences holding the cached region names and codes, "targetLevel",
     * "LAST_REFRESH", the life counts and the raw "trendArray" JSON.
     */
    private SharedPreferences prefs;
    private Intent intent;
    public RelativeLayout regionSubtitleContainer;
    /**
     * Name and code of the level-4 location, set through `setLevel4`; they are passed to the bar
     * adapters and used for titles and the species list bundle at level 4.
     */
    private String thumbedName;
    private String thumbedCode;
    public ActionBar actionBar;
    /**
     * Replaced by several methods; `populateBars` uses whichever instance was assigned last, so at
     * startup it relies on the one created by `loadRecentLocationsArray`.
     */
    private ObjectMapper objectMapper;
    /**
     * Display height in density-independent pixels, compared with a screen-height limit to choose
     * how many year rows show before "show all". Example: 2400 px at density 3.0 gives 800 dp.
     */
    private float dpScreenHeight;
    private boolean showingAllYears;
    private NestedScrollView nestedScrollView;
    private int displayHeight;
    private DisplayMetrics displayMetrics;
    /**
     * One field shared by the refresh snackbar and the "determining position" snackbar; whichever
     * was created last is the one that later code dismisses or hands to `closeGPS_Actions`.
     */
    private Snackbar determiningLocation;
    private ImageButton myEbirdHelpButton;

    private FusedLocationProviderClient fusedLocationClient;
    private Location aLoc;
    /**
     * A new source is created for each location request, so canceling one request's token does not
     * affect a later one.
     */
    private CancellationTokenSource cancellationTokenSource;
    private SwipeRefreshLayout swipeView;
    private View view;
    /**
     * Kept so that `thirdServiceCall` can remove the previous listener before adding a new one,
     * leaving at most one attached at a time.
     */
    private AppBarLayout.OnOffsetChangedListener offsetListener;

    public MyEbirdExoticsMainFragment() {
        // required default constructor
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, Bundle bundle) {

        view = layoutInflater.inflate(R.layout.myebird_main_fragment, viewGroup, false);

        activity = getActivity();

        displayMetrics = new DisplayMetrics();
        // The screen height is read once here; both the scroll threshold and the year cut-off use
        // this value and do not update if the window later changes size.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        displayHeight = displayMetrics.heightPixels;
        dpScreenHeight = displayHeight / displayMetrics.density;

        MaterialToolbar toolbar = view.findViewById(R.id.myebirdToolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        collToolbar = view.findViewById(R.id.myebirdCollapsingToolbar);
        appBarLayout = view.findViewById(R.id.myebirdAppBarLayout);
        regionSubTitle = view.findViewById(R.id.testLocationtitle);
        regionSubtitleContainer = view.findViewById(R.id.regionSubtitleContainer);
        co = view.findViewById(R.id.mainCoordinatorLayout);
        // The cast assumes the coordinator's parent is a `FrameLayout`; any other parent type
        // throws `ClassCastException` here.
        ll = (FrameLayout.LayoutParams) co.getLayoutParams();

        recentLocations.clear();
        // This also creates `objectMapper`, which the cached `populateBars` call further down
        // needs.
        loadRecentLocationsArray();

        swipeView = view.findViewById(R.id.myebird_layout);

        today = Calendar.getInstance();
        // The current calendar year is read from the same `Calendar` instance used for the trends
        // request.
        maxYear = today.get(Calendar.YEAR);

        species = view.findViewById(R.id.numSpecies);
        checklists = view.findViewById(R.id.numChecklists);
        numSpeciesLink = view.findViewById(R.id.numSpeciesLink);
        myEbirdHelpButton = view.findViewById(R.id.myebird_help_button);

        // Must be assigned before `setTargetAsPreference` and the refresh listener run; until then
        // `setTargetAsPreference` writes only the field.
        prefs = activity.getPreferences(Context.MODE_PRIVATE);

        yearShowMore = view.findViewById(R.id.show_more_button_year);
        monthShowMore = view.findViewById(R.id.show_more_button_month);
        floatingYearShowLess = view.findViewById(R.id.floatingShowMoreYearButton);
        nestedScrollView = view.findViewById(R.id.myEbirdScrollview);

        // Expands or collapses the year list. `yearAdapter` is created by the trends response, and
        // `setSizeToFull` followed by `notifyDataSetChanged` makes the list redraw with the new
        // row count.
        yearShowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!showingAllYears) {
                    yearAdapter.setSizeToFull(true);
                    yearShowMore.setText(activity.getString(R.string.show_less));
                    showingAllYears = true;
                    yearAdapter.notifyDataSetChanged();
                    // After expanding, the floating "show less" button is toggled based on where
                    // the in-list button now sits.
                    MyEbirdUtils.toggleFloatingYearShowMoreButton(yearShowMore, floatingYearShowLess);
                } else {
                    yearAdapter.setSizeToFull(false);
                    yearShowMore.setText(activity.getString(R.string.show_all));
                    showingAllYears = false;
                    yearAdapter.notifyDataSetChanged();
                }
            }
        });

        // The floating button only collapses the year list and resets the in-list button's label
        // and state flag.
        floatingYearShowLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yearAdapter.setSizeToFull(false);
                yearShowMore.setText(activity.getString(R.string.show_all));
                showingAllYears = false;
                yearAdapter.notifyDataSetChanged();
            }
        });


        // Same toggle as the year button but for the month adapter, without the floating button.
        monthShowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!showingAllMonths) {
                    monthAdapter.setSizeToFull(true);
                    monthShowMore.setText(activity.getString(R.string.show_less));
                    showingAllMonths = true;
                    monthAdapter.notifyDataSetChanged();

                } else {
                    monthAdapter.setSizeToFull(false);
                    monthShowMore.setText(activity.getString(R.string.show_all));
                    showingAllMonths = false;
                    monthAdapter.notifyDataSetChanged();
                }
            }
        });

        RecyclerView.LayoutManager yearLayoutManager = new LinearLayoutManager(activity);
        yearRecyclerView = view.findViewById(R.id.myebird_year_recyclerview);
        yearRecyclerView.setLayoutManager(yearLayoutManager);
        yearRecyclerView.setItemAnimator(new DefaultItemAnimator());

        RecyclerView.LayoutManager monthLayoutManager = new LinearLayoutManager(activity);
        monthRecyclerView = view.findViewById(R.id.myebird_month_recyclerview);
        monthRecyclerView.setLayoutManager(monthLayoutManager);
        monthRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Converts the show-more button's screen y into a percentage of the display height.
        // Example: y = 600 on a 2000 px display gives 30, which is above 25, so the floating
        // button is toggled. Every scroll event past that point calls the toggle again.
        nestedScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                Point point = MyEbirdUtils.getLocationOnScreen(yearShowMore);
                Double onScreenPercentage = Double.valueOf(point.y) / Double.valueOf(displayHeight) * 100;

                // toggle the floating button once the show-more button is more than 25% down the screen
                if (onScreenPercentage > 25) {
                    MyEbirdUtils.toggleFloatingYearShowMoreButton(yearShowMore, floatingYearShowLess);
                }
            }
        });

        // Each new view starts at level 3 and writes it to the preferences before asking for a
        // location fix.
        setTargetAsPreference(3);
        startLocationServices();

        // Pull to refresh disables clicks, shows the last refresh time, and after a fixed 2000 ms
        // delay either reloads the current level from the known location and geocode or retries
        // the location lookup. Without location permission it only re-enables clicks.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((MyEbirdExoticsActivity)getActivity()).clickEnabled = false;

                // getLast Refresh point
                String msg = getString(R.string.last_refresh) + ": " + prefs.getString("LAST_REFRESH", "Never");
                determiningLocation = Snackbar.make(swipeView,
                        msg,
                        Snackbar.LENGTH_INDEFINITE);
                determiningLocation.show();
                swipeView.setRefreshing(true);

                // Artificial Refresh Loading
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeView.setRefreshing(false);

                        // Both a fix and a parsed geocode are needed, because levels 1 to 3 read
                        // region codes from `geocodeObject`; clicks are re-enabled later by
                        // `thirdServiceCall`.
                        if (aLoc != null && geocodeObject != null) {
                            processDependentResults(targetLevel);
                        } else {
                            // Again make sure we can do location stuff
                            if (ContextCompat.checkSelfPermission(
                                    activity,Manifest.permission.ACCESS_COARSE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED ||
                                    ContextCompat.checkSelfPermission(
                                            activity, Manifest.permission.ACCESS_FINE_LOCATION)
                                            == PackageManager.PERMISSION_GRANTED) {
                                startLocationServices();
                            } else {
                                ((MyEbirdExoticsActivity) activity).clickEnabled = true;
                            }
                        }
                        // The dismiss is skipped while the activity is finishing.
                        if (!activity.isFinishing() && determiningLocation != null) {
                            determiningLocation.dismiss();
                        }
                    }
                }, 2000);
            }
        });

        // Fills the screen from the cache of the last successful load, but only if a country name
        // was stored. Example: with "lifeChecklists" = 1 the label is singular, and with 0 or 2 it
        // is plural.
        if (prefs.getString("countryName", "").length() > 0) {
            // `setTargetAsPreference(3)` already ran above and `apply` updates the in-memory
            // preferences at once, so this read returns 3.
            targetLevel = prefs.getInt("targetLevel", 3);
            collToolbar.setTitle(prefs.getString("subnational2Name", ""));
            // Builds a subtitle such as "Subnational1Name, CC" from the cached first-level name
            // and country code.
            String sR1R2 = prefs.getString("subnational1Name", "") + ", " + prefs.getString("countryCode", "");
            regionSubTitle.setText(sR1R2);
            species.setText(String.format("%d %s", prefs.getInt("lifeSpecies", 0), activity.getString(R.string.species).toLowerCase()));
            int lC = prefs.getInt("lifeChecklists", 0);
            String lCl;
            if (lC == 1) {
                lCl = activity.getString(R.string.checklist);
            } else {
                lCl = activity.getString(R.string.checklists);
            }
            checklists.setText(String.format("%d %s", lC, lCl.toLowerCase()));
            // The default empty string makes `populateBars` do nothing when no trends were cached.
            populateBars(prefs.getString("trendArray", ""));
        }

        numSpeciesLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clicks are ignored while a lookup is running, and the list opens only after the
                // summary has set a positive `lifeSpecies`.
                if (((MyEbirdExoticsActivity) getActivity()).clickEnabled) {
                    if (lifeSpecies > 0) {
                        // track event
                        Bundle bundle = new Bundle();
                        Utils.logEvent("My_eBird_Region_Life_Clicked", bundle);
                        // A null second argument means no "t" value is added to the list bundle.
                        startSpeciesListView("life",null);
                    }
                }
            }
        });

        myEbirdHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Help is blocked while a location or geocode lookup holds `clickEnabled` false.
                if (((MyEbirdExoticsActivity) getActivity()).clickEnabled) {
                    showHelp();
                }
            }
        });

        return view;
    }

    public void showHelp() {
        // The child fragment manager ties the dialog to this fragment's lifecycle; it reuses the
        // icon-legend tag string.
        FragmentManager fm = getChildFragmentManager();
        MyEbirdHelpDialogFragment iconLegendDialogFragment = new MyEbirdHelpDialogFragment();
        iconLegendDialogFragment.show(fm, IconLegendDialogFragment.TAG);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_LOCATION) { // If request is cancelled, the result arrays are empty.
            // Both permissions are requested together, so the loop stops after the first granted
            // entry and only one location request starts.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) { // when checked setup tracker
                    setupLocationTracker();
                    break;
                }
            }
        }
    }

    /**
     * Called with the level the user picked. The level is stored first, so the geocode or reload
     * below uses it. With a known location and geocode the stats reload directly; otherwise
     * `startTracking` tries a fresh fix, which does nothing without permission.
     */
    public void regionClick(int pLevel) {

        if (((MyEbirdExoticsActivity) getActivity()).clickEnabled) {
            // track event
            Bundle bundle = new Bundle();
            Utils.logEvent("My_eBird_Choose_SubRegion_Clicked", bundle);
            setTargetAsPreference(pLevel);

            if (aLoc != null && geocodeObject != null) {
                processDependentResults(targetLevel);
            } else {
                startTracking();
            }
        }
    }

    /**
     * Three outcomes: with fine or coarse permission the tracker starts; on the first denial both
     * permissions are requested; on later denials only a warning is shown.
     */
    public void startLocationServices() {

        // The request path is taken only when both fine and coarse are denied; either one alone is
        // enough to track.
        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (permissionRequested) {
                LocationUtils.showPrecisePermissionWarning(activity);
            } else {
                permissionRequested = true;
                // get permission because its not granted and not previously asked
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_CODE_LOCATION);
            }
        } else {
            setupLocationTracker();
        }
    }

    /**
     * Unlike `startLocationServices`, this never asks for permission; it returns silently when
     * both are denied.
     */
    public void startTracking() {
        if (ContextCompat.checkSelfPermission(
                activity, android.Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                        activity, android.Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        setupLocationTracker();
    }

    // Setup All the Ways to get location/Lock/Unlock, disabled spamming the button
    private void setupLocationTracker() {
        // The snackbar is attached to the activity's content view, not to this fragment's view,
        // and stays until `closeGPS_Actions` is given it or its cancel action is pressed.
        determiningLocation = Snackbar.make(getActivity().findViewById(android.R.id.content),
                R.string.determining_position,
                Snackbar.LENGTH_INDEFINITE);

        determiningLocation.setAction(activity.getString(R.string.cancel), new CancelSnackBarListener());
        determiningLocation.show();
        ((MyEbirdExoticsActivity) getActivity()).clickEnabled = false;
        fusedLocationClient =  LocationServices.getFusedLocationProviderClient(getActivity());
        cancellationTokenSource = new CancellationTokenSource();

        // Either fine or coarse permission triggers a request.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Asks for a single high-accuracy fix, cancellable through the token. The success
            // listener is registered with the activity, so the Tasks API drops it when the
            // activity stops. The failure listener is not scoped that way.
            fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.getToken())
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(final Location loc) {
                            // The current location can be null.
                            if (loc != null) {
                                // The fix is kept so that refresh, region clicks and `checkAuth`
                                // can reuse it without a new lookup.
                                aLoc = loc;
                                // Clicks stay disabled here until the geocode response arrives.
                                processResults(aLoc, targetLevel);
                                LocationUtils.closeGPS_Actions(cancellationTokenSource, activity, determiningLocation);
                            } else {
                                Log.d("No current location could be found");
                                LocationUtils.closeGPS_Actions(cancellationTokenSource, activity, determiningLocation);
                                ((MyEbirdExoticsActivity) activity).clickEnabled = true;
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.d("Failed to find current location");
                    LocationUtils.closeGPS_Actions(
                            cancellationTokenSource,
                            activity,
                            determiningLocation);
                    ((MyEbirdExoticsActivity) activity).clickEnabled = true;
                                // Failure to obtain a fix is reported in a dialog as well as in
                                // the debug log.
                                MaterialDialogUtils.materialAlert(activity, getString(R.string.gps_signal_not_found));
                }
            });
        }
    }

    /**
     * Shows stats for a location chosen elsewhere: its coordinates are geocoded at level 4 and the
     * stat requests use its location ID. The name and code are stored before the asynchronous
     * response arrives, so the trends adapters receive them.
     */
    public void fromNearbyLocActivityActions(BirdingLocation b) {
        processResults(b.name, b.locationID, b.latitude, b.longitude, 4);
        setLevel4(b.name, b.locationID);
        setTargetAsPreference(4);
        collToolbar.setTitle(b.name);
    }

    /**
     * Records the level-4 location shown in the title and passed to the bar adapters and the
     * species list.
     */
    private void setLevel4(String n, String c) {
        thumbedName = n;
        thumbedCode = c;
    }

    /**
     * Action of the "determining position" snackbar; it hands the current token, activity and
     * snackbar to `LocationUtils.closeGPS_Actions`.
     */
    public class CancelSnackBarListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            LocationUtils.closeGPS_Actions(cancellationTokenSource, activity, determiningLocation);
        }
    }

    /**
     * Reverse-geocodes a device fix. Coordinates use `Locale.US` with ten decimals so the
     * separator is always a dot. Example: 42.45, -76.47 gives
     * "ref/geocode/42.4500000000/-76.4700000000". This downloader also takes an error callback and
     * two progress strings.
     */
    private void processResults(final Location aLoc, final int targetLevel) {
        GenericDownloadErrorInterface process = new GenericDownloadErrorInterface(
                activity,
                "ref/geocode/" + String.format(Locale.US, "%.10f", aLoc.getLatitude()) + "/" + String.format(Locale.US, "%.10f", aLoc.getLongitude())
        );
        GenericDownloadErrorInterface.VolleyCallback callback = new GenericDownloadErrorInterface.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Unknown JSON properties are ignored, so extra fields in the geocode response
                    // do not fail the parse.
                    objectMapper = new ObjectMapper();
                    objectMapper.setConfig(objectMapper.getDeserializationConfig().without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
                    geocodeObject = objectMapper.readValue(result, Geocode.class);

                    // Subnational2 is not always present; fall back to level 2
                    if (targetLevel == 3) {
                        // Example: level 3 requested and the geocode has no subnational2 code, so
                        // level 2 is stored and the subnational1 stats are loaded instead.
                        if (geocodeObject.getSubnational2Code() == null) {
                            setTargetAsPreference(2);
                            processDependentResults(2);
                        } else {
                            processDependentResults(targetLevel);
                        }
                    } else {
                        processDependentResults(targetLevel);
                    }

                    ((MyEbirdExoticsActivity) getActivity()).clickEnabled = true;
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                    ((MyEbirdExoticsActivity) activity).clickEnabled = true;
                    MaterialDialogUtils.materialAlert(activity, activity.getString(R.string.generic_download_error));
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.d(error.toString());

                // `Throwable.toString` yields only the class name when the message is null, so
                // this branch matches an `AuthFailureError` with no message; every other error
                // takes the saved-error dialog.
                if (error.toString().equals("com.android.volley.AuthFailureError")) {
                    MaterialDialogUtils.materialAlert(
                            activity,
                            activity.getString(R.string.auth_error),
                            activity.getString(R.string.authentication_error_text),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Dismissing the auth dialog opens the password prompt, which
                                    // re-checks credentials and then repeats the geocode.
                                    handleUpdatingPasswordAndRefresh(activity);
                                }
                            }
                    );

                } else {
                    // The dialog keeps the raw error text and the response message extracted by
                    // `ErrorHandlingUtils`, tagged with the name of the failing operation.
                    MaterialDialogUtils.materialAlertWithSavedError(
                            activity,
                            activity.getString(R.string.dialog_downloading_checklist_error_title),
                            activity.getString(R.string.generic_download_error),
                            error.toString(),
                            ErrorHandlingUtils.getVolleyErrorResponseMessage(error),
                            "grabStringData"
                    );
                }
            }
        };
        process.grabStringData(callback, false, activity.getString(R.string.dialog_downloading_checklist_title), activity.getString(R.string.updating_ebird_progress_title));
    }

    /**
     * Builds the password prompt by hand. The default typeface plus `PasswordTransformationMethod`
     * masks input in the normal font. Update stores the new password and re-checks auth; Cancel
     * finishes the whole activity.
     */
    private void handleUpdatingPasswordAndRefresh(final Activity activity) {
        final AlertDialog changePasswordDialog = new AlertDialog.Builder(activity).create();
        View updatePasswordLayout = activity.getLayoutInflater().inflate(R.layout.dialog_update_password, null);
        final TextInputEditText passwordEditText =  updatePasswordLayout.findViewById(R.id.updatePasswordEditText);
        passwordEditText.setTypeface(Typeface.DEFAULT);
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

        changePasswordDialog.setView(updatePasswordLayout);
        changePasswordDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.update).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newPassword = passwordEditText.getText().toString();
                // The password change is started before `checkAuth`; the check then fetches a
                // token for the current user.
                User.getCurrentUser(activity).changePassword(newPassword, activity);

                dialog.dismiss();
                checkAuth();
            }
        });
        changePasswordDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        });
        changePasswordDialog.show();
    }


    /**
     * Fetches the current HTTP Basic token, then sends an authenticated GET. Only a successful
     * response repeats the device-location geocode with the stored fix and level, and any failure
     * shows the sign-in-failed alert. `aLoc` is set before the first coordinate geocode, so it is
     * non-null on this path.
     */
    private void checkAuth() {
        // Check that the user is logged in and the auth token is accepted by the server
        AuthenticationManager.getInstance(activity).getCurrentUserAuthToken(
                "edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic", activity, new AuthenticationManager.OnAuthTokenObtainedListener() {
                    @Override
                    public void onAuthTokenObtained(final String authToken) {
                        // signed in user, confirm/install auth token receipt
                        final String urlString = NetworkUtils.urlForRequest_PrefsUpdate();

                        // The response body is not read; a success status alone counts as proof
                        // that the token works.
                        StringRequest authCheckRequest = new StringRequest(StringRequest.Method.GET,
                                urlString,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) { // token is good update downloaded
                                        processResults(aLoc, targetLevel);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        MaterialDialogUtils.materialAlert(
                                                activity,
                                                edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_title,
                                                edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_message
                                        );
                                    }
                                }) {

                            // pre-emptively send headers with authenticated request, to ensure auth code exists before continuing
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                // Both the API key header and the Basic authorization header are
                                // attached to this one request only.
                                final Map<String, String> headers = new HashMap<String, String>();
                                headers.put("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                                headers.put("Authorization", "Basic " + authToken);
                                return headers;
                            }
                        };
                        // 7500 ms timeout per attempt, with Volley's default retry count and
                        // backoff multiplier.
                        authCheckRequest.setRetryPolicy(new DefaultRetryPolicy(7500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        // Sent through the shared request queue singleton, not through the
                        // downloader helpers used elsewhere.
                        EBirdRequestQueue.getInstance().getRequestQueue().add(authCheckRequest);
                    }

                    @Override
                    public void onAuthTokenObtainFailed() {
                        Log.d("No Authentication Token available");

                        MaterialDialogUtils.materialAlert(
                                activity,
                                edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_title,
                                edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_message
                        );
                    }
                }
        );
    }


    /**
     * Geocodes a chosen location's coordinates, built with `Double.toString`, for example 42.45
     * gives "42.45". It caches the region names and codes and the refresh time, then requests
     * summary and trends for the location ID `tCode`, not for a region code. It also records the
     * location in the recent list. Only a parse `IOException` is caught.
     */
    private void processResults(String tName, final String tCode, Double tLat, Double tLon, final int targetLevel) {
        GenericDownload process = new GenericDownload(getActivity(), "ref/geocode/" + tLat + "/" + tLon);
        GenericDownload.VolleyCallback callback = new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    objectMapper = new ObjectMapper();
                    objectMapper.setConfig(objectMapper.getDeserializationConfig().without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
                    geocodeObject = objectMapper.readValue(result, Geocode.class);
                    Editor prefsEdit = prefs.edit();
                    prefsEdit.putString("subnational2Name", geocodeObject.getSubnational2Name());
                    prefsEdit.putString("subnational1Name", geocodeObject.getSubnational1Name());
                    prefsEdit.putString("countryName", geocodeObject.getCountryName());
                    prefsEdit.putString("subnational2Code", geocodeObject.getSubnational2Code());
                    prefsEdit.putString("subnational1Code", geocodeObject.getSubnational1Code());
                    prefsEdit.putString("countryCode", geocodeObject.getCountryCode());
                    prefsEdit.putString("LAST_REFRESH", EBirdUtils.submissionDateToString(Calendar.getInstance().getTime()));
                    prefsEdit.apply();
                    ((MyEbirdExoticsActivity) getActivity()).clickEnabled = true;
                    secondServiceCall(tCode);
                    thirdServiceCall(tCode);

                    // add to location array
                    MyEbirdReferencedLocations newLocation;
                    // Without a subnational1 name the shorter constructor is used; otherwise that
                    // name is passed as an extra field.
                    if (geocodeObject.getSubnational1Name() == null) {
                        newLocation = new MyEbirdReferencedLocations(tName, tCode, new Integer(targetLevel), new Double(tLat), new Double(tLon), geocodeObject);
                    } else {
                        newLocation = new MyEbirdReferencedLocations(tName, geocodeObject.getSubnational1Name(), tCode, new Integer(targetLevel), new Double(tLat), new Double(tLon), geocodeObject);
                    }
                    safelyAddToRecentLocations(newLocation);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        process.grabStringData(callback, false);
    }

    /**
     * Reopens a stored recent location without any geocode request. Its code drives both stat
     * requests and it becomes the level-4 location. Re-adding it moves it to the end of the recent
     * list.
     */
    public void processDependentResultsForLocId(MyEbirdReferencedLocations localLoc) {
        secondServiceCall(localLoc.code);
        thirdServiceCall(localLoc.code);
        setLevel4(localLoc.region, localLoc.code);
        setTargetAsPreference(4);
        collToolbar.setTitle(localLoc.region);
        locationName = localLoc.region;
        safelyAddToRecentLocations(localLoc);
    }

    /**
     * Picks the region code for the level and starts both stat requests. Levels 1 to 3 read
     * `geocodeObject` and must not run before a geocode is parsed. Level 4 uses the stored
     * location and neither sets the title nor adds a recent entry. The world case also adds no
     * recent entry.
     */
    public void processDependentResults(int targetLevel) {
        switch (targetLevel) {
            case 4:
                secondServiceCall(thumbedCode);
                thirdServiceCall(thumbedCode);
                setLevel4(thumbedName, thumbedCode);
                setTargetAsPreference(4);
                break;
            case 3:
                secondServiceCall(geocodeObject.getSubnational2Code());
                thirdServiceCall(geocodeObject.getSubnational2Code());
                collToolbar.setTitle(geocodeObject.getSubnational2Name());
                // Level-3 entries carry the subnational1 name as context and no coordinates.
                MyEbirdReferencedLocations l3 = new MyEbirdReferencedLocations(
                        geocodeObject.getSubnational2Name(),
                        geocodeObject.getSubnational1Name(),
                        geocodeObject.getSubnational2Code(),
                        new Integer(3),
                        null,
                        null,
                        geocodeObject);

                safelyAddToRecentLocations(l3);
                break;
            case 2:
                secondServiceCall(geocodeObject.getSubnational1Code());
                thirdServiceCall(geocodeObject.getSubnational1Code());
                collToolbar.setTitle(geocodeObject.getSubnational1Name());
                MyEbirdReferencedLocations l2 = new MyEbirdReferencedLocations(
                        geocodeObject.getSubnational1Name(),
                        geocodeObject.getSubnational1Code(),
                        new Integer(2),
                        null,
                        null,
                        geocodeObject);
                safelyAddToRecentLocations(l2);
                break;
            case 1:
                secondServiceCall(geocodeObject.getCountryCode());
                thirdServiceCall(geocodeObject.getCountryCode());
                collToolbar.setTitle(geocodeObject.getCountryName());
                MyEbirdReferencedLocations l1 = new MyEbirdReferencedLocations(
                        geocodeObject.getCountryName(),
                        geocodeObject.getCountryCode(),
                        new Integer(1),
                        null,
                        null,
                        geocodeObject);
                safelyAddToRecentLocations(l1);
                break;
            default:
                // "world" is sent as the region code in both request paths.
                secondServiceCall("world");
                thirdServiceCall("world");
                collToolbar.setTitle(getString(R.string.world));
                break;
        }
    }

    //make a GET request
    public void secondServiceCall(String tCode) {
        GenericDownload process = new GenericDownload(activity, "product/summary/" + tCode);
        GenericDownload.VolleyCallback callback = new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    JSONObject total = jsonObj.getJSONObject("totals");
                    JSONObject daily = total.getJSONObject("life");
                    lifeSpecies = daily.getInt("numSpecies");
                    lifeChecklists = daily.getInt("numChecklists");
                    species.setText(String.format("%d %s", lifeSpecies, activity.getString(R.string.species).toLowerCase()));
                    String lCl;
                    if (lifeChecklists == 1) {
                        lCl = activity.getString(R.string.checklist);
                    } else {
                        lCl = activity.getString(R.string.checklists);
                    }
                    checklists.setText(String.format("%d %s", lifeChecklists, lCl.toLowerCase()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        process.grabStringData(callback, false);
    }

    //make a GET request
    public void thirdServiceCall(final String tCode) {
        ((MyEbirdExoticsActivity) getActivity()).clickEnabled = true;
        String request = "product/trends/species/" + tCode + "/" + (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DAY_OF_MONTH);
        GenericDownload process = new GenericDownload(activity, request);
        GenericDownload.VolleyCallback callback = new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // Both adapters receive the same raw JSON; the boolean selects the year view
                // (true) or the month view (false).
                yearAdapter = new MyEbirdBarStatsAdapterRecycler(activity, true, result, thumbedName, thumbedCode);
                yearRecyclerView.setAdapter(yearAdapter);
                monthAdapter = new MyEbirdBarStatsAdapterRecycler(activity, false, result, thumbedName, thumbedCode);
                monthRecyclerView.setAdapter(monthAdapter);

                // The minimum length of 3 treats an empty JSON array "[]" as no data. Only
                // non-empty results update the bars and save the recent list and the cache;
                // otherwise a toast appears and both show-more buttons hide.
                if (result.length() > 2) {
                    populateBars(result);
                    saveRecentLocationsArray();
                    Editor prefsEdit = prefs.edit();
                    // These values come from the last parsed geocode even when a level-4 location
                    // is shown, so `geocodeObject` must be non-null here.
                    prefsEdit.putString("subnational2Name", geocodeObject.getSubnational2Name());
                    prefsEdit.putString("subnational1Name", geocodeObject.getSubnational1Name());
                    prefsEdit.putString("countryName", geocodeObject.getCountryName());
                    prefsEdit.putString("subnational2Code", geocodeObject.getSubnational2Code());
                    prefsEdit.putString("subnational1Code", geocodeObject.getSubnational1Code());
                    prefsEdit.putString("countryCode", geocodeObject.getCountryCode());
                    prefsEdit.putString("LAST_REFRESH", EBirdUtils.submissionDateToString(Calendar.getInstance().getTime()));
                    prefsEdit.putInt("lifeSpecies", lifeSpecies);
                    prefsEdit.putInt("lifeChecklists", lifeChecklists);
                    // Caching the raw response lets `onCreateView` redraw the bars before any
                    // network reply.
                    prefsEdit.putString("trendArray", result);
                    prefsEdit.apply();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.no_api_data), Toast.LENGTH_LONG).show();
                    yearShowMore.setVisibility(View.INVISIBLE);
                    monthShowMore.setVisibility(View.INVISIBLE);
                }
            }
        };
        process.grabJsonArrayData(callback);

        // The previous offset listener is removed before the new one is added.
        appBarLayout.removeOnOffsetChangedListener(offsetListener);
        offsetListener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // `verticalOffset` runs from 0 when expanded to `-totalScrollRange` when
                // collapsed. Example: -150 of 300 gives alpha 0.5, so the subtitle container is
                // drawn at half opacity.
                float alpha = Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange());
                regionSubtitleContainer.setAlpha(1.0f - alpha);
                // Exact equality holds only when fully collapsed. In that state the subtitle is
                // invisible, so the title joins all region parts into one line.
                if (alpha == 1.0f) {
                    switch (targetLevel) {
                        case 1:
                            collToolbar.setTitle(geocodeObject.getCountryName());
                            break;
                        case 2:
                            collToolbar.setTitle(geocodeObject.getSubnational1Name() + ", " + geocodeObject.getCountryCode());
                            break;
                        case 3:
                            collToolbar.setTitle(geocodeObject.getSubnational2Name() +
                                    ", " +
                                    geocodeObject.getSubnational1Name() +
                                    ", " +
                                    geocodeObject.getCountryCode());
                            break;
                        case 4:
                            collToolbar.setTitle(thumbedName);
                            break;
                        default:
                            collToolbar.setTitle(getString(R.string.world));
                            break;
                    }
                } else {
                    // While not fully collapsed, the title holds only the region name and the
                    // subtitle holds its parent region and country.
                    switch (targetLevel) {
                        case 1:
                            collToolbar.setTitle(geocodeObject.getCountryName());
                            regionSubTitle.setText("");
                            break;
                        case 2:
                            collToolbar.setTitle(geocodeObject.getSubnational1Name());
                            regionSubTitle.setText(geocodeObject.getCountryName());
                            break;
                        case 3:
                            collToolbar.setTitle(geocodeObject.getSubnational2Name());
                            regionSubTitle.setText(geocodeObject.getSubnational1Name() + ", " + geocodeObject.getCountryCode());
                            break;
                        case 4:
                            collToolbar.setTitle(thumbedName);
                            regionSubTitle.setText("");
                            break;
                        default:
                            collToolbar.setTitle(getString(R.string.world));
                            regionSubTitle.setText("");
                            break;
                    }
                }
            }
        };
        appBarLayout.addOnOffsetChangedListener(offsetListener);
    }

    /**
     * The height is set in raw pixels, 0 or 100. The new params replace the container's existing
     * ones, so any margins set earlier are lost.
     */
    private void reduceSubTitleView(boolean reduced) {
        AppBarLayout.LayoutParams textViewParams = new AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (reduced) {
            textViewParams.height = 0;
        } else {
            textViewParams.height = 100;
        }
        regionSubtitleContainer.setLayoutParams(textViewParams);
    }

    /**
     * Parses the trends JSON and returns early when `MyEbirdUtils.getTrends` yields null.
     * Show-more buttons are visible only when there are more rows than the cut-off; otherwise they
     * are `INVISIBLE`, so they keep their layout space. Finally the month heading and both date
     * header bars are set. An empty string does nothing.
     */
    private void populateBars(String result) throws IllegalStateException {
        if (result.length() > 0) {
            List<Trends> trends = MyEbirdUtils.getTrends(objectMapper, result);
            if (trends == null) {
                return;
            }

            yearShowMore.setText(activity.getString(R.string.show_all));
            monthShowMore.setText(activity.getString(R.string.show_all));

            int actualSize = trends.size();
            // Screens shorter than `MYEBIRD_670_SCREEN_HEIGHT_LIMIT` in dp get the smaller default
            // row count.
            int cutOffLength = dpScreenHeight < EBirdConstants.MYEBIRD_670_SCREEN_HEIGHT_LIMIT ? EBirdConstants.MYEBIRD_DEFAULT_YEARS_670_SCREEN : EBirdConstants.MYEBIRD_DEFAULT_YEARS_LARGE_SCREEN;

            // show the show-more buttons only if there are more rows than the cut-off
            if (actualSize > cutOffLength) {
                yearShowMore.setVisibility(View.VISIBLE);
                monthShowMore.setVisibility(View.VISIBLE);
            } else {
                yearShowMore.setVisibility(View.INVISIBLE);
                monthShowMore.setVisibility(View.INVISIBLE);
            }

            // work out max values and add to map for sorting and access
            int maxEndofMonth = 0;
            int maxEndofYear = 0;
            // Keys are year strings; for four-digit years, the string order of a `TreeMap` matches
            // numeric order.
            TreeMap<String, Trends> tempTrends = new TreeMap<>();
            for (Trends trend : trends) {
                tempTrends.put(String.valueOf(trend.getYear()), trend);

                if (maxEndofYear < trend.getEndOfYear())
                    maxEndofYear = trend.getEndOfYear();
                if (maxEndofMonth < trend.getEndOfMonth())
                    maxEndofMonth = trend.getEndOfMonth();
            }

            TextView tV = view.findViewById(R.id.monthName);

            LinearLayout yearHeader = view.findViewById(R.id.year_header);
            LinearLayout monthHeader = view.findViewById(R.id.month_header);

            // The month heading appends the full month name of the date captured at startup.
            tV.setText(getString(R.string.species_for_month) + " " + monthOnlyFormat.format(today.getTime()));
            MyEbirdUtils.setFormattedHeaderBar(activity, yearHeader, reducedDateFormat, today);
            MyEbirdUtils.setFormattedHeaderBar(activity, monthHeader, reducedDateFormat, today);
        }
    }

    // store the current target level in the preferences
    private void setTargetAsPreference(int targetLevel) {
        try {
            this.targetLevel = targetLevel;        // Set the current view.
            Editor prefsEdit = prefs.edit();
            prefsEdit.putInt("targetLevel", targetLevel);
            prefsEdit.apply();
        } catch (NullPointerException e) {

        }
    }

    // prevents duplicates: an existing entry with the same region is replaced by the new one
    private void safelyAddToRecentLocations(MyEbirdReferencedLocations localLoc) {
        // Matching uses region names only. Example: [A, B, C] plus a new B gives [A, C, B]: the
        // old B is removed by index and the new one is appended last.
        List<String> listOfRecents = new ArrayList<String>();
        for (MyEbirdReferencedLocations location : recentLocations) {
            listOfRecents.add(location.region);
        }
        if (listOfRecents.contains(localLoc.region)) {
            recentLocations.remove(listOfRecents.indexOf(localLoc.region));
        }
        recentLocations.add(localLoc);
    }

    // returns whether the commit succeeded
    private boolean saveRecentLocationsArray() {
        objectMapper = new ObjectMapper();
        SharedPreferences prefs = activity.getSharedPreferences("RECENT_LOCATIONS_PREFS_ARCHIVE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Status_size", recentLocations.size());

        for (int i = 0; i < recentLocations.size(); i++) {
            editor.remove("Status_" + i);
            try {
                // If serialization fails, that index stays removed from the file.
                editor.putString("Status_" + i, objectMapper.writeValueAsString(recentLocations.get(i)));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        return editor.commit();
    }

    /**
     * Restores the list in saved order from the archive file, replacing any entries in memory. An
     * entry that fails to parse is logged and skipped, so the list may end up shorter than
     * "Status_size".
     */
    public void loadRecentLocationsArray() {
        objectMapper = new ObjectMapper();
        SharedPreferences prefs = activity.getSharedPreferences("RECENT_LOCATIONS_PREFS_ARCHIVE", Context.MODE_PRIVATE);
        recentLocations.clear();

        int size = prefs.getInt("Status_size", 0);
        for (int i = 0; i < size; i++) {
            try {
                MyEbirdReferencedLocations statusObj;
                statusObj = objectMapper.readValue(
                        prefs.getString("Status_" + i, null),
                        MyEbirdReferencedLocations.class);
                recentLocations.add(statusObj);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the last parsed geocode, or null before one exists.
     */
    public Geocode getGeocode() {
        return geocodeObject;
    }

    public void setGeocode(Geocode geocode) {
        geocodeObject = geocode;
    }

    public int getTargetLevel() {
        return targetLevel;
    }

    /**
     * Stores the level both in the field and in the preferences.
     */
    public void setTargetLevel(int level) {
        setTargetAsPreference(level);
        this.targetLevel = level;
    }

    /**
     * Null until the first successful location fix.
     */
    public android.location.Location getLoc() {
        return aLoc;
    }

    /**
     * Opens the species list for the current level. The region code and name come from the cached
     * preferences for levels 1 to 3, from the stored location at level 4, and fall back to "world"
     * otherwise. "t" is added only when `pVal` is non-null. The list replaces the `frameLayout`
     * container in the activity's fragment manager and is put on the back stack.
     */
    public void startSpeciesListView(String listType, Integer pVal) {
        //this is the bundle object that will have the data for the fragment
        Bundle bundleData = new Bundle();
        bundleData.putString("TTYPE", listType);

        switch (targetLevel) {
            case 1:
                bundleData.putString("REGION", prefs.getString("countryCode",""));
                bundleData.putString("REGION_NAME", prefs.getString("countryName",""));
                break;
            case 2:
                bundleData.putString("REGION", prefs.getString("subnational1Code",""));
                bundleData.putString("REGION_NAME", prefs.getString("subnational1Name",""));
                break;
            case 3:
                bundleData.putString("REGION", prefs.getString("subnational2Code",""));
                bundleData.putString("REGION_NAME", prefs.getString("subnational2Name",""));
                break;
            case 4:
                bundleData.putString("REGION", thumbedCode);
                bundleData.putString("REGION_NAME", thumbedName);
                break;
            default:
                bundleData.putString("REGION", "world");
                bundleData.putString("REGION_NAME", "World");
                break;
        }

        if (pVal != null) {
            bundleData.putInt("t", pVal.intValue());
        }

        //creating the fragment
        MyEbirdSpeciesListFragment myFragment = new MyEbirdSpeciesListFragment();

        //setting the arguments
        myFragment.setArguments(bundleData);

        //get the fragment manager
        FragmentManager fm2 = getActivity().getSupportFragmentManager();

        //open a fragment transaction
        FragmentTransaction ft2 = fm2.beginTransaction();

        //set the transition type
        ft2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        //replace the current fragment with the new one
        ft2.replace(R.id.frameLayout, myFragment);

        //add the fragment to the backstack
        ft2.addToBackStack(null);

        //commit the transaction. The new fragment will appear now
        ft2.commitAllowingStateLoss();
    }

    /**
     * Uses the live-checklist margin while `TrackService` is running and 0 otherwise. A
     * `NullPointerException`, for example when this runs before `onCreateView` has set the layout
     * fields, is ignored, leaving the layout unchanged.
     */
    public void setBottomMargin() {
        try {
            // leave room at the bottom while the track service is running
            boolean activeService = Utils.isServiceRunning(activity, TrackService.class);

            if (activeService) {
                ll.bottomMargin = EBirdConstants.MYEBIRD_LIVE_CHECKLIST_BOTTOM_MARGIN;
            } else {
                ll.bottomMargin = 0;
            }

            co.setLayoutParams(ll);
        } catch (NullPointerException e) {
            // ignored
        }
    }
}

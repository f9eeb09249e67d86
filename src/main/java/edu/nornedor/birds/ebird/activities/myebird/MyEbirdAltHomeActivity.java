/*
 * Shows a user's birding progress for one chosen region: life species and checklist totals, plus
 * five-year trend bars for the current year and the current month. The region arrives in one of
 * four intent bundles: a picked location, the world view, a nearby location, or a recent entry.
 * performBundleRequest sends each to its handler, which saves region names and codes in the
 * activity's preferences, sets the target level, and starts the summary and trends downloads. The
 * trends callback draws the bars through populateBars and setBar and saves the recent-locations
 * list. A popup moves the view to coarser levels using the levels map, and a taxonomy update runs
 * when a returning screen reports a language change.
 */
package edu.nornedor.birds.ebird.activities.myebird;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.BaseActivity;
import edu.nornedor.birds.ebird.myebird.Geocode;
import edu.nornedor.birds.ebird.myebird.MyEbirdReferencedLocations;
import edu.nornedor.birds.ebird.myebird.Trends;
import edu.nornedor.birds.ebird.operations.GenericDownload;
import edu.nornedor.birds.ebird.services.TrackService;
import edu.nornedor.birds.ebird.util.BottomMenuHelper;
import edu.nornedor.birds.ebird.util.HtmlDialogUtils;
import edu.nornedor.birds.ebird.util.NavMenuHelper;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.services.TaxonomyUpdateService;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyEbirdAltHomeActivity extends BaseActivity {

    /**
     * Set in onCreate before anything else reads it. Listeners and the recent-location save and
     * load methods reach shared preferences through this static, so those methods need onCreate to
     * have run first.
     */
    public static Activity activity;

    /**
     * Extra key used both ways: it reads the Location this screen was started with, and it
     * forwards aLoc to the change-location screen.
     */
    private static final String LOCATIONS_LOADER_BUNDLE_LOCATION = "edu.nornedor.birds.ebird.bundle.location";

    /**
     * Number of years drawn. It must match the five view ids in the yearBars and monthBars arrays
     * in populateBars, because the drawing loops index those arrays once per year.
     */
    private static final int YEARS_BACK = 5;

    private DrawerLayout drawerLayout;
    private BottomMenuHelper bottomMenuHelper;
    private NavMenuHelper navMenuHelper;
    private String userName;
    private Snackbar determiningLocation;
    private Bundle locationBundle;
    private Bundle worldBundle;
    private Bundle nearbyLocBundle;
    private Bundle recentLocBundle;
    private Location aLoc;
    private View innerView;
    private TextView locationLevel3;
    private TextView species;
    private TextView speciesTitle;
    private TextView checklists;
    private ImageButton myEbirdHelpButton;
    private ImageButton changeRegionLevel;
    /**
     * Gates every tap on this screen. It is cleared when a pull-to-refresh starts and set back to
     * true when the reload is requested, or, for a nearby location, after a geocode lookup
     * succeeds in processResults.
     */
    private boolean clickEnabled = true;
    /**
     * Filled by secondServiceCall from the region summary. A value of 0 keeps the species count
     * and its title from opening the life list.
     */
    private int lifeSpecies;
    private int lifeChecklists;
    /**
     * Region depth as the handlers assign it: 0 world, 1 country, 2 subnational1, 3 subnational2,
     * 4 a single location held in level4Name and level4Code. setTargetAsPreference keeps this
     * field and the "targetLevel" preference equal.
     */
    private int targetLevel = 3; // default region level
    private SwipeRefreshLayout swipeView;
    private SharedPreferences prefs;
    /**
     * Keys "level0" to "level3" map to "Name_Code" strings. The popup shows only the text before
     * the first underscore, so "Name_Code" is shown as "Name".
     */
    private HashMap<String, String> levels;
    /**
     * Recent regions, oldest first. safelyAddToRecentLocations moves a revisited region to the
     * end, and the list is saved to and loaded from its own preferences file.
     */
    private ArrayList<MyEbirdReferencedLocations> recentLocations;
    /**
     * The current calendar year, set in onCreate. Bar rows count back from it, so with YEARS_BACK
     * 5 and maxYear Y the rows are Y, Y-1, down to Y-4.
     */
    private int maxYear = 0;
    private ProgressDialog progressDialog;

    /**
     * Used for the header labels: today's date and the last day of the month or year.
     */
    private SimpleDateFormat reducedDateFormat = new SimpleDateFormat("MMM dd");
    private SimpleDateFormat monthOnlyFormat = new SimpleDateFormat("MMMM");

    private ObjectMapper objectMapper;
    private Calendar today;
    private Geocode geocodeObject = null;
    private Intent intent;
    private String originalLocale;
    private String newLocale;
    /**
     * Set by every bundle handler except the world one. getIntent reads these only when the stored
     * target level is 4.
     */
    private String level4Name;
    private String level4Code;

    /**
     * The launching intent. The handlers re-read aLoc from it so the change-location action can
     * pass the same Location back out.
     */
    private Intent locationSourceIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myebird_home_activity);
        // Assigned before handleInnerView and loadRecentLocationsArray, both of which use the
        // static reference.
        activity = this;

        // Remember the current taxonomy language so it can be restored if an update fails.
        originalLocale = Utilities.getPrefs(this).getString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.language", "en_US");

        bottomMenuHelper = new BottomMenuHelper();
        levels = new HashMap<>();
        recentLocations = new ArrayList<>();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set up navigation drawer
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_green);

        innerView = findViewById(R.id.bottomMenuContainer);
        bottomMenuHelper.handleInnerView(activity, innerView, 3);

        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);

        navMenuHelper = new NavMenuHelper(this, drawerLayout, navigationView);
        navMenuHelper.handleNavMenu();

        // Whenever the drawer starts settling while it is not open, the nav menu fields are
        // refreshed before the drawer appears.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_SETTLING && !drawerLayout.isDrawerOpen(Gravity.START)) {
                    navMenuHelper.updateFields();
                }
            }
        });

        // Every bundle handler reads this again, so aLoc always reflects the launching intent.
        aLoc = getIntent().getParcelableExtra(LOCATIONS_LOADER_BUNDLE_LOCATION);
        recentLocations.clear();
        // This must run before performBundleRequest. That way the handler's new entry is added to
        // the saved list instead of a new list overwriting it on the next save.
        loadRecentLocationsArray();

        User user = User.getCurrentUser(MyEbirdAltHomeActivity.this);
        this.userName = user.getUsername();

        swipeView = findViewById(R.id.myebird_layout);
        today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        // Captured once, so bars stay on the year the screen was opened in, even across a refresh.
        maxYear = year;

        locationLevel3 = findViewById(R.id.level3);

        changeRegionLevel = findViewById(R.id.other_loc_levels);

        //species
        species = findViewById(R.id.numSpecies);
        speciesTitle = findViewById(R.id.numSpeciesTitle);

        //checklist
        checklists = findViewById(R.id.numChecklists);

        //myEbirdHelpButton
        myEbirdHelpButton = findViewById(R.id.myebird_help_button);

        // This is the activity-private preferences file. It is separate from the
        // "RECENT_LOCATIONS_PREFS_ARCHIVE" file and from Utilities.getPrefs, so region codes,
        // target level, and cached stats live only here.
        prefs = activity.getPreferences(android.content.Context.MODE_PRIVATE);

        //latest intent
        locationSourceIntent = activity.getIntent();

        // Only one of these bundles is acted on. performBundleRequest checks them in this order
        // and uses the first non-null one.
        locationBundle = locationSourceIntent.getBundleExtra("MYEBIRD_LOCATION_BUNDLE");
        worldBundle = locationSourceIntent.getBundleExtra("MYEBIRD_WORLD_VIEW");
        nearbyLocBundle = locationSourceIntent.getBundleExtra("MYEBIRD_NEARBYLOC_BUNDLE");
        recentLocBundle = locationSourceIntent.getBundleExtra("MYEBIRD_RECENTLOC_BUNDLE");

        // First load. The pull-to-refresh and an account change in onResume call it again with the
        // same bundles.
        performBundleRequest();

        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Taps are disabled while the refresh is pending. The snackbar shows the stored
                // "LAST_REFRESH" text, or "Never" if it was never written.
                clickEnabled = false;
                String locationStatus = getString(R.string.last_refresh) + ": " + prefs.getString("LAST_REFRESH", "Never");

                determiningLocation = Snackbar.make(swipeView, locationStatus, Snackbar.LENGTH_INDEFINITE);
                determiningLocation.setAction(activity.getString(R.string.cancel), new MyEbirdAltHomeActivity.CancelSnackBarListener());
                // Set the color of the button.
                determiningLocation.setActionTextColor(activity.getResources().getColor(R.color.link_reverse_style));
                determiningLocation.show();

                // After a fixed 2000 ms delay the spinner stops and the same bundle is reloaded.
                // The delay is not tied to when any download finishes.
                swipeView.setRefreshing(true);

                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeView.setRefreshing(false);
                        performBundleRequest();
                        if (locationBundle != null || worldBundle != null || nearbyLocBundle == null) {
                            clickEnabled = true;
                        }
                        // If the activity is finishing, the snackbar is not dismissed.
                        if(!activity.isFinishing() && determiningLocation != null) {
                            determiningLocation.dismiss();
                        }
                    }
                }, 2000);
            }
        });

        species.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the species list with type "life" and no year. Nothing opens while taps
                // are disabled or the region has zero life species.
                if(clickEnabled && lifeSpecies > 0) {
                    Bundle bundle = new Bundle();
                    Utils.logEvent("My_eBird_Region_Life_Clicked",  bundle);
                    startActivity(getIntent("life", null));
                }
            }
        });

        speciesTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same action as tapping the count itself, so the title and the number both work
                // as one target.
                if(clickEnabled && lifeSpecies > 0) {
                    Bundle bundle = new Bundle();
                    Utils.logEvent("My_eBird_Region_Life_Clicked",  bundle);
                    startActivity(getIntent("life", null));
                }
            }
        });

        myEbirdHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(clickEnabled) {
                    // The help dialog is titled with the your_progress string.
                    HtmlDialogUtils.htmlMyEbirdHelpDialog(activity, getString(R.string.your_progress));
                }
            }
        });

        changeRegionLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(clickEnabled) {
                    // Opens the popup of coarser region levels built from targetLevel.
                    onPopupButtonClick(changeRegionLevel);
                }
            }
        });

        LinearLayout trackWarningLayout = findViewById(R.id.track_warning_layout);

        // While the tracking service runs, a visible banner takes the user to the live checklist
        // and closes this screen. Otherwise the banner takes no space.
        if (Utils.isServiceRunning(this, TrackService.class)) {
            trackWarningLayout.setVisibility(View.VISIBLE);

            trackWarningLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(Utils.gotoLiveCheckList(MyEbirdAltHomeActivity.this));
                    finish();
                }
            });
        } else {
            trackWarningLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses one source, in priority order: location, world, nearby, recent. If no bundle is
     * present, nothing is requested and the views keep their layout defaults.
     */
    public void performBundleRequest() {
        if(locationBundle != null) {
            fromLocationActivityActions(locationBundle);
        } else if (worldBundle != null) {
            fromWorldChangeActivityActions();
        } else if (nearbyLocBundle != null) {
            fromNearbyLocActivityActions();
        } else if(recentLocBundle != null) {
            fromRecentLocActivityActions();
        }
    }

    private void setLevel4(String name, String code) {
        this.level4Name = name;
        this.level4Code = code;
    }

    /**
     * Adds one entry for each level coarser than targetLevel, and each item id equals that level's
     * number. At target 3, for example, the entries are level2 (id 2), level1 (id 1) and World (id
     * 0). At target 0 the menu is empty. regionClick receives the id as the new target.
     */
    public void onPopupButtonClick(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);

        switch (targetLevel) {
            case 0: {
                break;
            }
            case 1: {
                // The text before the first underscore is the region name. For "World_world" that
                // gives "World". Both buildLevelsMenuList overloads always insert the underscore.
                popupMenu.getMenu().add(1, 0, 0, levels.get("level0").substring(0, levels.get("level0").indexOf("_")));
                break;
            }
            case 2: {
                popupMenu.getMenu().add(1, 1, 0, levels.get("level1").substring(0, levels.get("level1").indexOf("_")));
                popupMenu.getMenu().add(1, 0, 0, levels.get("level0").substring(0, levels.get("level0").indexOf("_")));
                break;
            }
            case 3: {
                popupMenu.getMenu().add(1, 2, 0, levels.get("level2").substring(0, levels.get("level2").indexOf("_")));
                popupMenu.getMenu().add(1, 1, 0, levels.get("level1").substring(0, levels.get("level1").indexOf("_")));
                popupMenu.getMenu().add(1, 0, 0, levels.get("level0").substring(0, levels.get("level0").indexOf("_")));
                break;
            }
            case 4: {
                // At level 4, subnational2 is offered only when the geocode has a code for it,
                // matching how the recent-location handler fills "level3". Until processResults or
                // the recent-location handler sets geocodeObject, no entries are offered.
                if(geocodeObject == null) {
                    break;
                }
                if(geocodeObject.getSubnational2Code() != null) {
                    popupMenu.getMenu().add(1, 3, 0, levels.get("level3").substring(0, levels.get("level3").indexOf("_")));
                }
                popupMenu.getMenu().add(1, 2, 0, levels.get("level2").substring(0, levels.get("level2").indexOf("_")));
                popupMenu.getMenu().add(1, 1, 0, levels.get("level1").substring(0, levels.get("level1").indexOf("_")));
                popupMenu.getMenu().add(1, 0, 0, levels.get("level0").substring(0, levels.get("level0").indexOf("_")));
            }
        }

        // Every tap is reported as handled. The level change itself happens in regionClick.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                regionClick(menuItem.getItemId());
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Handles a chosen location. It stores all three region tiers in preferences, then makes the
     * finest tier with a code the target level, shown name and recent entry.
     */
    private void fromLocationActivityActions(Bundle locationBundle) {
        SharedPreferences.Editor editor = prefs.edit();

        String lCode = locationBundle.getString("MYEBIRD_LOCATION_CODE");
        String lName = locationBundle.getString("MYEBIRD_LOCATION_NAME");
        setLevel4(lName, lCode);

        String s2Code = locationBundle.getString("MYEBIRD_LOCATION_SUBNAT2CODE");
        String s2Name = locationBundle.getString("MYEBIRD_LOCATION_SUBNAT2NAME");
        String s1Code = locationBundle.getString("MYEBIRD_LOCATION_SUBNAT1CODE");
        String s1Name = locationBundle.getString("MYEBIRD_LOCATION_SUBNAT1NAME");
        String countryCode = locationBundle.getString("MYEBIRD_LOCATION_COUNTRYCODE");
        String countryName = locationBundle.getString("MYEBIRD_LOCATION_COUNTRYNAME");

        // Save values from previous Intent to allow them to be used by the home screen on future loads.
        editor.putString("subnational2Name", s2Name);
        editor.putString("subnational1Name", s1Name);
        editor.putString("countryName", countryName);
        editor.putString("subnational2Code", s2Code);
        editor.putString("subnational1Code", s1Code);
        editor.putString("countryCode", countryCode);
        // This text appears in the snackbar on the next pull-to-refresh.
        editor.putString("LAST_REFRESH", EBirdUtils.submissionDateToString(Calendar.getInstance().getTime()));

        editor.apply();

        // The geocode saved with the recent entry, so reopening it later can rebuild the levels
        // map.
        Geocode geo = new Geocode(s2Name, s2Code, s1Name, s1Code, countryName, countryCode);

        aLoc = locationSourceIntent.getParcelableExtra(LOCATIONS_LOADER_BUNDLE_LOCATION);
        // Rebuilds the popup entries from the preferences written just above.
        buildLevelsMenuList();

        // Picks the finest tier that has a code. For example, a bundle with no subnational2 code
        // but a subnational1 code gives target 2, shows the subnational1 name, and records a
        // level-2 recent entry.
        if(s2Code != null) {
            setTargetAsPreference(3);
            locationLevel3.setText(s2Name);
            safelyAddToRecentLocations(new MyEbirdReferencedLocations(s2Name, s2Code,3, null, null, geo));
        } else if(s1Code != null) {
            setTargetAsPreference(2);
            locationLevel3.setText(s1Name);
            safelyAddToRecentLocations(new MyEbirdReferencedLocations(s1Name, s1Code,2, null, null, geo));
        } else if (countryCode != null) {
            setTargetAsPreference(1);
            locationLevel3.setText(countryName);
            safelyAddToRecentLocations(new MyEbirdReferencedLocations(countryName, countryCode,1, null, null, geo));
        } else {
            // With no region codes at all, the target becomes World, but the label and the recent
            // list are left as they were.
            setTargetAsPreference(0);
        }

        // Both downloads use the location code from the bundle, lCode, rather than the tier code
        // used for the label above.
        secondServiceCall(lCode);
        thirdServiceCall(lCode);
    }

    /**
     * Fills the popup map straight from a geocode result. level0 is always the fixed World entry.
     */
    private void buildLevelsMenuList(Geocode geo) {
        levels.put("level3", geo.getSubnational2Name() + "_" + geo.getSubnational2Code());
        levels.put("level2", geo.getSubnational1Name() + "_" + geo.getSubnational1Code());
        levels.put("level1", geo.getCountryName() + "_" + geo.getCountryCode());
        levels.put("level0", "World_world");
    }
    /**
     * Same map, built from saved preferences. A missing name and code give "_", which the popup
     * shows as an empty entry.
     */
    private void buildLevelsMenuList() {
        levels.put("level3", prefs.getString("subnational2Name", "") + "_" + prefs.getString("subnational2Code", ""));
        levels.put("level2", prefs.getString("subnational1Name", "") + "_" + prefs.getString("subnational1Code", ""));
        levels.put("level1", prefs.getString("countryName", "") + "_" + prefs.getString("countryCode", ""));
        levels.put("level0", "World_world");
    }

    /**
     * The world view has no coarser level, so the level button is hidden. The downloads use the
     * code "world".
     */
    public void fromWorldChangeActivityActions() {
        setTargetAsPreference(0);
        secondServiceCall("world");
        thirdServiceCall("world");
        locationLevel3.setText(getString(R.string.world));
        aLoc = locationSourceIntent.getParcelableExtra(LOCATIONS_LOADER_BUNDLE_LOCATION);
        changeRegionLevel.setVisibility(View.INVISIBLE);
    }

    /**
     * A nearby location arrives with its coordinates as strings. The region tiers are not known
     * yet, so processResults geocodes them.
     */
    public void fromNearbyLocActivityActions() {
        String lCode = nearbyLocBundle.getString("MYEBIRD_LOC_CODE");
        String lName = nearbyLocBundle.getString("MYEBIRD_LOC_NAME");
        setLevel4(lName, lCode);

        String lLat = nearbyLocBundle.getString("MYEBIRD_LOC_LAT");
        String lLon = nearbyLocBundle.getString("MYEBIRD_LOC_LON");

        aLoc = locationSourceIntent.getParcelableExtra(LOCATIONS_LOADER_BUNDLE_LOCATION);

        // The geocode is fetched without blocking. The target and label set just below take effect
        // right away, but the levels map, stats and recent entry wait for the reply.
        processResults(lName, lCode, lLat, lLon, 4);
        setTargetAsPreference(4);
        locationLevel3.setText(lName);
    }

    /**
     * Asks "ref/geocode/<lat>/<lon>" for the location's region tiers. On success it saves them,
     * rebuilds the levels map, re-enables taps, fetches stats and trends for the location code,
     * and records a recent entry with coordinates. On an IOException it only logs, so no region
     * data changes.
     */
    private void processResults(final String tName, final String tCode, final String tLat, final String tLon, final int tTarget) {
        GenericDownload genericDownload = new GenericDownload(this, "ref/geocode/" + tLat + "/" + tLon);
        genericDownload.grabStringData(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String results) {
                try {
                    objectMapper = new ObjectMapper();
                    // Unknown JSON fields are ignored, so extra fields in the reply do not stop
                    // parsing.
                    objectMapper.setConfig(objectMapper.getDeserializationConfig().without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
                    geocodeObject = objectMapper.readValue(results, Geocode.class);

                    SharedPreferences.Editor editor = prefs.edit();

                    // Save the geocoded region values to allow them to be used by the home screen on future loads.
                    editor.putString("subnational2Name", geocodeObject.getSubnational2Name());
                    editor.putString("subnational1Name", geocodeObject.getSubnational1Name());
                    editor.putString("countryName", geocodeObject.getCountryName());
                    editor.putString("subnational2Code", geocodeObject.getSubnational2Code());
                    editor.putString("subnational1Code", geocodeObject.getSubnational1Code());
                    editor.putString("countryCode", geocodeObject.getCountryCode());
                    editor.putString("LAST_REFRESH", EBirdUtils.submissionDateToString(Calendar.getInstance().getTime()));
                    editor.apply();

                    buildLevelsMenuList(geocodeObject);
                    clickEnabled = true;

                    secondServiceCall(tCode);
                    thirdServiceCall(tCode);

                    // Only this path stores coordinates with a recent entry. Entries from the
                    // other handlers pass null for latitude and longitude.
                    MyEbirdReferencedLocations referencedLocations = new MyEbirdReferencedLocations(tName, tCode, new Integer(tTarget), new Double(tLat), new Double(tLon), geocodeObject);
                    safelyAddToRecentLocations(referencedLocations);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, false);
    }

    /**
     * Restores a recent entry. MYEBIRD_LOC_INDEX is its level as a decimal string, and
     * MYEBIRD_LOC_GEO is the JSON of the Geocode saved with it.
     */
    public void fromRecentLocActivityActions() {
        String lCode = recentLocBundle.getString("MYEBIRD_LOC_CODE");
        String lName = recentLocBundle.getString("MYEBIRD_LOC_NAME");
        setLevel4(lName, lCode);

        String lIndex = recentLocBundle.getString("MYEBIRD_LOC_INDEX");

        String lGeo = recentLocBundle.getString("MYEBIRD_LOC_GEO");
        objectMapper = new ObjectMapper();
        Geocode geo = null;
        try {
            geo = objectMapper.readValue(lGeo, Geocode.class);
            geocodeObject = geo;
        } catch (IOException e) {
            e.printStackTrace();
        }

        aLoc = locationSourceIntent.getParcelableExtra(LOCATIONS_LOADER_BUNDLE_LOCATION);

        SharedPreferences.Editor editor = prefs.edit();

        // Writes only the tiers at or above the entry's level. For example, index 2 updates
        // country and subnational1 but leaves the stored subnational2 values untouched, and level
        // 1 needs no "level1" entry because its popup only shows World.
        switch (new Integer(lIndex)) {
            case 1:
                editor.putString("countryName", geo.getCountryName());
                editor.putString("countryCode", geo.getCountryCode());
                levels.put("level0", "World_world");
                break;
            case 2:
                levels.put("level1", geo.getCountryName()+ "_" + geo.getCountryCode());
                levels.put("level0", "World_world");
                editor.putString("subnational1Name", geo.getSubnational1Name());
                editor.putString("subnational1Code", geo.getSubnational1Code());
                editor.putString("countryName", geo.getCountryName());
                editor.putString("countryCode", geo.getCountryCode());
                break;
            case 3:
                levels.put("level2", geo.getSubnational1Name() + "_" + geo.getSubnational1Code());
                levels.put("level1", geo.getCountryName()+ "_" + geo.getCountryCode());
                levels.put("level0", "World_world");
                editor.putString("subnational2Name", geo.getSubnational2Name());
                editor.putString("subnational2Code", geo.getSubnational2Code());
                editor.putString("subnational1Name", geo.getSubnational1Name());
                editor.putString("subnational1Code", geo.getSubnational1Code());
                editor.putString("countryName", geo.getCountryName());
                editor.putString("countryCode", geo.getCountryCode());
                break;
            case 4:
                // subnational2 goes into the map only when a code exists, matching the test in
                // onPopupButtonClick's level-4 case.
                if(geo.getSubnational2Code() != null) {
                    levels.put("level3", geo.getSubnational2Name() + "_" + geo.getSubnational2Code());
                }
                levels.put("level2", geo.getSubnational1Name() + "_" + geo.getSubnational1Code());
                levels.put("level1", geo.getCountryName()+ "_" + geo.getCountryCode());
                levels.put("level0", "World_world");
                editor.putString("subnational2Name", geo.getSubnational2Name());
                editor.putString("subnational2Code", geo.getSubnational2Code());
                editor.putString("subnational1Name", geo.getSubnational1Name());
                editor.putString("subnational1Code", geo.getSubnational1Code());
                editor.putString("countryName", geo.getCountryName());
                editor.putString("countryCode", geo.getCountryCode());
                break;
        }

        editor.putString("LAST_REFRESH", EBirdUtils.submissionDateToString(Calendar.getInstance().getTime()));
        editor.apply();
        // The entry's level becomes the target, and the downloads and label use the entry's own
        // code and name.
        setTargetAsPreference(new Integer(lIndex));
        secondServiceCall(lCode);
        thirdServiceCall(lCode);
        locationLevel3.setText(lName);
        // Reopening an entry moves it to the end of the recent list instead of adding a duplicate.
        safelyAddToRecentLocations(new MyEbirdReferencedLocations(lName, lCode, new Integer(lIndex), null, null, geo));
    }

    /**
     * Handles a popup choice: it logs the tap, stores the item id as the new target, and reloads
     * stats for the region saved in preferences. Taps that arrive while clickEnabled is false are
     * dropped.
     */
    private void regionClick(int itemId) {
        if(clickEnabled) {
            Bundle bundle = new Bundle();
            Utils.logEvent("My_eBird_Choose_SubRegion_Clicked",  bundle);
            setTargetAsPreference(itemId);
            processDependentResultsWithoutGeoCode(itemId);
        }
    }
    /**
     * Popup ids are only 0 to 3, so levels 1 to 3 load the code and name saved in preferences, and
     * everything else falls to World. For example, id 2 loads "subnational1Code" and shows
     * "subnational1Name".
     */
    private void processDependentResultsWithoutGeoCode(int tTarget) {
        switch(tTarget) {
            case 1: {
                secondServiceCall(prefs.getString("countryCode", ""));
                thirdServiceCall(prefs.getString("countryCode", ""));
                locationLevel3.setText(prefs.getString("countryName", ""));
                break;
            }
            case 2: {
                secondServiceCall(prefs.getString("subnational1Code", ""));
                thirdServiceCall(prefs.getString("subnational1Code", ""));
                locationLevel3.setText(prefs.getString("subnational1Name", ""));
                break;
            }
            case 3: {
                secondServiceCall(prefs.getString("subnational2Code", ""));
                thirdServiceCall(prefs.getString("subnational2Code", ""));
                locationLevel3.setText(prefs.getString("subnational2Name", ""));
                break;
            }
            default: {
                secondServiceCall("world");
                thirdServiceCall("world");
                locationLevel3.setText(getString(R.string.world));
                // World has no coarser level, so there is nothing left for the popup to offer.
                changeRegionLevel.setVisibility(View.INVISIBLE);
                break;
            }
        }
    }

    /**
     * Fetches "product/summary/<regionCode>" and reads totals.life.numSpecies and numChecklists
     * into the fields and their views. If the JSON is malformed, the error is logged and the
     * fields keep their previous values.
     */
    public void secondServiceCall(String regionCode) {
        GenericDownload genericDownload = new GenericDownload(this, "product/summary/" + regionCode);
        genericDownload.grabStringData(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String results) {
                try {
                    JSONObject stats = new JSONObject(results);

                    JSONObject totals = stats.getJSONObject("totals");
                    JSONObject life = totals.getJSONObject("life");

                    // thirdServiceCall saves these fields when its own download finishes. The two
                    // downloads run independently, so the saved counts are whatever this callback
                    // stored last.
                    lifeSpecies = life.getInt("numSpecies");
                    lifeChecklists = life.getInt("numChecklists");

                    species.setText(String.valueOf(lifeSpecies));
                    checklists.setText(String.valueOf(lifeChecklists));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, false);
    }

    public void thirdServiceCall(String regionCode) {
        // Calendar.MONTH counts from zero, so 1 is added. On March 7 the path ends in "/3/7".
        GenericDownload genericDownload = new GenericDownload(MyEbirdAltHomeActivity.this, "product/trends/species/" + regionCode + "/" + (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DAY_OF_MONTH));

        genericDownload.grabJsonArrayData(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String results) {
                // Draws the bars first, then saves the recent list and caches the raw trends. That
                // way every completed region load saves the recent entry added just before it.
                populateBars(results);

                // Save the recent locations.
                saveRecentLocationsArray();

                // Store the latest stats and trends.
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putInt("lifeSpecies", lifeSpecies);
                prefEditor.putInt("lifeChecklists", lifeChecklists);
                // The raw response is cached unchanged under "trendArray" along with the life
                // totals.
                prefEditor.putString("trendArray", results);
                prefEditor.apply();

            }
        });
    }

    /**
     * An empty response changes nothing. Otherwise it parses the Trends list, keeps the last five
     * years, and takes the largest end-of-year and end-of-month totals as the common scale, so the
     * biggest full-period bar fills its row.
     */
    private void populateBars(String results) {

        if (results.length() > 0) {
            List<Trends> trendsArray = null;
            try {
                objectMapper = new ObjectMapper();
                objectMapper.setConfig(objectMapper.getDeserializationConfig().without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
                // Builds a List<Trends> type so that Jackson creates Trends objects rather than
                // maps.
                trendsArray = objectMapper.readValue(results, objectMapper.getTypeFactory().constructCollectionType(List.class, Trends.class));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            TreeMap<Integer, Trends> bigTree = new TreeMap<>();
            int yearMax = 0;
            int monthMax = 0;

            for (Trends t : trendsArray) {
                // Keeps years greater than maxYear minus 5. With maxYear Y that means Y-4 through
                // Y. If a year appears twice, the later entry replaces the earlier one in the map.
                if (t.getYear() > (maxYear - YEARS_BACK)) {
                    bigTree.put(t.getYear(), t);
                    if (yearMax < t.getEndOfYear()) {
                        yearMax = t.getEndOfYear();
                    }
                    if (monthMax < t.getEndOfMonth()) {
                        monthMax = t.getEndOfMonth();
                    }
                }
            }

            TextView monthName = findViewById(R.id.monthName);
            monthName.setText(getString(R.string.species_for_month) + " " + monthOnlyFormat.format(today.getTime()));

            LinearLayout yearHeader = findViewById(R.id.year_header);
            // Header rows pass -1 for position and totals. setBar then hides their bar and labels
            // them with dates instead of counts.
            setBar(yearHeader, -1,  maxYear, -1, -1, -1, true);

            LinearLayout monthHeader = findViewById(R.id.month_header);
            setBar(monthHeader, -1,  maxYear, -1, -1, -1, true);

            int[] yearBars = {R.id.year1, R.id.year2, R.id.year3, R.id.year4, R.id.year5};
            int[] monthBars = {R.id.month1, R.id.month2, R.id.month3, R.id.month4, R.id.month5};
            int j = 0;

            // Row j goes to year maxYear-j, so j=0 is the current year, which setBar highlights. A
            // year with no data is drawn with zeros, which sends it through setBar's empty-bar
            // branch.
            for (int i = maxYear; i > maxYear-YEARS_BACK; i--) {
                LinearLayout trendBar = findViewById(yearBars[j]);
                Integer fooIntegerYear = new Integer(i);
                Trends trends = bigTree.get(fooIntegerYear);
                if (trends != null) {
                    setBar(trendBar, j, i, trends.getYearToDate(), trends.getEndOfYear(), yearMax, false);
                } else {
                    setBar(trendBar, j, i, 0,0,0, false);
                }
                j++;
            }

            j = 0;
            for (int i = maxYear; i > maxYear-YEARS_BACK; i--) {
                LinearLayout monthTrendBar = findViewById(monthBars[j]);
                Integer fooIntegerMonth = new Integer(i);
                Trends monthTrends = bigTree.get(fooIntegerMonth);
                if (monthTrends != null) {
                    // Month rows use month-to-date against the full-month total, scaled by the
                    // largest end-of-month total among the kept years.
                    setBar(monthTrendBar, j, i, monthTrends.getMonthToDate(), monthTrends.getEndOfMonth(), monthMax, false);
                } else {
                    setBar(monthTrendBar, j, i, 0, 0, 0, false);
                }
                j++;
            }
        }
    }

    /**
     * Builds the species-list intent. Its parameters differ from Activity.getIntent(), which
     * onCreate still uses. The local targetLevel comes from preferences rather than the field, and
     * setTargetAsPreference keeps the two equal.
     */
    private Intent getIntent(String tType, Integer tYear) {
        int targetLevel = prefs.getInt("targetLevel", 0);
        intent = new Intent(activity, MyEbirdSpeciesListActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("TTYPE", tType);

        // Levels 1 to 3 use codes saved in preferences, level 4 uses the location set by
        // setLevel4, and any other value means World.
        switch (targetLevel) {
            case 1:
                bundle.putString("REGION", prefs.getString("countryCode", ""));
                bundle.putString("REGION_NAME", prefs.getString("countryName", ""));
                break;
            case 2:
                bundle.putString("REGION", prefs.getString("subnational1Code", ""));
                bundle.putString("REGION_NAME", prefs.getString("subnational1Name", ""));
                break;
            case 3:
                bundle.putString("REGION", prefs.getString("subnational2Code", ""));
                bundle.putString("REGION_NAME", prefs.getString("subnational2Name", ""));
                break;
            case 4:
                bundle.putString("REGION", level4Code);
                bundle.putString("REGION_NAME", level4Name);
                break;
            default:
                bundle.putString("REGION", "world");
                bundle.putString("REGION_NAME", "World");
        }

        // The year goes under "t" only for year and month lists. Life lists pass null, so the
        // bundle has no year.
        if(tYear != null) {
            bundle.putInt("t", tYear);
        }

        intent.putExtra("SPECIES_LIST_BUNDLE", bundle);
        return intent;
    }

    /**
     * The field drives the popup and the preference drives getIntent, so both are written
     * together.
     */
    private void setTargetAsPreference(int targetAsInteger) {
        this.targetLevel = targetAsInteger;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("targetLevel", targetAsInteger);
        editor.apply();
    }

    /**
     * The weights are percentages. Grey is periodTotal/barTotal and white is the rest; dark grey
     * is currentSpeciesTotal/periodTotal and light grey is the rest. For example, barTotal 200,
     * periodTotal 150 and current 60 give grey 75, white 25, dark 40 and light 60.
     */
    public void setBar(LinearLayout bar, int position, int tYear, int currentSpeciesTotal, int periodTotal, int barTotal, boolean isHeader) {
        // These are double divisions, so a zero divisor does not throw. It produces NaN or
        // Infinity instead, and Math.round(NaN) gives 0.
        double periodPercent = (double) periodTotal / ((double) barTotal * 1.0);
        double priorSessions = 1.0 - periodPercent;
        double currentPercent = (double) currentSpeciesTotal / ((double) periodTotal * 1.0);
        double speciesLeft = 1.0 - currentPercent;

        float dpi = getResources().getDisplayMetrics().density;

        TextView yearLabel = bar.findViewById(R.id.yearLabel);
        yearLabel.setText(String.valueOf(tYear));

        TextView currentSpeciesValue = bar.findViewById(R.id.currentSpeciesValue);
        currentSpeciesValue.setText(String.valueOf(currentSpeciesTotal));

        TextView speciesMaxValue = bar.findViewById(R.id.maxSpeciesValue);
        speciesMaxValue.setText(String.valueOf(periodTotal));

        LinearLayout customBarLayout = bar.findViewById(R.id.custom_bar);
        LinearLayout whitePortion = bar.findViewById(R.id.whitePortion);
        LinearLayout greyPortion = bar.findViewById(R.id.greyPortion);
        LinearLayout lightGreyPortion = bar.findViewById(R.id.lightGreyPortion);
        LinearLayout darkGreyPortion = bar.findViewById(R.id.darkGreyPortion);

        LinearLayout.LayoutParams whiteLayoutParams = (LinearLayout.LayoutParams) whitePortion.getLayoutParams();
        whiteLayoutParams.weight = Math.round(priorSessions * 100);
        whitePortion.setLayoutParams(whiteLayoutParams);

        LinearLayout.LayoutParams greyLayoutParams = (LinearLayout.LayoutParams) greyPortion.getLayoutParams();
        greyLayoutParams.weight = Math.round(periodPercent * 100);
        greyPortion.setLayoutParams(greyLayoutParams);

        LinearLayout.LayoutParams lightGreyLayoutParams = (LinearLayout.LayoutParams) lightGreyPortion.getLayoutParams();
        lightGreyLayoutParams.weight = Math.round(speciesLeft * 100);
        lightGreyPortion.setLayoutParams(lightGreyLayoutParams);

        LinearLayout.LayoutParams darkGreyLayoutParams = (LinearLayout.LayoutParams) darkGreyPortion.getLayoutParams();
        darkGreyLayoutParams.weight = Math.round(currentPercent * 100);
        darkGreyPortion.setLayoutParams(darkGreyLayoutParams);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) customBarLayout.getLayoutParams();

        // No data for this bar: give all portions equal weight
        if(barTotal == 0) {
            darkGreyLayoutParams.weight = 100;
            lightGreyLayoutParams.weight = 100;
            greyLayoutParams.weight = 100;
            whiteLayoutParams.weight = 100;
            whitePortion.setLayoutParams(whiteLayoutParams);
            greyPortion.setLayoutParams(greyLayoutParams);
            lightGreyPortion.setLayoutParams(lightGreyLayoutParams);
            darkGreyPortion.setLayoutParams(darkGreyLayoutParams);
        }

        if(isHeader) {
            yearLabel.setVisibility(View.INVISIBLE);
            customBarLayout.setVisibility(View.INVISIBLE);

            // Header rows show today's date where a count would be, and the period's last day
            // where the total would be.
            currentSpeciesValue.setText(reducedDateFormat.format(today.getTime()));
            currentSpeciesValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            currentSpeciesValue.setTypeface(Typeface.DEFAULT);
            currentSpeciesValue.setTextColor(getResources().getColor(R.color.gray50));

            // Month and year rows are told apart by searching the view's toString text for
            // "month". The ids passed from populateBars, such as month_header and month1, supply
            // that text.
            if(bar.toString().contains("month")) {
                speciesMaxValue.setText(reducedDateFormat.format(Utils.getLastDayOfMonth()));
            } else {
                speciesMaxValue.setText(reducedDateFormat.format(Utils.getLastDayOfYear()));
            }
            speciesMaxValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            speciesMaxValue.setTypeface(Typeface.DEFAULT);
            speciesMaxValue.setTextColor(getResources().getColor(R.color.gray50));
        }

        // Position 0 is the current year: larger text, highlight colors, no total, and a tappable
        // count that opens that year's or month's species list. Other rows get a fixed 16 dp bar
        // height.
        if (position == 0) {
            int paddingDp = 5;
            // Converts 5 dp to pixels, rounding to nearest. At density 2.0 that is (int)(10 +
            // 0.5), which is 10 px.
            int paddingPx = (int) (paddingDp * dpi + 0.5f);
            customBarLayout.setPadding(0,paddingPx,0,paddingPx);
            yearLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            currentSpeciesValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            bar.setBackgroundColor(getResources().getColor(R.color.myebird_yellow));
            currentSpeciesValue.setTextColor(getResources().getColor(R.color.ebird_green));
            speciesMaxValue.setVisibility(View.INVISIBLE);
            whitePortion.setBackgroundColor(getResources().getColor(R.color.myebird_dark_blue));
            lightGreyPortion.setBackgroundColor(getResources().getColor(R.color.bpTransparent));
            greyPortion.setBackgroundColor(getResources().getColor(R.color.bpTransparent));
            currentSpeciesValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A current count of zero is not tappable, so empty lists are never opened.
                    if(clickEnabled && currentSpeciesTotal > 0) {
                        String item = "year";
                        if(bar.toString().contains("month")) {
                            item = "month";
                            Bundle bundle = new Bundle();
                            Utils.logEvent("My_eBird_Current_Month_Clicked",  bundle);
                        } else {
                            Bundle bundle = new Bundle();
                            Utils.logEvent("My_eBird_Current_Year_Clicked",  bundle);
                        }
                        startActivity(getIntent(item, new Integer(tYear)));
                    }
                }
            });
        } else {
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            customBarLayout.setLayoutParams(layoutParams);
            currentSpeciesValue.setTextColor(getResources().getColor(R.color.gray50));
            currentSpeciesValue.setTypeface(Typeface.DEFAULT);
        }

        // A past row with a nonzero period total shows that total in green bold and makes it
        // tappable. The current row, position 0, already hid its total above.
        if(periodTotal == 0) {
            speciesMaxValue.setTextColor(getResources().getColor(R.color.gray50));
            speciesMaxValue.setTypeface(Typeface.DEFAULT);
        } else {
            if(position > 0) {
                speciesMaxValue.setTextColor(getResources().getColor(R.color.ebird_green));
                speciesMaxValue.setTypeface(Typeface.DEFAULT_BOLD);
                speciesMaxValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickEnabled) {
                            String item = "year";
                            if (bar.toString().contains("month")) {
                                item = "month";
                                Bundle bundle = new Bundle();
                                Utils.logEvent("My_eBird_Past_Month_Clicked", bundle);
                            } else {
                                Bundle bundle = new Bundle();
                                Utils.logEvent("My_eBird_Past_Year_Clicked", bundle);
                            }
                            startActivity(getIntent(item, new Integer(tYear)));
                        }
                    }
                });
            }
        }

        View vBar = bar.findViewById(R.id.vBar);
        // The vertical divider is hidden only for views whose toString text contains "_header".
        if(bar.toString().contains("_header")) {
            vBar.setVisibility(View.INVISIBLE);
        } else {
            vBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bottom menu and the nav user are refreshed on every return. If the account changed,
        // the current bundle is reloaded so the stats belong to the new user.
        bottomMenuHelper.handleInnerView(activity, innerView, 3);
        navMenuHelper.updateUserAfterAccountChange();
        if(!navMenuHelper.getNewUsername().equals(userName)) {
            userName = navMenuHelper.getNewUsername();
            performBundleRequest();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.unregisterReceiver(taxonomyMessageReceiver);
            lbm.registerReceiver(taxonomyMessageReceiver,
                    new IntentFilter("edu.nornedor.birds.ebird.notifications.taxonomy_update"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_ebird_change_location, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar home button opens the navigation drawer rather than going up.
            case android.R.id.home: {
                drawerLayout.openDrawer(GravityCompat.START);
                break;
            }
            case R.id.change_location: {
                // Opens the region chooser with the current Location and closes this screen. The
                // chooser then starts this activity again with one of the region bundles.
                Intent intent = new Intent(activity, MyEbirdChangeLocationActivity.class);
                intent.putExtra(LOCATIONS_LOADER_BUNDLE_LOCATION, aLoc);
                Bundle bundle = new Bundle();
                Utils.logEvent("My_eBird_Choose_Region_Clicked",  bundle);
                startActivity(intent);
                activity.finish();
            }
        }

        return true;
    }

    @Override
    public void onStop() {
        // The taxonomy receiver is registered in forceCheckForTaxonomyUpdate and again in onResume
        // while its dialog shows, and it is unregistered both here and in onPause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(taxonomyMessageReceiver);
        super.onStop();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(taxonomyMessageReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dismisses only the refresh snackbar. The delayed reload that was already posted still runs.
     */
    public class CancelSnackBarListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            determiningLocation.dismiss();
        }
    }

    /**
     * Keys entries by region. A region already in the list is removed and re-added at the end. For
     * example, adding B to [A, B, C] gives [A, C, B]. The list has no size limit.
     */
    private void safelyAddToRecentLocations(MyEbirdReferencedLocations toBeAdded) {
        ArrayList<String> regionList = new ArrayList<>();
        for(MyEbirdReferencedLocations item : recentLocations) {
            regionList.add(item.region);
        }

        if(regionList.contains(toBeAdded.region)) {
            // remove, then append to the end of the list
            int removeAt = regionList.indexOf(toBeAdded.region);
            recentLocations.remove(removeAt);
        }
        recentLocations.add(toBeAdded);
    }

    /** Write the recentLocations list to the shared preferences.
     * Each entry is stored as a JSON string under its own key.
     * This is followed up by calling commit() to ensure the new data is used.
     *
     * @return True if data is successfully saved, otherwise False.
     */
    private boolean saveRecentLocationsArray() {
        // Saves the list as "Status_size" plus one JSON string for each index, "Status_0" to
        // "Status_<n-1>". Keys from a longer earlier list stay in the file, but the loader reads
        // only the first "Status_size" entries. commit writes synchronously and returns whether it
        // succeeded.
        objectMapper = new ObjectMapper();

        SharedPreferences.Editor editor = MyEbirdAltHomeActivity.activity.getSharedPreferences("RECENT_LOCATIONS_PREFS_ARCHIVE", Context.MODE_PRIVATE).edit();

        // Track array size
        editor.putInt("Status_size", recentLocations.size());

        for (int i = 0; i < recentLocations.size(); i++) {

            // Write the individual entries to shared preferences
            editor.remove("Status_" + i);
            try {
                editor.putString("Status_" + i, objectMapper.writeValueAsString(recentLocations.get(i)));
            } catch (JsonProcessingException e) {
                // If an entry cannot be serialized, its slot stays removed and the saved count
                // still includes it.
                e.printStackTrace();
            }
        }

        return (editor.commit());
    }

    /** Reload the recentLocations list from the shared preferences.
     * Each entry is read as a JSON string and converted back to its type.
     */
    public void loadRecentLocationsArray() {

        // Restores the list in saved order. Entries that fail to parse are logged and skipped, so
        // the list can end up shorter than "Status_size".
        objectMapper = new ObjectMapper();

        // This local shadows the prefs field. It points at the separate recent-locations file.
        SharedPreferences prefs =
                MyEbirdAltHomeActivity.activity.getSharedPreferences("RECENT_LOCATIONS_PREFS_ARCHIVE",
                        Context.MODE_PRIVATE);

        // start with a clean array
        recentLocations.clear();

        // read in the array
        int n =
                prefs.getInt("Status_size", 0);

        // read the individual entries from shared prefs
        for (int i = 0; i < n; i++) {
            try {
                recentLocations.add(objectMapper.readValue(prefs.getString("Status_" + i, null), MyEbirdReferencedLocations.class));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If a result has been returned, we may need to update the taxonomy depending on the setting returned.
        final Activity activity = MyEbirdAltHomeActivity.activity;
        // Only a successful result can mean the taxonomy language changed. The new preference
        // value is compared against the language last installed.
        if(resultCode == RESULT_OK) {
            String newLocale = Utilities.getPrefs(activity).getString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.language", "en_US");
            if(!newLocale.equals(originalLocale)) {
                forceCheckForTaxonomyUpdate(originalLocale, newLocale);
            }
        }
    }

    /**
     * Starts a taxonomy check that is flagged as a locale change. The receiver is registered
     * before the service starts so no early notification is missed, and the progress dialog is
     * created only once.
     */
    public void forceCheckForTaxonomyUpdate(String oldLocale, String newLocale) {

        // Kept so that the completion event can report which locale was downloaded.
        this.newLocale = newLocale;

        // Register the receiver for the TaxonomyUpdateService
        LocalBroadcastManager.getInstance(this).registerReceiver(taxonomyMessageReceiver, new IntentFilter("edu.nornedor.birds.ebird.notifications.taxonomy_update"));

        if (progressDialog == null) {
            progressDialog = DialogUtils.makeIndeterminateProgressDialog(activity, getString(R.string.taxonomy_update_progress_title), null);
            progressDialog.setMessage(getString(R.string.taxonomy_update_progress_status_checking));
            progressDialog.show();
        }

        Intent intent = new Intent(this, TaxonomyUpdateService.class);
        intent.putExtra("edu.nornedor.birds.ebird.locale_change", true);
        // From Android O onward, a service started this way must be a foreground service. Earlier
        // versions use a plain startService.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            ContextCompat.startForegroundService(this,intent);
        }
        else {
            startService(intent);
        }
    }

    /**
     * Turns the update service's broadcast stages into progress-dialog text. The two failure
     * stages go to taxonomyUpdateFailed, and completion, refusal and unknown stages close the
     * dialog unless the activity is finishing.
     */
    private BroadcastReceiver taxonomyMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TaxonomyUpdateService.TaxonomyUpdateNotificationType notificationType = (TaxonomyUpdateService.TaxonomyUpdateNotificationType)intent.getSerializableExtra("TAXONOMY_UPDATE_NOTIFICATION_TYPE");
            //ignore update in progress because of the noise
            if(notificationType != TaxonomyUpdateService.TaxonomyUpdateNotificationType.UPDATE_IN_PROGRESS) {
                Log.d("Notification: " + notificationType);
            }
            switch(notificationType) {
                case WILL_LOAD_FULL_TAXONOMY:
                    if (progressDialog != null) {
                        progressDialog.setTitle(R.string.taxonomy_update_progress_title);
                        progressDialog.setMessage(getString(R.string.taxonomy_update_progress_status_checking));
                        progressDialog.show();
                    }
                    break;
                case WILL_CHECK_FOR_UPDATES:
                    if(progressDialog != null) {
                        progressDialog.setTitle(R.string.taxonomy_update_progress_title);
                        progressDialog.setMessage(getString(R.string.taxonomy_update_progress_status_checking));
                    }
                    break;
                case WILL_NOT_CHECK_FOR_UPDATES:
                    if(progressDialog != null  && !activity.isFinishing()){
                        progressDialog.dismiss();
                    }
                    break;
                case VERSION_CHECK_DID_FAIL:
                    break;
                case VERSION_CHECK_DID_COMPLETE:
                    break;
                case WILL_DOWNLOAD:
                    if(progressDialog != null){
                        progressDialog.setMessage(getString(R.string.downloading_update));
                        progressDialog.show();
                    }
                    break;
                case DOWNLOAD_DID_COMPLETE:
                    if (progressDialog != null){
                        progressDialog.setMessage(getString(R.string.processing_update));
                    }
                    break;
                case DOWNLOAD_DID_FAIL:
                    taxonomyUpdateFailed();
                    break;
                case WILL_UPDATE:
                    if (progressDialog != null){
                        progressDialog.setMessage(getString(R.string.saving_update));
                    }
                    break;
                case UPDATE_IN_PROGRESS:
                    long curCount = intent.getLongExtra("TAXONOMY_UPDATE_PROGRESS_CURRENT_COUNT", 0);
                    long totCount = intent.getLongExtra("TAXONOMY_UPDATE_PROGRESS_TOTAL_COUNT", 0);
                    if (progressDialog != null){
                        // Progress is a rounded-down percentage: 250 of 1000 gives 25. With a
                        // total of 0 the float division gives NaN or Infinity, and casting those
                        // to int gives 0 or Integer.MAX_VALUE.
                        progressDialog.setProgress((int)(((float)curCount / (float)totCount) * 100.0f));
                        progressDialog.setMax(100);
                        progressDialog.setIndeterminate(false);
                    }
                    break;
                case UPDATE_DID_FAIL:
                    taxonomyUpdateFailed();
                    break;
                case UPDATE_DID_COMPLETE:
                    Bundle params = new Bundle();
                    // Reports the locale saved when the check started, not the value currently in
                    // preferences.
                    params.putString("locale_code", newLocale);
                    Utils.logEvent("Taxonomy_Downloaded", params);

                    if(progressDialog != null && !activity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                    originalLocale = newLocale;
                    break;
                default:
                    if(progressDialog != null && !activity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Closes the dialog, tells the user, and puts the taxonomy language preference back to the
     * language last installed, so the next check starts from the language that was loaded
     * before.
     */
    private void taxonomyUpdateFailed() {
        progressDialog.dismiss();
        DialogUtils.alert(this, getString(R.string.activity_home_taxonomy_update_failure_message));

        SharedPreferences prefs = Utilities.getPrefs(this);
        prefs.edit().putString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.language", originalLocale).apply();
    }
}

/*
 * Shows a user's life species and checklist totals, plus five-year month and year species bars,
 * for a region found from the device's position. The flow runs from the location permission to a
 * LocationTracker fix, then to a geocode request. The Geocode result picks the region code at the
 * chosen level, from 3 down to world. Parallel summary and trends requests then fill the views and
 * save everything to activity preferences, so onCreate can redraw it on the next launch. The
 * fields targetLevel, aLoc, geocodeObject and clickEnabled are shared by these callbacks, and
 * clicks stay disabled from the start of a location search until a geocode succeeds. A popup of
 * broader levels and a recent-locations list stored as JSON let the user change region, and an OK
 * result from another activity starts a taxonomy update watched through local broadcasts.
 */
package edu.nornedor.birds.ebird.activities.myebird;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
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

import fr.quentinklein.slt.LocationTracker;
import fr.quentinklein.slt.TrackerSettings;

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

public class MyEbirdHomeActivity extends BaseActivity {

    /**
     * Current calendar year, set in onCreate; the bar rows run from this year down to maxYear -
     * YEARS_BACK + 1.
     */
    private int maxYear = 0;
    /**
     * Number of years shown in each bar chart; populateBars also drops trends older than this
     * window. With maxYear Y, only years Y-4 through Y are kept.
     */
    private static final int YEARS_BACK = 5;
    /**
     * Extra key under which the last known Location (possibly null) is handed to
     * MyEbirdChangeLocationActivity.
     */
    private static final String LOCATIONS_LOADER_BUNDLE_LOCATION = "edu.nornedor.birds.ebird.bundle.location";
    /**
     * Static reference set in onCreate and used as the Context for dialogs, permissions,
     * preferences and intents throughout; it must be assigned before prefs and the bottom menu are
     * set up.
     */
    public static Activity activity;
    private Intent intent;
    private TextView locationLevel3;
    private ImageButton changeRegionLevel;
    private TextView species;
    private TextView speciesTitle;
    private TextView checklists;
    private ImageButton myEbirdHelpButton;
    private DrawerLayout drawerLayout;
    private NavMenuHelper navMenuHelper;
    private Snackbar determiningLocation;
    private SwipeRefreshLayout swipeView;
    /**
     * Rebuilt before each parse or write, each time with FAIL_ON_UNKNOWN_PROPERTIES turned off
     * where JSON is read, so extra server fields do not fail deserialization.
     */
    private ObjectMapper objectMapper;
    private Calendar today;
    /**
     * Uses the default locale, so month abbreviations follow the device language; used for the
     * header date labels.
     */
    private SimpleDateFormat reducedDateFormat = new SimpleDateFormat("MMM dd");
    private SimpleDateFormat monthOnlyFormat = new SimpleDateFormat("MMMM");
    /**
     * Last geocode response; null until processResults succeeds, and read by the popup,
     * processDependentResults and the trends callback.
     */
    private Geocode geocodeObject = null;
    private int lifeSpecies;
    private int lifeChecklists;
    /**
     * Region level in use: 3 subnational2, 2 subnational1, 1 country, and any other value means
     * world. It doubles as the popup item id and is mirrored to the "targetLevel" preference by
     * setTargetAsPreference.
     */
    private int targetLevel = 3;
    /**
     * Maps "level0".."level3" to "name_code" strings. The popup shows the part before the first
     * underscore, so "Somewhere_XX-1" displays as "Somewhere".
     */
    private HashMap<String, String> levels = new HashMap<String, String>();
    /**
     * Activity-private preferences holding the last search: level, names and codes, life counts,
     * raw trend JSON and the last refresh time.
     */
    private SharedPreferences prefs;
    /**
     * Recently viewed regions, with no duplicate region names and the newest at the end; persisted
     * to a separate preferences file by index.
     */
    private ArrayList<MyEbirdReferencedLocations> recentLocations = new ArrayList<MyEbirdReferencedLocations>();
    private View innerView;
    private BottomMenuHelper bottomMenuHelper = new BottomMenuHelper();
    /**
     * Last location found by the tracker; when set, refreshes and level changes re-geocode it
     * instead of starting a new GPS search.
     */
    private Location aLoc;
    private String userName;
    private LocationTracker tracker;
    private TrackerSettings settings;
    /**
     * Tracks whether the fine-location permission was already asked for in this activity instance;
     * a second denial then shows a dialog that closes the activity.
     */
    private boolean permissionRequested = false;
    private static final int REQUEST_CODE_LOCATION = 2;
    /**
     * Gate checked by every clickable view; set false when a location search or refresh starts and
     * set true again only after a geocode response parses.
     */
    private boolean clickEnabled = true;
    /**
     * Counts delivered fixes so that only the first one of this activity's life runs
     * processResults; later fixes still update aLoc.
     */
    private int locationCaptured = 0;
    /**
     * Taxonomy language preference read at creation and updated when an update completes;
     * taxonomyUpdateFailed writes it back if the update started later fails.
     */
    private String originalLocale;
    /**
     * Language read after a returned activity result; only sent with the analytics event when the
     * taxonomy update completes.
     */
    private String newLocale;
    /**
     * Created once on the first forced taxonomy check and reused by the broadcast receiver for
     * every later status.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.myebird_home_activity);
        // Must be set before the bottom menu and preferences below, which use the static field
        // rather than this.
        MyEbirdHomeActivity.activity = this;
        // Default "en_US" applies when no taxonomy language has ever been saved.
        this.originalLocale = Utilities
                .getPrefs(this)
                .getString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.language", "en_US");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_menu_green);

        innerView = findViewById(R.id.bottomMenuContainer);
        // The trailing 3 is passed to the bottom menu helper as-is; onResume repeats the same
        // call.
        bottomMenuHelper.handleInnerView(activity, innerView, 3);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navMenuHelper = new NavMenuHelper(this, drawerLayout, navigationView);
        navMenuHelper.handleNavMenu();
        // Refreshes the user fields in the drawer header just before it becomes visible, so an
        // account change made elsewhere shows up when it opens.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_SETTLING
                        && !drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    //new drawer status is about to be open, so update user fields
                    navMenuHelper.updateFields();
                }
            }
        });

        recentLocations.clear();
        // Restores the saved recent-locations list before any new region can be appended by
        // processDependentResults.
        loadRecentLocationsArray();

        // Stored so onResume can detect a changed account and reload the totals for it.
        userName = User.getCurrentUser(this).getUsername();
        swipeView = (SwipeRefreshLayout) findViewById(R.id.myebird_layout);
        today = Calendar.getInstance();
        maxYear = today.get(Calendar.YEAR);

        locationLevel3 = (TextView) findViewById(R.id.level3);
        changeRegionLevel = (ImageButton) findViewById(R.id.other_loc_levels);
        species = (TextView) findViewById(R.id.numSpecies);
        speciesTitle = (TextView) findViewById(R.id.numSpeciesTitle);
        checklists = (TextView) findViewById(R.id.numChecklists);
        myEbirdHelpButton = (ImageButton) findViewById(R.id.myebird_help_button);

        prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // The tracker uses GPS, passive and network providers, with updates no closer than 5
        // seconds apart and a timeout after 15 seconds.
        settings = new TrackerSettings()
                .setUseGPS(true)
                .setUsePassive(true)
                .setUseNetwork(true)
                .setTimeBetweenUpdates(5 * 1000)
                .setTimeout(15 * 1000);

        // Requires prefs to be assigned above, since it writes the level to preferences as well as
        // the field.
        setTargetAsPreference(3);

        startLocationServices();
        // A pull to refresh disables clicks and shows the last refresh time, then after 2.5
        // seconds either re-geocodes the known location or restarts the tracker when any location
        // permission is held. Clicks come back only once that geocode succeeds.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                clickEnabled = false;
                String lastUpdatedString = getString(R.string.last_refresh) + ": " + prefs.getString("LAST_REFRESH", "Never");
                determiningLocation = Snackbar
                        .make(swipeView, lastUpdatedString, Snackbar.LENGTH_INDEFINITE);
                determiningLocation.show();

                //While trying to get GPS on Refresh, do only the spinner.
                swipeView.setRefreshing(true);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeView.setRefreshing(false);
                        //has a previous search been done?  (coming back from Change Location Activity?)
                        if (aLoc != null) {
                            processResults(aLoc, targetLevel);
                        } else if (ContextCompat
                                .checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            if (tracker != null) {
                                tracker.startListening();
                            } else {
                                startTracking();
                                clickEnabled = tracker == null;
                            }
                        } else {
                            clickEnabled = true;
                        }
                        //Here, it is okay to kill the GPS search.
                        if (!activity.isFinishing() && determiningLocation != null) {
                            determiningLocation.dismiss();
                        }
                    }
                }, 2500);
            }
        });

        //Restore the previous search saved in the preferences.
        if (prefs.getString("countryName", "").length() > 0) {
            targetLevel = prefs.getInt("targetLevel", 3);
            locationLevel3.setText(prefs.getString("subnational2Name", ""));
            // Builds the popup levels from the saved names and codes, since geocodeObject is still
            // null at this point.
            buildLevelsMenuList();
            String spec = String.valueOf(prefs.getInt("lifeSpecies", 0));
            String checkl = String.valueOf(prefs.getInt("lifeChecklists", 0));
            species.setText(spec);
            checklists.setText(checkl);
            // An empty saved trend string is skipped inside populateBars, so nothing is drawn when
            // no trends were ever stored.
            populateBars(prefs.getString("trendArray", ""));
        }

        species.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // lifeSpecies is set only by a summary response, so the life list cannot be opened
                // from cached counts alone.
                if (clickEnabled && (lifeSpecies > 0)) {
                    Bundle bundle = new Bundle();
                    Utils.logEvent("My_eBird_Region_Life_Clicked", bundle);
                    // Opens the species list with type "life" and no year, for the region saved at
                    // the current preference level.
                    startActivity(getIntent("life", null));
                }
            }
        });
        speciesTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickEnabled && (lifeSpecies > 0)) {
                    Bundle bundle = new Bundle();
                    Utils.logEvent("My_eBird_Region_Life_Clicked", bundle);
                    startActivity(getIntent("life", null));
                }
            }
        });
        myEbirdHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickEnabled) {
                    HtmlDialogUtils.htmlMyEbirdHelpDialog(activity, getString(R.string.your_progress));
                }
            }
        });
        changeRegionLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickEnabled && geocodeObject != null) {
                    // Opens the popup of broader region levels for the current target level.
                    onPopupButtonClick(changeRegionLevel);
                }
            }
        });
        LinearLayout trackWarning = (LinearLayout) findViewById(R.id.track_warning_layout);


        // While a track service is recording, a banner is shown; tapping it opens the live
        // checklist and closes this screen.
        if (Utils.isServiceRunning(this, TrackService.class)) {
            trackWarning.setVisibility(View.VISIBLE);
            trackWarning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(Utils.gotoLiveCheckList(MyEbirdHomeActivity.this));
                    finish();
                }
            });
        } else {
            trackWarning.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a popup holding only the levels broader than targetLevel, with item ids equal to the
     * level numbers (2, 1, 0), and resets the label to the current level's name. The label text
     * comes from geocodeObject and the item titles come from the name part of the levels strings.
     */
    public void onPopupButtonClick(View button) {
        // Create the menu builder and menu
        MenuBuilder menuBuilder = new MenuBuilder(this);
        switch (targetLevel) {
            case 3:
                // A region with no subnational2 name shows its subnational1 name instead, and the
                // level-2 item is left out because that level is already on screen.
                if (geocodeObject.getSubnational2Name() != null) {
                    locationLevel3.setText(geocodeObject.getSubnational2Name());
                    menuBuilder
                            .add(1, 2, Menu.NONE,
                                    String.valueOf(levels.get("level2").substring(0, levels.get("level2").indexOf("_"))));
                } else {
                    locationLevel3.setText(geocodeObject.getSubnational1Name());
                }
                menuBuilder
                        .add(1, 1, Menu.NONE, String.valueOf(levels.get("level1").substring(0, levels.get("level1").indexOf("_"))));
                menuBuilder
                        .add(1, 0, Menu.NONE, String.valueOf(levels.get("level0").substring(0, levels.get("level0").indexOf("_"))));
                break;
            case 2:
                locationLevel3.setText(geocodeObject.getSubnational1Name());
                menuBuilder
                        .add(1, 1, Menu.NONE, String.valueOf(levels.get("level1").substring(0, levels.get("level1").indexOf("_"))));
                menuBuilder
                        .add(1, 0, Menu.NONE, String.valueOf(levels.get("level0").substring(0, levels.get("level0").indexOf("_"))));
                break;
            case 1:
                locationLevel3.setText(geocodeObject.getCountryName());
                menuBuilder
                        .add(1, 0, Menu.NONE, String.valueOf(levels.get("level0").substring(0, levels.get("level0").indexOf("_"))));
                break;
            // World has no broader level, so the popup is shown with no items.
            default:
                locationLevel3.setText(getString(R.string.world));
                break;
        }
        MenuPopupHelper menuPopupHelper = new MenuPopupHelper(this, menuBuilder, button);
        // Items 0–2 all go to regionClick with their id as the new level; any other id returns
        // false so normal menu handling continues.
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                switch (item.getItemId()) {
                    case 2:
                        regionClick(item.getItemId());
                        return true;
                    case 1:
                        regionClick(item.getItemId());
                        return true;
                    case 0:
                        regionClick(item.getItemId());
                        return true;
                    default:
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
        // A fresh helper is built on every call, so this toggles only within the one helper just
        // created.
        if (!menuPopupHelper.isShowing()) {
            menuPopupHelper.show();
        } else {
            menuPopupHelper.dismiss();
        }
    }

    /**
     * Logs the choice, stores the new level, then either re-runs the geocode for the known
     * location or starts a fresh location search. The whole action is ignored while a search is
     * running.
     */
    private void regionClick(int itemId) {
        if (clickEnabled) {
            Bundle bundle = new Bundle();
            Utils.logEvent("My_eBird_Choose_SubRegion_Clicked", bundle);
            setTargetAsPreference(itemId);
            if (aLoc != null) {
                processResults(aLoc, targetLevel);
            } else {
                startTracking();
            }

        }
    }

    /*
     * Starts the location tracker, requesting the location permission first where needed.
     */
    private void startLocationServices() {
        // Before Marshmallow, location permission is granted at install, so the tracker can start
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //Android Version Lollipop or less... start up if you can.
            setupLocationTracker();
        } else {
            //Android Version Marshmallow or above... start up if you can.
            if (ActivityCompat
                    .checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //They do NOT have the permission... Can I request it?
                if (permissionRequested) {
                    //Permission already requested.  So you WILL NEVER be able to.  Just give up.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.dialog_location_services_permission_error_title);
                    builder.setMessage(R.string.dialog_location_services_permission_error_message);
                    builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    });
                    builder.setCancelable(false);
                    AlertDialog ad = builder.create();
                    ad.show();

                } else {
                    //Permission not yet requested... but can do so, now
                    permissionRequested = true;
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
                }
            } else {
                //It HAS permission.  So I can set up the tracker (which will ask User for position).
                setupLocationTracker();
            }
        }
    }

    /*
    If permission not yet granted when this activity is initially created, calling
    startListening() immediately after requestPermission() won't work, because permission box is
    still open on the screen.
     */
    public void startTracking() {
        // Does nothing without fine-location permission, leaving clicks in whatever state they
        // were.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setupLocationTracker();
        }
    }

    /**
     * Shows an indefinite "determining position" snackbar with a cancel action, disables clicks,
     * and starts a new tracker when fine-location permission is held. Each call replaces both the
     * snackbar and the tracker fields.
     */
    private void setupLocationTracker() {
        determiningLocation = Snackbar.make(swipeView, R.string.determining_position, Snackbar.LENGTH_INDEFINITE);
        determiningLocation.setAction(activity.getString(R.string.cancel), new MyEbirdHomeActivity.CancelSnackBarListener() );
        determiningLocation.setActionTextColor(activity.getResources().getColor(R.color.link_reverse_style));
        determiningLocation.show();
        clickEnabled = false;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            tracker = new LocationTracker(activity.getApplicationContext(), settings) {
                @Override
                public void onLocationFound(Location location) {
                    // Listening stops on the first fix, so each start of the tracker yields at
                    // most one location.
                    MyEbirdHomeActivity.this.tracker.stopListening();
                    // It's okay to kill this search.
                    if (!activity.isFinishing() && determiningLocation != null) {
                        determiningLocation.dismiss();
                    }
                    aLoc = location;
                    // Only the first fix ever delivered runs a lookup; later fixes just replace
                    // aLoc for refreshes and level changes.
                    if (locationCaptured == 0) {
                        processResults(location, targetLevel);
                        locationCaptured++;
                    }
                }

                @Override
                public void onTimeout() {
                    // After 15 seconds without a fix, listening stops and an alert is shown;
                    // clicks are not re-enabled here.
                    MyEbirdHomeActivity.this.tracker.stopListening();
                    DialogUtils.alert(activity, getString(R.string.gps_signal_not_found));
                }
            };
            tracker.startListening();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_LOCATION: {
                // Only a single granted result restarts the flow, and the restart now finds the
                // permission and sets up the tracker. A denial simply returns.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationServices();
                }
                return;
            }
        }
    }

    /**
     * Action for the "determining position" snackbar: stops the running tracker and hides the
     * snackbar.
     */
    public class CancelSnackBarListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            tracker.stopListening();
            determiningLocation.dismiss();
        }
    }

    /**
     * Asks the geocode service for the regions containing the position, then fans out to the
     * summary and trends requests for the chosen level. Coordinates use Locale.US with 10
     * decimals, so the path always has a dot separator, for example
     * "ref/geocode/42.4500000000/-76.5000000000".
     */
    private void processResults(Location location, final int targetLevel) {
        GenericDownload gd = new GenericDownload(
                this,
                ( "ref/geocode/" +
                        String.format(Locale.US, "%.10f", location.getLatitude()) +
                        "/" +
                        String.format(Locale.US, "%.10f", location.getLongitude())));

        gd.grabStringData( new GenericDownload.VolleyCallback() {
                @Override
                public void onSuccess(String item) {
                    try {
                        objectMapper = new ObjectMapper();
                        objectMapper
                                .setConfig(objectMapper.getDeserializationConfig().without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
                        geocodeObject = objectMapper.readValue(item, Geocode.class);
                        // When the most local level is asked for but the position has no
                        // subnational2 code, level 2 is stored and used instead, so later clicks
                        // and the saved region use subnational1.
                        if (targetLevel == 3) {
                            if (geocodeObject.getSubnational2Code() == null) {
                                setTargetAsPreference(2);
                                processDependentResults(2);
                            } else {
                                processDependentResults(targetLevel);
                            }
                        } else processDependentResults(targetLevel);

                        // The popup needs the names and codes from this response; clicks are
                        // re-enabled only on a successful parse, so an IOException leaves them
                        // disabled.
                        buildLevelsMenuList(geocodeObject);
                        clickEnabled = true;

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            },
            false);
    }

    /**
     * Stores each level as "name_code" from the geocode response; world is fixed as "World_world".
     */
    private void buildLevelsMenuList(Geocode object) {
        levels.put("level3", object.getSubnational2Name() + "_" + object.getSubnational2Code());
        levels.put("level2", object.getSubnational1Name() + "_" + object.getSubnational1Code());
        levels.put("level1", object.getCountryName() + "_" + object.getCountryCode());
        levels.put("level0", "World" + "_" + "world");
    }

    /**
     * Same layout as the other overload, but rebuilt from the values the trends callback saved,
     * for use before any geocode arrives.
     */
    private void buildLevelsMenuList() {
        levels.put("level3", prefs.getString("subnational2Name", "") + "_" + prefs.getString("subnational2Code", ""));
        levels.put("level2", prefs.getString("subnational1Name", "") + "_" + prefs.getString("subnational1Code", ""));
        levels.put("level1", prefs.getString("countryName", "") + "_" + prefs.getString("countryCode", ""));
        levels.put("level0", "World" + "_" + "world");
    }

    /**
     * Sends the summary and trends requests for the level's region code, sets the label, and
     * records the region in the recent list. Both requests run independently, and their callbacks
     * may complete in either order.
     */
    private void processDependentResults(int targetLevel) {
        switch (targetLevel) {
            case 3:
                secondServiceCall(geocodeObject.getSubnational2Code());
                thirdServiceCall(geocodeObject.getSubnational2Code());
                locationLevel3.setText(geocodeObject.getSubnational2Name());
                safelyAddToRecentLocations(new MyEbirdReferencedLocations(geocodeObject
                        .getSubnational2Name(), geocodeObject.getSubnational2Code(), 3, null, null, geocodeObject));
                break;
            case 2:
                secondServiceCall(geocodeObject.getSubnational1Code());
                thirdServiceCall(geocodeObject.getSubnational1Code());
                locationLevel3.setText(geocodeObject.getSubnational1Name());
                safelyAddToRecentLocations(new MyEbirdReferencedLocations(geocodeObject
                        .getSubnational1Name(), geocodeObject.getSubnational1Code(), 2, null, null, geocodeObject));
                break;
            case 1:
                secondServiceCall(geocodeObject.getCountryCode());
                thirdServiceCall(geocodeObject.getCountryCode());
                locationLevel3.setText(geocodeObject.getCountryName());
                safelyAddToRecentLocations(new MyEbirdReferencedLocations(geocodeObject
                        .getCountryName(), geocodeObject.getCountryCode(), 1, null, null, geocodeObject));
                break;
            default:
                secondServiceCall("world");
                thirdServiceCall("world");
                locationLevel3.setText(getString(R.string.world));
                // World is the broadest level, so the level button is hidden.
                changeRegionLevel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fetches totals for the region and reads totals.life.numSpecies and numChecklists. These
     * fields feed the labels, the life-list click check and the counts saved by the trends
     * callback. A JSON error leaves the earlier values in place.
     */
    public void secondServiceCall(String regionCode) {
        GenericDownload gd = new GenericDownload(
                this,
                "product/summary/" + regionCode);
        gd.grabStringData( new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject firstLvl = new JSONObject(result);
                    JSONObject secondLvl = firstLvl.getJSONObject("totals");
                    JSONObject thirdLvl = secondLvl.getJSONObject("life");
                    lifeSpecies = thirdLvl.getInt("numSpecies");
                    lifeChecklists = thirdLvl.getInt("numChecklists");
                    species.setText(String.valueOf(lifeSpecies));
                    checklists.setText(String.valueOf(lifeChecklists));
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        },
        false);
    }

    /**
     * Requests species trends for today's month and day in the region; Calendar.MONTH is
     * zero-based, hence the + 1, so a request in March uses 3. On success it draws the bars and
     * saves the search for the next launch.
     */
    public void thirdServiceCall(String regionCode) {
        GenericDownload gd = new GenericDownload(this,
                "product/trends/species/" + regionCode + ("/") + (today.get(Calendar.MONTH) + 1) + ("/") + today
                        .get(Calendar.DATE));

        gd.grabJsonArrayData( new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                populateBars(result);
                // The recent list is written here, so a region is persisted only after its trends
                // response arrives.
                saveRecentLocationsArray();
                //Save the results so they can be restored later.
                Editor editor = prefs.edit();
                editor.putString("subnational2Name", geocodeObject.getSubnational2Name());
                editor.putString("subnational1Name", geocodeObject.getSubnational1Name());
                editor.putString("countryName", geocodeObject.getCountryName());
                editor.putString("subnational2Code", geocodeObject.getSubnational2Code());
                editor.putString("subnational1Code", geocodeObject.getSubnational1Code());
                editor.putString("countryCode", geocodeObject.getCountryCode());
                editor.putString("LAST_REFRESH", EBirdUtils.submissionDateToString(Calendar
                        .getInstance()
                        .getTime()));
                // The counts saved are whatever the summary callback had set when this response
                // arrived.
                editor.putInt("lifeSpecies", lifeSpecies);
                editor.putInt("lifeChecklists", lifeChecklists);
                // The raw JSON is kept so onCreate can redraw the bars through populateBars
                // without a request.
                editor.putString("trendArray", result);
                editor.apply();
            }
        } );
    }

    /**
     * Parses a JSON array of Trends and fills five year rows and five month rows, newest first,
     * plus the two header rows. Bars are scaled against the largest end-of-year or end-of-month
     * total in the window, so the longest bar fills its row.
     */
    private void populateBars(String result) {
        if (result.length() > 0) {
            List<Trends> trendsList = null;
            try {
                objectMapper = new ObjectMapper();
                objectMapper
                        .setConfig(objectMapper.getDeserializationConfig().without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
                trendsList = objectMapper
                        .readValue(result, objectMapper.getTypeFactory().constructCollectionType(List.class, Trends.class));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            Map<Integer, Trends> trends = new TreeMap<Integer, Trends>();
            int maxYearEndVal = 0;
            int maxMonthEndVal = 0;

            for (Trends trend : trendsList) {
                // Keeps only years inside the window; the TreeMap holds one trend per year, so a
                // repeated year keeps the later entry.
                if (trend.getYear() > (maxYear - YEARS_BACK)) {
                    trends.put(trend.getYear(), trend);
                    if (maxYearEndVal < trend.getEndOfYear()) {
                        maxYearEndVal = trend.getEndOfYear();
                    }
                    if (maxMonthEndVal < trend.getEndOfMonth()) {
                        maxMonthEndVal = trend.getEndOfMonth();
                    }
                }
            }
            TextView monthname = (TextView) findViewById(R.id.monthName);
            monthname.setText(getString(R.string.species_for_month)
                    + " " + monthOnlyFormat.format(today.getTime()));

            //TODO:  Get the parent of the layouts, loop through that, not ints!
            LinearLayout monthHeaderLayout = (LinearLayout) findViewById(R.id.year_header);
            LinearLayout yearHeaderLayout = (LinearLayout) findViewById(R.id.month_header);
            // Header rows pass -1 values with header set, which hides their bars and shows date
            // labels instead.
            setBar(monthHeaderLayout, -1, maxYear, -1, -1, -1, true);
            setBar(yearHeaderLayout, -1, maxYear, -1, -1, -1, true);

            int[] yearLayoutIds = new int[]{R.id.year1, R.id.year2, R.id.year3, R.id.year4, R.id.year5};
            int[] monthLayoutIds = new int[]{R.id.month1, R.id.month2, R.id.month3, R.id.month4, R.id.month5};
            int i = 0;


            // Row index i runs from 0 for maxYear to 4 for the oldest year; setBar treats row 0 as
            // the highlighted current period.
            for (int layoutYear = maxYear; layoutYear > maxYear - YEARS_BACK; layoutYear--) {
                LinearLayout layout = (LinearLayout) findViewById(yearLayoutIds[i]);
                Trends layoutTrend = trends.get(new Integer(layoutYear));
                if (layoutTrend != null) {
                    setBar(layout, i, layoutYear, layoutTrend.getYearToDate(), layoutTrend
                            .getEndOfYear(), maxYearEndVal, false);
                } else {
                    // A year with no trend gets zeros, which takes setBar's max == 0 path.
                    setBar(layout, i, layoutYear, 0, 0, 0, false);
                }
                i++;
            }
            i = 0;
            for (int layoutYear = maxYear; layoutYear > (maxYear - YEARS_BACK); layoutYear--) {
                LinearLayout layout = (LinearLayout) findViewById(monthLayoutIds[i]);
                Trends layoutTrend = trends.get(new Integer(layoutYear));
                if (layoutTrend != null) {
                    setBar(layout, i, layoutYear, layoutTrend.getMonthToDate(), layoutTrend
                            .getEndOfMonth(), maxMonthEndVal, false);
                } else {
                    setBar(layout, i, layoutYear, 0, 0, 0, false);
                }
                i++;
            }
        }
    }

    /**
     * Builds the intent for the species list. The region comes from preferences at the saved
     * level; a missing level defaults to 0, which means world. The bundle carries "TTYPE" (life,
     * month or year) and "t" only when a year is given, and is nested under "SPECIES_LIST_BUNDLE".
     * The intent is also kept in the intent field.
     */
    private Intent getIntent(String type, Integer year) {
        int allTargetLevels;

        allTargetLevels = prefs.getInt("targetLevel", 0);
        intent = new Intent(activity, MyEbirdSpeciesListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("TTYPE", type);

        switch (allTargetLevels) {
            case 3:
                bundle.putString("REGION", prefs.getString("subnational2Code", ""));
                bundle.putString("REGION_NAME", prefs.getString("subnational2Name", ""));
                break;
            case 2:
                bundle.putString("REGION", prefs.getString("subnational1Code", ""));
                bundle.putString("REGION_NAME", prefs.getString("subnational1Name", ""));
                break;
            case 1:
                bundle.putString("REGION", prefs.getString("countryCode", ""));
                bundle.putString("REGION_NAME", prefs.getString("countryName", ""));
                break;
            default:
                bundle.putString("REGION", "world");
                bundle.putString("REGION_NAME", "World");
        }
        if (year != null) {
            bundle.putInt("t", year);
        }

        intent.putExtra("SPECIES_LIST_BUNDLE", bundle);
        return intent;
    }

    /**
     * Keeps the field and the preference in step; getIntent reads the preference, not the field.
     */
    private void setTargetAsPreference(int targetLevel) {
        this.targetLevel = targetLevel;
        Editor editor = prefs.edit();
        editor.putInt("targetLevel", targetLevel);
        editor.apply();
    }

    /**
     * Draws one bar row. layoutYear receives the row index: 0 for the current period, 1–4 for past
     * ones, -1 for headers. The outer bar splits value against max into a grey part and a white
     * remainder, and the inner bar splits obsIds against value into dark and light grey. With
     * value 120, max 200 and obsIds 90, the weights are grey 60, white 40, dark grey 75 and light
     * grey 25.
     */
    public void setBar(LinearLayout customBase, int layoutYear, int year, int obsIds, int value, int max, boolean header) {
        double maxScaleDouble = (value / (max * 1.0));
        double maxScale = 1 - maxScaleDouble;

        double obsIdsScale = (obsIds / (value * 1.0));
        double coolGray = 1 - obsIdsScale;

        float scale = getResources().getDisplayMetrics().density;
        TextView yearLabel = (TextView) customBase.findViewById(R.id.yearLabel);
        yearLabel.setText(String.valueOf(year));
        TextView speciesValue = (TextView) customBase.findViewById(R.id.currentSpeciesValue);
        speciesValue.setText(String.valueOf(obsIds));
        TextView maxValue = (TextView) customBase.findViewById(R.id.maxSpeciesValue);
        maxValue.setText(String.valueOf(value));

        LinearLayout customBar = (LinearLayout) customBase.findViewById(R.id.custom_bar);
        LinearLayout whitePortion = (LinearLayout) customBase.findViewById(R.id.whitePortion);
        LinearLayout greyPortion = (LinearLayout) customBase.findViewById(R.id.greyPortion);
        LinearLayout lightGreyPortion = (LinearLayout) customBase.findViewById(R.id.lightGreyPortion);
        LinearLayout darkGreyPortion = (LinearLayout) customBase.findViewById(R.id.darkGreyPortion);
        LayoutParams whitePortionParams = (LayoutParams) whitePortion.getLayoutParams();
        whitePortionParams.weight = Math.round(100 * maxScale);
        whitePortion.setLayoutParams(whitePortionParams);

        LayoutParams greyPortionParams = (LayoutParams) greyPortion.getLayoutParams();
        greyPortionParams.weight = Math.round(100 * maxScaleDouble);
        greyPortion.setLayoutParams(greyPortionParams);

        LayoutParams lightGreyPortionParams = (LayoutParams) lightGreyPortion.getLayoutParams();
        lightGreyPortionParams.weight = Math.round(100 * coolGray);
        lightGreyPortion.setLayoutParams(lightGreyPortionParams);

        LayoutParams darkGreyPortionParams = (LayoutParams) darkGreyPortion.getLayoutParams();
        darkGreyPortionParams.weight = Math.round(100 * obsIdsScale);
        darkGreyPortion.setLayoutParams(darkGreyPortionParams);

        LayoutParams customBarParams = (LayoutParams) customBar.getLayoutParams();
        // With max 0 every ratio above is NaN or infinite, so all four weights are set to 100 to
        // draw even halves instead.
        if (max == 0) {
            //if max for the year is zero, always desplay year full.
            darkGreyPortionParams.weight = 100;
            lightGreyPortionParams.weight = 100;
            greyPortionParams.weight = 100;
            whitePortionParams.weight = 100;
            whitePortion.setLayoutParams(whitePortionParams);
            greyPortion.setLayoutParams(greyPortionParams);
            lightGreyPortion.setLayoutParams(lightGreyPortionParams);
            darkGreyPortion.setLayoutParams(darkGreyPortionParams);
        }
        if (header) {
            yearLabel.setVisibility(View.INVISIBLE);
            customBar.setVisibility(View.INVISIBLE);
            speciesValue.setText(reducedDateFormat.format(today.getTime()));
            speciesValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            speciesValue.setTypeface(Typeface.DEFAULT);
            speciesValue.setTextColor(getResources().getColor(R.color.gray50));
            // Chooses month or year end-of-period dates by whether the container's toString() text
            // contains "month".
            if (customBase.toString().contains("month")) {
                maxValue.setText(reducedDateFormat.format(Utils.getLastDayOfMonth()));
            } else {
                maxValue.setText(reducedDateFormat.format(Utils.getLastDayOfYear()));
            }
            maxValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            maxValue.setTypeface(Typeface.DEFAULT);
            maxValue.setTextColor(getResources().getColor(R.color.gray50));
        }
        if (layoutYear == 0) {
            // Converts 5 dp to pixels with rounding; at density 2.0 this gives (int)(10.5) = 10
            // px.
            int topBottomPadding = (int) (5.0f * scale + 0.5f);
            customBar.setPadding(0, topBottomPadding, 0, topBottomPadding);
            yearLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            speciesValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            customBase.setBackgroundColor(getResources().getColor(R.color.myebird_yellow));
            speciesValue.setTextColor(getResources().getColor(R.color.ebird_green));
            maxValue.setVisibility(View.INVISIBLE);
            //"current" -- same for Month and Year.
            whitePortion.setBackgroundColor(getResources().getColor(R.color.myebird_dark_blue));
            lightGreyPortion.setBackgroundColor(getResources().getColor(R.color.bpTransparent));
            greyPortion.setBackgroundColor(getResources().getColor(R.color.bpTransparent));
            speciesValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current row's count opens the month or year list for this year only when
                    // at least one species was seen.
                    if (clickEnabled && obsIds > 0 ) {
                        String type = null;
                        if (customBase.toString()
                                .contains("month")) {
                            Bundle bundleCheck = new Bundle();
                            Utils.logEvent("My_eBird_Current_Month_Clicked", bundleCheck);
                            type = "month";
                        } else {
                            Bundle bundleSpec = new Bundle();
                            Utils.logEvent("My_eBird_Current_Year_Clicked", bundleSpec);
                            type = "year";
                        }
                        startActivity(getIntent(type, new Integer(year)));
                    }
                }
            });
        } else {
            // Past rows get a fixed 16 dp bar height.
            int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            customBarParams.height = heightPx;
            customBar.setLayoutParams(customBarParams);
            speciesValue.setTextColor(getResources().getColor(R.color.gray50));
            speciesValue.setTypeface(Typeface.DEFAULT);
        }
        if (value == 0) {
            maxValue.setTextColor(getResources().getColor(R.color.gray50));
            maxValue.setTypeface(Typeface.DEFAULT);
        } else {
            //Past periods get a clickable end-of-period total.
            if (layoutYear > 0) {
                maxValue.setTextColor(getResources().getColor(R.color.ebird_green));
                maxValue.setTypeface(Typeface.DEFAULT_BOLD);
                maxValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickEnabled) {
                            String type = null;
                            if (customBase.toString()
                                    .contains("month")) {
                                Bundle bundleCheck = new Bundle();
                                Utils.logEvent("My_eBird_Past_Month_Clicked", bundleCheck);
                                type = "month";
                            } else {
                                Bundle bundleSpec = new Bundle();
                                Utils.logEvent("My_eBird_Past_Year_Clicked", bundleSpec);
                                type = "year";
                            }
                            startActivity(getIntent(type, new Integer(year)));
                        }
                    }
                });
            }
        }
        View vBar = customBase.findViewById(R.id.vBar);
        // Rows whose view text contains "_header" hide their vertical bar.
        if (customBase.toString()
                .contains("_header")) {
            vBar.setVisibility(View.INVISIBLE);
        } else {
            vBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the bottom menu state and checks for an account change; with a known
        // location, a different user name triggers a new geocode and fresh totals.
        bottomMenuHelper.handleInnerView(activity, innerView, 3);
        navMenuHelper.updateUserAfterAccountChange();
        if (!navMenuHelper.getNewUsername().equals(userName)) {
            userName = navMenuHelper.getNewUsername();
            if (aLoc != null) {
                processResults(aLoc, targetLevel);
            }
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
        getMenuInflater().inflate(R.menu.menu_my_ebird_change_location, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ones not handled here.
        switch (item.getItemId()) {
            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.change_location:
                if (clickEnabled) {
                    // The GPS search stops before leaving, and the recent list is saved so the
                    // chosen regions survive the switch; aLoc may be passed as null.
                    if (tracker != null && tracker.isListening()) {
                        tracker.stopListening();
                    }

                    saveRecentLocationsArray();
                    //go to the Change Location Actitivity
                    Intent intent = new Intent(activity, MyEbirdChangeLocationActivity.class);
                    intent.putExtra(LOCATIONS_LOADER_BUNDLE_LOCATION, aLoc);
                    Bundle bundle = new Bundle();
                    Utils.logEvent("My_eBird_Choose_Region_Clicked", bundle);
                    startActivity(intent);
                }
                break;
        }
        return true;
    }

    @Override
    public void onStop() {
        // The receiver is registered by forceCheckForTaxonomyUpdate and again in onResume while its
        // dialog shows, and this activity stops reacting to taxonomy progress once it is no longer
        // in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(taxonomyMessageReceiver);
        super.onStop();
        // Stops any running location search once the screen is no longer visible.
        if (tracker != null && tracker.isListening()) {
            tracker.stopListening();
        }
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
     * Removes the first earlier entry with the same region name before appending, so revisiting a
     * region moves it to the end instead of adding a duplicate.
     */
    private void safelyAddToRecentLocations(MyEbirdReferencedLocations location) {
        ArrayList<String> regionNames = new ArrayList<String>();
        for (MyEbirdReferencedLocations m : recentLocations) {
            regionNames.add(m.region);
        }
        if (regionNames.contains(location.region)) {
            recentLocations.remove(regionNames.indexOf(location.region));
        }
        recentLocations.add(location);
    }

    /**
     * Writes the count under "Status_size" and each entry as JSON under "Status_0", "Status_1" and
     * so on. commit() writes synchronously and returns whether it succeeded; an entry that fails
     * to serialize is skipped while the count still includes it.
     */
    private boolean saveRecentLocationsArray() {

        objectMapper = new ObjectMapper();
//TODO use  ebirdcore.SharedPreferences
        Editor editor = activity
                .getSharedPreferences("RECENT_LOCATIONS_PREFS_ARCHIVE", Context.MODE_PRIVATE)
                .edit();

        editor.putInt("Status_size", recentLocations.size());

        for (int i = 0; i < recentLocations.size(); i++) {
            editor.remove("Status_" + i);
            try {
                editor.putString("Status_" + i, objectMapper.writeValueAsString(recentLocations.get(i)));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        return editor.commit();
    }

    /**
     * Reads "Status_size" entries back in index order from the same file; the local prefs hides
     * the activity-preferences field of the same name inside this method.
     */
    public void loadRecentLocationsArray() {


        objectMapper = new ObjectMapper();
//TODO use  ebirdcore.SharedPreferences
        SharedPreferences prefs = activity
                .getSharedPreferences("RECENT_LOCATIONS_PREFS_ARCHIVE", Context.MODE_PRIVATE);

        recentLocations.clear();
        int size = prefs.getInt("Status_size", 0);

        for (int i = 0; i < size; i++) {
            try {
                recentLocations.add(objectMapper.readValue(prefs.getString("Status_" + i, null), MyEbirdReferencedLocations.class));
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result rereads the taxonomy language and forces a taxonomy check when it differs
        // from the language last installed.
        if (resultCode == Activity.RESULT_OK) {
            String newLocale =
                    Utilities.getPrefs(activity)
                            .getString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.language", "en_US");
            if (!newLocale.equals(originalLocale)) {
                forceCheckForTaxonomyUpdate(originalLocale, newLocale);
            }
        }
    }

    /**
     * Registers the progress receiver before starting the service so no early broadcast is missed,
     * shows a progress dialog once, and starts the update service with the locale-change flag.
     * From Android O onward it is started as a foreground service, as that platform requires.
     */
    public void forceCheckForTaxonomyUpdate(String originalLocale, String newLocale) {
        this.newLocale = newLocale;

        // Register to receive messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                taxonomyMessageReceiver,
                new IntentFilter("edu.nornedor.birds.ebird.notifications.taxonomy_update"));

        if (progressDialog == null) {
            progressDialog = DialogUtils.makeIndeterminateProgressDialog(
                    activity,
                    getString(R.string.taxonomy_update_progress_title),
                    null);

            progressDialog.setMessage(getString(R.string.taxonomy_update_progress_status_checking));
            progressDialog.show();
        }

        Intent intent = new Intent(this, TaxonomyUpdateService.class);
        intent.putExtra("edu.nornedor.birds.ebird.locale_change", true);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            ContextCompat.startForegroundService(this, intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Maps each taxonomy-update status from the service onto the shared progress dialog; failures
     * go through taxonomyUpdateFailed, and completion logs the new locale.
     */
    private BroadcastReceiver taxonomyMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TaxonomyUpdateService.TaxonomyUpdateNotificationType type =
                    (TaxonomyUpdateService.TaxonomyUpdateNotificationType)
                            intent.getSerializableExtra("TAXONOMY_UPDATE_NOTIFICATION_TYPE");

            // Per-step progress messages are not logged, which keeps the log to one line per
            // stage.
            if (type != TaxonomyUpdateService.TaxonomyUpdateNotificationType.UPDATE_IN_PROGRESS) {
                Log.d("Notification: " + type);
            }

            switch (type) {
                case WILL_LOAD_FULL_TAXONOMY:
                    if (progressDialog != null) {
                        progressDialog.setTitle(R.string.taxonomy_update_progress_title);
                        progressDialog.setMessage(getString(R.string.taxonomy_update_progress_status_checking));
                        progressDialog.show();
                    }
                    break;

                case WILL_CHECK_FOR_UPDATES:
                    if (progressDialog != null) {
                        progressDialog.setTitle(R.string.taxonomy_update_progress_title);
                        progressDialog.setMessage(getString(R.string.taxonomy_update_progress_status_checking));
                    }
                    break;

                case WILL_DOWNLOAD:
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.downloading_update));
                        progressDialog.show();
                    }
                    break;

                case WILL_UPDATE:
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.saving_update));
                    }
                    break;

                case UPDATE_IN_PROGRESS:
                    long currentCount =
                            intent.getLongExtra("TAXONOMY_UPDATE_PROGRESS_CURRENT_COUNT", 0L);
                    long totalCount =
                            intent.getLongExtra("TAXONOMY_UPDATE_PROGRESS_TOTAL_COUNT", 0L);

                    if (progressDialog != null) {
                        // Converts counts to a percentage, for example 250 of 1000 gives 25, and
                        // switches the dialog to a determinate 0–100 bar.
                        progressDialog.setProgress((int) (((float) currentCount / totalCount) * 100f));
                        progressDialog.setMax(100);
                        progressDialog.setIndeterminate(false);
                    }
                    break;

                case WILL_NOT_CHECK_FOR_UPDATES:
                    if (progressDialog != null && !activity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                    break;

                case VERSION_CHECK_DID_COMPLETE:
                case VERSION_CHECK_DID_FAIL:
                    break;

                case UPDATE_DID_COMPLETE:
                    Bundle b = new Bundle();
                    b.putString("locale_code", newLocale);
                    Utils.logEvent("Taxonomy_Downloaded", b);
                    if (progressDialog != null && !activity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                    originalLocale = newLocale;
                    break;

                case UPDATE_DID_FAIL:
                    taxonomyUpdateFailed();
                    break;

                case DOWNLOAD_DID_FAIL:
                    taxonomyUpdateFailed();
                    break;

                case DOWNLOAD_DID_COMPLETE:
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.processing_update));
                    }
                    break;

                default:
                    if (progressDialog != null && !activity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                    break;
            }

        } // end onReceive
    };

    /**
     * Hides the dialog, alerts the user, and writes back the language last installed so the
     * preference no longer holds the language whose update failed.
     */
    private void taxonomyUpdateFailed() {
        if (progressDialog != null && !activity.isFinishing()) {
            progressDialog.dismiss();
        }

        DialogUtils.alert(this, getString(R.string.activity_home_taxonomy_update_failure_message));

        Utilities.getPrefs(this)
                .edit()
                .putString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.language", originalLocale)
                .apply();
    }

}

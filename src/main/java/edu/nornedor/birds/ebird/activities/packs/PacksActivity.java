/*
 * Shows data packs in three tabs (nearby, installed, all), searchable by name, and drives their
 * download, import, update and deletion. On start it either reuses a location passed in the intent
 * or asks for location permission and one high-accuracy fix. downloadListOfPacks then merges the
 * server's pack list with the installed rows into a PacksAdapterRecycler; without a network only
 * installed packs are shown. Installing goes through downloadSinglePack and a PackDownloadRequest,
 * and importPack writes a pack's centroids in one transaction while advancing the shared
 * progressDialog. Completion handlers restart the activity with the same location, and the chosen
 * tab is kept in shared preferences across instances.
 */
package edu.nornedor.birds.ebird.activities.packs;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.BaseActivity;
import edu.nornedor.birds.ebird.activities.HomeActivity;
import edu.nornedor.birds.ebird.adapters.PacksAdapterRecycler;
import edu.nornedor.birds.ebird.packs.PackCleanOutAllFiltersBackgroundTask;
import edu.nornedor.birds.ebird.packs.PackDeletionBackgroundTask;
import edu.nornedor.birds.ebird.packs.PackDownloadRequest;
import edu.nornedor.birds.ebird.packs.PackListDownloadRequest;
import edu.nornedor.birds.ebird.util.DesignUtils;
import edu.nornedor.birds.ebird.util.LocationUtils;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.NetworkUtils;
import edu.nornedor.birds.ebird.util.PackUtils;
import edu.nornedor.birds.ebird.util.SimpleDividerItemDecoration;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.EBirdModel;
import edu.nornedor.birds.ebirdcore.models.Pack;
import edu.nornedor.birds.ebirdcore.models.Pack$Table;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;
import edu.nornedor.birds.ebirdcore.util.ErrorHandlingUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the SearchView listeners itself; onCreateOptionsMenu registers it for query text
 * changes and submits.
 */
public class PacksActivity extends BaseActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Request code for the location permission prompt; onRequestPermissionsResult acts only on
     * this value.
     */
    private static final int REQUEST_CODE_LOCATION = 2;
    private AlertDialog alert;
    private RecyclerView recyclerView;
    private LinearLayout linLayout;
    private TextView noPacksMessage;
    private MaterialButtonToggleGroup materialButtonToggleGroup;
    private MaterialButton buttonNearby;
    private MaterialButton buttonInstalled;
    private MaterialButton buttonAll;
    private PacksAdapterRecycler mAdapter;
    private SearchView searchView;
    private Activity activity;
    @Nullable
    private ProgressDialog progressDialog;
    @Nullable
    private ProgressDialog downloadPacksProgressDialog;
    private FusedLocationProviderClient fusedLocationClient;
    private CancellationTokenSource cancellationTokenSource;
    /**
     * The location the pack list is ranked by: either the fix from setupLocationTracker or the
     * coordinates passed as EXISTING_LOCATION. refreshActivityAfterUpdate forwards it to the next
     * instance.
     */
    private Location aLoc;
    @Nullable
    private Snackbar determiningLocation;
    private ObjectMapper map;
    /**
     * The most recent single-pack download. deletePartiallyInstalledPack cancels its request, so
     * downloadSinglePack must have set it before a cancel can happen.
     */
    private PackDownloadRequest p;
    /**
     * One timestamp per import run, passed to every centroid written in that run.
     */
    private Date now;
    private DatabaseWrapper db;
    private BirdingLocation birdingLocation;
    /**
     * Keeps the system permission prompt to one request per activity instance; a later call to
     * startLocationServices shows a warning instead.
     */
    private boolean permissionRequested = false;
    private List<String> uniqueChecklistIds = new ArrayList<>();
    public boolean packRedirection = false;
    /**
     * Set by the cancel button of the import progress dialog; importPack does nothing once it is
     * true, and no method of this class clears it.
     */
    public boolean stopImport;
    private boolean fromPackWelcome = false;
    /**
     * Counts fixes that started a download, so only the first successful fix triggers the initial
     * pack-list download.
     */
    private int locationCaptured = 0;

    /**
     * Builds the toolbar and list, reads the launch extras, selects the starting tab and then
     * either starts location work (online) or shows installed packs (offline). The tab is chosen
     * before any adapter or tab listener exists, so sliderControl here only checks and styles
     * buttons and saves the preference.
     */
    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_packs);
        activity = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.lichen_ic_arrow_left);

        // The birding location and the redirection flag are read only together; packRedirection
        // later decides whether a finished install returns a result to the caller or refreshes
        // this screen.
        if (getIntent().hasExtra("edu.nornedor.birds.ebird.intent.extra.birding_location")) {
            this.birdingLocation = BirdingLocation.fromBundle(
                    getIntent().getBundleExtra("edu.nornedor.birds.ebird.intent.extra.birding_location")
            );
            packRedirection = getIntent().getBooleanExtra("PACK_REDIRECTION", false);
        }

        if(getIntent().hasExtra("FROM_PACK_WELCOME")){
            fromPackWelcome = true;
        }

        // Set by refreshActivityAfterUpdate; with a location present, setupLocationTracker skips
        // the GPS fix and reloads the list at once. Missing coordinate extras default to 0.0.
        if (getIntent().hasExtra("EXISTING_LOCATION")) {
            aLoc = new Location("");
            aLoc.setLatitude(getIntent().getDoubleExtra("EXISTING_LOCATION_LAT", 0.0));
            aLoc.setLongitude(getIntent().getDoubleExtra("EXISTING_LOCATION_LON", 0.0));
        }

        linLayout = (LinearLayout) findViewById(R.id.pack_layout_container);
        noPacksMessage = (TextView) findViewById(R.id.textview_no_packs_installed);
        recyclerView = (RecyclerView) findViewById(R.id.packlist_recyclerview);

        // The container gets the edge insets and the list extra bottom padding, so the last rows
        // are not hidden behind system bars.
        EdgeToEdgeUtil.insetEdges(linLayout, true, false);
        EdgeToEdgeUtil.padViewBottom(recyclerView);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        materialButtonToggleGroup = (MaterialButtonToggleGroup) findViewById(R.id.toggleButton);
        buttonNearby = (MaterialButton) findViewById(R.id.pack_button_nearby);
        buttonInstalled = (MaterialButton) findViewById(R.id.pack_button_installed);
        buttonAll = (MaterialButton) findViewById(R.id.pack_button_all);

        // Saved tab: 1 nearby, 2 installed, 3 all, defaulting to 1. When any installed pack is
        // flagged with an available update the installed tab wins, so a saved 3 becomes 2.
        int tab = Utilities.getPrefs(this).getInt("edu.nornedor.birds.pack_tab_preference", 1);
        sliderControl(PackUtils.packWithUpdateAvailableFlag() ? 2 : tab);

        // Offline, only the installed tab works: the offline listener answers the other two tabs
        // with an alert, and tab 2 is forced even if the update flag or the preference chose
        // another.
        if (Utilities.isNetworkConnectionAvailable(activity)) {
            startLocationServices();
        } else {
            showInstalledPacks();
            enableButtonsAsTabsOffline();
            sliderControl(2);
        }

        // Tolerates unknown JSON fields; importPack uses this mapper and db, while
        // downloadListOfPacks builds its own mapper with a date format.
        map = new ObjectMapper();
        map.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        db = EBirdDatabase.getDatabase();
    }

    /**
     * Registers the online tab listener after each successful list download. Only the newly
     * checked button matters (isChecked true); the unchecked one is ignored. Each tab re-sorts the
     * adapter and then restyles and saves the tab through sliderControl, and nothing happens while
     * no adapter exists.
     */
    public void enableButtonsAsTabs() {
        materialButtonToggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup merged, int checkedId, boolean isChecked) {
                if (isChecked) {
                    if (checkedId == R.id.pack_button_nearby) {
                        if (mAdapter != null) {
                            mAdapter.showSuggested(false);
                            sliderControl(1);
                        }
                    } else if (checkedId == R.id.pack_button_installed) {
                        if (mAdapter != null) {
                            mAdapter.showInstalledOrdered(false);
                            sliderControl(2);
                        }
                    } else {
                        if (mAdapter != null) {
                            mAdapter.showAllAlphabetically(false);
                            sliderControl(3);
                        }
                    }
                }
            }
        });
    }

    /**
     * Applies the view for a saved tab number without touching the buttons: 1 suggested, 2
     * installed, 3 alphabetical. Any other number, or a null adapter, leaves the list as it is.
     */
    public void sortBasedOnTab(int sortType) {
        switch (sortType) {
            case 1:
                if (mAdapter != null) {
                    mAdapter.showSuggested(false);
                }
                break;
            case 2:
                if (mAdapter != null) {
                    mAdapter.showInstalledOrdered(false);
                }
                break;
            case 3:
                if (mAdapter != null) {
                    mAdapter.showAllAlphabetically(false);
                }
                break;
        }
    }

    /**
     * Offline variant of the tab listener: nearby and all only show an alert that online packs are
     * unavailable, while installed re-sorts the adapter if one exists and always reselects tab 2.
     */
    public void enableButtonsAsTabsOffline() {
        materialButtonToggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup merged, int checkedId, boolean isChecked) {
                if (isChecked) {
                    if (checkedId == R.id.pack_button_nearby) {
                        MaterialDialogUtils.materialAlert(activity, R.string.online_packs_unavailable);
                    } else if (checkedId == R.id.pack_button_installed) {
                        if (mAdapter != null) {
                            mAdapter.showInstalledOrdered(false);
                        }
                        sliderControl(2);
                    } else {
                        MaterialDialogUtils.materialAlert(activity, R.string.online_packs_unavailable);
                    }
                }
            }
        });
    }

    /**
     * Checks the button for the tab, restyles all three so only the chosen one looks active, and
     * persists the tab number. DesignUtils returns the styled button, so the fields are
     * reassigned. Numbers outside 1 to 3 change nothing.
     */
    public void sliderControl(int tab) {
        switch (tab) {
            case 1:
                buttonNearby.setChecked(true);
                buttonNearby = DesignUtils.returnStyledButton(activity, buttonNearby, true);
                buttonInstalled = DesignUtils.returnStyledButton(activity, buttonInstalled, false);
                buttonAll = DesignUtils.returnStyledButton(activity, buttonAll, false);
                updateTabPrefs("edu.nornedor.birds.pack_tab_preference", 1);
                break;
            case 2:
                buttonInstalled.setChecked(true);
                buttonNearby = DesignUtils.returnStyledButton(activity, buttonNearby, false);
                buttonInstalled = DesignUtils.returnStyledButton(activity, buttonInstalled, true);
                buttonAll = DesignUtils.returnStyledButton(activity, buttonAll, false);
                updateTabPrefs("edu.nornedor.birds.pack_tab_preference", 2);
                break;
            case 3:
                buttonAll.setChecked(true);
                buttonNearby = DesignUtils.returnStyledButton(activity, buttonNearby, false);
                buttonInstalled = DesignUtils.returnStyledButton(activity, buttonInstalled, false);
                buttonAll = DesignUtils.returnStyledButton(activity, buttonAll, true);
                updateTabPrefs("edu.nornedor.birds.pack_tab_preference", 3);
                break;
        }
    }

    /**
     * Writes with apply(), so the save happens asynchronously and does not block the UI thread.
     */
    private void updateTabPrefs(String edu_nornedor_birds_tab_preference, int tab) {
        SharedPreferences prefs = Utilities.getPrefs(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(edu_nornedor_birds_tab_preference, tab);
        editor.apply();
    }


    /**
     * Each granted entry, fine or coarse, calls setupLocationTracker. If none is granted, or the
     * array is empty as for an interrupted request, the list falls back to the all tab ranked by
     * the saved last location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_LOCATION: {
                boolean granted = false;
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        setupLocationTracker();
                        granted = true;
                    }
                }
                if (!granted) {
                    sliderControl(3);
                    downloadListOfPacks(lastKnownLocation(), false);
                }
            }
        }
    }

    /**
     * Without a fix: closes the snackbar, tells the user, and lists the packs near the last saved
     * location on the All tab, because a nearby ranking from the fallback location would mislead.
     */
    private void showPacksWithoutFix() {
        LocationUtils.closeGPS_Actions(cancellationTokenSource, activity, determiningLocation);
        MaterialDialogUtils.materialAlert(activity, getString(R.string.gps_signal_not_found));
        sliderControl(3);
        downloadListOfPacks(lastKnownLocation(), false);
    }

    /**
     * Rebuilds the location saved after the last fix, which is stored as whole degrees such as
     * "42|-76". With nothing saved, the default "0.0|0.0" gives latitude and longitude 0.
     */
    private Location lastKnownLocation() {
        String loc = Utilities.getPrefs(activity).getString("edu.nornedor.bird.packs_last_known_location", "0.0|0.0");
        Location l = new Location("");
        // The string is split at the first "|": the part before is the latitude and the rest the
        // longitude.
        l.setLatitude(new Double(loc.substring(0, loc.indexOf("|"))));
        l.setLongitude(new Double(loc.substring(loc.indexOf("|") + 1)));
        return l;
    }

    /**
     * Either fine or coarse permission is enough to start the tracker.
     */
    private void startLocationServices() {
        boolean permissionAccessFineLocationApproved =
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (permissionAccessFineLocationApproved) {
            setupLocationTracker();
        } else {
            // The request is asynchronous; onRequestPermissionsResult continues the flow when the
            // answer arrives with REQUEST_CODE_LOCATION.
            if (permissionRequested) {
                LocationUtils.showPrecisePermissionWarning(activity);
            } else {
                permissionRequested = true;
                ActivityCompat.requestPermissions(activity,
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_CODE_LOCATION);
            }
        }
    }

    /**
     * With no location yet, shows an indefinite "determining position" snackbar with a cancel
     * action and asks the fused provider for one current high-accuracy fix; the cancellation token
     * lets closeGPS_Actions abort that request. With a location already known it reloads the list
     * directly, using the refreshing dialog.
     */
    private void setupLocationTracker() {
        if (aLoc == null) {
            determiningLocation = Snackbar.make(activity.findViewById(android.R.id.content), R.string.determining_position, Snackbar.LENGTH_INDEFINITE);
            determiningLocation.setAction(activity.getString(R.string.cancel), new CancelSnackBarListener());
            determiningLocation.show();

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
            cancellationTokenSource = new CancellationTokenSource();
            // getCurrentLocation needs a granted permission; both callers reach this method only
            // after a fine or coarse grant, so this return is a guard rather than the normal path.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // The success listener is bound to the activity, so it is removed when the activity
            // stops; the failure listener is not bound.
            fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.getToken())
                    .addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // The provider can succeed with a null location when no fix is
                            // obtained; that case takes the same fallback as a failure.
                            if (location != null) {
                                aLoc = location;
                                LocationUtils.closeGPS_Actions(cancellationTokenSource, activity, determiningLocation);

                                SharedPreferences.Editor editor = Utilities.getPrefs(activity).edit();
                                // Formatted with no decimals, so 42.44, -76.48 is saved as
                                // "42|-76". Locale.US fixes the number format regardless of the
                                // device locale, which lastKnownLocation relies on when parsing.
                                editor.putString("edu.nornedor.bird.packs_last_known_location", String.format(Locale.US, "%.0f|%.0f", aLoc.getLatitude(), aLoc.getLongitude()));
                                editor.apply();
                                // A later success on this instance still updates aLoc and the
                                // saved location but does not download the list again.
                                if(locationCaptured == 0){
                                    downloadListOfPacks(aLoc, true);
                                    locationCaptured++;
                                }
                            } else {
                                Log.d("No current location could be found");
                                showPacksWithoutFix();
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d("Failed to find current location");
                            showPacksWithoutFix();
                        }
                    });
        } else {
            // The location came from the intent, so the list is reloaded at once without a fix and
            // with the refreshing dialog rather than the initial one.
            downloadListOfPacks(aLoc, false);
        }
    }

    /**
     * Offline list of installed packs only. Keys are pack names in a TreeMap, so the map is
     * alphabetical and a repeated name keeps the last row. An empty result shows the no-packs
     * message and leaves mAdapter unset, which the tab listeners check for.
     */
    private void showInstalledPacks() {
        Map<String, Pack> list = new TreeMap<>();
        List<Pack> installedPacks = PackUtils.getInstalledPacks();
        if (!installedPacks.isEmpty()) {
            for (Pack pack : installedPacks) {
                list.put(pack.packName, pack);
            }
        }
        if (list.isEmpty()) {
            noPacksMessage.setVisibility(View.VISIBLE);
        } else {
            noPacksMessage.setVisibility(View.GONE);
            mAdapter = new PacksAdapterRecycler(activity, list);
            // Marks the adapter as offline before sorting it by installed state.
            mAdapter.setNetworkAvailable(false);
            mAdapter.sortByInstalled();
            recyclerView.setAdapter(mAdapter);
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(activity));
        }
    }

    @Override
    public boolean onClose() {
        if (mAdapter != null) {
            mAdapter.showAllAlphabetically(false);
        }
        return false;
    }

    /**
     * Any typing switches to the all tab, saving tab 3, and filters the alphabetical list by the
     * query. Returning false leaves the SearchView's default handling in place.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        sliderControl(3);
        if (mAdapter != null) {
            mAdapter.showAllAlphabetically(false);
            mAdapter.filterData(query);
        }
        return false;
    }

    /**
     * Clearing focus hides the keyboard; the list already follows each keystroke through
     * onQueryTextChange, so submit adds nothing else.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        searchView.clearFocus();
        return false;
    }

    /**
     * The search field is always expanded and its magnifier icon is removed, both hidden and
     * cleared of its drawable; Utils applies the remaining styling. Returning true shows the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pack_activity, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        searchView.setIconifiedByDefault(false);
        ImageView magImage = (ImageView) searchView.findViewById(androidx.appcompat.R.id.search_mag_icon);
        magImage.setVisibility(View.GONE);
        magImage.setImageDrawable(null);
        Utils.applySearchViewHardStyle(searchView, activity);
        return true;
    }

    /**
     * Only the toolbar's up arrow acts, by running the same path as the back button; every item is
     * reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Leaving resets the saved tab to nearby, closes dialogs and stops any pending fix. When the
     * screen was opened from the pack welcome flow, the home screen is started before this one
     * finishes; otherwise it just finishes.
     */
    @Override
    public void onBackPressed() {
        updateTabPrefs("edu.nornedor.birds.pack_tab_preference", 1);
        closeAlert();
        closeProgressDialog();
        LocationUtils.closeGPS_Actions(cancellationTokenSource, activity, determiningLocation);
        if(fromPackWelcome){
            Intent intent = new Intent(this, HomeActivity.class);
            activity.startActivity(intent);
            finish();
        } else {
            finish();
        }
    }

    private AlertDialog deleteAllFiltersAndPacksAlert() {
        return new AlertDialog.Builder(activity, R.style.AlertDialog_Rounded)
                .setTitle(R.string.pack_delete_all_title)
                .setCancelable(false)
                .setMessage(R.string.pack_delete_all_message)
                .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        closeAlert();
                        cleanOutTables();
                    }
                })
                .setNegativeButton(getString(R.string.go_back), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        closeAlert();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                            closeAlert();
                        }
                        return false;
                    }
                }).create();
    }

    private void closeAlert() {
        if (!activity.isFinishing()) {
            if (alert != null) {
                alert.dismiss();
            }
        }
    }

    /**
     * Shows an indeterminate dialog naming the pack and starts the zip download. The request is
     * kept in p so a cancel can stop it; newPack is the pack to install and oldPack is passed
     * along, as updatePack does with the caller's pack.
     */
    public void downloadSinglePack(String url, Pack newPack, Pack oldPack) {
        String pack_download_text = String.valueOf(getString(R.string.download_pack_text, newPack.packName));
        progressDialog = DialogUtils.showIndeterminateProgressDialog(activity, getString(R.string.download_pack_title), pack_download_text);
        p = new PackDownloadRequest(this, url, newPack, oldPack);
        p.grabJsonObjectDataFromPackedZip();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        closeProgressDialog();
        super.onDestroy();
    }

    /**
     * Dismisses the current progress dialog and resets progressCounter, so the next import starts
     * counting from 0. Nothing is done while the activity is finishing, and the field keeps its
     * reference after dismissal.
     */
    public void closeProgressDialog() {
        if (!activity.isFinishing()) {
            if (progressDialog != null) {
                progressCounter = 0;
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Creates a horizontal, non-cancellable progress dialog on the UI thread, so background work
     * can call it. It replaces progressDialog, and later updatePD, setPDMax and close calls act on
     * the new dialog.
     */
    public void openProgressBarDialog(final String title, final String message) {
        if (!activity.isFinishing()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog = new ProgressDialog(activity, R.style.AlertDialog_Rounded);
                    progressDialog.setTitle(title);
                    progressDialog.setMessage(message);
                    // A null number format hides the "current/max" text, leaving only the
                    // percentage.
                    progressDialog.setProgressNumberFormat(null);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            });
        }
    }

    /**
     * Same as openProgressBarDialog but with a spinner and no progress values;
     * deletePartiallyInstalledPack shows it while a cancelled install is cleaned up.
     */
    public void openIndeterminateSpinnerAlert(final String title, final String message) {
        if (!activity.isFinishing()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog = new ProgressDialog(activity, R.style.AlertDialog_Rounded);
                    progressDialog.setTitle(title);
                    progressDialog.setMessage(message);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            });
        }
    }

    /**
     * Import dialog with a cancel button. Cancelling sets stopImport, dismisses the dialog and
     * starts removing the partly installed pack.
     */
    public void openCancellableProgressBarDialog(final String title, final String message, final Pack pack) {
        if (!activity.isFinishing()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog = new ProgressDialog(activity, R.style.AlertDialog_Rounded);
                    progressDialog.setTitle(title);
                    progressDialog.setMessage(message);
                    progressDialog.setProgressNumberFormat(null);
                    // importPack advances progress twice per centroid, once when parsing and once
                    // when writing, so a pack with 500 centroids gets a maximum of 1000.
                    progressDialog.setMax(pack.numCentroids * 2);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(false);
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopImport = true;
                            dialog.dismiss();
                            deletePartiallyInstalledPack(pack);
                        }
                    });
                    progressDialog.show();
                }
            });
        }
    }

    /**
     * Changes only a dialog that is already showing; a call made before a dialog posted by an open
     * method has appeared is dropped.
     */
    public void setPDMax(int max) {
        if (!activity.isFinishing()) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.setMax(max);
                }
            }
        }
    }

    /**
     * Shared step count for updatePackPD; closeProgressDialog resets it to 0.
     */
    private int progressCounter = 0;

    /**
     * Post-increment: the first call sets progress 0 and the n-th call sets n - 1.
     */
    public void updatePackPD() {
        if (!activity.isFinishing()) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.setProgress(progressCounter++);
                }
            }
        }
    }

    /**
     * Sets an absolute value instead of counting, for callers that track finished packs
     * themselves.
     */
    public void updatePD(int packsFinishedCount) {
        if (!activity.isFinishing()) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.setProgress(packsFinishedCount);
                }
            }
        }
    }

    /**
     * Runs after a pack install. When opened for a redirection, the screen returns RESULT_OK with
     * PACK_REDIRECTION to its caller and closes; otherwise it restarts itself keeping the current
     * location.
     */
    public void postPackHandlerCleanup() {
        closeProgressDialog();

        if (!packRedirection) {
            postDeleteHandlerCleanup(true);
        } else {
            Intent intent = new Intent();
            intent.putExtra("PACK_REDIRECTION", true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * keepLocation decides whether the restarted screen reuses aLoc or asks for a new fix.
     */
    public void postDeleteHandlerCleanup(boolean keepLocation) {
        closeProgressDialog();
        refreshActivityAfterUpdate(keepLocation);
    }

    /**
     * Replaces this instance with a fresh one so the list is rebuilt. The welcome flag is carried
     * over so back still leads home, and with keepLocation the coordinates go along as extras.
     */
    public void refreshActivityAfterUpdate(boolean keepLocation) {
        Intent intent = new Intent(this, PacksActivity.class);
        if(fromPackWelcome){
            intent.putExtra("FROM_PACK_WELCOME", true);
        }
        // A null aLoc throws here; the exception is caught so the restart still happens.
        try {
            if (keepLocation) {
                intent.putExtra("EXISTING_LOCATION", true);
                intent.putExtra("EXISTING_LOCATION_LAT", aLoc.getLatitude());
                intent.putExtra("EXISTING_LOCATION_LON", aLoc.getLongitude());
            }
        } catch (NullPointerException e){
            e.printStackTrace();
        }
        startActivity(intent);
        finish();
    }

    /**
     * Parses the pack's JSON array of centroids and writes them in one database transaction,
     * advancing progress per centroid in both passes. Every exception is caught and logged here,
     * so the caller sees no error.
     */
    public void importPack(String jsonString, Pack pack) {
        // After a cancel, later imports on this instance are skipped.
        if (!stopImport) {
            now = new Date();
            try {
                List<Centroid> s = new ArrayList<>();
                if (jsonString != null) {

                    JSONArray arr = new JSONArray(jsonString);

                    // The pack is marked installed (2) and saved before any centroids are written.
                    // If a later parse step fails, the row still reads as installed; if writing the
                    // centroids fails, the row is deleted.
                    pack.installed = 2;
                    pack.save();

                    // All centroids are mapped in memory first, so a malformed element stops the
                    // import before anything reaches the transaction.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        Centroid c = PackUtils.mapCentroid(map, obj, pack);
                        s.add(c);
                        updatePackPD();
                    }

                    // Timestamp triggers are off for the bulk write; each centroid is passed the
                    // same now value instead.
                    EBirdModel.setTimestampTriggersEnabled(Centroid.class, false);

                    boolean rolledBack = false;
                    // Under SQLite transaction rules, ending a transaction that was not marked
                    // successful rolls back every centroid written in it.
                    try {
                        db.beginTransaction();

                        for (Centroid centroid : s) {
                            PackUtils.updateCentroid(centroid, now);
                            updatePackPD();
                        }
                        db.setTransactionSuccessful();
                    } catch (SQLException sqle) {
                        Log.d(sqle.getMessage());
                        rolledBack = true;
                    } finally {
                        db.endTransaction();
                    }
                    // Nothing was written, so the pack is not left marked installed.
                    if (rolledBack) {
                        pack.delete();
                    }

                    // Runs only when the import block completes without throwing. An exception
                    // from the loop above skips it; the catch below then re-enables the triggers.
                    EBirdModel.setTimestampTriggersEnabled(Centroid.class, true);
                } else {
                    // A null string is reported through the outer catch, which only logs it.
                    throw new Exception("Resource was not loaded, check resource and resource ID");
                }
            } catch (Exception e) {
                Log.d(e.toString());
                EBirdModel.setTimestampTriggersEnabled(Centroid.class, true);
            }
        }
    }

    /**
     * Authentication failures are matched by text: Throwable.toString returns just the class name
     * when there is no message, so only a message-less AuthFailureError matches. Those lead to the
     * password update dialog; every other error shows the generic download error with its details
     * saved under the tag "pack:showErrorMessage".
     */
    public void showErrorMessage(VolleyError error) {
        closeProgressDialog();
        if (error.toString().equals("com.android.volley.AuthFailureError")) {
            MaterialDialogUtils.materialAlert(activity, activity.getString(R.string.auth_error), activity.getString(R.string.authentication_error_text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    closeDownloadPacksProgress();
                    handleUpdatingPasswordAndRefresh(activity);
                }
            });
        } else {
            MaterialDialogUtils.materialAlertWithSavedError(
                    activity,
                    activity.getString(R.string.dialog_downloading_checklist_error_title),
                    activity.getString(R.string.generic_download_error),
                    error.toString(),
                    ErrorHandlingUtils.getVolleyErrorResponseMessage(error),
                    "pack:showErrorMessage"
            );
        }
    }

    /**
     * Asks for a new password in a masked field. Update stores it through the current User and
     * re-checks the account with checkAuth; cancel closes the progress dialog and leaves the
     * screen.
     */
    private void handleUpdatingPasswordAndRefresh(Activity context) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = context.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_update_password, null);

        final TextInputEditText employeeIdEditText = (TextInputEditText) dialogView.findViewById(R.id.updatePasswordEditText);
        employeeIdEditText.setTypeface(Typeface.DEFAULT);
        employeeIdEditText.setTransformationMethod(new PasswordTransformationMethod());

        dialog.setView(dialogView);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.update).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface a, int b) {
                String password = employeeIdEditText.getText().toString();
                User u = User.getCurrentUser(context);
                u.changePassword(password, context);
                dialog.dismiss();
                checkAuth();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface a, int b) {
                dialog.dismiss();
                closeProgressDialog();
                finish();
            }
        });
        dialog.show();

    }

    /**
     * Gets a basic-auth token and sends an authenticated GET to the preferences URL to test the
     * new credentials. Success reloads the pack list with the initial-download dialog; an error
     * response, or no token at all, shows the sign-in failure alert.
     */
    private void checkAuth() {
        AuthenticationManager.getInstance(activity).getCurrentUserAuthToken("edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic", activity, new AuthenticationManager.OnAuthTokenObtainedListener() {

            @Override
            public void onAuthTokenObtained(final String token) {
                StringRequest stringRequest = new StringRequest(Request.Method.GET, NetworkUtils.urlForRequest_PrefsUpdate(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                downloadListOfPacks(aLoc, true);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MaterialDialogUtils.materialAlert(activity, edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_title, edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_message);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        // Each request carries the API key header alongside the basic credentials.
                        params.put("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                        params.put("Authorization", "Basic " + token);
                        return params;
                    }
                };
                // The first attempt waits 7500 ms; Volley grows the timeout by itself times the
                // multiplier, so with 1 the retry waits 15000 ms.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(7500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));
                EBirdRequestQueue.getInstance().getRequestQueue().add(stringRequest);
            }

            @Override
            public void onAuthTokenObtainFailed() {
                Log.d("No Authentication Token available");
                MaterialDialogUtils.materialAlert(activity, edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_title, edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_message);
            }
        });
    }


    /**
     * Opens the progress dialog, then hands this activity to the task that deletes all packs and
     * filters.
     */
    public void cleanOutTables() {
        openProgressBarDialog("Deleting packs & filters", "This may take a few minutes...");
        new PackCleanOutAllFiltersBackgroundTask(this);
    }

    public void myFinish() {
        finish();
    }

    /**
     * Same dialog, then the deletion task for one pack, created with true.
     */
    public void deletePack(final Pack pack) {
        openProgressBarDialog(getString(R.string.delete_pack_title), getString(R.string.delete_pack_text));
        new PackDeletionBackgroundTask(this, true, pack);
    }

    /**
     * Cleanup after a cancelled import: the download is cancelled and a spinner shown. A pack
     * without an update flag goes to the deletion task created with false. For an update, after a
     * 2.5 s delay the new centroids are deleted, the archive controller runs with false
     * (updatePack ran it with true before downloading), and the screen restarts at the same
     * location.
     */
    public void deletePartiallyInstalledPack(final Pack aPack) {
        // Uses the request stored by downloadSinglePack.
        p.cancelVolleyRequest();
        openIndeterminateSpinnerAlert(getString(R.string.partial_install_cleanup_title), getString(R.string.partial_install_cleanup_message));
        boolean updatingPartial = aPack.updateAvailable;
        if (!updatingPartial) {
            new PackDeletionBackgroundTask(this, false, aPack);
        } else {
            // The Handler is bound to the calling thread's looper; the cancel button runs this on
            // the UI thread, so the delayed cleanup and restart run there too.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    PackUtils.deleteCentroidsController(aPack, false);
                    PackUtils.archiveCentroidsController(aPack, false);
                    postDeleteHandlerCleanup(true);
                }
            }, 2500);
        }
    }

    /**
     * Installs an update: the stored row flagged updateAvailable by downloadListOfPacks holds the
     * new url, size and centroid count. Its centroids are archived with true first, then the
     * stored row is downloaded as the new pack and the argument passed as the old one.
     */
    public void updatePack(Pack pack) {
        Pack dbPack = SQLite.select().
                from(Pack.class).
                where(Pack$Table.packName.eq(pack.packName)).and(Pack$Table.updateAvailable.eq(true)).
                querySingle();
        PackUtils.archiveCentroidsController(dbPack, true);
        downloadSinglePack(dbPack.url, dbPack, pack);
    }

    private void downloadListOfPacks(Location aLoc, boolean isInitialDownload) {
        // Only one list dialog at a time: a new one is created only when the field is null, which
        // closeDownloadPacksProgress restores. Initial downloads show the downloading text,
        // reloads the refreshing text.
        if (downloadPacksProgressDialog == null) {
            if (!isFinishing()) {
                if (isInitialDownload) {
                    downloadPacksProgressDialog = DialogUtils.showIndeterminateProgressDialog(activity, getString(R.string.available_packs), getString(R.string.downloading_packs));
                } else {
                    downloadPacksProgressDialog = DialogUtils.showIndeterminateProgressDialog(activity, getString(R.string.refreshing_packs), getString(R.string.refreshing_packs_text));
                }
            }
        }

        // Insertion-ordered map: installed packs go in first, and a server pack with the same name
        // replaces the value but keeps its position. For example, installed A, B plus a server
        // list C, A gives A, B, C, with A now the server's copy.
        final Map<String, Pack> packsList = new LinkedHashMap<>();

        // Local mapper with the "yyyy-MM-dd HH:mm" date format so lastEditedDt can be read and
        // compared; it shadows the field of the same name.
        final ObjectMapper map = new ObjectMapper();
        map.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
        map.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        final Map<String, Pack> offlinePacks = PackUtils.getInstalledPacksMap();
        final List<String> offlinePackNames = new ArrayList<>(offlinePacks.keySet());
        packsList.putAll(offlinePacks);
        // The request is built with this location; the callback receives the server's JSON array
        // as text.
        PackListDownloadRequest packListDownloadRequest = new PackListDownloadRequest(this, aLoc);
        packListDownloadRequest.grabJsonObjectData(new PackListDownloadRequest.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray json = null;
                    if (result.length() > 0) {
                        json = new JSONArray(result);
                    }

                    for (int i = 0; i < json.length(); i++) {
                        final String packJson = json.get(i).toString();
                        final Pack newPack = map.readValue(packJson, Pack.class);
                        // Installed codes: nearby packs get 1 and a nearbyOrder of their 1-based
                        // server position (index 0 gives 1), others get -1, and packs already
                        // installed are overridden to 2 below.
                        if (newPack.nearby) {
                            newPack.nearbyOrder = i + 1;
                            newPack.installed = 1;
                        } else {
                            newPack.installed = -1;
                        }
                        if (offlinePackNames.contains(newPack.packName)) {
                            newPack.installed = 2;
                            final Pack installedPack = offlinePacks.get(newPack.packName);
                            // An installed row edited earlier than the server copy is flagged as
                            // updatable on both objects and takes the server's url, size, centroid
                            // count and zip entry count, which updatePack later reads. Otherwise
                            // the stored flag is cleared.
                            if (installedPack.lastEditedDt.before(newPack.lastEditedDt)) {
                                newPack.updateAvailable = true;
                                installedPack.updateAvailable = true;
                                installedPack.packSizeBytes = newPack.packSizeBytes;
                                installedPack.url = newPack.url;
                                installedPack.numCentroids = newPack.numCentroids;
                                installedPack.numZipEntries = newPack.numZipEntries;
                                installedPack.update();
                            } else {
                                installedPack.updateAvailable = false;
                                installedPack.update();
                            }
                        }
                        packsList.put(newPack.packName, newPack);
                    }
                } catch (Exception e) {
                    Log.d(e.toString());
                }

                // A new adapter and divider are set on each successful download, then the tab
                // listener is registered and the saved tab applied.
                mAdapter = new PacksAdapterRecycler(activity, packsList);
                mAdapter.setNetworkAvailable(true);
                recyclerView.setAdapter(mAdapter);
                recyclerView.addItemDecoration(new SimpleDividerItemDecoration(activity));
                enableButtonsAsTabs();
                // Reads the saved tab again rather than a field, so it reflects any tab chosen
                // while the list was loading.
                sortBasedOnTab(Utilities.getPrefs(activity).getInt("edu.nornedor.birds.pack_tab_preference", 1));

                closeDownloadPacksProgress();
            }

            // On failure only the dialog is closed; the list keeps whatever adapter it had, or
            // none.
            @Override
            public void onError(VolleyError error) {
                Log.d(error.toString());
                closeDownloadPacksProgress();
                // Timeouts and connection failures carry no network response
                if (error.networkResponse != null) {
                    Log.d("Pack list download error: " + error.networkResponse.statusCode);
                }
            }
        });
    }

    /**
     * Action of the "determining position" snackbar: stops the pending fix and closes the snackbar
     * through closeGPS_Actions.
     */
    public class CancelSnackBarListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            LocationUtils.closeGPS_Actions(cancellationTokenSource, activity, determiningLocation);
        }
    }

    /**
     * Clearing the field lets the next downloadListOfPacks open a new dialog; while the activity
     * is finishing nothing is done.
     */
    private void closeDownloadPacksProgress() {
        if (!activity.isFinishing()) {
            if (downloadPacksProgressDialog != null) {
                downloadPacksProgressDialog.dismiss();
                downloadPacksProgressDialog = null;
            }
        }
    }
}

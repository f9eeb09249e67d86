/*
 * Host of the Explore tab: holds ExploreMainFragmentV2 (the map and its bottom sheet) in
 * fragment_container_explore, over which the hotspot detail and the location choice dialogs are
 * added. It finds the device position, keeps the search state the explore fragments and adapters
 * read and write directly (nearby or region search, region codes, targets region and period,
 * radius and days), and owns the toolbar titles, the bottom menu and the right drawer with the
 * search settings. The first visit shows the one-time explore intro instead.
 */
package edu.nornedor.birds.ebird.activities.explore;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.google.android.material.snackbar.Snackbar;

import edu.nornedor.birds.android.commons.util.StringUtils;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.BaseActivity;
import edu.nornedor.birds.ebird.fragments.IconLegendDialogFragment;
import edu.nornedor.birds.ebird.fragments.explore.ExploreMainFragmentV2;
import edu.nornedor.birds.ebird.myebird.Geocode;
import edu.nornedor.birds.ebird.util.BottomMenuHelper;
import edu.nornedor.birds.ebird.util.LocationUtils;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ExploreActivityV2 extends BaseActivity {

    private static final int REQUEST_CODE_LOCATION = 1;
    private static final String EXPLORE_START_SCREEN_SEEN = "edu.nornedor.birds.explore_start_screen_seen";

    /**
     * Search state shared with the explore fragments and adapters, which read and set these
     * fields directly. The new* values are the ones a location choice has just made;
     * autoUpdateTargets takes them over.
     */
    public boolean inRegion, newInRegion, inBottomSheetListView;
    public String inRegionCode;
    public String targetRegionCode, targetRegionName, newTargetRegionCode, newTargetRegionName;
    public String targetTimePeriod;
    /** Levels of the searched place, finest first and the world last; the temp lists are those of a chosen region. */
    public List<String> regionCodes = new ArrayList<>(), regionNames = new ArrayList<>();
    public List<String> tempRegionCodes = new ArrayList<>(), tempRegionNames = new ArrayList<>();
    public Geocode geoCode, newGeocode, alertGeocode;
    /** Search radius in the preferred distance unit, and days back; the same values as the preferences. */
    public int RADIUS, DAYS;
    /** Shown while the position is found; the main fragment dismisses it once the region is known. */
    public Snackbar determiningLocation;
    public String mCustomTitle, mCustomSubTitleRegion;

    private Activity activity;
    private ExploreMainFragmentV2 mainFragment;
    private final BottomMenuHelper bottomMenuHelper = new BottomMenuHelper();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View innerView, appBar, subTitleContainer, radiusContainer;
    private DrawerLayout drawerLayout;
    private TextView titleView, subTitleRegion, subTitleRadius, subTitleDays;
    private ImageView titleIcon, drawerLocationIcon;
    private TextView drawerLocationTitle, drawerLocationLabel, radiusLabel, daysLabel, drawerTargetsText, targetsOptionText;
    private RadioGroup targetRegionGroup;

    private Location deviceLoc, preferredLoc;
    private FusedLocationProviderClient fusedLocationClient;
    private CancellationTokenSource cancellationTokenSource;
    private boolean permissionRequested;

    private boolean showInfoMenu, hideOptions, targetsOnly;
    private String legendLayout = "explore_hotspot";
    private int titleIconRes;
    /** A region was just chosen with its levels (populateAlerts*), so it loads without a new geocode. */
    private boolean alertRegionsChosen;
    private boolean applyPending, settingsChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        SharedPreferences prefs = Utilities.getPrefs(this);
        // The explore intro is shown once, in place of this screen; its button opens it again.
        if (!prefs.getBoolean(EXPLORE_START_SCREEN_SEEN, false)) {
            prefs.edit().putBoolean(EXPLORE_START_SCREEN_SEEN, true).apply();
            startActivity(new Intent(this, ExploreStartScreen.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_explore_v2);

        MaterialToolbar toolbar = findViewById(R.id.exploreToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.lichen_ic_arrow_left);

        appBar = findViewById(R.id.exploreAppBar);
        titleView = findViewById(R.id.exploreTitle);
        titleIcon = findViewById(R.id.exploreTitleIcon);
        subTitleContainer = findViewById(R.id.exploreSubTitleContainer);
        subTitleRegion = findViewById(R.id.exploreSubTitleRegion);
        subTitleRadius = findViewById(R.id.exploreSubTitleRadius);
        subTitleDays = findViewById(R.id.exploreSubTitleDays);
        drawerLayout = findViewById(R.id.exploreDrawerLayout);

        innerView = findViewById(R.id.exploreBottomBar);
        EdgeToEdgeUtil.insetEdges(findViewById(R.id.rootLayout), true, false);
        EdgeToEdgeUtil.insetEdges(findViewById(R.id.exploreRightDrawer), true, true);
        EdgeToEdgeUtil.padBottomBar(innerView);

        RADIUS = prefs.getInt(EBirdConstants.EXPLORE_RADIUS_KEY, 5);
        DAYS = prefs.getInt(EBirdConstants.EXPLORE_DAYS_KEY, 7);
        targetTimePeriod = prefs.getString(EBirdConstants.EXPLORE_TIME_PERIOD_KEY, "life");
        targetsOnly = prefs.getBoolean(EBirdConstants.EXPLORE_TARGETS_BOOLEAN, false);
        mCustomTitle = getString(R.string.explore_nearby);
        setUpDrawer();

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Leaving the last fragment on the back stack (a hotspot detail) brings the landing header back.
        fragmentManager.addOnBackStackChangedListener(() -> {
            if (fragmentManager.getBackStackEntryCount() == 0) {
                resetHeaderToLandingPage();
            }
        });
        mainFragment = (ExploreMainFragmentV2) fragmentManager.findFragmentByTag(ExploreMainFragmentV2.TAG);
        if (mainFragment == null) {
            mainFragment = new ExploreMainFragmentV2();
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_explore, mainFragment, ExploreMainFragmentV2.TAG)
                    .commit();
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        refreshWithCurrentLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Index 2 highlights the Explore entry of the bottom menu; rebound on each return so its
        // badges are current. innerView is null when onCreate handed over to the explore intro.
        if (innerView != null) {
            bottomMenuHelper.handleInnerView(activity, innerView, 2);
        }
    }

    @Override
    protected void onDestroy() {
        if (cancellationTokenSource != null) {
            cancellationTokenSource.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------------
    // Position and loading

    /**
     * The device position when one was found, otherwise the place being explored (null before
     * either is known).
     */
    public Location getActivityLocation() {
        return deviceLoc != null ? deviceLoc : preferredLoc;
    }

    /** The place the next load searches around; a new place drops any region levels chosen before. */
    public void setPreferredLoc(Location location) {
        preferredLoc = location;
        alertRegionsChosen = false;
    }

    /**
     * Asks for one current position fix and explores around it, nearby or in its region as
     * inRegion says. Without location permission it is asked for once; without a fix the user is
     * offered the location choice.
     */
    public void refreshWithCurrentLocation() {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (permissionRequested) {
                LocationUtils.showPrecisePermissionWarning(activity);
            } else {
                permissionRequested = true;
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);
            }
            return;
        }
        if (cancellationTokenSource != null) {
            cancellationTokenSource.cancel();
        }
        cancellationTokenSource = new CancellationTokenSource();
        determiningLocation = Snackbar.make(findViewById(R.id.fragment_container_explore), R.string.determining_position, Snackbar.LENGTH_INDEFINITE);
        determiningLocation.setAction(R.string.cancel, v -> LocationUtils.closeGPS_Actions(cancellationTokenSource, activity, determiningLocation));
        determiningLocation.show();

        fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.getToken())
                .addOnSuccessListener(activity, location -> {
                    if (location == null) {
                        locationNotFound();
                        return;
                    }
                    deviceLoc = location;
                    setPreferredLoc(location);
                    newInRegion = inRegion;
                    updateExploreLocationIcon(inRegion);
                    updateExploreLocationTitle(inRegion);
                    loadExplore(true);
                })
                .addOnFailureListener(activity, e -> locationNotFound());
    }

    private void locationNotFound() {
        LocationUtils.closeGPS_Actions(cancellationTokenSource, activity, determiningLocation);
        MaterialDialogUtils.materialAlert(activity, getString(R.string.gps_signal_not_found), (dialog, which) -> {
            dialog.dismiss();
            mainFragment.startLocationSelectionFragment();
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_LOCATION) return;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                refreshWithCurrentLocation();
                return;
            }
        }
        // Without a position the user can still pick a place or a region.
        mainFragment.startLocationSelectionFragment();
    }

    /**
     * Reloads the explore data for preferredLoc. fetchRegion asks the server for the place's
     * region; otherwise a region search reuses the region levels already held (tempRegion*).
     */
    private void loadExplore(final boolean fetchRegion) {
        if (preferredLoc == null || isFinishing()) return;
        // The fragment's views exist once this activity has started; a fix can arrive before.
        if (mainFragment.getView() == null) {
            handler.post(() -> loadExplore(fetchRegion));
            return;
        }
        radiusContainer.setVisibility(inRegion ? View.GONE : View.VISIBLE);
        subTitleRadius.setVisibility(inRegion ? View.GONE : View.VISIBLE);
        // The landing page and the hotspot list are titled by the kind of search.
        if (mainFragment.sheetNumber <= 1) {
            setExploreTitle(getString(inRegion ? R.string.explore_a_region : R.string.explore_nearby), false, 0);
        }
        mainFragment.grabServerData(preferredLoc, fetchRegion);
    }

    /**
     * Takes over the place just chosen (nearby or region, and for a region its targets region)
     * and reloads. Runs after the caller's remaining assignments, so a location choice may set the
     * new* fields before or after calling this.
     */
    public void autoUpdateTargets() {
        if (applyPending) return;
        applyPending = true;
        handler.post(() -> {
            applyPending = false;
            boolean regionLevelsKnown = newInRegion && alertRegionsChosen && !tempRegionNames.isEmpty();
            inRegion = newInRegion;
            if (regionLevelsKnown && newTargetRegionCode != null) {
                targetRegionCode = newTargetRegionCode;
                targetRegionName = newTargetRegionName;
            }
            updateExploreLocationIcon(inRegion);
            updateExploreLocationTitle(inRegion);
            loadExplore(!regionLevelsKnown);
        });
    }

    /** Region levels of the geocode, finest first, then the world. */
    private List<String> regionLevels(Geocode geocode, boolean names) {
        List<String> levels = new ArrayList<>();
        if (geocode.subnational2Code != null) levels.add(names ? geocode.subnational2Name : geocode.subnational2Code);
        if (geocode.subnational1Code != null) levels.add(names ? geocode.subnational1Name : geocode.subnational1Code);
        if (geocode.countryCode != null) levels.add(names ? geocode.countryName : geocode.countryCode);
        levels.add(names ? getString(R.string.world) : "world");
        return levels;
    }

    public void populateRegionNames(Geocode geocode) {
        regionNames = regionLevels(geocode, true);
    }

    public void populateRegionCodes(Geocode geocode) {
        regionCodes = regionLevels(geocode, false);
    }

    public void populateAlertsRegionNames(Geocode geocode) {
        tempRegionNames = regionLevels(geocode, true);
        alertRegionsChosen = true;
    }

    public void populateAlertsRegionCodes(Geocode geocode) {
        tempRegionCodes = regionLevels(geocode, false);
    }

    // ---------------------------------------------------------------------------------------------
    // Toolbar

    public void setExploreTitle(String title, boolean showIcon, int iconRes) {
        mCustomTitle = title;
        titleView.setText(title);
        titleIconRes = showIcon ? iconRes : 0;
        if (titleIconRes != 0) {
            titleIcon.setImageResource(titleIconRes);
        }
        titleIcon.setVisibility(titleIconRes != 0 && titleView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    public void setTitleToGone(boolean gone) {
        titleView.setVisibility(gone ? View.GONE : View.VISIBLE);
        titleIcon.setVisibility(!gone && titleIconRes != 0 ? View.VISIBLE : View.GONE);
    }

    public void hideCustomSubTitles(boolean hide) {
        subTitleContainer.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public void resetCustomSubTitleRegion(String region) {
        subTitleRegion.setText(region);
    }

    public void resetCustomSubTitleRadius(String radius) {
        subTitleRadius.setText(radius);
    }

    public void resetCustomSubTitleDays(String days) {
        subTitleDays.setText(days);
    }

    /** The back arrow shows while a list or a detail is open over the landing page. */
    public void setActionBarIcon(boolean showBack) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(showBack);
    }

    public void toggleToolbarView(boolean visible) {
        appBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void toggleBottomBarView(boolean visible) {
        innerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Shows or hides the icon legend item; legend names the legend it opens (explore_hotspot or explore_species). */
    public void toggleInfoMenu(boolean show, String legend) {
        showInfoMenu = show;
        legendLayout = legend;
        invalidateOptionsMenu();
    }

    /** The settings item shows whether only targets are listed. */
    public void toggleOptionsMenu(boolean showTargetsOnly) {
        targetsOnly = showTargetsOnly;
        invalidateOptionsMenu();
    }

    /** Hides the location choice while a hotspot detail is open. */
    public void hideUnwantedOptions(boolean hide) {
        hideOptions = hide;
        invalidateOptionsMenu();
    }

    /** Puts back the titles, subtitles and items of the main explore page. */
    public void resetHeaderToLandingPage() {
        hideUnwantedOptions(false);
        hideCustomSubTitles(false);
        setTitleToGone(false);
        if (mCustomTitle != null) titleView.setText(mCustomTitle);
        if (mCustomSubTitleRegion != null) subTitleRegion.setText(mCustomSubTitleRegion);
        toggleInfoMenu(mainFragment.sheetNumber != 2, mainFragment.sheetNumber == 3 ? "explore_species" : "explore_hotspot");
        toggleOptionsMenu(Utilities.getPrefs(activity).getBoolean(EBirdConstants.EXPLORE_TARGETS_BOOLEAN, false));
        setActionBarIcon(inBottomSheetListView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_explore_v2, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.explore_info).setVisible(showInfoMenu && !hideOptions);
        menu.findItem(R.id.change_location).setVisible(!hideOptions);
        menu.findItem(R.id.explore_filter).setIcon(targetsOnly ? R.drawable.ic_filter_active : R.drawable.lichen_ic_filter);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.explore_info) {
            IconLegendDialogFragment legend = new IconLegendDialogFragment();
            Bundle args = new Bundle();
            args.putString("icon_legend_layout", legendLayout);
            legend.setArguments(args);
            legend.show(getSupportFragmentManager(), IconLegendDialogFragment.TAG);
            return true;
        } else if (id == R.id.change_location) {
            mainFragment.startLocationSelectionFragment();
            return true;
        } else if (id == R.id.explore_filter) {
            openRightDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back closes the drawer, then a fragment on the back stack; a list open in the bottom sheet
     * goes back one level (species locations to species, any list to the landing page).
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0 && inBottomSheetListView) {
            if (mainFragment.sheetNumber == 3) {
                mainFragment.setBottomSheetView(2);
            } else {
                mainFragment.setBottomSheetView(0);
                inBottomSheetListView = false;
            }
            setActionBarIcon(inBottomSheetListView);
        } else {
            super.onBackPressed();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Main fragment actions asked for by the detail fragment and the adapters

    public void closeCardsInFragment() {
        mainFragment.closeCards();
    }

    public void clearMainFragmentSearchFocus() {
        mainFragment.clearSearchFocus();
    }

    /** Shows the hotspot (and the species it was opened for) on the main map's cards. */
    public void handleHotspotDetailMapClick(String locId, String speciesCode) {
        mainFragment.showCardsFromHotspotDetail(locId, speciesCode);
    }

    // ---------------------------------------------------------------------------------------------
    // Right drawer: location, distance, days back, targets

    public void openRightDrawer() {
        fillTargetRegionChoices();
        drawerLayout.openDrawer(GravityCompat.END);
    }

    private void setUpDrawer() {
        drawerLocationIcon = findViewById(R.id.exploreDrawerLocationIcon);
        drawerLocationTitle = findViewById(R.id.exploreDrawerLocationTitle);
        drawerLocationLabel = findViewById(R.id.exploreDrawerLocationLabel);
        radiusContainer = findViewById(R.id.exploreDrawerRadiusContainer);
        radiusLabel = findViewById(R.id.exploreDrawerRadiusLabel);
        daysLabel = findViewById(R.id.exploreDrawerDaysLabel);
        drawerTargetsText = findViewById(R.id.exploreDrawerTargetsText);
        targetsOptionText = findViewById(R.id.exploreDrawerTargetsOptionText);
        targetRegionGroup = findViewById(R.id.exploreDrawerTargetRegionGroup);
        Slider radiusSlider = findViewById(R.id.exploreDrawerRadiusSlider);
        Slider daysSlider = findViewById(R.id.exploreDrawerDaysSlider);
        MaterialSwitch targetsOnlySwitch = findViewById(R.id.exploreDrawerTargetsOnlySwitch);
        MaterialButtonToggleGroup periodGroup = findViewById(R.id.exploreDrawerPeriodGroup);

        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Also opened by a swipe from the edge.
                fillTargetRegionChoices();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (settingsChanged) {
                    settingsChanged = false;
                    // An open hotspot detail rereads radius and days; the main page reloads.
                    mainFragment.performActionFromOtherFrags();
                    loadExplore(!(inRegion && !tempRegionNames.isEmpty()));
                }
            }
        });

        findViewById(R.id.exploreDrawerLocationRow).setOnClickListener(v -> {
            drawerLayout.closeDrawer(GravityCompat.END);
            mainFragment.startLocationSelectionFragment();
        });

        // Miles allow up to 30, kilometres up to 50 (the same reach).
        radiusSlider.setValueTo(Utils.isDistanceUnitMiles(activity) ? 30 : 50);
        RADIUS = Math.max(1, Math.min(RADIUS, (int) radiusSlider.getValueTo()));
        radiusSlider.setValue(RADIUS);
        radiusLabel.setText(getString(R.string.explore_distance_value, distanceText(RADIUS)));
        radiusSlider.addOnChangeListener((slider, value, fromUser) -> {
            RADIUS = (int) value;
            radiusLabel.setText(getString(R.string.explore_distance_value, distanceText(RADIUS)));
            if (fromUser) {
                Utilities.getPrefs(activity).edit().putInt(EBirdConstants.EXPLORE_RADIUS_KEY, RADIUS).apply();
                settingsChanged = true;
            }
        });

        daysSlider.setValue(Math.max(1, Math.min(DAYS, 30)));
        daysLabel.setText(getString(R.string.explore_days_back_value, daysText(DAYS)));
        daysSlider.addOnChangeListener((slider, value, fromUser) -> {
            DAYS = (int) value;
            daysLabel.setText(getString(R.string.explore_days_back_value, daysText(DAYS)));
            if (fromUser) {
                Utilities.getPrefs(activity).edit().putInt(EBirdConstants.EXPLORE_DAYS_KEY, DAYS).apply();
                settingsChanged = true;
            }
        });

        targetsOnlySwitch.setChecked(targetsOnly);
        targetsOnlySwitch.setOnCheckedChangeListener((button, checked) -> {
            Utilities.getPrefs(activity).edit().putBoolean(EBirdConstants.EXPLORE_TARGETS_BOOLEAN, checked).apply();
            toggleOptionsMenu(checked);
            mainFragment.updateShowTargetsOnly(checked);
            settingsChanged = true;
        });

        periodGroup.check("year".equals(targetTimePeriod) ? R.id.exploreDrawerPeriodYear
                : "month".equals(targetTimePeriod) ? R.id.exploreDrawerPeriodMonth : R.id.exploreDrawerPeriodLife);
        periodGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (!isChecked) return;
            targetTimePeriod = checkedId == R.id.exploreDrawerPeriodYear ? "year"
                    : checkedId == R.id.exploreDrawerPeriodMonth ? "month" : "life";
            Utilities.getPrefs(activity).edit().putString(EBirdConstants.EXPLORE_TIME_PERIOD_KEY, targetTimePeriod).apply();
            updateTargetsOptionText(Calendar.getInstance().get(Calendar.YEAR), targetRegionName, StringUtils.capitalize(targetTimePeriod));
            settingsChanged = true;
        });
    }

    private String distanceText(int radius) {
        return String.format("%d %s", radius, getString(Utils.isDistanceUnitMiles(activity) ? R.string.mi_miles_lowercase : R.string.km_kilometers_lowercase));
    }

    private String daysText(int days) {
        return String.format("%s %s", days, getString(days > 1 ? R.string.days : R.string.day));
    }

    /**
     * One choice per level of the place explored (of the chosen region in a region search), the
     * targets region checked.
     */
    private void fillTargetRegionChoices() {
        final List<String> names = inRegion ? tempRegionNames : regionNames;
        final List<String> codes = inRegion ? tempRegionCodes : regionCodes;
        targetRegionGroup.setOnCheckedChangeListener(null);
        targetRegionGroup.removeAllViews();
        for (int i = 0; i < names.size() && i < codes.size(); i++) {
            RadioButton choice = new RadioButton(activity);
            choice.setId(View.generateViewId());
            choice.setTag(i);
            choice.setText(names.get(i));
            choice.setChecked(codes.get(i).equals(targetRegionCode));
            targetRegionGroup.addView(choice);
        }
        targetRegionGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton choice = group.findViewById(checkedId);
            if (choice == null || !choice.isChecked()) return;
            int i = (Integer) choice.getTag();
            chooseTargetRegion(names.get(i), codes.get(i));
        });
    }

    /**
     * Targets are counted for this region from now on; its level (0 world, 1 country, 2
     * subnational1, 3 subnational2) is kept for the next regions looked up.
     */
    private void chooseTargetRegion(String name, String code) {
        int level = "world".equals(code) ? 0 : code.split("-").length;
        Utilities.getPrefs(activity).edit().putInt(EBirdConstants.EXPLORE_REGION_GEOCODE_POSITION, level).apply();
        targetRegionName = newTargetRegionName = name;
        targetRegionCode = newTargetRegionCode = code;
        updateTargetsOptionText(Calendar.getInstance().get(Calendar.YEAR), name, StringUtils.capitalize(targetTimePeriod));
        settingsChanged = true;
    }

    public void updateDrawerLocationLabel(String label) {
        drawerLocationLabel.setText(label);
    }

    public void updateExploreLocationIcon(boolean region) {
        drawerLocationIcon.setImageResource(region ? R.drawable.lichen_ic_region : R.drawable.lichen_ic_location);
    }

    public void updateExploreLocationTitle(boolean region) {
        drawerLocationTitle.setText(region ? R.string.explore_a_region : R.string.explore_nearby);
    }

    public void updateTargetsText(String region) {
        drawerTargetsText.setText(getString(R.string.explore_targets_for, region));
    }

    /** The drawer's line naming the targets list: its period (Life, Year or Month), year and region. */
    public void updateTargetsOptionText(int year, String region, String period) {
        updateTargetsOptionText(targetsOptionText, year, region, period);
    }

    public void updateTargetsOptionText(TextView textView, int year, String region, String period) {
        String p = period == null ? "" : period.toLowerCase(Locale.US);
        if (p.equals("year")) {
            textView.setText(getString(R.string.explore_targets_year, year, region));
        } else if (p.equals("month")) {
            String month = Calendar.getInstance().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
            textView.setText(getString(R.string.explore_targets_month, month, year, region));
        } else {
            textView.setText(getString(R.string.explore_targets_life, region));
        }
    }
}

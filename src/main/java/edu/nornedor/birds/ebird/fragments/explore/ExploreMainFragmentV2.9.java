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
package edu.nornedor.birds.ebird.fragments.explore;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.explore.ExploreActivityV2;
import edu.nornedor.birds.ebird.adapters.explore.ExploreAreaSpeciesLocationsAdapterRecycler;
import edu.nornedor.birds.ebird.models.LocalisedSpeciesDataObject;
import edu.nornedor.birds.ebird.models.NearbyHotspot;
import edu.nornedor.birds.ebird.myebird.Geocode;
import edu.nornedor.birds.ebird.operations.GenericDownload;
import edu.nornedor.birds.ebird.util.CustomEditText;
import edu.nornedor.birds.ebird.util.ExploreUtils;
import edu.nornedor.birds.ebird.util.MapHelper;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import it.sephiroth.android.library.tooltip.Tooltip;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the Maps SDK initialization callback, which is left empty, and drives the GoogleMap
 * held in gmap.
 */
public class ExploreMainFragmentV2 extends Fragment implements OnMapsSdkInitializedCallback, OnMapReadyCallback {

    private CustomEditText speciesLocsRecyclerSearchView;
    private CustomEditText hotspotRecyclerSearchView;
    private TextView noSpeciesLocsResultsFound_A;
    private TextView noSpeciesLocsResultsFound_B;
    private RecyclerView speciesLocsRecyclerView;

    /**
     * Species metadata keyed by species code, read in showSpeciesLocationsInRecyclerView; a code
     * with no entry yields null and the title and exotic icon steps fall back.
     */
    private TreeMap<String, LocalisedSpeciesDataObject> speciesListDataObjects;
    /**
     * Its coordinates, not the species results, set the camera bounds when the activity reports
     * inRegion, so it must hold at least one location then.
     */
    private TreeMap<String, NearbyHotspot> nearbyHotspotTree;

    private ExploreAreaSpeciesLocationsAdapterRecycler mainSpeciesLocsAdapter;

    /**
     * Replaced wholesale by the latest result set each time species locations are shown.
     */
    private TreeMap<String, NearbyHotspot> genericLocationsForMapping = new TreeMap<>();

    /**
     * Used both as the sheet's peek height and, minus twice offSet, as the map's bottom padding;
     * for example 600 gives padding 600 - 20 = 580.
     */
    private int displayMetricValueHeight = 0;

    /**
     * Passed unchanged to each new species-locations adapter.
     */
    int visitStatus = 0;

    /**
     * Holds at most one enlarged marker in slot 0, which the next selection replaces.
     */
    private Marker[] selectedMarkers = new Marker[1];
    private int offSet = 10;

    private FragmentActivity activity;

    /**
     * Chooses which icon set addLargerMarkerOnSelect uses; plotSpeciesLocations sets it to false.
     */
    public boolean showingHotspots = true;

    private InputMethodManager imm;
    private TextView exploreSpeciesLocsSortButton;
    private TextView exploreHotspotsSortButton;
    private TextView exploreHotspotCancelButton;
    private BottomSheetBehavior sheetBehavior;
    private LinearLayout hRecyclerContainer;
    private LinearLayout speciesLocsSearchContainer;

    /**
     * Reapplied through setSpeciesButtons every time a species result set is shown.
     */
    private int selectedSpeciesFilterOption;

    private ImageButton closeHorizontalRecycler;

    private GoogleMap gmap;
    private MapView mapView;

    /**
     * Holds the species code most recently requested, set before its download starts.
     */
    public String recoverableSpeciesCode = "";
    /**
     * Origin for each result's distanceFrom; must be set before parsing results, otherwise the
     * null is caught and the record is partially filled.
     */
    private Location deviceLoc;
    /**
     * Centre of the radius query, of the drawn radius circle and of the camera bounds outside a
     * region.
     */
    private Location preferredLoc;
    private TimeZone tz;
    /**
     * Parses observation dates of ten characters or fewer; longer ones use dateWithTimeFormat.
     */
    private SimpleDateFormat dateOnlyFormat;
    private SimpleDateFormat dateWithTimeFormat;
    /**
     * Kept in the user's distance unit and converted to kilometres with milesToKm when the unit is
     * miles, both for the request and for the drawn circle.
     */
    private int radius;
    /**
     * Sent as the "back" query parameter on both download paths.
     */
    private int days;



    public TextView targetsText;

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
        if ( primaryDisplayPreference.equals("both")){
            selectedDisplayPreference = prefs.getString(activity.getString(R.string.preference_species_display_name_alternate),
                    activity.getString(R.string.common));
        }
        else {
            selectedDisplayPreference = primaryDisplayPreference;
        }

        try {
            if (selectedDisplayPreference.equals("common")){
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

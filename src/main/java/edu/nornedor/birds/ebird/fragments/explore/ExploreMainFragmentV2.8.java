/*
 * Loads hotspot lists for the explore map, merges them into one tree keyed by location id, shows
 * counts, fills the searchable list, plots markers and opens a strip of hotspot cards on a marker
 * tap. processNearbyVisitedHotspotsList downloads the visited list, stores it in preferences and
 * passes it to commonProcessNearbyVisitedHotspotJSON, which merges, counts, builds the list
 * adapter and plots. Both parsers write into nearbyHotspotTree and reuse the scratch Location l,
 * and plotting makes genericLocationsForMapping the same map. gmap must come from onMapReady
 * before plotting, and deviceLoc must be set before parsing.
 */
package edu.nornedor.birds.ebird.fragments.explore;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.explore.ExploreActivityV2;
import edu.nornedor.birds.ebird.adapters.explore.ExploreHorizontalHotspotsAdapterRecycler;
import edu.nornedor.birds.ebird.adapters.explore.ExploreNearbyLocationsAdapterRecycler;
import edu.nornedor.birds.ebird.models.LocalisedSpeciesDataObject;
import edu.nornedor.birds.ebird.models.NearbyHotspot;
import edu.nornedor.birds.ebird.operations.GenericDownload;
import edu.nornedor.birds.ebird.util.CustomEditText;
import edu.nornedor.birds.ebird.util.ExploreUtils;
import edu.nornedor.birds.ebird.util.MapHelper;
import edu.nornedor.birds.ebird.util.SimpleDividerItemDecoration;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
 * Fragment driving the explore map screen: hotspot data, hotspot lists and counters,
 * map markers and the hotspot cards.
 */
public class ExploreMainFragmentV2 extends Fragment implements OnMapsSdkInitializedCallback, OnMapReadyCallback  {

    private GoogleMap gmap;
    private MapView mapView;
    private Location deviceLoc;
    private Location preferredLoc;
    /**
     * Compared with 3, together with a non-empty recoverableSpeciesCode, to decide whether the
     * visited pass plots hotspots.
     */
    public int sheetNumber;

    /**
     * Search radius in the user's distance unit; requests and map circles convert it with
     * milesToKm when the miles setting is on.
     */
    private int radius;
    /**
     * Number of days back, sent as the back parameter and shown in the sub-headers.
     */
    private int days;
    /**
     * Camera zoom used whenever the map is centred on preferredLoc.
     */
    private int zoom = 10;

    private LinearLayoutManager hLayoutManager;
    private ExploreNearbyLocationsAdapterRecycler mainHotspotAdapter;
    private ExploreHorizontalHotspotsAdapterRecycler horizontalHotspotAdapter;
    private RecyclerView hotspotRecyclerView;
    private RecyclerView horizontalHotspotRecyclerView;
    /**
     * Lookup from marker title, which is a location id, to hotspot, used by marker taps and card
     * opening; plotHotspots replaces it with nearbyHotspotTree itself, so both fields then refer
     * to one map.
     */
    private TreeMap<String,NearbyHotspot> genericLocationsForMapping
            = new TreeMap<>();
    /**
     * Merged hotspots keyed by locId; a later put with the same id replaces the earlier entry, and
     * the TreeMap's sorted key order becomes the order of the lists and cards.
     */
    private TreeMap<String,NearbyHotspot> nearbyHotspotTree;
    /**
     * Each entry is built as the hotspot name, two bars, then its locId.
     */
    private ArrayList<String> listOfNearbyHotspotsNames;
    private ArrayList<String> myLifeList;

    private int displayMetricValueHeight=0;
    private int displayMetricValueWidth=0;

    /**
     * Visit filter passed unchanged to both hotspot adapters.
     */
    int visitStatus =0;

    private SimpleDateFormat dateWithTimeFormat;
    private SimpleDateFormat dateOnlyFormat;

    /**
     * Scratch location reused for every hotspot's distance, so each parse loop sets both
     * coordinates before calling distanceTo.
     */
    private Location l = new Location("");

    private TimeZone tz;
    /**
     * Location id of the hotspot whose cards are open; empty means no cards, so the next marker
     * tap always opens them.
     */
    private String cardShowing ="";

    private TextView allHotspotsCount;
    private TextView visitedHotspotsCount;
    private TextView unvisitedHotspotsCount;
    private TextView hotspotSubHeader;
    private TextView speciesSubHeader;

    private ImageButton closeHorizontalRecycler;
    private LinearLayout hRecyclerContainer;

    /**
     * Subtracted twice from the screen height to get the map's bottom padding.
     */
    private int offSet = 10;

    public boolean showingHotspots = true;

    /**
     * Species code handed to the cards; when non-empty on sheet 3 it also stops the visited pass
     * from plotting.
     */
    public String recoverableSpeciesCode ="";

    /**
     * Legend text rebuilt by updateRadiusAndDays from the days value.
     */
    private String legendString= "";

    private LinearLayout explorePrimarySearchButton;
    private TextView landingPageAllHotspotsButton;
    private TextView landingPageVisitedHotspotsButton;
    private TextView landingPageNotVisitedHotspotsButton;
    private TextView landingPageAllSpeciesButton;
    private TextView landingPageTargetSpeciesButton;
    private ProgressBar hotspotSppPBar;
    private ProgressBar visitedSppPBar;
    private ProgressBar unvisitedSppPBar;
    private ProgressBar exploreMapPBar;
    private ProgressBar speciesSeenPBar;
    private ProgressBar targetsPBar;
    private ImageView expandFab;

    private BottomSheetBehavior sheetBehavior;
    private TreeMap<String,LocalisedSpeciesDataObject> speciesListDataObjects;
    private FragmentActivity activity;

    private InputMethodManager imm;
    private CustomEditText hotspotRecyclerSearchView;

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
                    // becomes 2.5. A null deviceLoc throws here and the catch below ends the
                    // remaining entries.
                    theHotspot.distanceFrom = (new Double(deviceLoc.distanceTo(l)))/1000;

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
                            dateText = EBirdUtils.getTimeZoneIndependentDateString(d, tz.getID());
                        }
                        else {
                            d = dateOnlyFormat.parse(dateText);
                            dateText = EBirdUtils.getTimeZoneIndependentDateString(d, tz.getID());
                        }
                        theHotspot.latestObsDt = dateText;
                    }

                    // Every entry from this list starts unvisited; the visited pass replaces it
                    // under the same locId.
                    theHotspot.visited = false;
                    nearbyHotspotTree.put(theHotspot.locId, theHotspot);
                }
            } catch (JSONException | ParseException | NullPointerException e) {
            }
            // The counter shows the length of the received array, not the size of the merged tree.
            landingPageAllHotspotsButton.setText(String.valueOf(hotspotsJSONArray.length()));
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
                        dateText = EBirdUtils.getTimeZoneIndependentDateString(d, tz.getID());
                        theHotspot.latestObsDt = dateText;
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
            landingPageVisitedHotspotsButton.setText(String.valueOf(hotspotsJSONArray.length()));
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
}

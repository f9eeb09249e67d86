/*
 * Searches hotspots by name through a remote lookup, lists the matching names, and opens either a
 * hotspot detail screen or a full-screen location picker. The search callback fills two parallel
 * lists, one of names and one of ids, so a row's position in the list view also indexes its id.
 * The host activity must be stored in the activity field before any of these methods run, because
 * each one uses it for the download or for the fragment manager.
 */
package edu.nornedor.birds.ebird.fragments.explore;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.adapters.explore.ExploreStringAdapter;
import edu.nornedor.birds.ebird.models.LocalisedSpeciesDataObject;
import edu.nornedor.birds.ebird.models.NearbyHotspot;
import edu.nornedor.birds.ebird.operations.GenericDownload;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExploreMainFragmentV2 extends Fragment implements OnMapsSdkInitializedCallback, OnMapReadyCallback {

    //Variables specific to and needed for an Explore view dependent on location (v2)
    private List<String> searchHotspotStrings, searchHotspotIds;
    private ArrayList<String> listOfNearbyHotspotsNames;
    private boolean notInRadius;
    private TreeMap<String, NearbyHotspot> nearbyHotspotTree;
    private FragmentActivity activity;

    private ArrayList<String> localSpeciesList, myLifeList, targetList, visitedList;
    private TreeMap<String, NearbyHotspot> genericLocationsForMapping = new TreeMap<>();
    private TreeMap<String, LocalisedSpeciesDataObject> speciesListDataObjects;
    private TreeMap<String, ArrayList> speciesAndBucketPairings = new TreeMap<>();

    //Used for search result display
    private TextView widenHotspotSearch;
    private ListView lv;
    private ExploreStringAdapter newAdapter;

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
}

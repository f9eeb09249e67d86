/*
 * Lists birding locations near the position held by the hosting activity. onCreateView builds the
 * RecyclerView around an adapter, then starts a LocationLoader whose callbacks deliver personal
 * locations and hotspots separately. Each callback appends to locList and calls
 * setBirdingLocationList. That method drops entries with duplicate IDs, sorts the rest by distance
 * when a position is known, and passes the new list to the adapter. popBackStack closes an open
 * location dialog, if there is one.
 */
package edu.nornedor.birds.ebird.fragments.myebird;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.myebird.MyEbirdExoticsActivity;
import edu.nornedor.birds.ebird.adapters.myebird.MyEbirdNearbyLocationsAdapterRecycler;
import edu.nornedor.birds.ebirdcore.loaders.LocationLoader;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MyEbirdNearbyLocsFragment extends Fragment implements LocationLoader.Listener {
    /**
     * Grows across both loader callbacks and is then replaced by the merged, sorted copy, so the
     * second callback appends to the list the first one already cleaned.
     */
    private List<BirdingLocation> locList = new ArrayList<>();
    private List<String> names = new ArrayList<>();
    private RecyclerView recyclerView;
    private MyEbirdNearbyLocationsAdapterRecycler mAdapter;
    private Activity activity;
    private LocationLoader locationLoader;
    private Location aLoc;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.myebird_nearby_fragment, container, false);
        activity = getActivity();
        // The cast requires the host to be MyEbirdExoticsActivity; a null position is allowed and
        // only turns off the distance sort.
        aLoc = ((MyEbirdExoticsActivity)getActivity()).getLoc();

        mAdapter = new MyEbirdNearbyLocationsAdapterRecycler(locList, activity, aLoc, this);
        recyclerView = view.findViewById(R.id.nearby_list_recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.activity);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        EdgeToEdgeUtil.padViewBottom(recyclerView);

        locationLoader = new LocationLoader(getLoaderManager(), activity, User.getCurrentUser(activity), true, true);
        locationLoader.registerListener(this);

        // Loading starts only after mAdapter exists, because both callbacks end by pushing data
        // into it.
        locationLoader.loadLocations(aLoc);

        return view;
    }

    /**
     * Looks up the dialog by tag in the activity's support fragment manager and does nothing when
     * none is showing; a fragment under that tag must be a DialogFragment or the cast fails.
     */
    public void popBackStack(){
        DialogFragment mDialogFragment;
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("MyEbirdLocationDialogFragment");
        if (fragment != null) {
            mDialogFragment = (DialogFragment) fragment;
            mDialogFragment.dismiss();
        }
    }

    @Override
    public void personalLocationsLoaded(List<BirdingLocation> personalLocations) {
        for (BirdingLocation personalLoc : personalLocations){
            // Null IDs are dropped here because the ID comparator calls compareToIgnoreCase on
            // them.
            if (personalLoc.locationID != null) {
                personalLoc.hotspot = false;
                // Personal locations whose ID starts with "RS" are never listed.
                if (!personalLoc.locationID.startsWith("RS"))
                    locList.add(personalLoc);
            }
        }
        setBirdingLocationList(locList);
    }

    @Override
    public void hotspotsLoaded(List<BirdingLocation> hotspotLoations) {
        for (BirdingLocation hotspotLoc : hotspotLoations){
            if (hotspotLoc.locationID != null) {
                // The hotspot flag set here is what setBirdingLocationList uses to split the list
                // and give hotspots priority.
                hotspotLoc.hotspot = true;
                locList.add(hotspotLoc);
            }
        }
        setBirdingLocationList(locList);
    }

    /**
     * Orders by locationID ignoring case; the TreeSet treats a zero result as equality, so IDs
     * that differ only in case count as one location.
     */
    public class BirdLocComparator implements Comparator<BirdingLocation> {
        @Override
        public int compare(BirdingLocation first, BirdingLocation second) {
            return first.locationID.compareToIgnoreCase(second.locationID);
        }
    }

    /**
     * Works on the locList field rather than its argument, splitting it by the hotspot flag before
     * the merge.
     */
    public void setBirdingLocationList(List<BirdingLocation> recentResults) {
        List<BirdingLocation> personalLocsList = new ArrayList<>();
        List<BirdingLocation> hotspotList = new ArrayList<>();

        for (BirdingLocation loc : locList) {
            if (loc.hotspot){
                hotspotList.add(loc);
            }else{
                personalLocsList.add(loc);
            }
        }

        // Hotspots go in first so they win over personal locations with the same ID
        Set<BirdingLocation> setL = new TreeSet<>(new BirdLocComparator());
        setL.addAll(hotspotList);
        setL.addAll(personalLocsList);
        // The TreeSet leaves the list in ID order, and that order survives for equal distances
        // because Collections.sort is stable.
        locList = new ArrayList<>(setL);

        // Sort by Distance
        if (null != aLoc) {
            Collections.sort(locList, new Comparator<BirdingLocation>() {
                @Override
                public int compare(BirdingLocation o1, BirdingLocation o2) {
                    Location l1 = o1.getLocation();
                    Location l2 = o2.getLocation();

                    // Distances in metres are recomputed on every comparison.
                    float l1Dist = l1.distanceTo(aLoc);
                    float l2Dist = l2.distanceTo(aLoc);

                    // For example, 120 m against 300 m gives -1, so the nearer location comes
                    // first.
                    return (l1Dist < l2Dist) ? -1 : (l1Dist > l2Dist) ? 1 : 0;
                }
            });
        }

        // notifyDataSetChanged redraws all rows, because the whole list has been replaced.
        mAdapter.updateLocList(locList);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A failed load leaves whatever locations are already shown.
     */
    @Override
    public void loadFailed() {

    }
}

/*
 * Lists birding locations near the host activity's location with a search filter, for picking one.
 * onCreateView reads the location and the offline location from the host, registers this fragment
 * with a LocationLoader and starts loading. The loader calls back with personal locations and then
 * hotspots. Both callbacks append to locList, and setBirdingLocationList merges duplicates by ID,
 * sorts by distance and refreshes the adapter. Selection, moving to the map and load failures are
 * passed on to TabbedSelectLocationActivity, which must host this fragment.
 */
package edu.nornedor.birds.ebird.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.TabbedSelectLocationActivity;
import edu.nornedor.birds.ebird.adapters.TabbedSelectLocNearbyAdapterRecycler;
import edu.nornedor.birds.ebirdcore.loaders.LocationLoader;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class TabbedSelectLocNearbyFrag extends Fragment implements
        LocationLoader.Listener, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private Activity activity;
    private RecyclerView recyclerView;
    private LocationLoader locationLoader;
    private SearchView searchView;
    private TabbedSelectLocNearbyAdapterRecycler mAdapter;
    private LinearLayout cancelButtonContainer;
    private Location aLoc;
    private TextView cancelButton;
    /**
     * Accumulates the results of both loader callbacks; setBirdingLocationList swaps it for a new
     * merged and sorted list.
     */
    private List<BirdingLocation> locList = new ArrayList<>();
    private BirdingLocation offlineBirdingLocation;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tabbed_select_loc_list_view, container, false);
        activity = getActivity();

        // aLoc may be null; distance sorting is then skipped and entries stay in ID order.
        aLoc = ((TabbedSelectLocationActivity) getActivity()).getLocation();
        offlineBirdingLocation = ((TabbedSelectLocationActivity) getActivity()).getOfflineBirdingLocation();
        locationLoader = new LocationLoader(getLoaderManager(), activity, User.getCurrentUser(activity), true, true);
        locationLoader.registerListener(this);
        locationLoader.loadLocations(aLoc);

        recyclerView = view.findViewById(R.id.nearby_list_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter is attached only when the offline location's freqCacheKey is nonzero.
        if (offlineBirdingLocation.freqCacheKey != 0) {
            recyclerView.setAdapter(mAdapter);
        }
        searchView = (SearchView) view.findViewById(R.id.simpleSearchView);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(activity.getString(R.string.place_autocomplete_search_hint));

        // Tapping anywhere on the search view expands it, not just tapping its icon.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.onActionViewExpanded();
            }
        });
        // ADJUST_RESIZE makes the window shrink when the soft keyboard opens, so the list stays
        // visible above it.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        KeyboardVisibilityEvent.setEventListener(activity, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                // The listener can fire while the container has not been set; it then returns
                // without doing anything.
                if (cancelButtonContainer == null) {
                    return;
                }
                // The cancel row is GONE while the keyboard is open and is shown again when it
                // closes.
                if (isOpen) {
                    cancelButtonContainer.setVisibility(View.GONE);
                } else {
                    cancelButtonContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        return view;
    }

    public void moveToMapInActivity() {
        ((TabbedSelectLocationActivity) getActivity()).moveToMapTab();
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing before an adapter exists is ignored.
        if (mAdapter != null) {
            mAdapter.filterData(newText);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Clearing focus ends editing; returning false keeps SearchView's default submit handling.
        searchView.clearFocus();
        return false;
    }

    /**
     * Entries with a null ID are skipped and all kept entries are marked as non-hotspots. Example:
     * with an offline ID of "RS5", "RS5" is kept, "RS7" is dropped and "L10" is kept.
     */
    @Override
    public void personalLocationsLoaded(List<BirdingLocation> birdingLocations) {
        // Of the "RS" locations only the offline one is kept
        for (BirdingLocation birdingLocation : birdingLocations) {
            if (birdingLocation.locationID != null) {
                if (birdingLocation.locationID.startsWith("RS")) {
                    if (birdingLocation.locationID.equals(offlineBirdingLocation.locationID)) {
                        birdingLocation.hotspot = false;
                        locList.add(birdingLocation);
                    }
                } else {
                    birdingLocation.hotspot = false;
                    locList.add(birdingLocation);
                }
            }
        }
        setBirdingLocationList(locList, false);
    }

    /**
     * Every hotspot with a non-null ID is marked hotspot and appended; passing true then closes
     * the host's loading dialog after the merge.
     */
    @Override
    public void hotspotsLoaded(List<BirdingLocation> birdingLocations) {
        for (BirdingLocation birdingLocation : birdingLocations) {
            if (birdingLocation.locationID != null) {
                birdingLocation.hotspot = true;
                locList.add(birdingLocation);
            }
        }
        setBirdingLocationList(locList, true);
    }

    /**
     * On failure the host switches to tab 0, closes its dialog and shows a network error.
     */
    @Override
    public void loadFailed() {
        ((TabbedSelectLocationActivity) getActivity()).setTab(0);
        ((TabbedSelectLocationActivity) getActivity()).closeDialog();
        ((TabbedSelectLocationActivity) getActivity()).showNetworkErrorAlert();
    }

    /**
     * Reads the field locList, not the birdingLocations argument, and splits it into hotspots and
     * plain locations before merging.
     */
    public void setBirdingLocationList(List<BirdingLocation> birdingLocations, boolean datumLoaded) {
        List<BirdingLocation> plainBirdingLocations = new ArrayList<>();
        List<BirdingLocation> hotspots = new ArrayList<>();
        for (BirdingLocation locationInfo : locList) {
            if (locationInfo.hotspot) {
                hotspots.add(locationInfo);
            } else {
                plainBirdingLocations.add(locationInfo);
            }
        }

        // Locations with the same ID are merged, hotspots win
        Set<BirdingLocation> birdingLocationSet = new TreeSet<>(new BirdLocComparator());
        // TreeSet.add ignores an element equal to one already present, so adding hotspots first
        // keeps the hotspot copy. Example: hotspot "L1" and personal "l1" compare equal ignoring
        // case, so only the hotspot remains.
        birdingLocationSet.addAll(hotspots);
        birdingLocationSet.addAll(plainBirdingLocations);

        // The set iterates in case-insensitive ID order, so the new list starts sorted by ID.
        locList = new ArrayList<>(birdingLocationSet);
        List<BirdingLocation> sortedLocList = locList;
        // sortedLocList is the same object as locList, so this sort reorders locList in place.
        if (aLoc != null) {
            Collections.sort(sortedLocList, new Comparator<BirdingLocation>() {
                @Override
                public int compare(BirdingLocation o1, BirdingLocation o2) {
                    Location location1 = o1.getLocation();
                    Location location2 = o2.getLocation();

                    // distanceTo returns metres as a float; for example 120 and 450 give -1, so
                    // the 120 m location comes first.
                    float distance1 = location1.distanceTo(aLoc);
                    float distance2 = location2.distanceTo(aLoc);

                    if (distance1 < distance2) {
                        return -1;
                    } else if (distance1 > distance2) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        // Only the hotspot callback passes true, so the dialog stays open after the personal
        // locations arrive.
        if (datumLoaded)
            ((TabbedSelectLocationActivity) getActivity()).closeDialog();

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Two locations are equal when their IDs match ignoring case; a null locationID would throw,
     * which the callbacks avoid by skipping null IDs.
     */
    public class BirdLocComparator implements Comparator<BirdingLocation> {
        @Override
        public int compare(BirdingLocation a, BirdingLocation b) {
            return (a.locationID.compareToIgnoreCase(b.locationID));
        }
    }

    /**
     * Forwards the picked location and its source string unchanged to the host activity.
     */
    public void onLocationSelected(BirdingLocation item, String src) {
        ((TabbedSelectLocationActivity) getActivity()).onLocationSelected(item, src);
    }
}

/*
 * Lists the user's recently used birding locations in a searchable RecyclerView inside the
 * location-picking screen. onCreateView takes the current location and the offline location from
 * the hosting TabbedSelectLocationActivity, builds the list through loadArray, and passes it to
 * TabbedSelectLocRecentAdapterRecycler along with this fragment. Typed search text goes to the
 * adapter's filterData, and a picked location comes back through onLocationSelected to the
 * activity.
 */
package edu.nornedor.birds.ebird.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.TabbedSelectLocationActivity;
import edu.nornedor.birds.ebird.adapters.TabbedSelectLocRecentAdapterRecycler;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation$Table;
import edu.nornedor.birds.ebirdcore.models.EBirdModel;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class TabbedSelectLocRecentFrag extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private Activity activity;
    private Location aLoc;

    /**
     * Filled by loadArray: newest first, with RS-prefixed IDs and repeated names (ignoring case)
     * removed.
     */
    private List<BirdingLocation> locList;
    private BirdingLocation offlineBirdingLocation;

    private RecyclerView recyclerView;
    private TabbedSelectLocRecentAdapterRecycler mAdapter;
    private SearchView searchView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tabbed_select_loc_list_view, container, false);

        activity = getActivity();
        // The host must be a TabbedSelectLocationActivity, or these casts throw.
        aLoc = ((TabbedSelectLocationActivity) getActivity()).getLocation();
        offlineBirdingLocation = ((TabbedSelectLocationActivity) getActivity()).getOfflineBirdingLocation();

        // Runs before the adapter is built because the adapter takes locList as it stands.
        loadArray();

        mAdapter = new TabbedSelectLocRecentAdapterRecycler(locList, activity, aLoc, this);
        recyclerView = v.findViewById(R.id.nearby_list_recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);
        EdgeToEdgeUtil.padViewBottom(recyclerView);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        searchView = v.findViewById(R.id.simpleSearchView);
        searchView.setOnQueryTextListener(this);

        // Expands the search field on a tap anywhere in it, not only on its icon.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.onActionViewExpanded();
            }
        });

        Utils.applySearchViewHardStyle(searchView, activity);

        return v;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filtering happens on every keystroke; returning false leaves SearchView's default
        // handling in place.
        mAdapter.filterData(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Clearing focus closes the keyboard; the results were already filtered by
        // onQueryTextChange.
        searchView.clearFocus();
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    public void loadArray() {
        // The query keeps this user's non-archived, non-project locations that have been used,
        // have a non-empty name and have an ID other than -1, sorted by lastUsed with the newest
        // first; that order decides which copy survives the duplicate pass below.
        User eBirdUser = User.getCurrentUser(activity);

        // The user's recent locations, excluding ones whose location ID starts with "RS"; a new
        // place keeps a null location ID until its checklist is submitted
        locList = SQLite.select().from(BirdingLocation.class).where(
                        BirdingLocation$Table.lastUsed.isNotNull(), BirdingLocation$Table.locationID.isNot("-1"),
                        EBirdModel.getNotArchivedCondition(), BirdingLocation$Table._userID.eq(eBirdUser._ID),
                        BirdingLocation$Table.name.notIn("", new String[0]), BirdingLocation$Table.projectLoc.eq(false))
                .orderBy(BirdingLocation$Table.lastUsed, false).queryList();

        // For example, IDs L100, null and RS7 leave L100 and the null one.
        List<BirdingLocation> removeList = new ArrayList<>();
        removeList.addAll(locList); // Have to copy before clearing, of course
        locList.clear();
        for (BirdingLocation birdingLoc : removeList) {
            if (birdingLoc.locationID == null || !birdingLoc.locationID.startsWith("RS")) {
                locList.add(birdingLoc);
            }
        }

        // Duplicates are collected first and removed afterwards because locList cannot be changed
        // while the loop walks it.
        List<BirdingLocation> duplicates = new ArrayList<>();
        // Drop locations whose name (ignoring case) matches a more recently used one
        Set<BirdingLocation> locationSet = new TreeSet<>(new BirdLocComparator());
        for (BirdingLocation birdingLoc : locList) {
            if (!locationSet.add(birdingLoc)) {
                duplicates.add(birdingLoc);
            }
        }
        for (BirdingLocation birdingLoc : duplicates) {
            locList.remove(birdingLoc);
        }
    }

    /**
     * Compares only names, ignoring case, so Home and HOME compare as 0 and count as one entry in
     * the TreeSet; it is used only to detect duplicates and does not sort locList.
     */
    public class BirdLocComparator implements Comparator<BirdingLocation> {
        @Override
        public int compare(BirdingLocation l1, BirdingLocation l2) {
            return l1.name.compareToIgnoreCase(l2.name);
        }
    }

    /**
     * The adapter is given this fragment so it can call here; the location and its source label go
     * on to the host activity.
     */
    public void onLocationSelected(BirdingLocation location, String source) {
        ((TabbedSelectLocationActivity) getActivity()).onLocationSelected(location, source);
    }
}

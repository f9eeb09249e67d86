/*
 * Shows the recently chosen centroids, newest first, in the same searchable list used for all
 * locations. loadRecentLocationsArray reads the stored centroid ids from a shared preferences
 * file, looks up each one by _ID, and reverses the result. The adapter receives that list, and
 * search text is passed to its filterData on each change.
 */
package edu.nornedor.birds.ebird.fragments.packs;

import android.app.Activity;
import android.content.SharedPreferences;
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
import edu.nornedor.birds.ebird.adapters.PackNoGPSListAdapterRecyclerview;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.Centroid$Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PackNoGPSRecentFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private View view;
    private Activity activity;
    private SearchView searchView;
    private RecyclerView recyclerView;
    private PackNoGPSListAdapterRecyclerview centroidRecyclerAdapter;

    /**
     * Ids in stored order; cleared at the start of each load, so repeated loads do not pile up.
     */
    private ArrayList<Long> recentCentroidIDs = new ArrayList<>();
    private List<Centroid> centroids;

    public PackNoGPSRecentFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.pack_centroid_no_gps_list, container, false);
        activity = getActivity();

        // The list must exist before loadRecentLocationsArray, which appends to it, and the
        // adapter then receives the filled list.
        centroids = new ArrayList<>();
        loadRecentLocationsArray();
        centroidRecyclerAdapter = new PackNoGPSListAdapterRecyclerview(centroids, activity, this);

        recyclerView = view.findViewById(R.id.no_gps_centroid_recyclerview);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLinearLayoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(centroidRecyclerAdapter);

        searchView = view.findViewById(R.id.simpleSearchView);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(activity.getString(R.string.search_locations));
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.onActionViewExpanded();
            }
        });

        return view;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        centroidRecyclerAdapter.filterData(query);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchView.clearFocus();
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Uses the activity field, so it must run after that field is set, as it does in onCreateView.
     */
    public void loadRecentLocationsArray() {
        // Mode 0 is private to the app.
        SharedPreferences prefs = activity.getSharedPreferences("RECENT_NO_GPS_CENTROIDS_PREFS_ARCHIVE", 0);
        recentCentroidIDs.clear();
        // recent centroid ids are stored as a size entry plus one entry per index
        int size = prefs.getInt("Status" + "_size", 0);

        // With no stored size the count is 0 and the list stays empty. A size of 3 reads Status_0,
        // Status_1 and Status_2, and a missing index reads as 0.
        for (int i = 0; i < size; i++) {
            recentCentroidIDs.add(prefs.getLong("Status" + "_" + i, 0));
        }

        // Each id costs one query, and the list keeps the stored order until the reversal: ids 5,
        // 9, 12 are shown as 12, 9, 5.
        for (Long aLong : recentCentroidIDs) {
            Centroid centroid = SQLite.select()
                    .from(Centroid.class)
                    .where(Centroid$Table._ID.eq(aLong))
                    .querySingle();

            centroids.add(centroid);
        }

        //we want to display the locations in descending order, last one comes to top
        Collections.reverse(centroids);
    }
}

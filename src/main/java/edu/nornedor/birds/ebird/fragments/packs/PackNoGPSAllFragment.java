/*
 * Lists every locally stored centroid whose packId is 0, sorted by checklist name, in a
 * RecyclerView with a search box. Each text change in the search box is passed to the adapter's
 * filterData, which receives the full list once at creation.
 */
package edu.nornedor.birds.ebird.fragments.packs;

import android.app.Activity;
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

import java.util.List;

public class PackNoGPSAllFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private View view;
    private Activity activity;
    private SearchView searchView;
    private RecyclerView recyclerView;
    private PackNoGPSListAdapterRecyclerview centroidRecyclerAdapter;

    public PackNoGPSAllFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.pack_centroid_no_gps_list, container, false);
        // The activity is kept for the search hint and is passed to the adapter.
        activity = getActivity();

        // centroids that are not part of any pack
        List<Centroid> centroids = SQLite.select()
                .from(Centroid.class)
                .where(Centroid$Table.packId.eq(0L))
                .orderBy(Centroid$Table.checklistName, true)
                .queryList();

        //we pass the entire list to the adapter
        centroidRecyclerAdapter = new PackNoGPSListAdapterRecyclerview(centroids, activity, this);

        // Same layout and list setup as the recent-locations screen, which shares this adapter
        // type.
        recyclerView = view.findViewById(R.id.no_gps_centroid_recyclerview);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLinearLayoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(centroidRecyclerAdapter);

        searchView = view.findViewById(R.id.simpleSearchView);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(activity.getString(R.string.search_locations));

        // A tap anywhere on the search view expands it, not only a tap on its icon.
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
        // Filtering runs on every keystroke; returning false leaves the SearchView's default
        // handling in place.
        centroidRecyclerAdapter.filterData(query);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only clears focus to close the keyboard, because the list is already filtered
        // by the text changes.
        searchView.clearFocus();
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }
}

/*
 * Shows a scrollable list of packs in a RecyclerView inside the inflated pack list layout.
 * onCreateView only inflates the layout and keeps the hosting activity. The list is wired up later
 * when the owner calls setAllPacks with a map of packs. filterAdapter passes a query to that
 * adapter, and cleanUp redraws the rows and returns to the top, so both need setAllPacks to have
 * run first.
 */
package edu.nornedor.birds.ebird.fragments.packs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.adapters.PacksAdapterRecycler;
import edu.nornedor.birds.ebirdcore.models.Pack;

import java.util.Map;

/**
 * Fragment that displays a list of all Packs
 */

public class PackListAllFragment extends Fragment {
    private Map<String, Pack> allPacks;
    private View view;
    private Activity activity;
    private PacksAdapterRecycler mAdapter;
    private RecyclerView recyclerView;

    public PackListAllFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Creates the view to display the list of packs
        view = inflater.inflate(R.layout.pack_list_fragment, container, false);
        activity = getActivity();
        return view;
    }

    /**
     * Reads the view and activity kept by onCreateView, so it must run after the view exists. Each
     * call replaces the adapter and the layout manager.
     */
    public void setAllPacks(Map<String, Pack> allPacks) {

        this.allPacks = allPacks;
        mAdapter = new PacksAdapterRecycler(activity, this.allPacks);
        recyclerView = (RecyclerView) view.findViewById(R.id.pack_list_recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    public void filterAdapter(String query) {
        mAdapter.filterData(query);
    }

    public void cleanUp() {
        mAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
    }

}

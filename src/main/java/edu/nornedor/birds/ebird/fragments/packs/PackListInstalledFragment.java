package edu.nornedor.birds.ebird.fragments.packs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import java.util.TreeMap;

/**
 * Fragment that displays a list of all Packs that are installed
 */
public class PackListInstalledFragment extends Fragment {
    private Map<String, Pack> allPacks;
    private View view;
    private Activity activity;
    private Map<String, Pack> installedPacks = new TreeMap<>();
    private PacksAdapterRecycler mAdapter;
    private RecyclerView recyclerView;

    /**
     * Unlike the other pack lists, the adapter is built here over the initial empty map, so
     * cleanUp works before any packs are set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Creates the view for later use
        view = inflater.inflate(R.layout.pack_list_fragment, container, false);
        activity = getActivity();
        // Setup the adapter with the installed packs
        mAdapter = new PacksAdapterRecycler(activity, installedPacks);
        recyclerView = (RecyclerView) view.findViewById(R.id.pack_list_recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    /**
     * Must be called after onCreateView: the adapter copies the packs it is given, so a new one is
     * built over the new map.
     */
    public void setAllPacks(Map<String, Pack> allPacks) {
        // Stores the installed packs and refreshes the recycler view
        this.installedPacks = allPacks;
        mAdapter = new PacksAdapterRecycler(activity, installedPacks);
        recyclerView.setAdapter(mAdapter);
        cleanUp();
    }

    /**
     * Requires onCreateView to have run; mAdapter and recyclerView are null until then.
     */
    public void cleanUp() {
        mAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
    }

    /**
     * Clears the menu so this tab shows no options items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }
}

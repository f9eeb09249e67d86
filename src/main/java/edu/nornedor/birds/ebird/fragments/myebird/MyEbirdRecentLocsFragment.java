/*
 * Shows the user's recently used locations, read from shared preferences, with the most recently
 * stored first. onCreateView takes the position from the host, which must be
 * MyEbirdExoticsActivity, and fills the list with loadArray before it builds the adapter.
 * popBackStack closes the location dialog by tag when one is open.
 */
package edu.nornedor.birds.ebird.fragments.myebird;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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

import com.fasterxml.jackson.databind.ObjectMapper;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.myebird.MyEbirdExoticsActivity;
import edu.nornedor.birds.ebird.adapters.myebird.MyEbirdRecentLocationsAdapterRecycler;
import edu.nornedor.birds.ebird.myebird.MyEbirdReferencedLocations;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyEbirdRecentLocsFragment extends Fragment {
    /**
     * The adapter is given this same list instance, and loadArray refills it in place.
     */
    private List<MyEbirdReferencedLocations> recentLocations = new ArrayList<>();
    private RecyclerView recyclerView;
    private MyEbirdRecentLocationsAdapterRecycler mAdapter;
    private Activity activity;
    private Location aLoc;
    private ObjectMapper objectMapper;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.myebird_recent_fragment, container, false);
        activity = getActivity();
        aLoc = ((MyEbirdExoticsActivity)getActivity()).getLoc();
        // Must run after activity is set, because the preferences are read through it.
        loadArray();
        mAdapter = new MyEbirdRecentLocationsAdapterRecycler(recentLocations, activity, aLoc, this);
        recyclerView = (RecyclerView) view.findViewById(R.id.recent_locations_recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);
        EdgeToEdgeUtil.padViewBottom(recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    public void popBackStack(){
        DialogFragment mDialogFragment;
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("MyEbirdLocationDialogFragment");
        if (fragment != null) {
            mDialogFragment = (DialogFragment) fragment;
            mDialogFragment.dismiss();
        }
    }

    // Reads the stored recent locations, newest first
    public void loadArray() {
        objectMapper = new ObjectMapper();
        // The file holds a count under "Status_size" and one JSON entry per index, stored under
        // the keys "Status_0" up to "Status_" plus the count minus one.
        SharedPreferences mPrefs = activity.getSharedPreferences("RECENT_LOCATIONS_PREFS_ARCHIVE", Context.MODE_PRIVATE);
        recentLocations.clear();
        // With no stored count the loop never runs and the list stays empty.
        int size = mPrefs.getInt("Status_size", 0);
        for(int i=0;i<size;i++)
        {
            try {
                // An entry that fails to parse is skipped after its stack trace is printed, so the
                // list can be shorter than the stored count.
                recentLocations.add(objectMapper.readValue(mPrefs.getString("Status_" + i, null), MyEbirdReferencedLocations.class));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // With a count of 3 the entries are read as 0, 1, 2 and shown as 2, 1, 0.
        Collections.reverse(recentLocations);
    }

}

/*
 * Lists location centroids by checklist name for picking a location without GPS, with a text
 * filter over the entries given at construction. Tapping a row hands the centroid's ID back to the
 * hosting Activity as its result, moves that ID to the end of a recent-IDs list, writes the list
 * to SharedPreferences and finishes the Activity. The recent list is loaded at construction, so
 * each save rewrites the full history rather than only the new pick.
 */
package edu.nornedor.birds.ebird.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.packs.PackNoGPSAllFragment;
import edu.nornedor.birds.ebird.fragments.packs.PackNoGPSRecentFragment;
import edu.nornedor.birds.ebirdcore.models.Centroid;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PackNoGPSListAdapterRecyclerview extends RecyclerView.Adapter<PackNoGPSListAdapterRecyclerview.MyViewHolder> {

    /**
     * The caller's list, cleared and refilled in place by filterData; allCentroids holds the
     * unfiltered snapshot taken at construction.
     */
    private List<Centroid> centroidList;
    private Activity context;
    private List<Centroid> allCentroids;
    private boolean inRecentTab;
    private ObjectMapper objectMapper;
    private ArrayList<Long> recentCentroidIDs = new ArrayList<>();

    /**
     * The two constructors differ only in the inRecentTab flag; the type of the fragment argument
     * picks which one runs.
     */
    public PackNoGPSListAdapterRecyclerview(List<Centroid> centroidList, Activity context, PackNoGPSRecentFragment packNoGPSRecentFragment) {
        this.centroidList = centroidList;
        this.context = context;
        this.allCentroids = new ArrayList<>();
        this.allCentroids.addAll(centroidList);
        inRecentTab = true;
        loadRecentLocationsArray();
    }

    public PackNoGPSListAdapterRecyclerview(List<Centroid> centroidList, Activity context, PackNoGPSAllFragment packNoGPSAllFragment) {
        this.centroidList = centroidList;
        this.context = context;
        this.allCentroids = new ArrayList<>();
        this.allCentroids.addAll(centroidList);
        inRecentTab = false;
        loadRecentLocationsArray();
    }

    /**
     * Case-insensitive substring match on the checklist name, lowercased with the default locale;
     * an empty query restores every entry in its original order.
     */
    public void filterData(String query) {
        query = query.toLowerCase(Locale.getDefault());
        centroidList.clear();
        if (query.length() == 0) {
            centroidList.addAll(allCentroids);
        } else {
            for (Centroid centroid : allCentroids) {
                if (query.length() != 0 && centroid.getChecklistName().toLowerCase(Locale.getDefault()).contains(query)) {
                    centroidList.add(centroid);
                }
            }
        }
        notifyDataSetChanged();
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.centroid_country_row_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Centroid centroid = centroidList.get(position);
        String centroidTitle = centroid.getChecklistName();

        holder.recentCentroids.setText(centroidTitle);
        // The listener is attached on each bind and captures this row's centroid, so a reused
        // holder returns the entry it now shows.
        holder.recentCentroids.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                // The caller reads the choice from the "CENTROID_ID" extra under result code 100;
                // setResult has to run before finish for the result to be delivered.
                returnIntent.putExtra("CENTROID_ID", centroid._ID);
                context.setResult(100, returnIntent);
                // The recent list is updated and written before finish, so the pick is stored even
                // though the Activity closes right away.
                safelyAddToRecentLocations(centroid._ID);
                saveRecentLocationsArray();
                context.finish();
            }
        });


    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView recentCentroids;

        private MyViewHolder(View view) {
            super(view);

            recentCentroids = view.findViewById(R.id.centroid_name);
        }
    }

    @Override
    public int getItemCount() {
        return centroidList.size();
    }


    /**
     * Moves an existing ID to the end instead of adding a duplicate, so the list stays in order of
     * last use with the most recent last. For example, [5, 9, 12] with 9 becomes [5, 12] after
     * removal by index, then [5, 12, 9].
     */
    private void safelyAddToRecentLocations(Long value) {
        ArrayList<Long> containerArray = new ArrayList<>();

        for (Long longVal: recentCentroidIDs) {
            containerArray.add(longVal);
        }
        if (containerArray.contains(value)) {
            recentCentroidIDs.remove(containerArray.indexOf(value));
        }
        recentCentroidIDs.add(value);
    }

    /**
     * Stores the count under "Status_size" and each ID under "Status_" plus its index; commit
     * writes synchronously and returns whether it succeeded. Keys beyond the stored count are
     * ignored on load.
     */
    private boolean saveRecentLocationsArray() {
        objectMapper = new ObjectMapper();
        SharedPreferences prefs = context.getSharedPreferences("RECENT_NO_GPS_CENTROIDS_PREFS_ARCHIVE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("Status_size", recentCentroidIDs.size());
        for (int i = 0; i < recentCentroidIDs.size(); i++) {
            edit.remove("Status_" + i);
            edit.putLong("Status_" + i, recentCentroidIDs.get(i));
        }
        return edit.commit();
    }

    /**
     * Rebuilds the in-memory list from the same keys; a missing count gives an empty list, and a
     * missing ID reads as 0.
     */
    public void loadRecentLocationsArray() {
        SharedPreferences prefs = context.getSharedPreferences("RECENT_NO_GPS_CENTROIDS_PREFS_ARCHIVE", Context.MODE_PRIVATE);
        recentCentroidIDs.clear();
        int size = prefs.getInt("Status_size", 0);

        for (int i = 0; i < size; i++) {
            recentCentroidIDs.add(prefs.getLong("Status_" + i, 0));
        }
    }

}

/*
 * The user's own locations in the "your locations" picker of the My Checklists filter: name and
 * region on each row, narrowed by the search field; a tap filters the checklists to that location.
 */
package edu.nornedor.birds.ebird.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.MyChecklistsFilterDialogFragment;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps two lists: allLocations, fixed at construction, and shownLocations, the subset that
 * filterData keeps; every position the RecyclerView asks for is an index into shownLocations.
 */
public class LocationListRecyclerAdapter extends RecyclerView.Adapter<LocationListRecyclerAdapter.MyViewHolder> {

    private final Activity activity;
    /**
     * Filled by copying the constructor's list, so later changes to the caller's list do not reach
     * the adapter; nothing changes it after construction.
     */
    private final List<BirdingLocation> allLocations = new ArrayList<>();
    private final List<BirdingLocation> shownLocations = new ArrayList<>();
    private final MyChecklistsFilterDialogFragment filterFragment;

    public LocationListRecyclerAdapter(Activity activity, List<BirdingLocation> locations,
                                       MyChecklistsFilterDialogFragment filterFragment) {
        this.activity = activity;
        this.filterFragment = filterFragment;
        if (locations != null) {
            allLocations.addAll(locations);
        }
        // Starts unfiltered, the same as filterData with an empty query; a null list gives an
        // empty adapter rather than a failure.
        shownLocations.addAll(allLocations);
    }

    /**
     * Keeps the locations whose name contains the query, ignoring case; an empty query shows all.
     */
    public void filterData(String query) {
        // The query is trimmed, and both it and each name are lowercased with the same default
        // locale, so "  Lake " matches a location named "Big lake shore".
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.getDefault());
        shownLocations.clear();
        for (BirdingLocation location : allLocations) {
            // A location with no name is kept only while the query is empty; otherwise it can
            // never match.
            if (needle.isEmpty() || (location.name != null
                    && location.name.toLowerCase(Locale.getDefault()).contains(needle))) {
                shownLocations.add(location);
            }
        }
        // The whole list is redrawn because any number of rows may have come or gone.
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final TextView region;

        private MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.hotspotName);
            // The hotspot row layout is reused here, so its distance field shows the region
            // instead.
            region = view.findViewById(R.id.hotspotDistance);
            // The hotspot-only parts of the row are hidden once, when the holder is made, so
            // recycled rows never show them.
            view.findViewById(R.id.numSpeciesAllTime).setVisibility(View.GONE);
            view.findViewById(R.id.exploreChecklistIcon).setVisibility(View.GONE);
            view.findViewById(R.id.latestObsDt).setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.explore_hotspots_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final BirdingLocation location = shownLocations.get(position);
        holder.name.setText(location.name);
        // The region line appears only when a country code is present; with a null or empty code
        // the row shows just the name.
        if (location.countryCode != null && location.countryCode.length() > 0) {
            holder.region.setText(location.getRegionNameFormatted());
            holder.region.setVisibility(View.VISIBLE);
        } else {
            holder.region.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A location never synced with the server has no id to filter by.
                if (location.locationID != null) {
                    // A null name is passed on as an empty string.
                    filterFragment.closeYourLocDialog(location.locationID, location.name == null ? "" : location.name);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the filtered rows, so it agrees with shownLocations after each filterData.
        return shownLocations.size();
    }
}

/*
 * The regions recently used as a filter in My Checklists; a tap filters the checklists to that
 * region again.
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
import edu.nornedor.birds.ebird.myebird.MyEbirdReferencedLocations;

import java.util.List;

/**
 * Each row binds one recent region by position; a tap hands that region's code, name and target
 * level to the filter fragment, which does the filtering.
 */
public class MyChecklistsRecentLocationsAdapterRecycler extends RecyclerView.Adapter<MyChecklistsRecentLocationsAdapterRecycler.MyViewHolder> {

    /**
     * The list is held as given, not copied, so changes the caller makes to it show only once the
     * adapter is told to redraw.
     */
    private final List<MyEbirdReferencedLocations> recentLocations;
    private final MyChecklistsFilterDialogFragment filterFragment;

    /**
     * The activity hosts the filter dialog; the rows need nothing from it beyond their parent's
     * context.
     */
    public MyChecklistsRecentLocationsAdapterRecycler(List<MyEbirdReferencedLocations> recentLocations,
                                                      Activity activity,
                                                      MyChecklistsFilterDialogFragment filterFragment) {
        // The activity parameter is not stored.
        this.recentLocations = recentLocations;
        this.filterFragment = filterFragment;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView regionName;

        private MyViewHolder(View view) {
            super(view);
            // The row layout is the single string item also used by the horizontal sort buttons.
            regionName = view.findViewById(R.id.stringItem);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.explore_string_item, parent, false);
        return new MyViewHolder(itemView);
    }

    /**
     * Shown as "region, state" when the state is known, as the My eBird recent list does.
     */
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final MyEbirdReferencedLocations recent = recentLocations.get(position);
        // For example, region "Tompkins" with subNat1 "New York" shows "Tompkins, New York", and
        // with no subNat1 just "Tompkins".
        final String name = recent.subNat1 != null ? recent.region + ", " + recent.subNat1 : recent.region;
        holder.regionName.setText(name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a code there is nothing to filter by, so the tap does nothing.
                if (recent.code == null) {
                    return;
                }
                // A missing target level is passed on as 0.
                int level = recent.targetLevel == null ? 0 : recent.targetLevel;
                filterFragment.handleRegionSelections(recent.code, recent.region, level);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never called for it.
        return recentLocations == null ? 0 : recentLocations.size();
    }
}

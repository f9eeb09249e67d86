/*
 * The rows of the region sheet of a checklist: the nearest checklist filters (centroids), nearest
 * first, with their distance; the one in use is shown in bold. Choosing another one switches the
 * checklist to that filter's species list.
 */
package edu.nornedor.birds.ebird.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.SubmissionChecklistFragment;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.Submission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each row is one nearby centroid, in the order the map handed to the constructor iterates. A
 * click closes the sheet through the fragment and, unless the row is the filter in use, asks the
 * fragment to set the checklist up again for that centroid.
 */
public class FilterNearestAdpaterRecycler extends RecyclerView.Adapter<FilterNearestAdpaterRecycler.MyViewHolder> {

    private final Activity activity;
    /**
     * These two lists run in parallel: distancesKm.get(i) is the distance of centroids.get(i). The
     * constructor is the only place that fills them, and it adds to both together, so their sizes
     * always match.
     */
    private final List<Centroid> centroids = new ArrayList<>();
    private final List<Double> distancesKm = new ArrayList<>();
    private final String checklistId;
    /**
     * This is the frequency cache key of the filter in use. A value of 0 also makes rows use the
     * country filter name.
     */
    private final int freqCacheKey;
    private final SubmissionChecklistFragment fragment;
    private final BirdingLocation location;
    private final Submission submission;

    /**
     * @param nearby centroids keyed by their distance in km from the checklist's location, in
     *               ascending order (Utils.getListOfNearbyCentroids); null centroids are left out
     */
    public FilterNearestAdpaterRecycler(Activity activity, Map<Double, Centroid> nearby, String checklistId,
                                        int freqCacheKey, SubmissionChecklistFragment fragment,
                                        BirdingLocation location, Submission submission) {
        this.activity = activity;
        this.checklistId = checklistId;
        this.freqCacheKey = freqCacheKey;
        this.fragment = fragment;
        this.location = location;
        this.submission = submission;
        // A null map leaves the sheet empty. An entry with a null centroid is skipped along with
        // its distance, so positions in the two lists stay aligned.
        if (nearby != null) {
            for (Map.Entry<Double, Centroid> entry : nearby.entrySet()) {
                if (entry.getValue() != null) {
                    distancesKm.add(entry.getKey());
                    centroids.add(entry.getValue());
                }
            }
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView centroidName;

        private MyViewHolder(View view) {
            super(view);
            centroidName = view.findViewById(R.id.centroid_name);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.centroid_country_row_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final Centroid centroid = centroids.get(position);
        // Country filters (no frequency cache) are named by country, pack filters by pack.
        String name = freqCacheKey == 0 ? centroid.getCountryCentroidFilterName() : centroid.getPackFilterName();
        // The distance is kept in km and converted only for display. For example, 8.0 km becomes
        // about 5.0 when miles are preferred. The unit suffix is the first two characters of the
        // preferred unit's name.
        double distance = distancesKm.get(position);
        if (Utils.isDistanceUnitMiles(activity)) {
            distance = Utilities.kmToMiles(distance);
        }
        holder.centroidName.setText(String.format("%s (%.1f %s)", name, distance,
                Utils.getPreferredDistanceUnit(activity).substring(0, 2)));

        // The in-use state is captured at bind time, so the listener acts on the state the row was
        // drawn with.
        final boolean inUse = isInUse(centroid);
        holder.centroidName.setTypeface(null, inUse ? Typeface.BOLD : Typeface.NORMAL);
        holder.centroidName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet closes on every click. A click on the bold row does nothing else.
                fragment.closeFilterListSheet();
                if (!inUse) {
                    fragment.setupRapidChecklist(centroid, location, submission);
                }
            }
        });
    }

    private boolean isInUse(Centroid centroid) {
        // Both the checklist id and the frequency cache key must match. A centroid with a null
        // checklist id is never treated as in use.
        return centroid.getChecklistId() != null && centroid.getChecklistId().equals(checklistId)
                && centroid.getFreqCacheKey() == freqCacheKey;
    }

    @Override
    public int getItemCount() {
        return centroids.size();
    }
}

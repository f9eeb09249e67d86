/*
 * The list side of the older location picker: recent locations, the user's personal locations and
 * nearby hotspots, nearest first once the map centre is known, with each one's distance; the
 * filter field narrows them by name.
 */
package edu.nornedor.birds.ebird.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class BirdingLocationsListAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private List<BirdingLocation> birdingLocations = new ArrayList<>();
    private List<BirdingLocation> personalLocations = new ArrayList<>();
    private List<BirdingLocation> hotspots = new ArrayList<>();
    private Location location;

    /**
     * All the locations in display order, and the ones the current filter keeps.
     */
    private final List<BirdingLocation> allLocations = new ArrayList<>();
    private List<BirdingLocation> shownLocations = new ArrayList<>();
    private CharSequence filterQuery = "";

    public BirdingLocationsListAdapter(Context context) {
        this.context = context;
    }

    /**
     * The recent locations; null clears them.
     */
    public void setBirdingLocationList(List<BirdingLocation> locations) {
        birdingLocations = locations == null ? new ArrayList<BirdingLocation>() : locations;
        rebuild();
    }

    public void setPersonalLocationList(List<BirdingLocation> locations) {
        personalLocations = locations == null ? new ArrayList<BirdingLocation>() : locations;
        rebuild();
    }

    public void setHotspotLocationList(List<BirdingLocation> locations) {
        hotspots = locations == null ? new ArrayList<BirdingLocation>() : locations;
        rebuild();
    }

    /**
     * The point distances are measured from, usually the map centre.
     */
    public void setLocation(Location location) {
        this.location = location;
        rebuild();
    }

    /**
     * Merges the three lists, dropping a location that appears twice (same location id), and
     * sorts them by distance when a centre is known; locations without coordinates go last.
     */
    private void rebuild() {
        allLocations.clear();
        List<String> seenIds = new ArrayList<>();
        for (List<BirdingLocation> list : new List[]{birdingLocations, personalLocations, hotspots}) {
            for (BirdingLocation birdingLocation : list) {
                if (birdingLocation.locationID != null) {
                    if (seenIds.contains(birdingLocation.locationID)) {
                        continue;
                    }
                    seenIds.add(birdingLocation.locationID);
                }
                allLocations.add(birdingLocation);
            }
        }
        if (location != null) {
            Collections.sort(allLocations, new Comparator<BirdingLocation>() {
                @Override
                public int compare(BirdingLocation lhs, BirdingLocation rhs) {
                    return Float.compare(distanceTo(lhs), distanceTo(rhs));
                }
            });
        }
        shownLocations = filtered(filterQuery);
        notifyDataSetChanged();
    }

    /**
     * Metres from the centre, or the largest float when either side has no coordinates.
     */
    private float distanceTo(BirdingLocation birdingLocation) {
        if (location == null || birdingLocation.isMissingCoordinates()) {
            return Float.MAX_VALUE;
        }
        return location.distanceTo(birdingLocation.getLocation());
    }

    private List<BirdingLocation> filtered(CharSequence query) {
        String needle = query == null ? "" : query.toString().trim().toLowerCase(Locale.getDefault());
        List<BirdingLocation> result = new ArrayList<>();
        for (BirdingLocation birdingLocation : allLocations) {
            if (needle.isEmpty() || (birdingLocation.name != null
                    && birdingLocation.name.toLowerCase(Locale.getDefault()).contains(needle))) {
                result.add(birdingLocation);
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        return shownLocations.size();
    }

    @Override
    public BirdingLocation getItem(int position) {
        return shownLocations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.explore_hotspots_item, parent, false);
            row.findViewById(R.id.numSpeciesAllTime).setVisibility(View.GONE);
            row.findViewById(R.id.exploreChecklistIcon).setVisibility(View.GONE);
            row.findViewById(R.id.latestObsDt).setVisibility(View.GONE);
        }
        BirdingLocation birdingLocation = getItem(position);
        ((TextView) row.findViewById(R.id.hotspotName)).setText(birdingLocation.name);

        TextView distanceView = row.findViewById(R.id.hotspotDistance);
        float metres = distanceTo(birdingLocation);
        if (metres == Float.MAX_VALUE) {
            distanceView.setVisibility(View.GONE);
        } else {
            double km = metres / 1000.0;
            double shown = Utils.isDistanceUnitMiles(context) ? Utilities.kmToMiles(km) : km;
            distanceView.setText(String.format(Locale.getDefault(), "%.1f %s", shown,
                    Utils.getPreferredDistanceUnit(context).substring(0, 2)));
            distanceView.setVisibility(View.VISIBLE);
        }
        return row;
    }

    /**
     * Filtering runs on the UI thread's copy of the list: the lists are small, and the results are
     * published together with the query so that a later rebuild keeps applying it.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.values = constraint;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filterQuery = constraint == null ? "" : constraint;
                shownLocations = filtered(filterQuery);
                notifyDataSetChanged();
            }
        };
    }
}

/*
 * Backs the nearby-hotspots list on the Explore screen with two lists: a master list
 * (filteredLocList) and the visible rows (locList). filterByVisitStatus, filterData and
 * filterDataWithCount each clear locList and refill it from the master list. sort orders both
 * lists with the same comparator, so the order survives later filtering. onBindViewHolder formats
 * each hotspot's distance, all-time species count and the age of its latest observation, and a row
 * tap passes the hotspot's locId to ExploreMainFragmentV2. The FragmentActivity passed in must be
 * an ExploreActivityV2, because both the row click and startHotspotsDetailFragment cast it.
 */
package edu.nornedor.birds.ebird.adapters.explore;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.explore.ExploreActivityV2;
import edu.nornedor.birds.ebird.comparators.explore.DateComparator;
import edu.nornedor.birds.ebird.comparators.explore.DistanceComparator;
import edu.nornedor.birds.ebird.comparators.explore.SpeciesCountComparator;
import edu.nornedor.birds.ebird.fragments.explore.ExploreHotspotDetailFragment;
import edu.nornedor.birds.ebird.fragments.explore.ExploreMainFragmentV2;
import edu.nornedor.birds.ebird.models.NearbyHotspot;
import edu.nornedor.birds.ebird.util.ExploreUtils;
import edu.nornedor.birds.ebird.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ExploreNearbyLocationsAdapterRecycler extends RecyclerView.Adapter<ExploreNearbyLocationsAdapterRecycler.MyViewHolder> {

    /**
     * Visible rows. This is the caller's own list, which the adapter clears and refills in place,
     * so the caller sees the same changes.
     */
    private List<NearbyHotspot> locList;
    /**
     * Master list of every hotspot given at construction. The filters read from it and never
     * remove from it; only clearExistingData empties it, and sort reorders it.
     */
    private List<NearbyHotspot> filteredLocList;
    private FragmentActivity context;
    private ExploreMainFragmentV2 fragV2;
    /**
     * Reference time for observation ages. It is captured once at construction, so the ages shown
     * do not advance while the adapter lives.
     */
    private Calendar now;
    int radius;
    /**
     * Recency window in days. Observations older than this are shown as "> days" in
     * onBindViewHolder.
     */
    int days;
    /**
     * Initial sort choice: 0 is species count, 1 is distance, 2 is date. It is public, so other
     * classes can read or change it; sort() itself takes its flag as an argument.
     */
    public int sortFlag;
    /**
     * Keeps at most one decimal place and drops a trailing zero, so 2.0 formats as "2".
     */
    private DecimalFormat df = new DecimalFormat("#.#");

    public ExploreNearbyLocationsAdapterRecycler(FragmentActivity context, ExploreMainFragmentV2 fragV2,
                                                 List<NearbyHotspot> locList,
                                                 int radius, int days, int visitStatus) {
        this.locList            = locList;
        this.context            = context;
        this.radius             = radius;
        this.days               = days;
        this.now                = Calendar.getInstance();
        // Sort by distance by default
        this.sortFlag           = 1;

        // Keep a copy of all of the nearby hotspots so that filters can be applied to and removed from locList.
        this.filteredLocList = new ArrayList<NearbyHotspot>();
        this.filteredLocList.addAll(this.locList);
        // Runs after the copy because it starts by clearing locList, the same list object the copy
        // was taken from. It also applies the initial distance sort.
        filterByVisitStatus(visitStatus,this.sortFlag);

        this.fragV2 = fragV2;
    }

    /**
     * Opens the detail fragment for one hotspot. It passes locId and distanceFrom as fragment
     * arguments and logs an event before the transaction.
     */
    public void startHotspotsDetailFragment(String locId, double distanceFrom) {
        // Cancel out any focus from the Search box.

        ((edu.nornedor.birds.ebird.activities.explore.ExploreActivityV2) context).clearMainFragmentSearchFocus();
        // Pull up the hotspot detail fragment for the given location
        Bundle bundle = new Bundle();

        bundle.putString("locId", locId);
        bundle.putDouble("distanceFrom", distanceFrom);

        // Sum some basic logging to give us some UX context.
        Bundle sBundle = new Bundle();
        Utils.logEvent("Explore_Hotspot_From_List", sBundle);

        ExploreHotspotDetailFragment eFrag = new ExploreHotspotDetailFragment();
        eFrag.setArguments(bundle);

        // The detail fragment is added on top of the current one rather than replacing it. It is
        // pushed on the back stack, so Back removes it and returns to the list.
        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(R.id.fragment_container_explore,eFrag,"ExploreHotspotDetailFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Shows only the hotspots whose name contains the query; an empty query shows all of them.
     */
    public void filterData(String query){
        // Matching is case-insensitive: both the query and each name are lowercased with the
        // default locale, so "lake" matches "Mill Lake".
        query = query.toLowerCase(Locale.getDefault());
        // Starts from the master list rather than the current rows, so a text filter drops any
        // visit-status filter applied before it.
        locList.clear();

        if (query.length() == 0) {
            locList.addAll(filteredLocList);
        } else {
            for (NearbyHotspot hotspot: filteredLocList) {
                if (query.length() == 0) {
                    locList.add(hotspot);
                } else {
                    if (hotspot.name.toLowerCase(Locale.getDefault()).contains(query)) {
                        locList.add(hotspot);
                    }
                }
            }
        }
        // No re-sort is needed here because sort() keeps the master list in the same order as the
        // rows.
        notifyDataSetChanged();
    }

    /**
     * Filters exactly like filterData but also returns how many rows remain, for example 0 when no
     * name contains the query.
     */
    public int filterDataWithCount(String query){
        int retValue = 0;
        query = query.toLowerCase(Locale.getDefault());
        locList.clear();

        if (query.length() == 0) {
            locList.addAll(filteredLocList);
        } else {
            for (NearbyHotspot hotspot: filteredLocList) {
                if (query.length() == 0) {
                    locList.add(hotspot);
                } else {
                    if (hotspot.name.toLowerCase(Locale.getDefault()).contains(query)) {
                        locList.add(hotspot);
                    }
                }
            }
        }
        notifyDataSetChanged();
        retValue = locList.size();

        return retValue;
    }

    /**
     * filterByVisitStatus
     *
     *   This filters the hotspots by their 'visited' state.
     *
     *   @visitStatus, 0 for all hotspots, 1 for visited ones, 2 for unvisited ones
     *   @sortFlag, an integer that is used to determine which of the comparators we need to use.
     */
    public void filterByVisitStatus(int visitStatus, int sortFlag) {
        // Rebuilds from the master list. A visitStatus other than 0, 1 or 2 matches no case and
        // leaves the list empty.
        locList.clear();

        switch(visitStatus) {
            case 0: {
                // Add everything.
                locList.addAll(filteredLocList);
                break;
            }
            case 1: {
                for(NearbyHotspot hotspot: filteredLocList) {
                    if (hotspot.visited) {
                        locList.add(hotspot);
                    }
                }
                break;
            }
            case 2: {
                for(NearbyHotspot hotspot: filteredLocList) {
                    if (!hotspot.visited) {
                        locList.add(hotspot);
                    }
                }
                break;
            }
        }

        // Sorts both lists and notifies the RecyclerView, so this method needs no separate notify.
        sort(sortFlag);
    }

    @NonNull
    @Override
    public ExploreNearbyLocationsAdapterRecycler.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_hotspots_item, parent, false);
        return new ExploreNearbyLocationsAdapterRecycler.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ExploreNearbyLocationsAdapterRecycler.MyViewHolder holder, int position) {
        int pos = holder.getAdapterPosition();
        NearbyHotspot hottie = this.locList.get(pos);

        holder.hotspotName.setText(hottie.name);

        // distanceFrom is in kilometres and is converted only when the user's distance unit is
        // miles.
        double distanceFrom = hottie.distanceFrom;
        String distText;

        if (Utils.isDistanceUnitMiles(context)) {
            distanceFrom = Utilities.kmToMiles(distanceFrom);
        }

        // Distances of ten or more are truncated to a whole number, so 12.7 shows as "12 mi".
        // Below ten, df rounds to one decimal, so 3.46 shows "3.5".
        if (distanceFrom >= 10.00) {
            if (Utils.isDistanceUnitMiles(context)) {
                distText = String.format("%d %s",(int)distanceFrom,context.getString(R.string.mi_miles_lowercase));
            } else {
                distText = String.format("%d %s",(int)distanceFrom,context.getString(R.string.km_kilometers_lowercase));
            }
        } else {
            if (Utils.isDistanceUnitMiles(context)) {
                distText = String.format("%s %s",df.format(distanceFrom),context.getString(R.string.mi_miles_lowercase));
            } else {
                distText = String.format("%s %s",df.format(distanceFrom),context.getString(R.string.km_kilometers_lowercase));
            }
        }

        if (hottie.latestObsDt != null) {
            Calendar tmp = Calendar.getInstance();
            tmp.setTime(hottie.latestObsDt);
            // Age in days between the adapter's construction time and the hotspot's latest
            // observation.
            int dste = ExploreUtils.daysApart(now,tmp);

            // Inside the window the real age is shown: with days = 30, dste = 1 gives "1 day".
            // Outside it, dste = 45 gives "> 30 days" in bold critical colour. The singular "day"
            // is used for any value of 1 or less, including 0.
            if (dste <= this.days) {
                holder.latestObsDt.setText(String.format("%d %s",dste,
                        (dste > 1 ? context.getString(R.string.days) : context.getString(R.string.day) )));
                holder.latestObsDt.setTextColor(context.getResources().getColor(R.color.base_color_text_weak));
                holder.latestObsDt.setTypeface(null, Typeface.NORMAL);

                // Also tint the checklist icon with the default color
                holder.exploreChecklistIcon.setColorFilter(context.getResources().getColor(R.color.base_color_icon_default),
                        PorterDuff.Mode.SRC_IN);
            } else {
                holder.latestObsDt.setText(String.format("> %d %s",this.days,
                        (this.days > 1 ? context.getString(R.string.days) : context.getString(R.string.day) )));
                holder.latestObsDt.setTextColor(context.getResources().getColor(R.color.base_color_text_critical));
                holder.latestObsDt.setTypeface(null, Typeface.BOLD);

                // No recent observation, so mark the checklist icon as critical.
                holder.exploreChecklistIcon.setColorFilter(context.getResources().getColor(R.color.base_color_icon_critical),
                        PorterDuff.Mode.SRC_IN);

            }
        } else {
            // A hotspot with no observation date is shown exactly like one older than the window.
            holder.latestObsDt.setText(String.format("> %d %s",this.days,
                    (this.days > 1 ? context.getString(R.string.days) : context.getString(R.string.day) )));
            holder.latestObsDt.setTextColor(context.getResources().getColor(R.color.base_color_text_critical));
            holder.latestObsDt.setTypeface(null, Typeface.BOLD);

            // No observation at all, so mark the checklist icon as critical.
            holder.exploreChecklistIcon.setColorFilter(context.getResources().getColor(R.color.base_color_icon_critical),
                    PorterDuff.Mode.SRC_IN);
        }

        holder.numSpeciesAllTime.setText(String.valueOf(hottie.numSpeciesAllTime));
        holder.hotspotDistance.setText(distText);

        // A new listener is set on every bind, so a recycled row always acts on the hotspot it
        // currently shows.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Jump from the list view to the detail view of the hotspot.
                ((ExploreActivityV2)context).inBottomSheetListView = true;
                fragV2.showCardsFromHotspotDetail(hottie.locId,"");
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.locList.size();
    }

    /**
     * Empties both the visible and master lists without notifying the RecyclerView, so the caller
     * must refill or notify before the list is redrawn.
     */
    public void clearExistingData() {
        locList.clear();
        filteredLocList.clear();
    }

    /**
     * Both lists get the same ordering, so later filtering, which copies from the master list,
     * keeps it. An unknown flag leaves both orders unchanged but still notifies.
     */
    public void sort(int flag) {
        // 0 sorts by species count, 1 by distance, 2 by date
        switch(flag) {
            case 0: {
                // Sort the inner, then the outer
                Collections.sort(this.locList, new SpeciesCountComparator());
                Collections.sort(this.filteredLocList, new SpeciesCountComparator());
                break;
            }
            case 2: {
                Collections.sort(this.locList, new DateComparator());
                Collections.sort(this.filteredLocList, new DateComparator());
                break;
            }
            case 1: {
                Collections.sort(this.locList, new DistanceComparator());
                Collections.sort(this.filteredLocList, new DistanceComparator());
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's views once when the row is inflated, so binding only sets values.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView hotspotName, hotspotDistance, latestObsDt, numSpeciesAllTime;
        public LinearLayout container;
        public ImageView exploreChecklistIcon;

        public MyViewHolder(View view) {
            super(view);
            hotspotName         = view.findViewById(R.id.hotspotName);
            hotspotDistance     = view.findViewById(R.id.hotspotDistance);
            numSpeciesAllTime   = view.findViewById(R.id.numSpeciesAllTime);
            latestObsDt         = view.findViewById(R.id.latestObsDt);
            container           = view.findViewById(R.id.explore_location_container);
            exploreChecklistIcon= view.findViewById(R.id.exploreChecklistIcon);
        }
    }
}

/*
 * Backs a RecyclerView of nearby locations, each row showing its name, a personal-or-hotspot icon,
 * how long ago it was last observed, its distance and a count. Two lists are kept: filteredLocList
 * holds every location, and locList is the visible subset that the text and visited filters
 * rebuild from it. Every filter ends either by re-sorting (by distance or date) or by notifying
 * the RecyclerView. A row tap marks the host activity as being in the bottom-sheet list and asks
 * the main fragment to show cards for that location.
 */
package edu.nornedor.birds.ebird.adapters.explore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import edu.nornedor.birds.android.commons.util.StringUtils;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.explore.ExploreActivityV2;
import edu.nornedor.birds.ebird.comparators.explore.DateComparator;
import edu.nornedor.birds.ebird.comparators.explore.DistanceComparator;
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

public class ExploreAreaSpeciesLocationsAdapterRecycler extends RecyclerView.Adapter<ExploreAreaSpeciesLocationsAdapterRecycler.MyViewHolder>{

    /**
     * The visible rows, and the same list object the caller passed in, so clearing or refilling it
     * here also changes the caller's list.
     */
    private List<NearbyHotspot> locList;
    /**
     * Formats distances under 10 with at most one decimal and no trailing zero, e.g. 3.47 becomes
     * "3.5" and 4.0 becomes "4".
     */
    private DecimalFormat df = new DecimalFormat("#.#");
    private FragmentActivity context;
    int radius;
    /**
     * Day window of the search: any observation older than this is shown only as "more than N days
     * ago".
     */
    int days;
    public String speciesCode;
    public int sortFlag;
    /**
     * Full set of loaded locations; every filter rebuilds locList from this list, never from the
     * current visible rows.
     */
    private List<NearbyHotspot> filteredLocList;
    /**
     * Captured once at construction, so "today" and the day counts are measured from when the
     * adapter was built, not from when a row binds.
     */
    private Calendar now;
    private ExploreMainFragmentV2 fragV2;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView obsDt, hotspotName, hotspotDistance, howMany;
        public ImageView exploreHotspotIcon;
        public LinearLayout container;

        public MyViewHolder(View view) {
            super(view);

            exploreHotspotIcon = (ImageView) view.findViewById(R.id.species_loc_type_icon);
            hotspotName = (TextView) view.findViewById(R.id.hotspotName);
            howMany = (TextView) view.findViewById(R.id.species_how_many);
            obsDt = (TextView) view.findViewById(R.id.species_obs_dt);
            hotspotDistance = (TextView) view.findViewById(R.id.hotspotDistance);
            container = (LinearLayout) view.findViewById(R.id.explore_location_container);

        }
    }


    /**
     * Copies the given list into the full set first, because the visited filter immediately clears
     * locList and refills it from that copy. The sortFlag argument is passed as the visited
     * filter, and this.sortFlag (0) as the sort, so rows start in distance order.
     */
    public ExploreAreaSpeciesLocationsAdapterRecycler(FragmentActivity context, ExploreMainFragmentV2 frag,
                                                      List<NearbyHotspot> locList, int radius, int days,
                                                      int sortFlag, String scientificName) {
        this.locList = locList;
        this.context = context;
        this.radius = radius;
        this.days = days;
        now = Calendar.getInstance();
        this.sortFlag = 0;
        filteredLocList = new ArrayList<NearbyHotspot>();
        filteredLocList.addAll(this.locList);
        filterByVisitStatus(sortFlag, this.sortFlag);
        this.speciesCode = scientificName;
        fragV2 = frag;
    }

    /**
     * Case-insensitive substring match on the location name against the full set; an empty query
     * restores every location, and since the full set is used, an earlier visited filter is not
     * kept.
     */
    public void filterData(String query) {
        query = query.toLowerCase(Locale.getDefault());
        locList.clear();
        if (query.length() == 0) {
            locList.addAll(filteredLocList);
        } else {
            for (NearbyHotspot wp : filteredLocList) {
                if (query.length() != 0 && wp.name.toLowerCase(Locale.getDefault()).contains(query)) {
                    locList.add(wp);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Same matching as filterData, but also returns how many rows remain, e.g. query "lake" over
     * three locations of which two have "Lake" in their names returns 2.
     */
    public int filterDataWithCount(String query) {
        query = query.toLowerCase(Locale.getDefault());
        locList.clear();
        if (query.length() == 0) {
            locList.addAll(filteredLocList);
        } else {
            for (NearbyHotspot wp : filteredLocList) {
                if (query.length() != 0 && wp.name.toLowerCase(Locale.getDefault()).contains(query)) {
                    locList.add(wp);
                }
            }
        }
        notifyDataSetChanged();
        return locList.size();
    }


    /**
     * 0 keeps all locations, 1 only visited ones, 2 only unvisited ones; the result is then
     * sorted, and that sort also notifies the view.
     */
    public void filterByVisitStatus(int visitStatusFilter, int sortFlag) {
        locList.clear();
        switch (visitStatusFilter) {
            case 0:
                //all
                locList.addAll(filteredLocList);
                break;
            case 1:
                //visited
                for (NearbyHotspot wp : filteredLocList) {
                    if (wp.visited) {
                        locList.add(wp);
                    }
                }
                break;
            case 2:
                //unvisited
                for (NearbyHotspot wp : filteredLocList) {
                    if (!wp.visited) {
                        locList.add(wp);
                    }
                }
                break;
        }
        sort(sortFlag);
    }


    /**
     * Stores the flag so later calls use it, refills locList from the full set when the flag is 0,
     * then sorts by that flag.
     */
    public void filterList(int sortFlag) {
        this.sortFlag = sortFlag;
        locList.clear();
        switch (sortFlag) {
            case 0:
                //all
                locList.addAll(filteredLocList);
                break;
        }
        sort(this.sortFlag);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.explore_species_loc_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Reads the holder's current adapter position rather than the position argument to pick
        // the location.
        final NearbyHotspot hottie = locList.get(holder.getAdapterPosition());
        if (hottie.locationPrivate) {
            holder.exploreHotspotIcon.setImageResource(R.drawable.ic_loc_personal);
        } else {
            holder.exploreHotspotIcon.setImageResource(R.drawable.ic_loc_hotspot);
        }
        holder.hotspotName.setText(hottie.name);
        Calendar obsCal = Calendar.getInstance();
        obsCal.setTime(hottie.latestObsDt);
        // Whole days between the capture time and the latest observation pick the label: under 1
        // is "Today", above the window is "more than N days ago", otherwise "N days ago"; e.g.
        // with days 7, a diff of 10 gives "more than 7 days ago" and a diff of 3 gives "3 days
        // ago".
        int diff = ExploreUtils.daysApart(now, obsCal);
        if(diff < 1) {
            holder.obsDt.setText(String.format("%s",
                    StringUtils.capitalize(context.getString(R.string.today))));
        }
        else if(diff > days) {
            // A window of exactly 1 (or less) uses the singular string.
            if(days > 1) {
                holder.obsDt.setText((String.format(context.getString(
                        R.string.more_than_x_days_ago),
                        days)));
            }
            else {
                holder.obsDt.setText((String.format(context.getString(
                        R.string.more_than_x_day_ago),
                        days)));
            }
        }
        else {
            // A diff of exactly 1 uses the singular "day ago" string.
            if(diff > 1) {
                holder.obsDt.setText(String.format(context.getString(
                        R.string.x_days_ago), diff));
            }
            else {
                holder.obsDt.setText(String.format(context.getString(
                        R.string.x_day_ago), diff));
            }
        }

        // Stored distance is in kilometres and is converted only when the user's unit is miles, so
        // the threshold of 10 below applies to the unit actually shown.
        double distance = hottie.distanceFrom;
        String distanceText;
        boolean isMiles = Utils.isDistanceUnitMiles(context);
        if (isMiles) {
            distance = Utilities.kmToMiles(distance);
        }

        // At 10 or more the value is truncated to a whole number, e.g. 12.8 shows as "12"; below
        // that df keeps one decimal.
        if (distance >= 10) {
            if(Utils.isDistanceUnitMiles(context)) {
                distanceText = String.format("%d %s", (int) distance,
                        context.getString(R.string.mi_miles_lowercase));
            } else {
                distanceText = String.format("%d %s", (int) distance,
                        context.getString(R.string.km_kilometers_lowercase));
            }
        } else {
            if(Utils.isDistanceUnitMiles(context)) {
                distanceText = String.format("%s %s", df.format(distance),
                        context.getString(R.string.mi_miles_lowercase));
            } else {
                distanceText = String.format("%s %s", df.format(distance),
                        context.getString(R.string.km_kilometers_lowercase));
            }
        }

        int count = hottie.count;
        String howMany;
        // A count of 0 is shown as "X" instead of a number.
        if (count == 0) {
            howMany = String.format("%s: %s", context.getString(R.string.count), "X");
        } else{
            howMany = String.format("%s: %s", context.getString(R.string.count), String.valueOf(count));
        }
        holder.howMany.setText(howMany);
        holder.hotspotDistance.setText(distanceText);

        // The activity flag is set before the fragment call so the activity already knows the
        // cards were opened from this list; the cast requires the host activity to be an
        // ExploreActivityV2.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ExploreActivityV2) context).inBottomSheetListView = true;
                fragV2.showCardsFromHotspotDetail(hottie.locId, speciesCode);//from location list
            }
        });
    }

    @Override
    public int getItemCount() {
        return locList.size();
    }

    /**
     * Empties both lists without notifying the RecyclerView, so the rows on screen stay until the
     * next filter, sort or notify call.
     */
    public void clearExistingData() {
        locList.clear();
        filteredLocList.clear();
    }

    /**
     * 0 sorts by distance, 1 by date; both lists are sorted so that later filters, which copy from
     * the full set, keep the same order. Any other value leaves the order unchanged but still
     * notifies.
     */
    public void sort(int sortFlag) {
        switch (sortFlag) {
            case 0:
                //distance
                Collections.sort(locList, new DistanceComparator());
                Collections.sort(filteredLocList, new DistanceComparator());
                break;
            case 1:
                //date
                Collections.sort(locList, new DateComparator());
                Collections.sort(filteredLocList, new DateComparator());
                break;
        }

        notifyDataSetChanged();
    }

    /**
     * Transitions to the Hotspot detail fragment
     * @param locId
     *   location id
     * @param distanceFrom
     *   distance from location
     * @param locationPrivate
     *   if location is private
     */
    public void startHotspotsDetailFragment(String locId, double distanceFrom, boolean locationPrivate) {

        ((ExploreActivityV2) context).clearMainFragmentSearchFocus();
        // Bundle keys are the names the detail fragment is expected to read; speciesCode comes
        // from this adapter rather than from the parameters.
        Bundle args = new Bundle();
        args.putString("locId", locId);
        args.putDouble("distanceFrom", distanceFrom);
        args.putBoolean("locationPrivate", locationPrivate);
        args.putString("speciesCode", speciesCode);
        Utils.logEvent("Explore_Species_Loc_From_List", new Bundle());

        // Begin the transition to the Hotspots Detail fragment
        ExploreHotspotDetailFragment fragment = new ExploreHotspotDetailFragment();
        fragment.setArguments(args);
        FragmentManager fm = context.getSupportFragmentManager();
        // The fragment is added on top of the existing container content rather than replacing it,
        // and the back-stack entry lets Back remove it and show the list again.
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.fragment_container_explore, fragment,
                "ExploreHotspotDetailFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

}

/*
 * Lists previously searched regions and reopens one when it is tapped. Each row shows the region
 * name and country code, so regionName "Ontario" with countryCode "CA" shows "Ontario, CA". On
 * bind, the adapter builds a Location from the stored latitude and longitude and a Geocode from
 * the stored country and subnational fields. A tap passes both, with the region's name and code,
 * to ExploreLocationSelectionFragment.handleGetRegionKernelStuff.
 */
package edu.nornedor.birds.ebird.adapters.explore;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.explore.ExploreLocationSelectionFragment;
import edu.nornedor.birds.ebird.models.ExploreSearchLocation;
import edu.nornedor.birds.ebird.myebird.Geocode;

import java.util.List;

public class ExplorePreviousSearchesAdapterRecycler extends RecyclerView.Adapter<ExplorePreviousSearchesAdapterRecycler.MyViewHolder> {
    private Context context;
    private List<ExploreSearchLocation> locList;
    private ExploreLocationSelectionFragment eFrag;
    private boolean inRegion;

    public ExplorePreviousSearchesAdapterRecycler(Context context, ExploreLocationSelectionFragment eFrag,
                                                  List<ExploreSearchLocation> locList, boolean inRegion) {
        this.context    = context;
        this.locList    = locList;
        this.eFrag      = eFrag;
        this.inRegion   = inRegion;
    }

    @NonNull
    @Override
    public ExplorePreviousSearchesAdapterRecycler.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_string_item, parent, false);
        return new ExplorePreviousSearchesAdapterRecycler.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ExplorePreviousSearchesAdapterRecycler.MyViewHolder holder, int position) {
        int pos = holder.getAdapterPosition();

        ExploreSearchLocation aRegion = this.locList.get(pos);
        final String        name = String.format("%s, %s",
                aRegion.regionName,this.locList.get(pos).countryCode);

        holder.regionName.setText(name);

        Location loc = new Location("");
        loc.setLatitude(aRegion.latitude);
        loc.setLongitude(aRegion.longitude);

        String  countryCode = aRegion.countryCode,
                countryName = aRegion.countryName,
                subnational1Code = aRegion.subnational1Code,
                subnational1Name = aRegion.subnational1Name,
                subnational2Code = aRegion.subnational2Code,
                subnational2Name = aRegion.subnational2Name;

        // A fresh Geocode is built on every bind, so rows never share one.
        Geocode geocode = new Geocode();
        geocode.setCountryCode(countryCode);
        geocode.setCountryName(countryName);
        geocode.setSubnational1Code(subnational1Code);
        geocode.setSubnational1Name(subnational1Name);
        // Second-level subnational fields are copied only when a code exists. Without one, those
        // Geocode fields keep whatever values Geocode starts with.
        if (subnational2Code != null) {
            geocode.setSubnational2Code(subnational2Code);
            geocode.setSubnational2Name(subnational2Name);
        }

        // The listener captures the Location and Geocode built in this bind and is replaced on
        // each bind, so a recycled row reports the region it now shows.
        holder.regionName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eFrag.handleGetRegionKernelStuff(loc,geocode, aRegion.regionName, aRegion.regionCode);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.locList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView regionName;

        /**
         * Only the text view is looked up here; the click listener is attached per bind in
         * onBindViewHolder.
         */
        public MyViewHolder(View view) {
            super(view);
            regionName = view.findViewById(R.id.stringItem);
        }
    }
}

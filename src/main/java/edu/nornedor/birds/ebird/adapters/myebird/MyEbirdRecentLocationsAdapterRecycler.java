/*
 * Lists recently used locations by region name, adding the first-level subdivision when one is
 * present. Tapping a row sends the stored geocode and target level to the MyEbirdExoticsActivity
 * and has it reload its results. A level-4 location is passed along with the reload, and the
 * fragment's back stack is then popped.
 */
package edu.nornedor.birds.ebird.adapters.myebird;

import android.app.Activity;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.myebird.MyEbirdExoticsActivity;
import edu.nornedor.birds.ebird.fragments.myebird.MyEbirdRecentLocsFragment;
import edu.nornedor.birds.ebird.myebird.Geocode;
import edu.nornedor.birds.ebird.myebird.MyEbirdReferencedLocations;

import java.util.List;

public class MyEbirdRecentLocationsAdapterRecycler extends RecyclerView.Adapter<MyEbirdRecentLocationsAdapterRecycler.MyViewHolder> {

    private static final String LOCATIONS_LOADER_BUNDLE_LOCATION = "edu.nornedor.birds.ebird.bundle.location";

    private List<MyEbirdReferencedLocations> locList;
    private Activity context;
    private Location location;
    private MyEbirdRecentLocsFragment frag;

    private ObjectMapper objectMapper;

    public MyEbirdRecentLocationsAdapterRecycler(List<MyEbirdReferencedLocations> locList, Activity context, Location location, MyEbirdRecentLocsFragment frag) {

        this.locList = locList;
        this.context = context;
        this.location = location;
        this.frag = frag;

    }

    /**
     * The listener is set once per holder and reads the list entry at the holder's position when
     * the row is tapped.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView recentLocName;

        public MyViewHolder(final View view) {
            super(view);

            recentLocName = (TextView) view.findViewById(R.id.recent_loc_name);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Get the row the user selected
                    MyEbirdReferencedLocations selectedLocation = locList.get(getPosition());

                    //Get the Geocode object represented by the user click
                    Geocode fragmentGeocode = selectedLocation.geocode;

                    ((MyEbirdExoticsActivity) context).setFragmentGeocode(fragmentGeocode);

                    //Set the targetLevel
                    ((MyEbirdExoticsActivity) context).setFragmentTargetLevel(selectedLocation.targetLevel);

                    //Reload results for the selected location
                    if(selectedLocation.targetLevel == 4)
                        ((MyEbirdExoticsActivity) context).processDependentResults(selectedLocation);
                    else
                        ((MyEbirdExoticsActivity) context).processDependentResults();

                    frag.popBackStack();

                }
            });

        }
    }

    @Override
    public MyEbirdRecentLocationsAdapterRecycler.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.myebird_recent_locs_list_item, parent, false);

        return new MyEbirdRecentLocationsAdapterRecycler.MyViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(MyEbirdRecentLocationsAdapterRecycler.MyViewHolder holder, int position) {

        // With a subdivision the label reads "region, subNat1", for example "A, B"; when subNat1
        // is null only the region is shown.
        MyEbirdReferencedLocations loc = locList.get(holder.getAdapterPosition());
        if(loc.subNat1 != null)
            holder.recentLocName.setText(loc.region + ", " + loc.subNat1);
        else
            holder.recentLocName.setText(loc.region);
    }

    @Override
    public int getItemCount() {
        return locList.size();
    }

}

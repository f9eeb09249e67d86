/*
 * Lists nearby birding locations, each with a pin showing hotspot or personal location and its
 * distance from a given point in miles or kilometers. Tapping a row makes that location the
 * level-4 target in the MyEbirdExoticsActivity, passes the location to it, and pops the fragment's
 * back stack.
 */
package edu.nornedor.birds.ebird.adapters.myebird;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.myebird.MyEbirdExoticsActivity;
import edu.nornedor.birds.ebird.fragments.myebird.MyEbirdNearbyLocsFragment;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;

import java.text.DecimalFormat;
import java.util.List;

public class MyEbirdNearbyLocationsAdapterRecycler extends RecyclerView.Adapter<MyEbirdNearbyLocationsAdapterRecycler.MyViewHolder> {

    private static final String LOCATIONS_LOADER_BUNDLE_LOCATION = "edu.nornedor.birds.ebird.bundle.location";

    /**
     * Read at bind and click time. updateLocList swaps the reference, and getItemCount then
     * reports the new size.
     */
    private List<BirdingLocation> locList;
    private Context context;
    private Location location;
    private MyEbirdNearbyLocsFragment frag;

    /**
     * One optional decimal place: 2.345 km shows as "2.3", and 3.0 shows as "3".
     */
    private DecimalFormat df = new DecimalFormat("#.#");

    public MyEbirdNearbyLocationsAdapterRecycler(List<BirdingLocation> locList, Context context, Location location, MyEbirdNearbyLocsFragment frag) {

        this.locList = locList;
        this.context = context;
        this.location = location;
        this.frag = frag;

    }

    public void updateLocList(List<BirdingLocation> locList) {
        this.locList = locList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.myebird_nearby_locs_list_item, parent, false);

        return new MyViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        BirdingLocation bloc = locList.get(position);

        //Assign Pin Graphic
        if(bloc.hotspot) {
            holder.pinRedHotspot.setVisibility(View.VISIBLE);
            holder.pinBluePersLoc.setVisibility(View.GONE);
        }
        else {
            holder.pinRedHotspot.setVisibility(View.GONE);
            holder.pinBluePersLoc.setVisibility(View.VISIBLE);
        }

        holder.nearByLocName.setText(bloc.name);

        // distanceTo gives meters; dividing by 1000 gives km. Example: 2345 m becomes 2.345 km and
        // is shown as "2.3 Km", or converted with kmToMiles first when the miles setting is on.
        double distance = new Double(bloc.getLocation().distanceTo(location))/1000.0d;

        String distString;
        if(Utils.isDistanceUnitMiles(context))
            distString = df.format(Utilities.kmToMiles(distance)) + " Mi";
        else
            distString = df.format(distance) + " Km";

        holder.distance.setText(distString);
        holder.distance.setTextColor(ContextCompat.getColor(context, R.color.light_gray));
    }

    @Override
    public int getItemCount() {
        return locList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView nearByLocName, distance;
        public ImageView pinRedHotspot, pinBluePersLoc;

        /**
         * The click listener is attached once per view holder and looks up the row by the holder's
         * current position at click time, not at bind time.
         */
        public MyViewHolder(final View view) {
            super(view);

            nearByLocName = (TextView) view.findViewById(R.id.nearby_loc_item_name);
            pinRedHotspot = (ImageView) view.findViewById(R.id.pin_red_hotspot);
            pinBluePersLoc = (ImageView) view.findViewById(R.id.pin_blue_personal_location);
            distance = (TextView) view.findViewById(R.id.nearby_distance);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Get the row the user selected
                    BirdingLocation bloc = locList.get(getPosition());

                    //Set the targetLevel to 4
                    ((MyEbirdExoticsActivity) context).setFragmentTargetLevel(4);

                    //Hand the selected location to the activity
                    ((MyEbirdExoticsActivity) context).fromNearbyLocActivityActions(bloc);

                    frag.popBackStack();

                }
            });

        }
    }

}

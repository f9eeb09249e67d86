/*
 * Lists recently used locations with a type marker and their distance from a given point, and
 * passes a tapped location to TabbedSelectLocRecentFrag. filterData narrows the displayed list by
 * name against a snapshot copied in the constructor.
 */
package edu.nornedor.birds.ebird.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.TabbedSelectLocRecentFrag;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TabbedSelectLocRecentAdapterRecycler
		extends
		RecyclerView.Adapter<TabbedSelectLocRecentAdapterRecycler.MyViewHolder> {
	private static final String LOCATIONS_LOADER_BUNDLE_LOCATION = "edu.nornedor.birds.ebird.bundle.location";

	/**
	 * This is the caller's list itself, not a copy, so filterData clears and refills the list the
	 * caller holds.
	 */
	private List<BirdingLocation> birdingLocationList;
	/**
	 * Copied at construction, so later changes to the caller's list do not reach it.
	 */
	private List<BirdingLocation> filterBirdingLocationList;
	/**
	 * Point that each row's distance is measured from.
	 */
	private Location location;
	private Context context;
	private TabbedSelectLocRecentFrag tabbedSelectLocRecentFrag;

	private DecimalFormat df = new DecimalFormat("#.#");

	public class MyViewHolder extends RecyclerView.ViewHolder {
		public TextView nearByLocName;
		public TextView distance;
		public ImageView locTypeMarker;

		public MyViewHolder(View view) {
			super(view);
			nearByLocName = (TextView) view
					.findViewById(R.id.nearby_loc_item_name);
			distance = (TextView) view.findViewById(R.id.nearby_distance);
			locTypeMarker = (ImageView) view.findViewById(R.id.locTypeMarker);
			// Attached once per holder. The row is looked up from the current position at click
			// time, so a recycled holder selects the row it now shows.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					BirdingLocation bl = birdingLocationList
							.get(getPosition());
					tabbedSelectLocRecentFrag.onLocationSelected(bl, "Location_Select_Recent");
				}
			});
		}
	}

	@NonNull
	@Override
	public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
			int viewtype) {
		View itemView = LayoutInflater
				.from(parent.getContext())
				.inflate(R.layout.tabbed_select_locs_list_item, parent, false);
		return new MyViewHolder(itemView);
	}
	
	public TabbedSelectLocRecentAdapterRecycler(
			List<BirdingLocation> birdingLocationList, Context context, Location location,
			TabbedSelectLocRecentFrag
			tabbedSelectLocRecentFrag) {
		this.birdingLocationList = birdingLocationList;
		this.context = context;
		this.location = location;
		this.tabbedSelectLocRecentFrag = tabbedSelectLocRecentFrag;
		filterBirdingLocationList = new ArrayList<BirdingLocation>();
		filterBirdingLocationList.addAll(this.birdingLocationList);
	}
	
	/**
	 * Matches the query as a case-insensitive substring of each name in the snapshot, and an empty
	 * query restores every location. This list has no header rows to re-add.
	 */
	public void filterData(String query) {
		query = query.toLowerCase(Locale.getDefault());
		birdingLocationList.clear();
		if (query.length() == 0) {
			birdingLocationList.addAll(filterBirdingLocationList);
		} else {
			for (BirdingLocation wp : filterBirdingLocationList) {
				if (query.length() != 0 && wp.name.toLowerCase(
						Locale.getDefault()).contains(query)) {
					birdingLocationList.add(wp);
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {
		int adapterPosition = holder.getAdapterPosition();
		BirdingLocation bl = birdingLocationList.get(adapterPosition);				
		// Hotspots get the flame marker with 5 px of top padding; other locations get the empty
		// marker, and the padding is reset because holders are recycled.
		if (bl.hotspot){
			holder.locTypeMarker.setImageResource(R.drawable.ic_marker_hotspot_flame_blue_24);	
			holder.locTypeMarker.setPadding(0, 5, 0, 0);
		} else {
			holder.locTypeMarker.setImageResource(R.drawable.ic_marker_empty_blue_16);	
			holder.locTypeMarker.setPadding(0, 0, 0, 0);
		}
			holder.nearByLocName.setText(bl.name);
			// Metres are converted to km and printed with at most one decimal, so 1500 m shows as
			// "1.5 Km".
			Double distance = new Double(bl.getLocation().distanceTo(
					location)) / 1000;
			String distanceString;
			if (Utils.isDistanceUnitMiles(context)) {
				distanceString = df.format(Utilities.kmToMiles(distance))
						+ " Mi";
			} else {
				distanceString = df.format(distance) + " Km";
			}
			holder.distance.setText(distanceString);
	}

	@Override
	public int getItemCount() {
		return birdingLocationList.size();
	}
}

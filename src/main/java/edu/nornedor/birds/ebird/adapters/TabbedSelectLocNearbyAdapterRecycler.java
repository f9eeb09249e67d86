/*
 * Backs the nearby-locations list of the location picker. updateLocList merges a nearby map with a
 * recommended map, flags the recommended entries, sorts them with RecommendedAndDistanceComparator
 * from the anchor point and inserts label rows through addHeaders. Label rows come from
 * RecommendedUtils.getEmptyLoc; removeHeaders finds them by locationID, and onBindViewHolder draws
 * any row with a null latitude as a bold, unclickable label. filterData narrows the rows by name
 * against a header-free snapshot, and a tap on a real row hands the location to
 * TabbedSelectLocMapFrag. updateLocList must run before addHeaders or any binding, because
 * recommended stays null until then.
 */
package edu.nornedor.birds.ebird.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.divider.MaterialDivider;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.TabbedSelectLocMapFrag;
import edu.nornedor.birds.ebird.util.RecommendedUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class TabbedSelectLocNearbyAdapterRecycler extends
		RecyclerView.Adapter<TabbedSelectLocNearbyAdapterRecycler.MyViewHolder> {
	/**
	 * Rows as displayed, header rows included; it starts empty, so getItemCount is 0 until
	 * updateLocList fills it.
	 */
	private List<BirdingLocation> birdingLocationList = new ArrayList<BirdingLocation>();
	/**
	 * Header-free snapshot of the sorted nearby locations; filterData rebuilds birdingLocationList
	 * from it.
	 */
	private List<BirdingLocation> filterBirdingLocationList;
	/**
	 * Point that distances are measured from, for both the sort order and the distance text.
	 */
	private Location recommendedCenterAnchor;
	private Context context;
	private List<LocationTrack> tracks;
	/**
	 * Recommended locations keyed by ID. Its size sets where the also-nearby header goes, and its
	 * keys decide which rows get green markers.
	 */
	private LinkedHashMap<String, BirdingLocation> recommended;
	private TabbedSelectLocMapFrag tabbedSelectLocMapFrag;
	/**
	 * Set to true in updateLocList when an RS-prefixed (auto selected) location is among the
	 * recommended keys; it selects the header layout in addHeaders.
	 */
	private boolean autoSelectedIsRecommended;
	/**
	 * True when the recommended map contains the EMPTY key, which selects the
	 * no-recommended-locations header.
	 */
	private boolean noRecommendedSites;

	/**
	 * At most one decimal and no trailing zero, so 3.0 prints as "3" and 1.5 as "1.5".
	 */
	private DecimalFormat df = new DecimalFormat("#.#");

	public TabbedSelectLocNearbyAdapterRecycler(Context context,
			Location recommendedCenterAnchor,
			TabbedSelectLocMapFrag tabbedSelectLocMapFrag) {
		this.context = context;
		this.recommendedCenterAnchor = recommendedCenterAnchor;
		this.tabbedSelectLocMapFrag = tabbedSelectLocMapFrag;
		this.tracks = tabbedSelectLocMapFrag.getTracks();
		autoSelectedIsRecommended = false;
		noRecommendedSites = false;
	}

	/**
	 * Holds the row views; headerText is made visible only for the auto-selected RS row.
	 */
	public class MyViewHolder extends RecyclerView.ViewHolder {
		public TextView nearByLocName;
		public TextView distance;
		public TextView headerText;
		public LinearLayout selectLocationItem;
		public LinearLayout imageviewContainer;
		public ImageView locTypeMarker;
		public MaterialDivider greyLine;

		public MyViewHolder(View view) {
			super(view);
			nearByLocName = (TextView) view
					.findViewById(R.id.nearby_loc_item_name);
			locTypeMarker = (ImageView) view.findViewById(R.id.locTypeMarker);
			distance = (TextView) view.findViewById(R.id.nearby_distance);
			headerText = (TextView) view
					.findViewById(R.id.nearby_loc_item_header_text);
			selectLocationItem = (LinearLayout) view
					.findViewById(R.id.selectLocationItem);
			imageviewContainer = (LinearLayout) view
					.findViewById(R.id.imageviewContainer);
			greyLine = (MaterialDivider) view.findViewById(R.id.greyLine);
		}
	}

	@NonNull
	@Override
	public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
			int viewtype) {
		// Not attached to the parent here, because RecyclerView attaches the row itself.
		View itemView = LayoutInflater
				.from(parent.getContext())
				.inflate(R.layout.tabbed_select_locs_list_item, parent, false);
		return new MyViewHolder(itemView);
	}

	/**
	 * Marks each nearby location whose key is also a recommended key. Ordinary IDs get recommended
	 * = 2. An RS-prefixed (auto selected) one sets autoSelectedIsRecommended and gets 2 only when
	 * its ID is the first recommended key, otherwise 1. Example: recommended keys [L1, RS9] with
	 * RS9 nearby give RS9 the value 1.
	 */
	public void updateLocList(
			LinkedHashMap<String, BirdingLocation> tempNearbyMap,
			LinkedHashMap<String, BirdingLocation> recommendedMap) {
		recommended = recommendedMap;
		for (String key : recommendedMap.keySet()) {
			if (tempNearbyMap.keySet().contains(key)) {
				BirdingLocation newLoc = tempNearbyMap.get(key);
				if (!newLoc.locationID.startsWith("RS")) {
					newLoc.recommended = 2;
				} else {
					autoSelectedIsRecommended = true;
					ArrayList<String> recommendedKeys = new ArrayList<String>(
							recommendedMap.keySet());
					int stillMatchingLoc = recommendedKeys
							.indexOf(newLoc.locationID);
					if (stillMatchingLoc == 0) {
						newLoc.recommended = 2;
					} else {
						newLoc.recommended = 1;
					}
				}
			}
			// Checked inside the loop, so it only runs when recommendedMap has at least one key; a
			// map holding EMPTY always has one.
			if (recommendedMap.keySet().contains("EMPTY")) {
				noRecommendedSites = true;
			}
		}
		// The list is rebuilt from the nearby values, so headers left by a previous call are
		// dropped here.
		birdingLocationList = new ArrayList<BirdingLocation>(
				tempNearbyMap.values());
		Collections
				.sort(birdingLocationList,
						new RecommendedUtils.RecommendedAndDistanceComparator(
								recommendedCenterAnchor));
		// The snapshot is taken before addHeaders, so filtering never sees header rows.
		filterBirdingLocationList = new ArrayList<BirdingLocation>();
		filterBirdingLocationList.addAll(birdingLocationList);
		// Runs before addHeaders, so header rows are not part of this sort.
		sortByDistance();
		addHeaders();
	}

	/**
	 * Inserts label rows into the sorted list, calling removeHeaders first so that repeated calls
	 * do not stack them. The recommended header goes at 0 and also-nearby at recommended.size() +
	 * 1, right after the recommended rows; this relies on the comparator having put those rows
	 * first. Example: 3 recommended keys put the header at 0, those locations at 1 to 3 and
	 * also-nearby at 4. No header is added when the map is empty, or when the auto-selected site
	 * is recommended and the map has a single entry.
	 */
	public void addHeaders() {
		removeHeaders();
		if (recommended.size() > 0) {
			if (autoSelectedIsRecommended) {
				if (recommended.size() > 1) { // means there is more than 1 loc,
					// need both headers
					birdingLocationList
							.add(0,
									RecommendedUtils
											.getEmptyLoc(context
													.getString(R.string.recommended)));
					// add even when auto selected is also one of the 'nearby'
					// recommended locs
					try {
						// List.add throws when the index exceeds the size. Example: 2 locations
						// and 3 recommended keys give size 3 after the first header and index 4,
						// so only the also-nearby header is skipped.
						birdingLocationList
								.add(recommended.size() + 1, RecommendedUtils
										.getEmptyLoc(context
												.getString(R.string.also_nearby)));
					} catch (IndexOutOfBoundsException e) {
						Log.d("BirdingLocation & Recommended arrays mismatch"
								+ e.getMessage());
					}
				}
			} else {
				// add different message if no sites were recommended
				if (noRecommendedSites) {
					// When the recommended map holds the EMPTY key, this is the only label shown.
					birdingLocationList
							.add(0,
									RecommendedUtils
											.getEmptyLoc(context
													.getString(R.string.no_recommended_locations)));
				} else {
					// As in the branch above, if recommended has more entries than the list can
					// hold, the IndexOutOfBoundsException is only logged.
					birdingLocationList
							.add(0,
									RecommendedUtils
											.getEmptyLoc(context
													.getString(R.string.recommended)));
					// add even when auto selected is also one of the
					// 'nearby' recommended locs
					try {
						birdingLocationList
								.add(recommended.size() + 1, RecommendedUtils
										.getEmptyLoc(context
												.getString(R.string.also_nearby)));
					} catch (IndexOutOfBoundsException e) {
						Log.d("BirdingLocation & Recommended arrays mismatch"
								+ e.getMessage());
					}
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Finds header rows by comparing locationID with the label strings and a few literal IDs. It
	 * collects them first and removes them afterwards, because removing from the list inside its
	 * own for-each loop throws ConcurrentModificationException.
	 */
	public void removeHeaders() {
		List<BirdingLocation> copyForDeletion = new ArrayList<BirdingLocation>();
		for (BirdingLocation loc : birdingLocationList) {
			if (loc.locationID.equals("EMPTY")
					|| loc.locationID.equals(context
							.getString(R.string.recommended))
					|| loc.locationID.equals(context
							.getString(R.string.also_nearby))
					|| loc.locationID.equals(context
							.getString(R.string.no_recommended_locations))
					|| loc.locationID
							.equals("Original location (the auto selected site)")
					|| loc.locationID.equals("Locations in area")) {
				copyForDeletion.add(loc);
			}
		}
		for (BirdingLocation loc : copyForDeletion) {
			birdingLocationList.remove(loc);
		}
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {
		// Reads the holder's current adapter position instead of the passed position.
		int adapterPosition = holder.getAdapterPosition();
		final BirdingLocation bl = birdingLocationList.get(adapterPosition);
		// Needs recommended to be set, so updateLocList must already have run.
		boolean isRecommended = recommended.keySet().contains(bl.locationID);
		// An RS-prefixed ID marks the auto-selected site: its name comes from a Geocoder lookup
		// and it gets the orange plus marker.
		if (bl.locationID != null && bl.locationID.startsWith("RS")) {
			holder.headerText.setVisibility(LinearLayout.VISIBLE);
			String autoSelectedName = bl
					.getNameWithGeoCoderAndContext(new Geocoder(context, Locale.getDefault()),
							context);
			holder.nearByLocName.setText(autoSelectedName);
			holder.locTypeMarker
					.setImageResource(R.drawable.ic_marker_unselected_orange_plus_24);
			holder.locTypeMarker.setPadding(0, 3, 0, 0);
		} else {
			holder.headerText.setVisibility(LinearLayout.GONE);
			holder.nearByLocName.setText(bl.name);
			// Padding is reset first because holders are recycled; the plain, non-recommended case
			// keeps this zero padding.
			holder.locTypeMarker.setPadding(0, 0, 0, 0);
			// The marker is green when the ID is a recommended key and blue otherwise; hotspot is
			// checked before projectLoc.
			if (bl.hotspot) {
				if (isRecommended) {
					holder.locTypeMarker
							.setImageResource(R.drawable.ic_marker_recom_hotspot_green_24);
					holder.locTypeMarker.setPadding(0, 7, 0, 0);
				} else {
					holder.locTypeMarker
							.setImageResource(R.drawable.ic_marker_hotspot_flame_blue_24);
					holder.locTypeMarker.setPadding(0, 10, 0, 0);
				}
			} else if (bl.projectLoc) {
				if (isRecommended) {
					holder.locTypeMarker
							.setImageResource(R.drawable.ic_marker_project_green_24);
					holder.locTypeMarker.setPadding(0, 7, 0, 0);
				} else {
					holder.locTypeMarker
							.setImageResource(R.drawable.ic_marker_project_blue_24);
					holder.locTypeMarker.setPadding(0, 10, 0, 0);
				}
			} else {
				if (isRecommended) {
					holder.locTypeMarker
							.setImageResource(R.drawable.ic_marker_empty_green_16);
					holder.locTypeMarker.setPadding(0, 7, 0, 0);
				} else {
					holder.locTypeMarker
							.setImageResource(R.drawable.ic_marker_empty_blue_16);
				}
			}
		}
		// A null latitude takes the else branch, which is how header rows become bold, unclickable
		// labels.
		if (bl.latitude != null) {
			// distanceTo returns metres, which are divided into km: 2345 m becomes 2.345 and shows
			// as "2.3 Km".
			Double distance = new Double(bl.getLocation().distanceTo(
					recommendedCenterAnchor)) / 1000;
			String distanceString;
			if (Utils.isDistanceUnitMiles(context)) {
				distanceString = df.format(Utilities.kmToMiles(distance))
						+ " Mi";
			} else {
				distanceString = df.format(distance) + " Km";
			}
			holder.distance.setText(distanceString);
			holder.distance.setVisibility(TextView.VISIBLE);
			holder.imageviewContainer.setVisibility(LinearLayout.VISIBLE);
			holder.greyLine.setVisibility(View.VISIBLE);
			// Undoes the bold label style that a recycled header holder may carry.
			holder.nearByLocName.setTypeface(null, 0);

			// Headers clear the listener, so a recycled holder does not keep the previous row's.
			holder.selectLocationItem
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Shows the spinner before the fragment loads the cards for this
							// location.
							tabbedSelectLocMapFrag
									.toggleSpinningProgressOverlays(true);
							tabbedSelectLocMapFrag
									.showCardsSpecificLocation(bl);
						}
					});
		} else {
			holder.greyLine.setVisibility(View.GONE);
			holder.imageviewContainer.setVisibility(LinearLayout.GONE);
			holder.distance.setVisibility(TextView.GONE);
			holder.nearByLocName.setTypeface(null, Typeface.BOLD);
			holder.selectLocationItem.setOnClickListener(null);
		}
	}

	@Override
	public int getItemCount() {
		return birdingLocationList.size();
	}

	/**
	 * Matches the query as a case-insensitive substring of each name in the header-free snapshot.
	 * An empty query restores the full list and re-adds the headers; a non-empty one shows only
	 * the matches, with no headers. A NullPointerException inside the try, such as a null snapshot
	 * before updateLocList, is caught, and the list keeps whatever was added up to that point.
	 */
	public void filterData(String query) {
		query = query.toLowerCase(Locale.getDefault());
		try {
			birdingLocationList.clear();
			if (query.length() == 0) {
				birdingLocationList.addAll(filterBirdingLocationList);
				addHeaders();
			} else {
				for (BirdingLocation wp : filterBirdingLocationList) {
					if (query.length() != 0 && wp.name
							.toLowerCase(Locale.getDefault()).contains(query))
						birdingLocationList.add(wp);
				}
			}
		} catch (NullPointerException e) {

		}
		notifyDataSetChanged();
	}

	/**
	 * Re-sorts the displayed list in place by recommendation and distance from the anchor, then
	 * refreshes the view.
	 */
	public void sortByDistance() {
		Collections.sort(birdingLocationList,
				new RecommendedUtils.RecommendedAndDistanceComparator(recommendedCenterAnchor));
		notifyDataSetChanged();
	}

}

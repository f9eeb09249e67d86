/*
 * Builds one swipe card per location, sorted by distance from the anchor point in the constructor.
 * Each card is sized to 92% of the screen width and shows the name, distance, a type label and a
 * marker. A tap on the card's top area asks TabbedSelectLocMapFrag to enlarge the map marker, and
 * the use button selects the location. An auto-selected RS location shows a create button instead,
 * which opens the name-edit sheet. getItemAtPosition maps a card index back to its location in the
 * same sorted order.
 */
package edu.nornedor.birds.ebird.adapters;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.grantland.widget.AutofitHelper;

public class TabbedSelectLocSwipeCardAdapter
		extends
		RecyclerView.Adapter<TabbedSelectLocSwipeCardAdapter.ViewHolder> {
	private List<BirdingLocation> locList;
	private Context context;
	private Location recommendedCenterAnchor;
	private List<LocationTrack> tracks;
	/**
	 * Recommended locations keyed by ID; a key match adds the recommended tag and the green
	 * marker.
	 */
	private HashMap<String, BirdingLocation> recommended;
	private TabbedSelectLocMapFrag tabbedSelectLocMapFrag;
	private DecimalFormat df = new DecimalFormat("#.#");
	/**
	 * Screen metrics are read once and used to size every card.
	 */
	private DisplayMetrics dm;
	/**
	 * Only the most recently created holder and view are kept here; each onCreateViewHolder
	 * overwrites them.
	 */
	private ViewHolder viewHolder;
	private View view;


	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewtype) {
		// Inflated with the adapter's context and left unattached, so that RecyclerView can add
		// it.
		view = LayoutInflater.from(context).inflate(R.layout.tabbed_select_loc_swipe_card, parent,false);
		viewHolder = new ViewHolder(view);
		return viewHolder;
	}

	public TabbedSelectLocSwipeCardAdapter(
			TabbedSelectLocMapFrag tabbedSelectLocMapFrag,
			Context context,
			Map<String, BirdingLocation> locList,
			List<LocationTrack> tracks,
			Location recommendedCenterAnchor,
			HashMap<String, BirdingLocation> recommended) {
		this.tabbedSelectLocMapFrag = tabbedSelectLocMapFrag;
		// The map values are copied into a list to give the cards a fixed index order; later
		// changes to the map are not seen.
		this.locList = new ArrayList<BirdingLocation>(locList.values());
		this.context = context;
		this.recommendedCenterAnchor = recommendedCenterAnchor;
		Collections.sort(this.locList, new RecommendedUtils.DistanceComparatorFromLocation(
				this.recommendedCenterAnchor));
		this.tracks = tracks;
		this.recommended = recommended;
		dm = this.context.getResources().getDisplayMetrics();
	}

	public static class ViewHolder
			extends RecyclerView.ViewHolder {
		public TextView textView;
		public ImageView hotspotBottomsheetMarker;
		public TextView recommendedText;
		public TextView distanceField;
		public LinearLayout tabbedSelectLocTopContainer;
		public LinearLayout autoSelectedButtonContainer;
		public MaterialButton useLocationButton;
		public MaterialButton createLocationButton;
		public LinearLayout swipeCardContainer;

		public ViewHolder(View view) {

			super(view);
			textView = view.findViewById(R.id.subject_textview);
			// Lets the title text shrink to fit the card.
			AutofitHelper.create(textView);
			distanceField = view.findViewById(R.id.distanceField);
			recommendedText = view.findViewById(R.id.recommendedText);
			useLocationButton = view
					.findViewById(R.id.useLocationButton);
			tabbedSelectLocTopContainer = view
					.findViewById(R.id.tabbedSelectLocTopContainer);
			hotspotBottomsheetMarker = view
					.findViewById(R.id.hotspotBottomsheetMarker);
			autoSelectedButtonContainer = view
					.findViewById(R.id.autoSelectedButtonContainer);
			createLocationButton = view
					.findViewById(R.id.createLocationButton);
			swipeCardContainer = (LinearLayout) view
					.findViewById(R.id.swipeCardContainer);
		}
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		int adapterPosition = holder.getAdapterPosition();
		final BirdingLocation bl = locList.get(adapterPosition);
		ViewGroup.LayoutParams params = holder.swipeCardContainer
				.getLayoutParams();
		// The cast truncates, so a 1080 px wide screen gives 993.6 and the card is 993 px wide.
		params.width = (int) (dm.widthPixels * .92f);
		holder.swipeCardContainer.setLayoutParams(params);

		// Metres are divided into km. The unit label comes from string resources, where the list
		// adapters use fixed suffixes.
		Double dist = new Double(bl.getLocation().distanceTo(
				recommendedCenterAnchor)) / 1000;
		String distNameString;
		boolean isDistanceUnitMiles = Utils.isDistanceUnitMiles(context);
		if (isDistanceUnitMiles) {
			distNameString = df.format(Utilities.kmToMiles(dist)) + " "
					+ context.getResources().getString(R.string.mi_miles_lowercase);
		} else {
			distNameString = df.format(dist) + " "
					+ context.getResources().getString(R.string.km_kilometers_lowercase);
		}
		holder.distanceField.setText(distNameString);

		// Listeners are set again on every bind and capture the final bl, so a recycled holder
		// always acts on its current location.
		holder.tabbedSelectLocTopContainer
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						tabbedSelectLocMapFrag.addLargerMarkerOnSelect(bl);
					}
				});

		// bottomsheet content

		boolean isRecommended = recommended.keySet().contains(bl.locationID);
		// Builds the type label. RS IDs get the auto-selected text; other locations get the
		// hotspot or personal-location text (project locations included), a space, and the
		// bracketed recommended tag when the ID is a recommended key.
		StringBuffer bottomSheetField = new StringBuffer();
		if (bl.locationID != null && bl.locationID.startsWith("RS")) {
			bottomSheetField
					.append(context.getString(R.string.new_location_auto_selected)
					);
		} else {
			if (bl.hotspot) {
				bottomSheetField.append(context.getString(R.string.hotspot));
			} else {
				bottomSheetField.append(context
						.getString(R.string.personal_location));
			}
			bottomSheetField.append(" ");
			if (isRecommended) {
				bottomSheetField
						.append(context.getString(R.string.recommended_bracketed));
			}
		}
		holder.recommendedText.setText(bottomSheetField.toString());
		final String autoSelectedName;
		if (bl.locationID != null && bl.locationID.startsWith("RS")) {
			Geocoder gcd = new Geocoder(context, Locale.getDefault());
			autoSelectedName = bl.getNameWithGeoCoderAndContext(gcd, context);
			holder.textView.setText(autoSelectedName);
			holder.hotspotBottomsheetMarker
					.setImageResource(R.drawable.ic_marker_unselected_orange_plus_24);
			// For the auto-selected site, the create-location container replaces the use button.
			holder.useLocationButton.setVisibility(LinearLayout.GONE);
			holder.autoSelectedButtonContainer
					.setVisibility(LinearLayout.VISIBLE);
			holder.createLocationButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// auto selected
							tabbedSelectLocMapFrag
									.step2EditLocNameBottomSheet(bl);
						}
					});
		} else { // not the auto selected location
			holder.textView.setText(bl.name);
			// Both visibilities are set explicitly because the recycled holder may have shown an
			// RS card before.
			holder.useLocationButton.setVisibility(LinearLayout.VISIBLE);
			holder.autoSelectedButtonContainer.setVisibility(LinearLayout.GONE);
			if (bl.hotspot) {
				if (isRecommended) {
					holder.hotspotBottomsheetMarker
							.setImageResource(R.drawable.ic_marker_recom_hotspot_green_24);
				} else {
					holder.hotspotBottomsheetMarker
							.setImageResource(R.drawable.ic_marker_hotspot_flame_blue_24);  // default
				}
			} else if (bl.projectLoc) {
				if (isRecommended) {
					holder.hotspotBottomsheetMarker
							.setImageResource(R.drawable.ic_marker_project_green_24);
				} else {
					holder.hotspotBottomsheetMarker
							.setImageResource(R.drawable.ic_marker_project_blue_24);
				}
			} else {
				if (isRecommended) {
					holder.hotspotBottomsheetMarker
							.setImageResource(R.drawable.ic_marker_empty_green_16);
				} else {
					holder.hotspotBottomsheetMarker
							.setImageResource(R.drawable.ic_marker_empty_blue_16);
				}
			}
		}

		// Set for every card, including RS cards, where the button is hidden.
		holder.useLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tabbedSelectLocMapFrag.onLocationSelected(bl,
						"Location_Select_Nearby");
			}
		});

	}

	@Override
	public int getItemCount() {
		return locList.size();
	}

	/**
	 * The index points into the sorted list, so it matches adapter positions; an out-of-range
	 * index throws IndexOutOfBoundsException.
	 */
	public BirdingLocation getItemAtPosition(int currentIndex) {
		return locList.get(currentIndex);
	}

}

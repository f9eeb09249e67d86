/*
 * Pairs a birding location with its map marker and keeps the marker's icon and title in step with
 * the location's state. Both constructors reject null arguments and style the marker at once with
 * deletion disallowed, so constructing an entry never removes its marker. setSelected restyles the
 * marker later, and on deselection a location that is neither a hotspot nor saved has its marker
 * taken off the map.
 */
package edu.nornedor.birds.ebird.models;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.raizlabs.android.dbflow.config.FlowManager;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;

public class LocationMarkerEntry {

	private BirdingLocation birdingLocation;
	private Marker marker;
	/**
	 * Set only by the three-argument constructor and passed to every later restyle, so a
	 * recommended look persists through selection changes.
	 */
	private boolean recommendation;

	public LocationMarkerEntry(BirdingLocation location, Marker marker) {
		if (location == null) throw new IllegalArgumentException("Location must not be null");
		if (marker == null) throw new IllegalArgumentException("Marker must not be null");
		this.birdingLocation = location;
		this.marker = marker;
		updateMarker(false,false,false);
	}

    public LocationMarkerEntry(BirdingLocation location, Marker marker, boolean recommendation) {
        if (location == null) throw new IllegalArgumentException("Location must not be null");
        if (marker == null) throw new IllegalArgumentException("Marker must not be null");
        this.birdingLocation = location;
        this.marker = marker;
        this.recommendation = recommendation;
        updateMarker(false,false,recommendation);
    }

	public Marker getMarker() {
		return marker;
	}

	public BirdingLocation getBirdingLocation() {
		return birdingLocation;
	}

	public boolean isHotspot() {
		return getBirdingLocation().hotspot;
	}

	public boolean isPersisted() {
		return getBirdingLocation().exists();
	}

	public void setSelected(boolean isSelected) {
		updateMarker(isSelected,true,recommendation);
	}

	/**
	 * Picks the icon in this order. A selected entry gets the orange plus whatever its type.
	 * Otherwise a hotspot gets the green recommended icon or the blue flame, an unsaved
	 * non-hotspot is removed from the map when allowDelete is set, and the rest get the green
	 * recommended or blue empty marker. For example, deselecting a new pin that was never saved
	 * removes its marker and sets no icon.
	 */
	private void updateMarker(boolean isSelected,boolean allowDelete,boolean recommended) {
		BitmapDescriptor bitmap = null;
		if (isSelected) {
			bitmap = Utils.bitmapDescriptorFromVector(FlowManager.getContext(), R.drawable.ic_marker_unselected_orange_plus_24);
		} else {
			if (birdingLocation.hotspot) {
                if (recommended){
                    bitmap = Utils.bitmapDescriptorFromVector(FlowManager.getContext(), R.drawable.ic_marker_recom_hotspot_green_24);
                }else{
                    bitmap = Utils.bitmapDescriptorFromVector(FlowManager.getContext(), R.drawable.ic_marker_hotspot_flame_blue_24);
                }
			} else if (!birdingLocation.exists() && allowDelete) {
				getMarker().remove();
			} else {
                if (recommended){
                    bitmap = Utils.bitmapDescriptorFromVector(FlowManager.getContext(), R.drawable.ic_marker_recom_persloc_green_16);
                }else{
                    bitmap = Utils.bitmapDescriptorFromVector(FlowManager.getContext(), R.drawable.ic_marker_empty_blue_16);
                }
			}
		}

		// Failures while setting the icon are logged instead of propagated
		if (bitmap != null) {
			// bitmap is null only after the removal branch, so a removed marker gets neither icon
			// nor title here.
			try {
				marker.setIcon(bitmap);
				marker.setTitle(birdingLocation.locationID);
			} catch (IllegalArgumentException e) {
				Log.d("IllegalArgumentException: " + e.getMessage());
			}
		}
	}

	public String aLog() { return "LocationMarkerEntry "+birdingLocation.locationID; }
}

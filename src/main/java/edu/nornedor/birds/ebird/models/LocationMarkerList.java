/*
 * Keeps the location markers shown on a Google map and tracks which entry is selected. The two
 * update methods reconcile the markers of one kind, hotspots or personal locations, against a
 * fresh list, removing stale markers and adding new ones through addLocation. Selection goes
 * through setSelectedLocationMarkerEntry, which restyles the old and new entries and drops an
 * unsaved non-hotspot entry once it is deselected. A clicked marker is matched back to its entry
 * by equality.
 */
package edu.nornedor.birds.ebird.models;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;

import java.util.ArrayList;
import java.util.List;

public class LocationMarkerList {

	private LocationMarkerEntry selectedLocationMarkerEntry;
	/**
	 * Holds every entry whose marker is on the map. The getter hands out this list itself, not a
	 * copy.
	 */
	private ArrayList<LocationMarkerEntry> locationMarkerEntries = new ArrayList<LocationMarkerEntry>();
	private GoogleMap googleMap;
	private Location location;
	private List<LocationTrack> tracks;

	public LocationMarkerList(GoogleMap googleMap) {
		this.googleMap = googleMap;
	}

	public LocationMarkerList(GoogleMap googleMap, Location location) {
		this.googleMap = googleMap;
		this.location = location;
	}

	public LocationMarkerList(GoogleMap googleMap, List<LocationTrack> tracks) {
		this.googleMap = googleMap;
		this.tracks = tracks;
	}

	public void updatePersonalLocations(List<BirdingLocation> locations) {
		syncLocations(locations, false);
	}

	public void updateHotspots(List<BirdingLocation> locations) {
		syncLocations(locations, true);
	}

	public LocationMarkerEntry getSelectedLocationMarkerEntry() {
		return selectedLocationMarkerEntry;
	}

	/**
	 * Selecting the same entry again does nothing. A deselected entry that is neither a hotspot
	 * nor saved is dropped from the list. Passing null deselects and leaves no entry selected.
	 */
	public void setSelectedLocationMarkerEntry(LocationMarkerEntry locationMarkerEntry) {
		if (locationMarkerEntry != selectedLocationMarkerEntry) {
			if (selectedLocationMarkerEntry != null) {
				// The old entry is restyled before it leaves the list. Because allowDelete is set
				// in that call, an unsaved non-hotspot entry also loses its map marker there.
				selectedLocationMarkerEntry.setSelected(false);
				if (!selectedLocationMarkerEntry.isHotspot() && !selectedLocationMarkerEntry.isPersisted()) {
					locationMarkerEntries.remove(selectedLocationMarkerEntry);
				}
			}
			if (locationMarkerEntry != null) {
				locationMarkerEntry.setSelected(true);
			}
			selectedLocationMarkerEntry = locationMarkerEntry;
		}
	}

	public void setSelectedMarker(Marker marker) {
		setSelectedLocationMarkerEntry(getLocationMarkerFromMarker(marker));
	}

	public ArrayList<LocationMarkerEntry> getLocationMarkerEntries() {
		return locationMarkerEntries;
	}

	/**
	 * Places a marker at the location's coordinates, wraps it in a non-recommended entry and
	 * appends it. It does not check for an existing entry with the same ID.
	 */
	private LocationMarkerEntry addLocation(BirdingLocation location) {
		LatLng friendLocation = new LatLng(location.latitude, location.longitude);
		Marker marker = googleMap.addMarker(new MarkerOptions().position(friendLocation));
		LocationMarkerEntry locationMarkerEntry = new LocationMarkerEntry(location, marker, false);
		locationMarkerEntries.add(locationMarkerEntry);
		return locationMarkerEntry;
	}

	public void addAndSelectPersonalLocationEntry(BirdingLocation birdingLocation) {
		setSelectedLocationMarkerEntry(addLocation(birdingLocation));
	}

	/**
	 * Returns the last entry whose marker equals the given one. It returns null when none matches,
	 * as for track start and end markers, which have no entry.
	 */
	private LocationMarkerEntry getLocationMarkerFromMarker(Marker marker) {
		Log.d();
		LocationMarkerEntry locateMarkerEntry = null;
		for (LocationMarkerEntry locationMarkerEntry : locationMarkerEntries) {
			if (marker.equals(locationMarkerEntry.getMarker())) {
				locateMarkerEntry = locationMarkerEntry;
			}
		}
		return locateMarkerEntry;
	}

	/**
	 * Makes two passes before changing the list. For example, with personal entries A and B and a
	 * new personal list of B and C, A's marker is removed, B is kept and a marker for C is added.
	 * The first pass never removes the selected entry or an entry with a null location ID, such as
	 * a freshly placed pin.
	 */
	private void syncLocations(List<BirdingLocation> locations, boolean forHotspots) {
		ArrayList<LocationMarkerEntry> removeMarkerEntries = new ArrayList<LocationMarkerEntry>();
		ArrayList<BirdingLocation> addMarkers = new ArrayList<BirdingLocation>();

		// Find entries to remove
		for (LocationMarkerEntry locationMarkerEntry : locationMarkerEntries) {
			boolean keepEntry = false;
			if (locationMarkerEntry != getSelectedLocationMarkerEntry()) { // We keep the selected entry around
				if (locationMarkerEntry.isHotspot() == forHotspots) {
					if (locationMarkerEntry.getBirdingLocation().locationID != null) {
						for (BirdingLocation location : locations) {
							if (locationMarkerEntry.getBirdingLocation().locationID.equals(location.locationID)) {
								if (locationMarkerEntry.isHotspot() == location.hotspot) {
									keepEntry = true;
								}
								if (locationMarkerEntry.isHotspot() && !location.hotspot) {
									// Hotspot entries are kept even if the location is no longer a hotspot
									keepEntry = true;
								}
							}
						}
						if (!keepEntry) {
							removeMarkerEntries.add(locationMarkerEntry);
							locationMarkerEntry.getMarker().remove();
						}
					}
				}
			}
		}

		// Find entries to add
		for (BirdingLocation location : locations) {
			if (locationMarkerEntries.isEmpty()) {
				addMarkers.add(location);
			} else {
				boolean addEntry = true;
				// Entries queued for removal in the first pass are still in the list here and can
				// match an ID. A personal entry whose location is now a hotspot is removed, and
				// the location is still added unless another entry matches it.
				for (LocationMarkerEntry locationMarkerEntry : locationMarkerEntries) {
					if (locationMarkerEntry.getBirdingLocation().locationID != null) {
						if (locationMarkerEntry.getBirdingLocation().locationID.equals(location.locationID)) {
							if (!locationMarkerEntry.isHotspot() && location.hotspot) { // When the type changed from non-hotspot to hotspot
								removeMarkerEntries.add(locationMarkerEntry);
								locationMarkerEntry.getMarker().remove();
							} else {
								addEntry = false;
							}
						}
					}
				}
				if (addEntry) {
					addMarkers.add(location);
				}
			}
		}

		// Removal waits until both passes finish so the list is not modified while it is being
		// iterated.
		locationMarkerEntries.removeAll(removeMarkerEntries);

		for (BirdingLocation location : addMarkers) {
			addLocation(location);
		}
	}

}

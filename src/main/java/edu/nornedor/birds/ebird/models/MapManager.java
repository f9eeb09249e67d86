/*
 * Connects a Google map to the location marker list and to an optional MapListener. Each
 * constructor creates the marker list, hides the map toolbar and zoom buttons, and registers this
 * object for map clicks, marker clicks and camera changes. With plotting enabled, a map click at
 * close enough zoom adds and selects a new pin, and a marker click selects its entry; both report
 * the location to the listener. Only the first setMapCenter call moves the camera, fitting it to a
 * recorded track when tracks were given.
 */
package edu.nornedor.birds.ebird.models;

import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;

import java.util.ArrayList;
import java.util.List;

public class MapManager implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener {

	private GoogleMap googleMap;
	private LocationMarkerList locationMarkerList;
	private boolean initialCameraSet = false;
	private MapListener mapListener;
	/**
	 * When false, neither map clicks nor centering create a new location pin.
	 */
	private boolean plotNewLocation;
	private Location location;
	/**
	 * Serves both as the default camera zoom and as the lowest zoom at which a map click may place
	 * a new pin.
	 */
	private static int ZOOM_LEVEL = 14;
	private List<LocationTrack> tracks;
	/**
	 * Collects every track point drawn by addTrackLine. The camera centre and the track zoom come
	 * from its bounds.
	 */
	private LatLngBounds.Builder builder = new LatLngBounds.Builder();

	public MapManager(GoogleMap googleMap, boolean plotNewLocation) {
		this.googleMap = googleMap;
		this.plotNewLocation = plotNewLocation;
		locationMarkerList = new LocationMarkerList(googleMap);
		applyUISettingsToMap();
	}

	public MapManager(GoogleMap googleMap, boolean plotNewLocation, Location location) {
		this.googleMap = googleMap;
		this.plotNewLocation = plotNewLocation;
		locationMarkerList = new LocationMarkerList(googleMap,location);
		this.location = location;
		applyUISettingsToMap();
	}

	public MapManager(GoogleMap googleMap, boolean plotNewLocation, List<LocationTrack> tracks) {
		this.googleMap = googleMap;
		this.plotNewLocation = plotNewLocation;
		locationMarkerList = new LocationMarkerList(googleMap,tracks);
		applyUISettingsToMap();
		this.tracks = tracks;
	}

	private void applyUISettingsToMap() {
		this.googleMap.getUiSettings().setMapToolbarEnabled(false);
		this.googleMap.getUiSettings().setZoomControlsEnabled(false);
		this.googleMap.setOnMapClickListener(this);
		this.googleMap.setOnMarkerClickListener(this);
		this. googleMap.setOnCameraChangeListener(this);
	}

	public void setMapCenter(Location location) {
		if (!initialCameraSet) { // Keep track of this flag because only the first time the camera should be set
			zoomToLocation(location);
		}
	}
	public void setMapCenter(Location location, int zoomLevel) {
		if (!initialCameraSet) { // Keep track of this flag because only the first time the camera should be set
			zoomToLocation(location, zoomLevel);
		}
	}

	public void setOnMapLocationSelectedListener(MapListener mapListener) {
		this.mapListener = mapListener;
	}


	/**
	 * Used for map clicks and for the first centering. The new unsaved location becomes the
	 * selected entry and is reported to the listener.
	 */
	private void addLocationMarker(LatLng location) {
		if (plotNewLocation) {
			Log.d();
			BirdingLocation newBirdingLocation = new BirdingLocation();
			newBirdingLocation.latitude = location.latitude;
			newBirdingLocation.longitude = location.longitude;
			locationMarkerList.addAndSelectPersonalLocationEntry(newBirdingLocation);
			selectLocation(newBirdingLocation);
		}
	}


	@Override
	public void onMapClick(LatLng location) {
		// Example: at zoom 13.5 the click is below 14, so no pin is placed and the listener is
		// told instead. At 14 or more the pin is added.
		if (plotNewLocation) {
			if (googleMap.getCameraPosition().zoom >= ZOOM_LEVEL) {
				addLocationMarker(location);
			} else if (mapListener != null) {
				mapListener.onMapLocationNoSelectionAtZoomLevel();
			}
		}
	}

	/**
	* Update the map /w hotspots
	*
	* @param hotspotLocations All hotspots
	*/
	public void updateHotspots(List<BirdingLocation> hotspotLocations){
		locationMarkerList.updateHotspots(hotspotLocations);
	}

	/**
	 * Update the map /w personal locations
	 *
	 * @param personalLocations All personal locations
	 */
	public void updatePersonalLocations(List<BirdingLocation> personalLocations){
		locationMarkerList.updatePersonalLocations(personalLocations);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		locationMarkerList.setSelectedMarker(marker);
		LocationMarkerEntry selectedEntry = locationMarkerList.getSelectedLocationMarkerEntry();
		// Track markers have no entry, so there may be no selection
		if (selectedEntry != null) {
			selectLocation(selectedEntry.getBirdingLocation());
		}
		// Returning true consumes the click, so the map does not apply its default marker
		// behaviour.
		return true;
	}

	public interface MapListener {
		void onMapLocationSelected(BirdingLocation birdingLocation);
        void onMapViewChanged(LatLng center, float zoom);
		void onMapLocationNoSelectionAtZoomLevel();
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		if(mapListener != null)
			mapListener.onMapViewChanged(cameraPosition.target, cameraPosition.zoom);
	}

	private void zoomToLocation(Location location) {
		CameraUpdate cameraUpdate;
		LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
		// With plotting enabled, this also places and selects a pin at the centre location.
		addLocationMarker(locationLatLng);

		if (tracks != null) {
			// The line is drawn first so the bounds builder holds points before it is built for
			// the centre and zoom.
			addTrackLine(tracks);
			cameraUpdate = CameraUpdateFactory.newLatLngZoom(builder.build().getCenter(), getZoomBasedOnTrack());
			googleMap.animateCamera(cameraUpdate);
		} else {
			cameraUpdate = CameraUpdateFactory.newLatLngZoom(locationLatLng, ZOOM_LEVEL);
			googleMap.animateCamera(cameraUpdate);
		}
		// Set after the first camera move so later setMapCenter calls leave the camera alone.
		initialCameraSet = true;
	}

	private void zoomToLocation(Location location, int zoomLevel) {
		LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
		if (tracks != null) {
			// A single-point track has no spread to fit, so the requested zoom on the location is
			// used. Unlike the other overload, this one places no pin.
			if(tracks.size() > 1) {
				addTrackLine(tracks);
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(builder.build().getCenter(), getZoomBasedOnTrack());
				googleMap.animateCamera(cameraUpdate);
			} else {
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(locationLatLng, zoomLevel);
				googleMap.animateCamera(cameraUpdate);
			}
		} else {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(locationLatLng, zoomLevel);
			googleMap.animateCamera(cameraUpdate);
		}
		initialCameraSet = true;
	}

	private void selectLocation(BirdingLocation birdingLocation) {
		if (mapListener != null) {
			mapListener.onMapLocationSelected(birdingLocation);
		}
	}

	/**
	 * Draws the track as one geodesic polyline and marks its first and last points with start and
	 * end icons. It reads index 0, so the list must hold at least one point.
	 */
	private void addTrackLine(List<LocationTrack> locationTracks) {
		List<LatLng> trackPoints = new ArrayList<>();
		for(LocationTrack locationTrack : locationTracks){
			LatLng latLng;
			latLng = new LatLng(locationTrack.getLat(), locationTrack.getLon());
			trackPoints.add(latLng);
			builder.include(latLng);
		}
		googleMap.addPolyline(new PolylineOptions()
				.addAll(trackPoints)
				.width(14)
				.geodesic(true)
				.color(Color.parseColor("#4094FF")));

		googleMap.addMarker(new MarkerOptions()
				.position(trackPoints.get(0))
				.anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_icon_trackstart)));
		googleMap.addMarker(new MarkerOptions()
				.position(trackPoints.get(trackPoints.size() - 1))
				.anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_icon_trackend)));
	}

	/**
	 * Get zoom level based on the diagonal of the track bounds
	 *
	 * @return the zoom level
	 */
	private int getZoomBasedOnTrack(){
		Location loc1 = new Location("");
		loc1.setLatitude(builder.build().northeast.latitude);
		loc1.setLongitude(builder.build().northeast.longitude);

		Location loc2 = new Location("");
		loc2.setLatitude(builder.build().southwest.latitude);
		loc2.setLongitude(builder.build().southwest.longitude);

		float distanceInMeters = loc1.distanceTo(loc2);
		// Under 300 m gives 16, under 600 m gives 15, under 1500 m gives 14, under 3000 m gives
		// 13, and anything larger gives 12. A 1000 m diagonal, for example, yields 14.
		if (distanceInMeters < 300) {
			return 16;
		} else if (distanceInMeters >= 300 && distanceInMeters < 600) {
			return 15;
		} else if (distanceInMeters >= 600 && distanceInMeters < 1500) {
			return ZOOM_LEVEL;
		} else if (distanceInMeters >= 1500 && distanceInMeters < 3000) {
			return 13;
		} else if (distanceInMeters >= 3000) {
			return 12;
		}

		// Reached only when the distance is NaN, because every other value falls into one of the
		// ranges above.
		return ZOOM_LEVEL;
	}

}

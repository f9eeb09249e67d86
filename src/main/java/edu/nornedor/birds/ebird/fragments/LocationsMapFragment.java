/*
 * Hosts a Google MapView on which the user picks a birding location, names it if it is new, and
 * confirms it to one registered Listener. The MapView must receive the fragment's lifecycle calls,
 * and the map arrives asynchronously in onMapReady, where a MapManager is built; selection and
 * camera events then come back into this class through the MapListener callbacks. Values set
 * before the view or map exist, such as the map center and display type, are stored and applied
 * once the matching object is created. Map moves at zoom 11 or above are reported as new centers,
 * and lower zooms tell the listener the zoom is too low.
 */
package edu.nornedor.birds.ebird.fragments;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.SelectLocationFromMapActivity;
import edu.nornedor.birds.ebird.models.MapManager;
import edu.nornedor.birds.ebird.util.LocationUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.LocationBounds;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;
import edu.nornedor.birds.ebirdcore.models.LocationTrack$Table;

import java.util.List;
import java.util.Locale;

public class LocationsMapFragment extends Fragment
  implements OnMapsSdkInitializedCallback, OnMapReadyCallback, MapManager.MapListener {
  
  /**
   * Receives selection and camera events; only one Listener can be registered at a time.
   */
  public interface Listener {
    void onMapLocationSelected(BirdingLocation location);
    void onMapZoomTooLow();
    void onMapCenterChanged(Location location);
  }
  
  /**
   * The single registered listener, or null when none is registered.
   */
  private Listener listener;
  
  private FragmentActivity activity;
  
  private MapView mapView;
  private GoogleMap googleMap;
  private MapManager mapManager;
  /**
   * Kept so a center set before the map is ready can be applied in onMapReady.
   */
  private Location mapCenterLocation;
  
  private EditText locationNameEditText;
  private Button confirmLocationButton;
  /**
   * Set by onMapLocationSelected and handed to the listener when the confirm button is pressed.
   */
  private BirdingLocation selectedBirdingLocation;
  
  private LinearLayout mapKeyLayout;
  
  // Location Track
  private List<LocationTrack> tracks;
  
  /**
   * Defaults to ALL, so the map key is shown unless a caller sets another type.
   */
  private EBirdConstants.DisplayLocationType displayLocationType = EBirdConstants.DisplayLocationType.ALL;
  
  // Hack var for showing "Zoom to plot location" banner.
  private float previousZoomLevel = 0;
  
  /**
   * Non-null exactly while a loading snackbar from setLoading(true) is showing, which stops
   * several indefinite snackbars from stacking.
   */
  private Snackbar loadingLocationsSnackBar = null;
  
  /**
   * Can be called before the map is ready: the value is stored, and onMapReady passes it to the
   * MapManager.
   */
  public void setMapCenter(Location mapCenterLocation) {
    this.mapCenterLocation = mapCenterLocation;
    
    if(mapManager != null) {
      mapManager.setMapCenter(mapCenterLocation);
    }
  }
  
  /**
   * A second registration throws IllegalStateException, so the previous listener must be
   * unregistered first.
   */
  public void registerListener(Listener listener) {
    if(this.listener != null) {
      throw new IllegalStateException("There is already a listener registered");
    }
    
    this.listener = listener;
  }
  
  /**
   * Only the exact registered instance can be removed; with none registered this throws
   * IllegalStateException, and with a different instance it throws IllegalArgumentException.
   */
  public void unregisterListener(Listener listener) {
    if(this.listener == null) {
      throw new IllegalStateException("No listener registered");
    } else if (this.listener != listener) {
      throw new IllegalArgumentException("Attempting to unregister the wrong listener");
    }
    
    this.listener = null;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    activity = getActivity();
    // This fragment is passed as the OnMapsSdkInitializedCallback, whose handler below does
    // nothing.
    MapsInitializer.initialize(activity, MapsInitializer.Renderer.LATEST, this);
    
    View rootView = inflater.inflate(R.layout.fragment_locations_map, container, false);
    
    mapView = (MapView) rootView.findViewById(R.id.mapView);
    // MapView requires its owner to forward onCreate and the later lifecycle events handled below;
    // getMapAsync then delivers the GoogleMap to onMapReady.
    mapView.onCreate(savedInstanceState);
    mapView.getMapAsync(this);
    
    // initialize the EditText
    locationNameEditText = (EditText) rootView.findViewById(R.id.locationNameEditText);
    
    // Name editing starts disabled and is enabled only when a new, non-hotspot location is
    // selected.
    enableNameEdit(false);
    
    confirmLocationButton = (Button) rootView.findViewById(R.id.confirm_location_button);
    confirmLocationButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Presses before any selection, or while no listener is registered, do nothing.
        if(listener != null && selectedBirdingLocation != null) {
          
          // update the name of the selected birding location
          if(!selectedBirdingLocation.exists() && !selectedBirdingLocation.hotspot) {
            // Only a location that is neither saved nor a hotspot takes the typed name; saved
            // locations and hotspots keep their own.
            selectedBirdingLocation.name = locationNameEditText.getText().toString();
          }
          
          listener.onMapLocationSelected(selectedBirdingLocation);
        }
      }
    });
    // Stays disabled until onMapLocationSelected receives a location.
    confirmLocationButton.setEnabled(false);
    
    // map key
    mapKeyLayout = (LinearLayout) rootView.findViewById(R.id.mapKeyLayout);
    // Re-applies a display type that was set before the view existed, when mapKeyLayout was still
    // null.
    setDisplayLocationType(displayLocationType);
    
   
    // Set tracks if this an active submission on the map.
    if (activity instanceof SelectLocationFromMapActivity) {
      // Tracks are loaded only for a submission ID above zero; otherwise tracks stays null and the
      // map is built without them.
      if (((SelectLocationFromMapActivity) this.getActivity())
          .getSubmissionID() > 0) {
        long id = ((SelectLocationFromMapActivity) this.getActivity())
            .getSubmissionID();

        // Load the submission's tracks, ordered by time.
        this.tracks = SQLite.select().from(LocationTrack.class)
            .where(LocationTrack$Table.submissionID.eq(id))
            .orderBy(LocationTrack$Table.time, true).queryList();
      }
    }
    
    return rootView;
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // This and the following lifecycle overrides forward each event to the MapView, which relies
    // on them to run its own rendering and state handling.
    mapView.onResume();
  }
  
  @Override
  public void onPause() {
    super.onPause();
    mapView.onPause();
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    mapView.onDestroy();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    mapView.onSaveInstanceState(outState);
  }
  
  @Override
  public void onLowMemory() {
    super.onLowMemory();
    mapView.onLowMemory();
  }
  
  public void setDisplayLocationType(EBirdConstants.DisplayLocationType displayLocationType) {
    // Stored even without a view so onCreateView and onMapReady can use it later; the key is
    // visible only for ALL.
    this.displayLocationType = displayLocationType;
    
    // setup the map key
    if(mapKeyLayout != null) {
      if(displayLocationType == EBirdConstants.DisplayLocationType.ALL) {
        mapKeyLayout.setVisibility(LinearLayout.VISIBLE);
      } else {
        mapKeyLayout.setVisibility(LinearLayout.GONE);
      }
    }
  }

  @Override
  public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
    // nothing to do here
  }
  
  @Override
  public void onMapReady(GoogleMap googleMap) {
    this.googleMap = googleMap;
    
    // Tracks go to the MapManager only when the list is non-null and non-empty. The boolean
    // argument is true for ALL or NONE and false for any other type.
    if(tracks != null && tracks.isEmpty() == false) {
      mapManager = new MapManager(googleMap,
          displayLocationType == EBirdConstants.DisplayLocationType.ALL ||
              displayLocationType == EBirdConstants.DisplayLocationType.NONE, tracks);
    } else {
      mapManager = new MapManager(googleMap,
          displayLocationType == EBirdConstants.DisplayLocationType.ALL ||
          displayLocationType == EBirdConstants.DisplayLocationType.NONE);
    }

    // From here the MapManager reaches this fragment through the MapListener callbacks implemented
    // below.
    mapManager.setOnMapLocationSelectedListener(this);
    
    // Applies a center that setMapCenter stored before the map was ready.
    if(mapCenterLocation != null) {
      mapManager.setMapCenter(mapCenterLocation);
    }
  }

  /**
   * A location that is neither saved nor a hotspot gets a geocoded default name the user can edit;
   * saved locations and hotspots show their name read-only. The selection is then stored and the
   * confirm button enabled.
   */
  @Override
  public void onMapLocationSelected(BirdingLocation selectedBirdingLocation) {
    
    // default editable name
    if(!selectedBirdingLocation.exists() && !selectedBirdingLocation.hotspot) {
      locationNameEditText.setText("");
      selectedBirdingLocation.setNameWithGeoCoderAndContext(new Geocoder(activity, Locale.getDefault()), activity);
      locationNameEditText.setText(selectedBirdingLocation.name);
      enableNameEdit(true);
    } else {
      locationNameEditText.setText(selectedBirdingLocation.name);
      enableNameEdit(false);
    }
    
    this.selectedBirdingLocation = selectedBirdingLocation;
    confirmLocationButton.setEnabled(selectedBirdingLocation != null);
  }

  /**
   * Shows the same zoom hint as onMapViewChanged, and is skipped when the fragment has no view.
   */
  @Override
  public void onMapLocationNoSelectionAtZoomLevel() {
    // inform the user they should zoom in to plot a location
    if (this.getView() != null) {
      Snackbar.make(this.getView(),
          R.string.fragment_locations_map_zoom_to_plot_location, Snackbar.LENGTH_SHORT).show();
    }
  }
  
  @Override
  public void onMapViewChanged(LatLng centerLatLng, float zoomLevel) {
    
    // The provider string is just this class's simple name; only latitude and longitude are filled
    // in.
    Location centerLocation = new Location(this.getClass().getSimpleName());
    centerLocation.setLatitude(centerLatLng.latitude);
    centerLocation.setLongitude(centerLatLng.longitude);
    
    if(listener != null) {
      // Example: moving from zoom 12 to 10 shows the hint once and reports the zoom as too low; a
      // further move to 9 reports too low again without a hint, since previousZoomLevel is now
      // below 11. The first low-zoom move after start shows no hint because previousZoomLevel
      // starts at 0.
      if(zoomLevel >= 11.0F) {
        listener.onMapCenterChanged(centerLocation);
      } else {
        if(this.previousZoomLevel >= 11.0F) {
          
          // inform the user they need to zoom to see hotspots
          if (this.getView() != null) {
            Snackbar.make(this.getView(),
                R.string.fragment_locations_map_zoom_to_plot_location, Snackbar.LENGTH_SHORT).show();
          }
        }

        listener.onMapZoomTooLow();
      }
    }
    
    // Updated on every change, even with no listener, so the hint always compares against the
    // latest zoom.
    previousZoomLevel = zoomLevel;
  }
  
  /**
   * Both update methods delegate to the MapManager built in onMapReady, so they take effect only
   * once the map is ready.
   */
  public void updateHotspots(List<BirdingLocation> hotspots) {
    mapManager.updateHotspots(hotspots);
  }
  
  public void updatePersonalLocations(List<BirdingLocation> personalLocations) {
    mapManager.updatePersonalLocations(personalLocations);
  }
  
  /**
   * Disabling hides the soft keyboard for the text field before making the field unfocusable.
   */
  private void enableNameEdit(boolean enable) {
    if(enable) {
      locationNameEditText.setFocusable(true);
      locationNameEditText.setFocusableInTouchMode(true);
    } else {
      ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(locationNameEditText.getWindowToken(), 0);
      locationNameEditText.setFocusable(false);
    }
  }
  
  private LocationBounds visibleBounds() {
    
    LocationBounds locationBounds = null;
    if(googleMap != null) {
      LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
      
      Location northeast = LocationUtils.locationFromLatLng(latLngBounds.northeast);
      Location southwest = LocationUtils.locationFromLatLng(latLngBounds.southwest);

      locationBounds = new LocationBounds(northeast, southwest);
    }
    
    return locationBounds;
  }
  
  /**
   * The snackbar needs a view to attach to; with no view, a loading request shows nothing and
   * leaves the field null. Dismissing clears the field so the next loading request creates a new
   * snackbar.
   */
  public void setLoading(boolean isLoading) {
    if(isLoading) {
      if (this.loadingLocationsSnackBar == null && this.getView() != null) {
        this.loadingLocationsSnackBar = Snackbar.make(this.getView(),
            R.string.fragment_locations_list_loading_locations, Snackbar.LENGTH_INDEFINITE);
        
        this.loadingLocationsSnackBar.show();
      }
      
    } else {
      if(loadingLocationsSnackBar != null) {
        // dismiss the snack bar.
        loadingLocationsSnackBar.dismiss();
        loadingLocationsSnackBar = null;
      }
    }
  }
  
  /**
   * Index 0 selects satellite, 1 hybrid and 2 normal; any other index, or a call before the map is
   * ready, changes nothing.
   */
  public void adjustGoogleMapType(int spinnerIndex) {
		switch (spinnerIndex) {
		case 0:
			if (googleMap != null) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
			break;
		case 1:
			if (googleMap != null) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			}
			break;
		case 2:
			if (googleMap != null) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
			break;
		}
	}
  
}

/*
 * Pairs a map page and a list page in a ViewPager so the user can pick a birding location, while
 * finding the device position and loading nearby locations for both pages. The pager adapter
 * reports each page fragment through onFragmentCreated, where the list receives a shared
 * BirdingLocationsListAdapter and the map registers this class as its Listener. Once Google Play
 * services connects, location updates run until an accurate enough fix arrives, and that fix
 * becomes the map center. Each map move at sufficient zoom re-centers the list and asks the
 * LocationLoader for locations; hotspot and personal results are pushed to both pages, and a
 * confirmed map choice goes to the host activity.
 */
package edu.nornedor.birds.ebird.fragments;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.android.commons.widget.SlidingTabLayout;
import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.adapters.BirdingLocationsListAdapter;
import edu.nornedor.birds.ebird.adapters.MapOrListPagerAdapter;
import edu.nornedor.birds.ebirdcore.loaders.LocationLoader;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.User;

import java.util.List;

public class SelectLocationFromMapOrListFragment extends Fragment
  implements LocationsMapFragment.Listener,
  MapOrListPagerAdapter.MapOrListPagerAdapterInterface,
  LocationLoader.Listener,
  GoogleApiClient.ConnectionCallbacks,
  GoogleApiClient.OnConnectionFailedListener {

  /**
   * Taken in onCreateView and used for host callbacks and the pager's fragment manager.
   */
  private FragmentActivity activity;

  // Adapters
  private MapOrListPagerAdapter mapOrListPagerAdapter;

  private ViewPager viewPager;

  /**
   * One adapter instance, shared with the list page and refreshed by every load.
   */
  private BirdingLocationsListAdapter birdingLocationsListAdapter;

  /**
   * Last accepted position; kept so a map fragment created later is centered on it, and once set
   * it stops onConnected from requesting updates.
   */
  private Location location;
  /**
   * Indefinite snackbar shown while waiting for the first accurate fix.
   */
  private Snackbar determiningLocation;

  private GoogleApiClient googleApiClient;
  /**
   * High-accuracy requests with a 5000 ms interval between updates.
   */
  private LocationRequest locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(5000);

  private LocationLoader locationLoader;

  public interface SelectLocationFromMapOrListFragmentInterface {
    EBirdConstants.DisplayLocationType getDisplayLocationType();

    void onLocationSelected(BirdingLocation birdingLocation);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    activity = getActivity();
    View rootView = inflater.inflate(R.layout.fragment_select_location_from_map_or_list, container, false);

    // Create the PagerAdapter
    mapOrListPagerAdapter = new MapOrListPagerAdapter(activity.getSupportFragmentManager(), activity, this);
    mapOrListPagerAdapter.registerMapOrListPagerAdapterListener(this);

    // Set up the ViewPager with the sections adapter.
    viewPager = (ViewPager) rootView.findViewById(R.id.pager);
    viewPager.setAdapter(mapOrListPagerAdapter);
    viewPager.setCurrentItem(0);
    // The limit equals the page count, so every page fragment stays alive while the user swipes
    // instead of being destroyed and recreated.
    viewPager.setOffscreenPageLimit(mapOrListPagerAdapter.getCount());
    viewPager.addOnPageChangeListener(this.onPageChangeListener);

    SlidingTabLayout slidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
    slidingTabLayout.setDistributeEvenly(true);
    slidingTabLayout.setTitleColorStateList(getResources().getColorStateList(R.color.bpWhite));
    slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

      @Override
      public int getIndicatorColor(int position) {
        // A fully opaque white indicator is used for every tab position.
        return 0xFFffffff;
      }
    });
    slidingTabLayout.setViewPager(viewPager);

    birdingLocationsListAdapter = new BirdingLocationsListAdapter(activity);

    // ALL loads both kinds, HOTSPOTS or PERSONAL_LOCATIONS load one kind, and NONE, which is also
    // the fallback when the host lacks the interface, loads neither.
    boolean loadHotspots = (getDisplayLocationType() == EBirdConstants.DisplayLocationType.ALL
      || getDisplayLocationType() == EBirdConstants.DisplayLocationType.HOTSPOTS);
    boolean loadPersonalLocations = (getDisplayLocationType() == EBirdConstants.DisplayLocationType.ALL
      || getDisplayLocationType() == EBirdConstants.DisplayLocationType.PERSONAL_LOCATIONS);

    User currentUser = User.getCurrentUser(activity);

    locationLoader = new LocationLoader(getLoaderManager(), activity, currentUser, loadHotspots, loadPersonalLocations);
    locationLoader.registerListener(this);

    googleApiClient = new GoogleApiClient.Builder(activity)
      .addConnectionCallbacks(this)
      .addOnConnectionFailedListener(this)
      .addApi(LocationServices.API)
      .build();
    // The outcome arrives in onConnected, onConnectionSuspended or onConnectionFailed; only
    // onConnected acts on it.
    googleApiClient.connect();

    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Undoes the registrations made in onCreateView so the pager adapter and ViewPager stop
    // calling back into this fragment.
    mapOrListPagerAdapter.unregisterMapOrListPagerAdapterListener(this);
    viewPager.removeOnPageChangeListener(this.onPageChangeListener);

    // Disconnecting the client also ends any location updates still requested through it.
    googleApiClient.disconnect();
  }

  /**
   * Stores the position for map fragments created later and re-centers the current map fragment
   * when there is one.
   */
  public void setLocation(Location location) {
    this.location = location;

    if (mapOrListPagerAdapter.getLocationsMapFragment() != null) {
      mapOrListPagerAdapter.getLocationsMapFragment().setMapCenter(location);
    }
  }

  /**
   * Map confirmations reach the host only if it implements the interface; otherwise they are
   * dropped.
   */
  @Override
  public void onMapLocationSelected(BirdingLocation birdingLocation) {

    // inform the activity
    if (activity instanceof SelectLocationFromMapOrListFragmentInterface) {
      ((SelectLocationFromMapOrListFragmentInterface) activity).onLocationSelected(birdingLocation);
    }
  }

  @Override
  public void onMapCenterChanged(Location location) {
    // The list is re-centered on every reported move before the new load starts.
    birdingLocationsListAdapter.setLocation(location);

    LocationsMapFragment locationsMapFragment = mapOrListPagerAdapter.getLocationsMapFragment();

    // The loading snackbar appears only when the pager is not on page 0 and the display type loads
    // at least one kind of location.
    if (locationsMapFragment != null && viewPager.getCurrentItem() != 0 && getDisplayLocationType() != EBirdConstants.DisplayLocationType.NONE) {
      locationsMapFragment.setLoading(true);
    }

    locationLoader.loadLocations(location);
  }

  @Override
  public void onMapZoomTooLow() {
    // we don't need loaders running for an area in which we do not have no way to plot locations
    locationLoader.resetLoader();
  }

  /**
   * Asked of the host each time rather than cached, so it follows the host's current answer.
   */
  public EBirdConstants.DisplayLocationType getDisplayLocationType() {
    if (activity instanceof SelectLocationFromMapOrListFragmentInterface) {
      return ((SelectLocationFromMapOrListFragmentInterface) activity).getDisplayLocationType();
    } else {
      return EBirdConstants.DisplayLocationType.NONE;
    }
  }

  // OnPageChangeListener
  private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

    @Override
    public void onPageScrollStateChanged(int state) {
      // nothing to do here
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      // nothing to do here
    }

    @Override
    public void onPageSelected(int position) {
      // Any page change hides the keyboard, which the map page's name field may have opened.
      Utilities.hideKeyboard(activity);
    }
  };

  /**
   * Called by the pager adapter as it creates each page fragment; state gathered earlier, namely
   * the list adapter, display type and any known position, reaches the new page here.
   */
  @Override
  public void onFragmentCreated(Fragment fragment) {
    if (fragment instanceof LocationsListFragment) {

      ((LocationsListFragment) fragment).setBirdingLocationsListAdapter(birdingLocationsListAdapter);
    } else if (fragment instanceof LocationsMapFragment) {
      LocationsMapFragment locationsMapFragment = (LocationsMapFragment) fragment;
      // registerListener throws if a listener is already set, so each map fragment instance must
      // be reported here only once.
      locationsMapFragment.registerListener(this);
      locationsMapFragment.setDisplayLocationType(getDisplayLocationType());

      if (location != null) {
        locationsMapFragment.setMapCenter(location);
      }
    }
  }

  /**
   * Personal and hotspot results arrive separately; the map's loading snackbar is cleared only
   * once the loader reports no loads still running, and the list's loading state follows the same
   * flag.
   */
  @Override
  public void personalLocationsLoaded(List<BirdingLocation> personalLocations) {

    LocationsMapFragment locationsMapFragment = mapOrListPagerAdapter.getLocationsMapFragment();

    if (locationsMapFragment != null) {
      locationsMapFragment.updatePersonalLocations(personalLocations);

      // if there are no more loaders running
      if (locationLoader.isLoading() == false) {
        locationsMapFragment.setLoading(false);
      }
    }

    birdingLocationsListAdapter.setPersonalLocationList(personalLocations);
    mapOrListPagerAdapter.getLocationsListFragment().setLoading(locationLoader.isLoading());
  }

  /**
   * Mirrors personalLocationsLoaded, but for hotspots.
   */
  @Override
  public void hotspotsLoaded(List<BirdingLocation> hotspots) {

    LocationsMapFragment locationsMapFragment = mapOrListPagerAdapter.getLocationsMapFragment();

    if (locationsMapFragment != null) {
      locationsMapFragment.updateHotspots(hotspots);

      // if there are no more loaders running
      if (locationLoader.isLoading() == false) {
        locationsMapFragment.setLoading(false);
      }
    }

    birdingLocationsListAdapter.setHotspotLocationList(hotspots);
    mapOrListPagerAdapter.getLocationsListFragment().setLoading(locationLoader.isLoading());
  }

  @Override
  public void loadFailed() {
    // no error handling needed at this time
  }

  @Override
  public void onConnected(Bundle bundle) {
    // Updates are requested only while no position is known; a reconnect after a position is set
    // skips them.
    if(location == null) {
      // request location updates from FusedLocationProvider

      LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
          // only accept fixes more accurate than 30 meters
          if(location.getAccuracy() < EBirdConstants.REQUIRED_GPS_ACCURACY_IN_METERS) {
            // The snackbar exists only if a view was present when requesting began.
            if(determiningLocation != null) {
              determiningLocation.dismiss();
            }
            // Centers the map on this fix and keeps it for map fragments created later.
            setLocation(location);

            // stop requesting automatic updates from FusedLocationProvider
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
          }
        }
      });

      // Shown after the request starts, and only when the fragment has a view.
      if (this.getView() != null) {
        determiningLocation = Snackbar.make(this.getView(),
            R.string.determining_position, Snackbar.LENGTH_INDEFINITE);
        determiningLocation.show();
      }
    }
  }

  @Override
  public void onConnectionSuspended(int cause) {
    // nothing to do here
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    // nothing to do here
  }

}

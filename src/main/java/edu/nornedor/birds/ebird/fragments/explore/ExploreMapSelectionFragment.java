/*
 * Lets the user pick a point on a Google map inside a dialog and confirm it as the explore
 * location of the hosting ExploreActivityV2. The map opens centred on the activity's location.
 * Each tap moves the single marker, stores the point in newLocation and reverse-geocodes it into
 * the address field; the place search only moves the camera. Confirming hands newLocation to the
 * activity, then downloads the region for that point, saves it to preferences, writes region name,
 * code and label onto the activity and closes this dialog and the location selection fragment. The
 * MapView must receive each lifecycle call forwarded from the fragment, and the map listeners
 * exist only once onMapReady has run.
 */
package edu.nornedor.birds.ebird.fragments.explore;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.StringUtils;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.explore.ExploreActivityV2;
import edu.nornedor.birds.ebird.myebird.Geocode;
import edu.nornedor.birds.ebird.operations.GenericDownload;
import edu.nornedor.birds.ebird.util.ExploreUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import needle.Needle;
import needle.UiRelatedTask;

/**
 * Acts as its own callback twice: the map reports to onMapReady, and the SDK renderer choice
 * reports to the empty onMapsSdkInitialized.
 */
public class ExploreMapSelectionFragment extends DialogFragment implements OnMapsSdkInitializedCallback, OnMapReadyCallback {
    public static final String TAG = "ExploreMapSelectionFragment";
    /**
     * The MapView's own state is nested under this key inside the fragment's saved state; it is
     * read in onViewCreated and written in onSaveInstanceState.
     */
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";



    private GoogleMap gmap;
    /**
     * aLoc is the activity location captured when the view is created and is the target of the
     * initial centring and the recentre button; newLocation starts equal to it, is replaced by
     * every map tap, and is what confirm sends.
     */
    private Location aLoc, newLocation;
    private Geocode geocodeObject = null;
    /**
     * Written by the background geocode task and read afterwards on the UI thread, so every lookup
     * shares this one list.
     */
    private List<Address> addresses = null;

    private MapView mapView;
    private TextView addressfield,confirmButton;
    private ImageView closeBackArrow, fab;
    private FragmentActivity activity;
    /**
     * Copied from the arguments and passed to the activity's newInRegion when a region arrives.
     */
    boolean inRegion;
    private ObjectMapper objectMapper;

    private AutocompleteSupportFragment locationAutocompleteFragment;


    /**
     * Both values travel in the arguments bundle; inRegion is read back in onViewCreated and falls
     * back to false when absent.
     */
    public static ExploreMapSelectionFragment newInstance(String title, boolean inRegion) {
        ExploreMapSelectionFragment fragment = new ExploreMapSelectionFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean("inRegion", inRegion);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_explore_map, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // edge to edge handling for nav bar
        LinearLayout searchBar = view.findViewById(R.id.searchBar);
        LinearLayout lastLocationnBtn = view.findViewById(R.id.useLocationContainer);
        EdgeToEdgeUtil.insetEdges(searchBar, true, false);
        EdgeToEdgeUtil.padViewBottom(lastLocationnBtn);

        activity = getActivity();
        // Requests the latest renderer; the result comes back to onMapsSdkInitialized on this
        // fragment.
        MapsInitializer.initialize(activity, MapsInitializer.Renderer.LATEST, this);

        Places.initialize(getActivity(), "YOUR_PLACES_API_KEY");
        // requireActivity throws when the fragment is detached, and the cast throws unless the
        // host is an ExploreActivityV2.
        aLoc = ((ExploreActivityV2) Objects.requireNonNull(requireActivity())).getActivityLocation();
        // Until the user taps, confirming sends the activity's own location.
        newLocation = aLoc;
        inRegion = false;
        if (getArguments() != null) {
            inRegion = getArguments().getBoolean("inRegion", false);
        }


        // On first creation there is no saved state, so the MapView is created from a null bundle.
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
        }
        mapView = view.findViewById(R.id.mapView);
        // mapView.onCreate has to run before getMapAsync and before the lifecycle calls forwarded
        // further down.
        mapView.onCreate(mapViewBundle);
        // onMapReady runs later and asynchronously, so gmap is still null for the rest of this
        // method.
        mapView.getMapAsync(this);

        closeBackArrow = view.findViewById(R.id.exploreBackArror);
        closeBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });


        // The search widget is declared in the layout, so it is found through the child fragment
        // manager rather than added here.
        locationAutocompleteFragment = (AutocompleteSupportFragment)

                getChildFragmentManager().findFragmentById(R.id.explore_map_autocomplete_fragment);

        // Only ID, display name and location are requested, and the selection listener reads only
        // the location.
        locationAutocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.DISPLAY_NAME, Place.Field.LOCATION));
        locationAutocompleteFragment.setHint(activity.getString(R.string.city_zip_place));
        // Hides the first child of the search widget's view; the casts assume the root is a
        // LinearLayout and that child is an ImageView.
        LinearLayout linearLayout = (LinearLayout) locationAutocompleteFragment.getView();
        ((ImageView)(linearLayout.getChildAt(0))).setVisibility(View.GONE);
        locationAutocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {

                // Jumps to the place, then animates to zoom 10; the marker and newLocation stay
                // where they were.
                gmap.moveCamera(CameraUpdateFactory.newLatLng(place.getLocation()));
                gmap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(place.getLocation(), 10));

            }

            @Override
            public void onError(Status status) {
                // Search errors are only logged and the map is left as it is.
                Log.d(status.getStatusMessage());
            }
        });


        fab = (ImageView) view.findViewById(R.id.fab_explore_map_recenter);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Recentres on the activity's original location and keeps the current zoom. This
                // does not change newLocation, so confirming still uses the last tapped point.
                // Without a location yet there is nothing to recentre on.
                if (aLoc == null) return;
                LatLng point = new LatLng(aLoc.getLatitude(), aLoc.getLongitude());
                gmap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(point, gmap.getCameraPosition().zoom));
                // Clearing first leaves exactly one marker on the map.
                gmap.clear();
                gmap.addMarker(new MarkerOptions()
                        .position(point)
                        .icon(Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_fill_black)));
                // This local shadows the field but carries the same coordinates, so the address
                // field switches to the original location's address.
                Location aLoc = (setLocation(point.latitude,point.longitude));
                doGeocodeStuff(aLoc);

            }
        });
        addressfield = (TextView) view.findViewById(R.id.explore_map_address_field);

        confirmButton = (TextView) view.findViewById(R.id.confirm_location_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // newLocation is null only when the activity had no location and no tap has
                // happened yet.
                if(newLocation != null) {

                    ((ExploreActivityV2) getActivity()).setPreferredLoc(newLocation);
                    getRegion(newLocation);

                }
            }
        });

    }
        /**
         * Dismisses the dialog when there is one, then pops the top entry of the activity's back
         * stack in either case.
         */
        private void closeDialog(){
            if (getDialog() != null)
                getDialog().dismiss();
            activity.getSupportFragmentManager().popBackStack();
        }


    /**
     * Builds a Location that holds only latitude and longitude under a fixed provider name, with
     * no time or accuracy.
     */
    private Location setLocation(double latitude, double longitude){
        Location aLoc = new Location("test");
        aLoc.setLatitude(latitude);
        aLoc.setLongitude(longitude);
        return aLoc;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        gmap = googleMap;
        gmap.getUiSettings().setMyLocationButtonEnabled(false);
        // A null aLoc throws NullPointerException at the first line, and setMyLocationEnabled
        // throws SecurityException without location permission; both are caught. In the second
        // case the initial geocode is skipped and the address field stays empty.
        try {
            {
                LatLng point = new LatLng(aLoc.getLatitude(), aLoc.getLongitude());
                // The initial view uses zoom 12, closer than the search's 10.
                gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 12));
                gmap.addMarker(new MarkerOptions()
                        .position(point)
                        .icon(Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_fill_black)));
                gmap.setMyLocationEnabled(true);
                Location aLoc = (setLocation(point.latitude, point.longitude));
                doGeocodeStuff(aLoc);
            }
        }
        catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        catch (SecurityException secEx) {
            secEx.printStackTrace();

        }

        // Registered outside the try, so taps work even when the initial centring failed.
        gmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {

                gmap.clear();

                Location aLoc = (setLocation(point.latitude,point.longitude));
                // Pans without changing the zoom.
                gmap.animateCamera(CameraUpdateFactory.newLatLng(point));

                gmap.addMarker(new MarkerOptions()
                        .position(point)
                        .icon(Utils.bitmapDescriptorFromVector(activity, R.drawable.ic_marker_fill_black)));

                doGeocodeStuff(aLoc);
                // The lookup runs on a background thread, so setting newLocation after starting it
                // does not change what it resolves.
                newLocation = aLoc;


            }
        });

    }


    /**
     * Reuses the nested bundle if one exists, otherwise attaches a new one before the MapView
     * writes into it, so onViewCreated finds it under the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle);
        }
        mapView.onSaveInstanceState(mapViewBundle);
    }

    @Override
    public void onResume() {
        super.onResume();

        // MapView does not follow the fragment lifecycle on its own; each callback here passes the
        // matching call on to it.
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
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Looks up the search widget by id in the activity's fragment manager and removes it when
     * found; activity is null if the view was never created.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        FragmentActivity activity = this.activity;
        if (activity != null) {
            Fragment autocompleteFragment = activity.getSupportFragmentManager()
                    .findFragmentById(R.id.explore_map_autocomplete_fragment);
            if (autocompleteFragment != null) {
                getFragmentManager().beginTransaction().remove(autocompleteFragment).commit();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Same removal as in onDismiss, through the activity field set in onViewCreated.
        Fragment autocompleteFragment = activity.getSupportFragmentManager()
                .findFragmentById(R.id.explore_map_autocomplete_fragment);
        if (autocompleteFragment != null) {
            getFragmentManager().beginTransaction().remove(autocompleteFragment).commit();
        }
    }

/**
 * Builds the path "ref/geocode/<lat>/<lng>" with ten decimals in Locale.US, so the separator is
 * always a dot: latitude 42.5 and longitude -76.25 give ref/geocode/42.5000000000/-76.2500000000.
 * The Calendar is read at call time and its year goes into the options text.
 */
private void getRegion(Location aLoc) {
    Calendar today = Calendar.getInstance();
        GenericDownload myDownload = new GenericDownload(activity,
        "ref/geocode/" + String.format(Locale.US, "%.10f", aLoc.getLatitude()) + "/" + String.format(Locale.US, "%.10f", aLoc.getLongitude()));


        myDownload.grabStringData(new GenericDownload.VolleyCallback() {
                @Override
                public void onSuccess(String result) {
                    // The dialog may be gone by the time the region arrives.
                    if (getActivity() == null) return;
                    try {
                        // Unknown JSON properties are ignored, so extra fields in the response do
                        // not fail parsing; malformed JSON raises IOException, which is only
                        // printed and leaves the dialog open.
                        objectMapper = new ObjectMapper();
                        objectMapper.setConfig(objectMapper.getDeserializationConfig().without(
                                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
                        geocodeObject = objectMapper.readValue(result, Geocode.class);

                        String targetTimePeriod = ((ExploreActivityV2) getActivity()).targetTimePeriod;
                        // Finest-resolution name and country code joined with a comma, e.g. a name
                        // of Springfield and code US give "Springfield, US".
                        String locationLabel = String.format("%s, %s", geocodeObject.getFinestResolutionName(), geocodeObject.getCountryCode());
                        SharedPreferences.Editor loginPrefEditor = Utilities.getPrefs(activity).edit();
                        loginPrefEditor.putString("edu.nornedor.birds.explore_region_geocode_string", geocodeObject.toString());
                        // apply writes to disk in the background but updates the in-memory
                        // preferences at once.
                        loginPrefEditor.apply();
                        // The stored position defaults to -1 when none has been saved.
                        int currentGeocodePosition = Utilities.getPrefs(activity).getInt("edu.nornedor.birds.explore_region_geocode_position", -1);
                        String[] tempArray = ExploreUtils.parseCachedRegionGeocode(activity);
                        // The same call with the last flag true yields the name and with false
                        // yields the code.
                        String targetName = ExploreUtils.getTargetNameOrCode(activity, geocodeObject, tempArray, currentGeocodePosition, true);
                        String targetCode = ExploreUtils.getTargetNameOrCode(activity, geocodeObject, tempArray, currentGeocodePosition, false);
                        ((ExploreActivityV2) getActivity()).updateTargetsOptionText(today.get(Calendar.YEAR), targetName, StringUtils.capitalize(targetTimePeriod));
                        ((ExploreActivityV2) getActivity()).updateDrawerLocationLabel(locationLabel);

                        ExploreLocationSelectionFragment exploreLocationSelectionFragment = (ExploreLocationSelectionFragment)  activity.getSupportFragmentManager()
                                .findFragmentByTag("ExploreLocationSelectionFragment");

                        ((ExploreActivityV2) getActivity()).inRegionCode = geocodeObject.getFinestResolutionCode();
                        ((ExploreActivityV2) getActivity()).resetCustomSubTitleRegion(locationLabel);
                        ((ExploreActivityV2) getActivity()).newInRegion = inRegion;
                        ((ExploreActivityV2) getActivity()).targetRegionName = targetName;
                        ((ExploreActivityV2) getActivity()).targetRegionCode = targetCode;
                        ((ExploreActivityV2) getActivity()).autoUpdateTargets();

                        // Closes the location selection fragment and then this one; each
                        // closeDialog pops one back stack entry.
                        exploreLocationSelectionFragment.closeDialog();
                        closeDialog();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            },
                false);


    }

    /**
     * Reverse-geocodes the point on a background thread, one lookup after another, and shows the
     * first address line in the address field. If the lookup fails or finds nothing, the field
     * keeps its earlier text, and addresses keeps its last value unless the new lookup returned.
     */
    private void doGeocodeStuff(final Location aLoc)
        {
            // The address text follows the device's default locale.
            final Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
            // Serial execution runs lookups one at a time in submission order, so after quick taps
            // the last tap's address is the one shown last.
            Needle.onBackgroundThread().serially().execute(new UiRelatedTask<String>() {
            @Override protected String doWork() {
            // An empty message means the lookup did not throw; the UI step tests exactly that.
            String errorMessage = "";
            try {
          // At most one result is requested, and only the first is read.
          addresses = geocoder.getFromLocation(
                        aLoc.getLatitude(),
                        aLoc.getLongitude(),
                        // Get just a single address.
                        1);
            } catch (IOException ioException) {
                // Catch network or other I/O problems.
                errorMessage = activity.getString(R.string.oops);
                Log.d(errorMessage, ioException);
            } catch (IllegalArgumentException illegalArgumentException) {
                // Catch invalid latitude or longitude values.
                errorMessage = activity.getString(R.string.oops);
                Log.e(errorMessage + ". " +
                        "Latitude = " + aLoc.getLatitude() +
                        ", Longitude = " + aLoc.getLongitude(), illegalArgumentException);
            }
            return errorMessage;
            }

            @Override protected void thenDoUiRelatedWork(String errorMessage) {
            // A null or empty list with no error means the lookup succeeded but found nothing, so
            // the no-address text is shown; after an error the field is left untouched.
            if (addresses == null || addresses.size() == 0) {
                if ( errorMessage.isEmpty() ) {
                    errorMessage = activity.getString(R.string.no_address_found);
                    Log.e(errorMessage);
                    addressfield.setText(errorMessage);
                }
            } else {
                Address address = addresses.get(0);
                // Shows only the first address line.
                addressfield.setText(address.getAddressLine(0));

            }
            }
            });
        }

    /**
     * Nothing depends on which renderer was chosen.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
    }


}

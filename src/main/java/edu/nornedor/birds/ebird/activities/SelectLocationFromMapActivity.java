/*
 * Lets the user pick a birding location from a map. The map is centred either on an offline
 * submission's stored coordinates or on a GPS fix accurate to within 30 meters. Each time the map
 * centre moves, LocationLoader fetches nearby hotspots and/or personal locations, depending on the
 * intent's display type, and its callbacks push them into LocationsMapFragment. A pick is either
 * forwarded to LocationNameAndDateSelectionActivity or, when an offline submission id was
 * supplied, used to download that location's checklist behind a progress dialog. A finished
 * download attaches the checklist, rebinds and saves the offline submission, opens it in
 * SubmissionActivity and closes the partial-submission screens.
 */
package edu.nornedor.birds.ebird.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.loader.content.Loader;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.LocationsMapFragment;
import edu.nornedor.birds.ebirdcore.loaders.ChecklistNetworkLoader;
import edu.nornedor.birds.ebirdcore.loaders.LocationLoader;
import edu.nornedor.birds.ebirdcore.loaders.NetworkLoader;
import edu.nornedor.birds.ebirdcore.loaders.NetworkLoaderCallbacks;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.models.User;

import java.util.List;

/**
 * An Activity that displays a map centered on the location from which the user wants to find a
 * birding location, and shows birding location options close to that centered location.
 */
public class SelectLocationFromMapActivity extends BaseActivity implements LocationsMapFragment.Listener, LocationLoader.Listener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, NetworkLoaderCallbacks<Checklist> {

    /**
     * These values are copied from the intent in onCreate. They are forwarded only on the
     * non-offline path, and only when existingSubmission is true.
     */
    public boolean editMode = false;
    private boolean existingSubmission;
    private long sub_id;
    /**
     * The LocationsMapFragment shown in the UI.
     */
    private LocationsMapFragment locationsMapFragment;

    /**
     * The manager managing data loaders.
     */
    private LocationLoader locationLoader;

    /**
     * The Client used for getting location updates.
     */
    private GoogleApiClient googleApiClient;

    /**
     * The Configuration object for making a location request.
     */
    private LocationRequest locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(5000); // 5 seconds

    /**
     * An indeterminate ProgressDialog shown while the checklist is downloading.
     */
    private ProgressDialog progressDialog;

    /**
     * The Snackbar that tells the user that the current position is being determined.
     */
    private Snackbar determiningLocation;

    /**
     * Loaded by the id in the intent. When it is non-null, a map selection downloads a checklist
     * instead of opening the name-and-date screen.
     */
    private Submission offlineSubmission;

    /**
     * An Integer identifying the Loader doing the work of getting a checklist.
     */
    private static final int CHECKLIST_LOADER_ID = 0;

    /**
     * The LocationListener responding to location updates. It waits until a retrieved location
     * is accurate to within 30 meters, then sets the center of the Google Map in the
     * UI to this location, then removes the location updates, finally considering the device's
     * current position to have been found.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // The comparison is strict. A fix reporting 30.0 m or 45 m is ignored and updates keep
            // arriving every 5 seconds. A 12 m fix centres the map, stops the updates and
            // dismisses the snackbar.
            if (location.getAccuracy() < EBirdConstants.REQUIRED_GPS_ACCURACY_IN_METERS) {
                locationsMapFragment.setMapCenter(location);
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                if (determiningLocation != null) {
                    determiningLocation.dismiss();
                }
            }
        }

    };

    /**
     * The BirdingLocation the user has selected.
     */
    private BirdingLocation selectedLocation;

    /**
     * The fast-forward flag from the intent. It is passed unchanged to SubmissionActivity.
     */
    private boolean inChecklistFilterAddition = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both flags start false, so a NONE display type loads neither kind. ALL sets both flags,
        // and HOTSPOTS or PERSONAL_LOCATIONS sets only the matching one.
        boolean includeHotspots = false;
        boolean includePersonalLocations = false;

        if (getDisplayLocationType() == EBirdConstants.DisplayLocationType.ALL || getDisplayLocationType() == EBirdConstants.DisplayLocationType.HOTSPOTS) {
            includeHotspots = true;
        }
        if (getDisplayLocationType() == EBirdConstants.DisplayLocationType.ALL || getDisplayLocationType() == EBirdConstants.DisplayLocationType.PERSONAL_LOCATIONS) {
            includePersonalLocations = true;
        }
        User user = User.getCurrentUser(this);
        // locationLoader must exist before the fragment's listener is registered and the map is
        // centred, because onMapCenterChanged calls it.
        locationLoader = new LocationLoader(getSupportLoaderManager(), this, user, includeHotspots, includePersonalLocations);
        locationLoader.registerListener(this);

        setContentView(R.layout.activity_select_location_from_map);

        locationsMapFragment = (LocationsMapFragment) getSupportFragmentManager().findFragmentById(R.id.locations_map_fragment);
        locationsMapFragment.registerListener(this);
        locationsMapFragment.setDisplayLocationType(getDisplayLocationType());


        if (getIntent().hasExtra("EXISTING_SUB")) {
            existingSubmission = getIntent().getBooleanExtra("EXISTING_SUB", false);
            sub_id = getIntent().getLongExtra("SUB_ID", 0);
            editMode = getIntent().getBooleanExtra("EDIT_MODE", false);
        }
        BirdingLocation initialLocation = null;
        // With an offline submission id, the submission's stored location becomes the candidate
        // map centre and the fast-forward flag is kept.
        if (getIntent().hasExtra("edu.nornedor.birds.ebird.intent.extra.offline.submission.id")) {
            long id = getIntent().getLongExtra("edu.nornedor.birds.ebird.intent.extra.offline.submission.id", 0);
            offlineSubmission = SQLite.select().from(Submission.class).where(Submission$Table._ID.eq(id)).querySingle();
            initialLocation = offlineSubmission.getLocation();
            inChecklistFilterAddition = getIntent().getBooleanExtra("edu.nornedor.birds.ebird.intent.offline.submission.fast.forward", false);
        }
        // A GPS fix is requested only when there is no stored location or it lacks coordinates.
        // Otherwise the map is centred directly and googleApiClient stays null.
        if (initialLocation == null || initialLocation.isMissingCoordinates()) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            googleApiClient.connect();
        } else {
            locationsMapFragment.setMapCenter(initialLocation.getLocation());
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.select_location);
        }

        //Finish this activity when a finish broadcast is received.
        setUpFinishBroadcastReceiver();

    }


    @Override
    protected void onDestroy() {
        LocationsMapFragment locationsMapFragment = (LocationsMapFragment) getSupportFragmentManager().findFragmentById(R.id.locations_map_fragment);
        locationsMapFragment.unregisterListener(this);
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
            }
            googleApiClient.disconnect();
        }
        super.onDestroy();
        locationLoader.unregisterListener(this);
    }

    @Override
    public void onMapLocationSelected(BirdingLocation location) {
        // Stored before any loader restarts, because onCreateLoader reads this field to build the
        // ChecklistNetworkLoader and onLoadFinished updates it.
        this.selectedLocation = location;
        // A null selection is recorded but starts nothing.
        if (location != null) {
            if (offlineSubmission == null) {
                Intent i = new Intent(this, LocationNameAndDateSelectionActivity.class);
                i.putExtra("edu.nornedor.birds.ebird.intent.extra.birding_location", selectedLocation.toBundle());
                if(existingSubmission){
                    i.putExtra("EXISTING_SUB",existingSubmission);
                    i.putExtra("SUB_ID", sub_id);
                    i.putExtra ("EDIT_MODE",editMode);
                }
                startActivity(i);
            } else {
                progressDialog = DialogUtils.makeIndeterminateProgressDialog(
                        this, getString(R.string.dialog_downloading_checklist_title),
                        getString(R.string.dialog_downloading_checklist_message)
                );
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.show();
                    }
                });
                // Any earlier checklist loader is detached from this error listener and destroyed.
                // Then restartLoader builds a new ChecklistNetworkLoader for the current
                // selectedLocation instead of reusing one bound to an earlier pick.
                if (getSupportLoaderManager().getLoader(CHECKLIST_LOADER_ID) != null) {
                    Loader<Checklist> checklistLoader = getSupportLoaderManager().getLoader(CHECKLIST_LOADER_ID);
                    if (checklistLoader instanceof ChecklistNetworkLoader) {
                        ((ChecklistNetworkLoader) checklistLoader).unregisterErrorListener(this);
                    }
                }
                getSupportLoaderManager().destroyLoader(CHECKLIST_LOADER_ID);
                getSupportLoaderManager().restartLoader(CHECKLIST_LOADER_ID, null, this);
            }
        }
    }

    @Override
    public void onMapCenterChanged(Location location) {
        // The loading indicator is shown only when some location type is displayed, but the loader
        // is asked to load for every centre change.
        LocationsMapFragment locationsMapFragment = (LocationsMapFragment) getSupportFragmentManager().findFragmentById(R.id.locations_map_fragment);
        if (locationsMapFragment != null && getDisplayLocationType() != EBirdConstants.DisplayLocationType.NONE) {
            locationsMapFragment.setLoading(true);
        }
        locationLoader.loadLocations(location);
    }

    @Override
    public void onMapZoomTooLow() {
        // When the map is zoomed out too far, the loader is reset instead of fetching for the new
        // area.
        locationLoader.resetLoader();
    }

    @Override
    public void loadFailed() {
        //Nothing is done when loading the locations fails.
    }

    /**
     * Reads the intent on every call and falls back to ALL when the extra is absent. Both onCreate
     * and onMapCenterChanged depend on it.
     */
    public EBirdConstants.DisplayLocationType getDisplayLocationType() {
        EBirdConstants.DisplayLocationType typeToShow = EBirdConstants.DisplayLocationType.ALL;
        if (getIntent().hasExtra("edu.nornedor.birds.ebird.intent.extra.display_location_type")) {
            typeToShow = (EBirdConstants.DisplayLocationType) getIntent().getSerializableExtra("edu.nornedor.birds.ebird.intent.extra.display_location_type");
        }
        return typeToShow;
    }

    @Override
    public void personalLocationsLoaded(List<BirdingLocation> personalLocations) {
        // The fragment is looked up again because this callback may arrive when it is no longer
        // attached.
        LocationsMapFragment locationsMapFragment = (LocationsMapFragment) getSupportFragmentManager().findFragmentById(R.id.locations_map_fragment);
        if (locationsMapFragment != null) {
            locationsMapFragment.updatePersonalLocations(personalLocations);
            // The indicator stays visible while locationLoader still reports loading, so the first
            // of two requested result sets does not hide it.
            if (!locationLoader.isLoading()) {
                locationsMapFragment.setLoading(false);
            }
        }
    }

    @Override
    public void hotspotsLoaded(List<BirdingLocation> hotspots) {
        LocationsMapFragment locationsMapFragment = (LocationsMapFragment) getSupportFragmentManager().findFragmentById(R.id.locations_map_fragment);
        if (locationsMapFragment != null) {
            locationsMapFragment.updateHotspots(hotspots);
            // Same rule as for personal locations: the indicator is cleared only once
            // locationLoader reports it is not loading.
            if (!locationLoader.isLoading()) {
                locationsMapFragment.setLoading(false);
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Starts the 5-second high-accuracy updates handled by locationListener. The indefinite
        // snackbar stays up until that listener accepts a fix.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
        View view = getWindow().getDecorView().findViewById(android.R.id.content);
        determiningLocation = Snackbar.make(view, R.string.determining_position, Snackbar.LENGTH_INDEFINITE);
        determiningLocation.show();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public Loader<Checklist> onCreateLoader(int loaderId, Bundle args) {
        Loader<Checklist> loader = null;
        // The error listener is registered so a failed download reaches onLoadFailed. Any other id
        // yields null.
        if (loaderId == CHECKLIST_LOADER_ID) {
            Log.d("Calling new CheckListLoader");
            ChecklistNetworkLoader checkListLoader = new ChecklistNetworkLoader(selectedLocation, this);
            checkListLoader.registerErrorListener(this);
            loader = checkListLoader;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Checklist> loader, Checklist checklist) {
        // The downloaded checklist and the current user are attached to the chosen location, and
        // it is saved before the submission references it.
        selectedLocation.setChecklist(checklist);
        selectedLocation.setUser(User.getCurrentUser(this));
        selectedLocation.save();
        // If the chosen location's _ID differs from the submission's, birds outside the new
        // checklist are checked first and then the location is swapped. A matching id only
        // refreshes the saved checklist.
        if (offlineSubmission.getLocation() == null || offlineSubmission.getLocation()._ID != selectedLocation._ID) {
            Log.d("Replacing birding location with selected");
            offlineSubmission.checkForNonChecklistBirds(checklist.getChecklistID());
            offlineSubmission.setLocation(selectedLocation);
        } else {
            Log.d("Updating birding location");
        }
        // The submission is marked no longer offline and saved before SubmissionActivity is
        // started with its _ID.
        offlineSubmission.offline = false;
        offlineSubmission.save();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });

        //Open the submission with the downloaded checklist.
        Intent intent = new Intent(this, SubmissionActivity.class);
        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", offlineSubmission._ID);
        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.location_name", selectedLocation.name);
        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.new", true);
        intent.putExtra("edu.nornedor.birds.ebird.intent.offline.rapid.checklist", false);
        if (offlineSubmission != null) {
            intent.putExtra("edu.nornedor.birds.ebird.intent.offline.submission.fast.forward", inChecklistFilterAddition);
        }
        startActivity(intent);

        // This screen finishes, and the broadcast closes the other partial-submission activities
        // that registered for it.
        finish();

        //Call to finish any partial submission activities.
        sendFinishBroadcast();
    }

    @Override
    public void onLoaderReset(Loader<Checklist> loader) {
        // Any in-progress dialog is dismissed when the checklist loader is reset.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onLoadFailed(NetworkLoader<Checklist> loader, Exception error) {
        // On failure the dialog is dismissed and an alert is shown, leaving the user on the map to
        // pick again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
        DialogUtils.alert(this, R.string.dialog_downloading_checklist_error_title, R.string.dialog_downloading_checklist_error_message);
    }

    /**
     * Returns 0 when the intent has no offline submission id.
     */
    public long getSubmissionID() {
        return getIntent().getLongExtra("edu.nornedor.birds.ebird.intent.extra.offline.submission.id", 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tracks_submitted_route, menu);
        // The menu resource is shared. This item is kept but given an empty title here.
        MenuItem menuItem = menu.findItem(R.id.track_meta_data);
        menuItem.setTitle("");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Always returns true, so unhandled item ids are also reported as consumed. Home simply
        // finishes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            // Each map-type item passes its own fixed mode code to the fragment.
            case R.id.hybrid:
                locationsMapFragment.adjustGoogleMapType(1);
                break;
            case R.id.map:
                locationsMapFragment.adjustGoogleMapType(2);
                break;
            case R.id.sat:
                locationsMapFragment.adjustGoogleMapType(0);
        }
        return true;
    }

}

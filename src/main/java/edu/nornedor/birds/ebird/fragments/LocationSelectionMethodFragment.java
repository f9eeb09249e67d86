/*
 * Lists the ways to pick a birding location for a checklist and launches the matching screen when
 * a row is tapped. It also runs an offline path that asks for a default checklist and then waits
 * for a GPS fix. Rows are built once from the enum, each with a title and a prepared intent;
 * headers and the offline row have no intent. Tapping the offline row opens the checklist-choice
 * dialog, whose callbacks set a mode on the GPS dialog and show it; that dialog's OK callback
 * builds an unnamed location from the latest fix and starts the next activity. A Google API
 * client, connected in onResume and disconnected in onPause, streams fixes into latestLocation and
 * the GPS dialog.
 */
package edu.nornedor.birds.ebird.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.LocationNameAndDateSelectionActivity;
import edu.nornedor.birds.ebird.activities.LocationSelectionMethodActivity;
import edu.nornedor.birds.ebird.activities.RecentLocationsActivity;
import edu.nornedor.birds.ebird.activities.SearchHotspotsByPlaceActivity;
import edu.nornedor.birds.ebird.activities.SelectLocationFromMapActivity;
import edu.nornedor.birds.ebird.activities.SelectLocationFromMapOrListActivity;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Submission;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link ListFragment} that handles the display of the different
 * ways to select a location for a submission
 */
public class LocationSelectionMethodFragment extends ListFragment implements
        OfflineDefaultChecklistDialogFragment.OfflineDefaultChecklistDialogListener,
        GPSLocatingDialogFragment.GPSLocatingDialogListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to the location
     * permission request.
     */
    private final static int REQUEST_CODE_LOCATION = 2;

    /**
     * Row kinds; the two HEADER values become non-clickable section titles.
     */
    public enum LocationSelectionOption {
        RECENT_LOCATIONS,
        LOCATION_FROM_MAP,
        OFFLINE_LOCATION,
        NEW_PERSONAL_LOCATION,
        HOTSPOTS_HEADER,
        NEARBY_HOTSPOTS,
        HOTSPOTS_BY_PLACE,
        PERSONAL_LOCATIONS_HEADER,
        NEARBY_PERSONAL_LOCATIONS;
    }

    private FragmentActivity activity;
    private List<LocationSelectionMethod> locationSelectionMethodList;
    private OfflineDefaultChecklistDialogFragment offlineDefaultChecklistDialogFragment;
    private GPSLocatingDialogFragment gpsLocatingDialogFragment;
    /**
     * Refreshed in each onResume; when false, only the recent and offline rows can be used.
     */
    private boolean internetReachable;
    private SharedPreferences sharedPreferences;
    /**
     * When set, the recent and offline rows are left out and its id is passed to the launched
     * screen.
     */
    private Submission offlineSubmission;
    private GoogleApiClient googleApiClient;
    /**
     * Asks for high-accuracy updates every 5000 ms while the client is connected and permission is
     * held.
     */
    private LocationRequest locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(5000);
    /**
     * Most recent fix from the listener; stays null until the first update, in which case
     * onLocated leaves the coordinates unset.
     */
    private Location latestLocation;

    private long sub_id;
    private boolean existingSubmission;
    private String portalID;
    /**
     * Set on the first runtime request, so a second missing permission shows the blocking error
     * dialog instead of asking again.
     */
    private boolean permissionRequested = false;

    public long getSub_id() {
        return sub_id;
    }

    public void setSub_id(long sub_id) {
        this.sub_id = sub_id;
    }

    public boolean isExistingSubmission() {
        return existingSubmission;
    }

    public void setExistingSubmission(boolean existingSubmission) {
        this.existingSubmission = existingSubmission;
    }

    public void setOfflineSubmission(Submission offlineSubmission) {
        this.offlineSubmission = offlineSubmission;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = getActivity();
        View v = inflater.inflate(R.layout.fragment_location_selection_method, container, false);
        // Both dialogs are created with each view; onResume registers this fragment on them and
        // onPause unregisters it, which keeps their single-listener rule satisfied.
        offlineDefaultChecklistDialogFragment = new OfflineDefaultChecklistDialogFragment();
        gpsLocatingDialogFragment = new GPSLocatingDialogFragment();
        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the same list the adapter shows, so it maps one-to-one to a row.
        LocationSelectionMethod lsm = locationSelectionMethodList.get(position);

        // The adapter already disables headers; this check also ignores them if a click arrives.
        if (!lsm.isHeader()) {
            // Recent and offline rows work without a network; every other row needs
            // internetReachable as measured at the last onResume.
            if (lsm.locationSelectionOption == LocationSelectionOption.RECENT_LOCATIONS ||
                    lsm.locationSelectionOption == LocationSelectionOption.OFFLINE_LOCATION ||
                    internetReachable) {
                Intent intent = lsm.getIntent();
                if (intent != null) {
                    // The extra is put on the row's stored intent itself, so it stays there for
                    // later clicks; putExtra with the same key replaces the old value.
                    if (offlineSubmission != null) {
                        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.offline.submission.id", offlineSubmission._ID);
                    }
                    activity.startActivity(lsm.intent);
                } else {
                    // Among non-header rows, only the offline row has a null intent, since every
                    // other option builds one in its constructor.
                    if (lsm.getLocationSelectionOption() == LocationSelectionOption.OFFLINE_LOCATION) {
                        offlineDefaultChecklistDialogFragment.show(getFragmentManager(), "OfflineDefaultChecklist");
                    }
                }

            } else {
                DialogUtils.alert(activity, R.string.start_checklist_failed_no_internet);
            }
        }
    }

    /**
     * Builds the list only once, so offlineSubmission and existingSubmission must be set before
     * the first onResume. For a new checklist with no offline submission there are nine rows. With
     * an offline submission there are seven, without the recent and offline rows. When editing an
     * existing submission with no offline one there are eight, without only the offline row.
     */
    private void setLocationSelectionMethodList() {
        if (locationSelectionMethodList == null) {
            locationSelectionMethodList = new ArrayList<>();

            if (offlineSubmission == null) {
                locationSelectionMethodList.add(new LocationSelectionMethod(LocationSelectionOption.RECENT_LOCATIONS));
            }
            locationSelectionMethodList.add(new LocationSelectionMethod(LocationSelectionOption.LOCATION_FROM_MAP));

            if (offlineSubmission == null && !existingSubmission) {
                locationSelectionMethodList.add(new LocationSelectionMethod(LocationSelectionOption.OFFLINE_LOCATION));
            }

            locationSelectionMethodList.add(new LocationSelectionMethod(LocationSelectionOption.NEW_PERSONAL_LOCATION));
            locationSelectionMethodList.add(new LocationSelectionMethod(LocationSelectionOption.HOTSPOTS_HEADER));
            locationSelectionMethodList.add(new LocationSelectionMethod(LocationSelectionOption.NEARBY_HOTSPOTS));
            locationSelectionMethodList.add(new LocationSelectionMethod(LocationSelectionOption.HOTSPOTS_BY_PLACE));
            locationSelectionMethodList.add(new LocationSelectionMethod(LocationSelectionOption.PERSONAL_LOCATIONS_HEADER));
            locationSelectionMethodList.add(new LocationSelectionMethod(LocationSelectionOption.NEARBY_PERSONAL_LOCATIONS));
        }
    }

    @Override
    public void onFullTaxonomySelected(OfflineDefaultChecklistDialogFragment dialog) {
        // The mode must be set before show, since onLocated reads it back from the dialog to
        // choose the next activity.
        gpsLocatingDialogFragment.setFullTaxonomy();
        gpsLocatingDialogFragment.show(getFragmentManager(), "GPSLocating");
    }

    @Override
    public void onRecentChecklistSelected(OfflineDefaultChecklistDialogFragment dialog) {
        gpsLocatingDialogFragment.setRecentChecklist();
        gpsLocatingDialogFragment.show(getFragmentManager(), "GPSLocating");
    }

    @Override
    public void onLocated(GPSLocatingDialogFragment dialog) {
        // The timestamp joins the medium date and the time, in the device's locale formats, with a
        // space.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(activity);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
        String timestamp = dateFormat.format(new java.util.Date()) + " " + timeFormat.format(new java.util.Date());
        BirdingLocation location = new BirdingLocation();
        // With no fix yet, latitude and longitude keep the defaults BirdingLocation gives them.
        if (latestLocation != null) {
            location.latitude = latestLocation.getLatitude();
            location.longitude = latestLocation.getLongitude();
        }
        location.setNameWithTimestamp(timestamp);
        // The name built from the timestamp is passed into a format string, and the result
        // replaces it.
        location.name = getString(R.string.birding_location_unknown_location_with_timestamp, location.name);

        // Full taxonomy continues to name and date selection, and recent checklist goes to the
        // recent-locations screen; both receive the same extras.
        if (dialog.isFullTaxonomy()) {
            Intent intent = new Intent(activity, LocationNameAndDateSelectionActivity.class);
            intent.putExtra("edu.nornedor.birds.ebird.intent.extra.birding_location", location.toBundle());
            intent.putExtra("edu.nornedor.birds.ebird.intent.extra.offline.submission.id", true);
            // The cast assumes the host activity is LocationSelectionMethodActivity; any other
            // host throws ClassCastException.
            intent.putExtra("EDIT_MODE", ((LocationSelectionMethodActivity) getActivity()).editMode);
            // When editing an existing submission this writes EDIT_MODE again with the same value.
            addExistingIntents(intent);
            activity.startActivity(intent);
        } else if (dialog.isRecentChecklist()) {
            Intent intent = new Intent(activity, RecentLocationsActivity.class);
            intent.putExtra("edu.nornedor.birds.ebird.intent.extra.birding_location", location.toBundle());
            intent.putExtra("edu.nornedor.birds.ebird.intent.extra.offline.submission.id", true);
            intent.putExtra("EDIT_MODE", ((LocationSelectionMethodActivity) getActivity()).editMode);
            addExistingIntents(intent);
            activity.startActivity(intent);
        }
    }

    /**
     * Cancelling either dialog just closes it; nothing else changes.
     */
    @Override
    public void onCancelled(GPSLocatingDialogFragment dialog) {
    }

    @Override
    public void onCancelled(OfflineDefaultChecklistDialogFragment dialog) {
    }


    ///////////////////////////////////////////////////////////////////////////
    // Google Play Services Location
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onConnected(Bundle bundle) {
        // Fires once the client connects after onResume has called connect.
        startLocationServices();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_LOCATION) {
            // Only a single granted result restarts updates; a denial does nothing here, and a
            // later startLocationServices call then shows the error dialog.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationServices();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("onConnectionSuspended:" + i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("onConnectionFailed:" + connectionResult.getErrorMessage());
    }

    /**
     * Each fix is kept for onLocated and pushed to the GPS dialog, which shows it if open or
     * caches it otherwise.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            latestLocation = location;
            gpsLocatingDialogFragment.updateWithLocation(location);
        }
    };


    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume; without it the next
        // registerListener would throw.
        offlineDefaultChecklistDialogFragment.unregisterListener(this);
        gpsLocatingDialogFragment.unregisterListener(this);
        // Updates are removed only while connected; disconnect is called in either case.
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
        }
        googleApiClient.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-measured on each resume so that clicks reflect the current connection.
        internetReachable = Utilities.isNetworkConnectionAvailable(activity);
        // The list and adapter are set up once; later resumes keep them.
        if (getListAdapter() == null) {
            setLocationSelectionMethodList();
            setListAdapter(new LocationSelectionMethodArrayAdapter(activity, locationSelectionMethodList));
        }
        offlineDefaultChecklistDialogFragment.registerListener(this);
        gpsLocatingDialogFragment.registerListener(this);

        // The client is built on the first resume and reused; connect leads to onConnected, which
        // starts the updates.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(activity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        if (googleApiClient.isConnected()) {
            startLocationServices();
        } else {
            googleApiClient.connect();
        }
    }

    private void startLocationServices() {
        // Below API 23 the permission is granted at install time, so updates start directly.
        if (Build.VERSION.SDK_INT < 23) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
        } else {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // If the permission is still missing after one request, a non-cancellable dialog
                // appears whose only button finishes the activity.
                if (permissionRequested) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.dialog_location_services_permission_error_title);
                    builder.setMessage(R.string.dialog_location_services_permission_error_message);
                    builder.setNegativeButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            });
                    builder.setCancelable(false);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    permissionRequested = true;
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_CODE_LOCATION);
                }
            } else {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
            }
        }
    }

    /**
     * One row: a title, the intent for its screen (null for headers and the offline row), its
     * option and a header flag.
     */
    private class LocationSelectionMethod {
        private String title;
        private Intent intent;
        private LocationSelectionOption locationSelectionOption;
        private boolean header = false;

        public LocationSelectionMethod(LocationSelectionOption locationSelectionOption) {
            this.locationSelectionOption = locationSelectionOption;
            // Intents are built here once, so addExistingIntents copies existingSubmission and
            // sub_id as they are at construction time.
            switch (locationSelectionOption) {
                case RECENT_LOCATIONS:
                    intent = new Intent(activity, RecentLocationsActivity.class);
                    addExistingIntents(intent);
                    title = getString(R.string.activity_location_selection_method_generic_section_recent_location);
                    break;
                case LOCATION_FROM_MAP:
                    intent = getMapIntent(EBirdConstants.DisplayLocationType.ALL);
                    title = getString(R.string.activity_location_selection_method_generic_section_location_from_map);
                    break;
                case OFFLINE_LOCATION:
                    title = getString(R.string.activity_location_selection_method_generic_section_offline_checklist);
                    break;
                case NEW_PERSONAL_LOCATION:
                    intent = getMapIntent(EBirdConstants.DisplayLocationType.NONE);
                    title = getString(R.string.activity_location_selection_method_generic_section_new_personal_location);
                    break;
                case NEARBY_HOTSPOTS:
                    intent = getListOrMapIntent(EBirdConstants.DisplayLocationType.HOTSPOTS);
                    title = getString(R.string.activity_location_selection_method_hotspot_section_nearby_hotspot);
                    break;
                case HOTSPOTS_BY_PLACE:
                    intent = new Intent(activity, SearchHotspotsByPlaceActivity.class);
                    addExistingIntents(intent);
                    title = getString(R.string.activity_location_selection_method_hotspot_section_search_by_place);
                    break;
                case NEARBY_PERSONAL_LOCATIONS:
                    intent = getListOrMapIntent(EBirdConstants.DisplayLocationType.PERSONAL_LOCATIONS);
                    title = getString(R.string.activity_location_selection_method_personal_location_section_nearby_location);
                    break;
                case HOTSPOTS_HEADER:
                    header = true;
                    title = getString(R.string.activity_location_selection_method_hotspot_section_title);
                    break;
                case PERSONAL_LOCATIONS_HEADER:
                    header = true;
                    title = getString(R.string.activity_location_selection_method_personal_location_section_title);
                    break;
            }
        }

        public String getTitle() {
            return title;
        }

        public boolean isHeader() {
            return header;
        }

        public Intent getIntent() {
            return intent;
        }

        public LocationSelectionOption getLocationSelectionOption() {
            return locationSelectionOption;
        }

        private Intent getMapIntent(EBirdConstants.DisplayLocationType displayLocationType) {
            Intent intent = new Intent(activity, SelectLocationFromMapActivity.class);
            intent.putExtra("edu.nornedor.birds.ebird.intent.extra.display_location_type", displayLocationType);
            addExistingIntents(intent);
            return intent;
        }

        private Intent getListOrMapIntent(EBirdConstants.DisplayLocationType displayLocationType) {
            Intent intent = new Intent(activity, SelectLocationFromMapOrListActivity.class);
            intent.putExtra("edu.nornedor.birds.ebird.intent.extra.display_location_type", displayLocationType);
            addExistingIntents(intent);
            return intent;
        }
    }

    /**
     * Adapter over locationSelectionMethodList that colours header rows differently and shows an
     * info button only on some rows.
     */
    private class LocationSelectionMethodArrayAdapter extends ArrayAdapter<LocationSelectionMethod> {

        public LocationSelectionMethodArrayAdapter(Context context, List<LocationSelectionMethod> objects) {
            super(context, R.layout.list_row_title_info_button, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LocationSelectionMethod lsm = locationSelectionMethodList.get(position);
            // Rows are recycled, so colours and the info button's visibility are set again for
            // every position.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.list_row_title_info_button, parent, false);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.textview);
            if (lsm.isHeader()) {
                convertView.setBackgroundColor(getResources().getColor(R.color.ebird_green));
                textView.setTextColor(getResources().getColor(android.R.color.white));
            } else {
                convertView.setBackgroundColor(getResources().getColor(android.R.color.white));
                textView.setTextColor(getResources().getColor(android.R.color.primary_text_light));
            }

            textView.setText(lsm.getTitle());

            ImageButton infoButton = (ImageButton) convertView.findViewById(R.id.button_info);
            // Tagging with the option lets code that handles the button find its row's option
            // without the position.
            infoButton.setTag(lsm.locationSelectionOption);
            // Only the recent, map and offline rows show the info button; GONE hides it without
            // leaving space.
            switch (lsm.locationSelectionOption) {
                case RECENT_LOCATIONS:
                case LOCATION_FROM_MAP:
                case OFFLINE_LOCATION:
                    infoButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    infoButton.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows report themselves as disabled, so the ListView does not treat them as
            // clickable.
            return !locationSelectionMethodList.get(position).isHeader();
        }
    }

    /**
     * Adds the existing-submission extras only when editing one; otherwise the intent is left
     * unchanged.
     */
    private void addExistingIntents(Intent intent) {
        if (existingSubmission) {
            intent.putExtra("EXISTING_SUB", existingSubmission);
            intent.putExtra("SUB_ID", sub_id);
            intent.putExtra("EDIT_MODE", ((LocationSelectionMethodActivity) getActivity()).editMode);
        }
    }
}

/*
 * Lets the user pick a birding location from a map or a list and decides what that pick leads to.
 * With no offline submission, the pick is passed on to LocationNameAndDateSelectionActivity, along
 * with any editing extras. With an offline submission, the checklist for the picked location is
 * downloaded through a loader, attached to that submission, and then SubmissionActivity is opened.
 * selectedLocation is set in onLocationSelected and read later by onCreateLoader and
 * onLoadFinished. progressDialog is created before the loader starts and dismissed in each loader
 * callback.
 */
package edu.nornedor.birds.ebird.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import androidx.loader.content.Loader;

import com.google.android.gms.maps.model.LatLng;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.LocationsListFragment;
import edu.nornedor.birds.ebird.fragments.SelectLocationFromMapOrListFragment;
import edu.nornedor.birds.ebird.util.LocationUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.loaders.ChecklistNetworkLoader;
import edu.nornedor.birds.ebirdcore.loaders.NetworkLoader;
import edu.nornedor.birds.ebirdcore.loaders.NetworkLoaderCallbacks;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.models.User;

/**
 * An activity that uses two fragments to display locations either on a map
 * using markers or as a list and to handle selection of these locations.
 */
public class SelectLocationFromMapOrListActivity extends BaseActivity implements
        SelectLocationFromMapOrListFragment.SelectLocationFromMapOrListFragmentInterface,
        LocationsListFragment.LocationsListFragmentInterface,
        NetworkLoaderCallbacks<Checklist> {

    /**
     * The only loader this activity starts; onCreateLoader builds a loader only for this id.
     */
    private static final int CHECKLIST_LOADER_ID = 0;
    /**
     * Replaced on every pick, and must be set before restartLoader runs, because onCreateLoader and
     * onLoadFinished both read it.
     */
    private BirdingLocation selectedLocation;
    /**
     * Non-null only when the launching intent carried an offline submission id and that row
     * exists; it decides which branch onLocationSelected takes.
     */
    private Submission offlineSubmission;
    private ProgressDialog progressDialog;

    // State used when editing an existing submission
    private boolean existingSubmission;
    /**
     * Copied from the intent and passed on unchanged to the next activity, and only when
     * existingSubmission is true.
     */
    private long sub_id;
    public boolean editMode = false;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Title depends on the type of locations displayed
        if(getDisplayLocationType() == EBirdConstants.DisplayLocationType.HOTSPOTS) {
            setTitle(getString(R.string.hotspots));
        } else if (getDisplayLocationType() == EBirdConstants.DisplayLocationType.PERSONAL_LOCATIONS) {
            setTitle(getString(R.string.personal_locations));
        }

        setContentView(R.layout.activity_select_location_from_map_or_list);

        // If no row has this id, querySingle yields null, so a pick follows the normal path
        // instead of the download path.
        if (getIntent().hasExtra("edu.nornedor.birds.ebird.intent.extra.offline.submission.id")) {
            long offlineId = getIntent().getLongExtra("edu.nornedor.birds.ebird.intent.extra.offline.submission.id", 0);
            offlineSubmission = SQLite.select().from(Submission.class)
                    .where(Submission$Table._ID.eq(offlineId)).querySingle();
        }

        if (getIntent().hasExtra("edu.nornedor.birds.ebird.intent.extra.search_location")) {

            // The fragment is looked up in the layout set just above, so this block must stay
            // after setContentView.
            Location searchLocation = LocationUtils.locationFromLatLng(getSearchLocation());

            // Pass the search location on to the map fragment
            SelectLocationFromMapOrListFragment sl = (SelectLocationFromMapOrListFragment)
                    getSupportFragmentManager()
                            .findFragmentById(R.id.select_location_from_map_or_list_fragment);
            sl.setLocation(searchLocation);
        }

        // Extras set when an existing submission is being edited
        if(getIntent().hasExtra("EXISTING_SUB")) {
            // Defaults to false, so the editing extras are not forwarded unless EXISTING_SUB is
            // actually true.
            existingSubmission = getIntent().getBooleanExtra("EXISTING_SUB", false);
            sub_id = getIntent().getLongExtra("SUB_ID", 0);
            editMode = getIntent().getBooleanExtra("EDIT_MODE", false);

        }

        // Paired with sendFinishBroadcast, which onLoadFinished calls after handing the submission
        // to SubmissionActivity.
        setUpFinishBroadcastReceiver();
    }

    /**
     * @return The location that is used for querying the ebird database.
     */
    public LatLng getSearchLocation() {
        // Yields null when the extra is absent; onCreate only calls this after checking the extra
        // exists.
        return getIntent().getParcelableExtra("edu.nornedor.birds.ebird.intent.extra.search_location");
    }

    @Override
    public EBirdConstants.DisplayLocationType getDisplayLocationType() {
        // Falls back to ALL, which gets neither of the specific titles in onCreate, so the default
        // title stays.
        EBirdConstants.DisplayLocationType locationsTypeToDisplay
                = EBirdConstants.DisplayLocationType.ALL;

        if (getIntent().hasExtra("edu.nornedor.birds.ebird.intent.extra.display_location_type")) {
            locationsTypeToDisplay
                    = (EBirdConstants.DisplayLocationType) getIntent().getSerializableExtra(
                    "edu.nornedor.birds.ebird.intent.extra.display_location_type");
        }

        return locationsTypeToDisplay;
    }

    @Override
    public void onLocationSelected(BirdingLocation birdingLocation) {
        selectedLocation = birdingLocation;

        // A null pick is ignored and leaves the screen as it is.
        if (selectedLocation != null) {
            if (offlineSubmission == null) {
                Intent startEntering = new Intent(this, LocationNameAndDateSelectionActivity.class);
                startEntering.putExtra("edu.nornedor.birds.ebird.intent.extra.birding_location", birdingLocation.toBundle());

                // Transfer the editing extras to the next activity
                if (existingSubmission) {
                    startEntering.putExtra("EXISTING_SUB", existingSubmission);
                    startEntering.putExtra("SUB_ID", sub_id);
                    startEntering.putExtra("EDIT_MODE", editMode);
                }
                startActivity(startEntering);

            } else {
                progressDialog = DialogUtils.makeIndeterminateProgressDialog(this,
                        getString(R.string.dialog_downloading_checklist_title),
                        getString(R.string.dialog_downloading_checklist_message));
                // The dialog must exist before the loader starts, since every loader callback
                // dismisses it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.show();
                    }
                });

                // Every call for this id triggers onCreateLoader, which reads selectedLocation
                // set above.
                getSupportLoaderManager().restartLoader(CHECKLIST_LOADER_ID, null, this);
            }
        }
    }

    @Override
    public Loader<Checklist> onCreateLoader(int id, Bundle args) {
        // Any other id yields a null loader.
        ChecklistNetworkLoader loader = null;

        if (id == CHECKLIST_LOADER_ID) {
            Log.d("Calling new CheckListLoader");
            loader = new ChecklistNetworkLoader(selectedLocation, this);
            loader.registerErrorListener(this);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Checklist> loader, Checklist data) {
        // The location is saved with the downloaded checklist and the current user before the
        // submission points to it.
        selectedLocation.setChecklist(data);
        selectedLocation.setUser(User.getCurrentUser(this));
        selectedLocation.save();

        // Locations are compared by _ID. When they differ, birds are checked against the new
        // checklist id before the location is swapped, so the check uses the new checklist.
        if (offlineSubmission.getLocation()._ID != selectedLocation._ID) {
            Log.d("Replacing birding location with selected");
            offlineSubmission.checkForNonChecklistBirds(data.getChecklistID());
            offlineSubmission.setLocation(selectedLocation);
        } else {
            Log.d("Updating birding location");
        }

        // Once the checklist is attached the submission is no longer offline, and it is saved
        // before its id is sent on.
        offlineSubmission.offline = false;
        offlineSubmission.save();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });

        Intent intent = new Intent(this, SubmissionActivity.class);
        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", offlineSubmission._ID);
        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.location_name", selectedLocation.name);
        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.new", true);
        startActivity(intent);
        finish();
        // The activity finishes first, then the finish broadcast goes out to the other listening
        // screens.
        sendFinishBroadcast();
    }

    @Override
    public void onLoaderReset(Loader<Checklist> loader) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onLoadFailed(NetworkLoader<Checklist> loader, Exception exception) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
        // The submission is left as it was and stays offline, so the user can pick again.
        DialogUtils.alert(this, R.string.dialog_downloading_checklist_error_title, R.string.dialog_downloading_checklist_error_message);
    }
}

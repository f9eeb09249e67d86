/*
 * Lists the user's recently used birding locations and forwards the one they pick to
 * LocationNameAndDateSelectionActivity. onCreate reads the intent extras, gives a shared adapter
 * to the list fragment and starts a RecentLocationsLoader, whose results fill that adapter. When
 * the activity is launched with an offline birding location, the loader keeps only locations that
 * have checklists. In that case a selection copies its checklist onto the offline location, and
 * the offline location is forwarded instead of the selected one.
 */
package edu.nornedor.birds.ebird.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.adapters.BirdingLocationsListAdapter;
import edu.nornedor.birds.ebird.fragments.LocationsListFragment;
import edu.nornedor.birds.ebirdcore.loaders.RecentLocationsLoader;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.User;

import java.util.List;

public class RecentLocationsActivity extends BaseActivity implements LocationsListFragment.LocationsListFragmentInterface, LoaderManager.LoaderCallbacks<List<BirdingLocation>> {
    /**
     * These values are copied from the intent in onCreate. They are passed on only when
     * existingSubmission is true and there is no offline location.
     */
    public boolean editMode = false;
    private boolean existingSubmission;
    private long sub_id;
    private BirdingLocationsListAdapter birdingLocationsListAdapter;
    /**
     * The ID used for the Loader that fetches the user's most recently used birding locations.
     */
    private static final int RECENT_LOCATIONS_LOADER_ID = 0;

    /**
     * Non-null only when the intent carries a birding location bundle. It switches both the loader
     * filter and what onLocationSelected forwards.
     */
    private BirdingLocation offlineBirdingLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recent_locations);

        if (getIntent().hasExtra("edu.nornedor.birds.ebird.intent.extra.birding_location")) {
            offlineBirdingLocation = BirdingLocation.fromBundle(getIntent().getBundleExtra("edu.nornedor.birds.ebird.intent.extra.birding_location"));
            Log.d(offlineBirdingLocation.name + " " + offlineBirdingLocation._ID);
        }

        if (getIntent().hasExtra("EXISTING_SUB")) {
            existingSubmission = getIntent().getBooleanExtra("EXISTING_SUB", false);
            sub_id = getIntent().getLongExtra("SUB_ID", 0);
            editMode = getIntent().getBooleanExtra("EDIT_MODE", false);
        }

        birdingLocationsListAdapter = new BirdingLocationsListAdapter(this);

        LocationsListFragment locationsListFragment = (LocationsListFragment) getSupportFragmentManager().findFragmentById(R.id.recent_locations_list_fragment);
        // The fragment gets the adapter before the loader starts, so onLoadFinished has a list to
        // fill.
        locationsListFragment.setBirdingLocationsListAdapter(birdingLocationsListAdapter);

        // initLoader reuses a loader that already exists under this id instead of building a new
        // one.
        getSupportLoaderManager().initLoader(RECENT_LOCATIONS_LOADER_ID, null, this);

        //Finish this activity when a finish broadcast is received.
        setUpFinishBroadcastReceiver();
    }

    @Override
    public void onLocationSelected(BirdingLocation location) {
        Intent i = new Intent(this, LocationNameAndDateSelectionActivity.class);
        if (offlineBirdingLocation != null) {
            // The tapped recent location only supplies its checklist. The offline location keeps
            // its own identity and is the one forwarded.
            offlineBirdingLocation.setChecklist(location.getChecklist());
            i.putExtra("edu.nornedor.birds.ebird.intent.extra.birding_location", offlineBirdingLocation.toBundle());
            i.putExtra("edu.nornedor.birds.ebird.intent.extra.offline.submission.id", true);
        } else {
            i.putExtra("edu.nornedor.birds.ebird.intent.extra.birding_location", location.toBundle());
            if(existingSubmission){
                i.putExtra("EXISTING_SUB",existingSubmission);
                i.putExtra("SUB_ID", sub_id);
                i.putExtra ("EDIT_MODE",editMode);
            }

        }
        // The frequency cache key always comes from the tapped location, even when the offline
        // location is forwarded.
        i.putExtra("FREQUENCY_LOCID",location.freqCacheKey);
        startActivity(i);
    }

    @Override
    public Loader<List<BirdingLocation>> onCreateLoader(int loaderId, Bundle args) {
        Loader<List<BirdingLocation>> loader = null;
        switch (loaderId) {
            case RECENT_LOCATIONS_LOADER_ID:
                User user = User.getCurrentUser(this);
                RecentLocationsLoader recentLocationsLoader = new RecentLocationsLoader(this, user);
                // Offline mode filters to locations with checklists, because onLocationSelected
                // copies the chosen location's checklist.
                if (offlineBirdingLocation != null) {
                    recentLocationsLoader.setOnlyLocationsWithChecklists(true);
                }
                loader = recentLocationsLoader;
                break;
        }
        // Returns null for any loader id other than RECENT_LOCATIONS_LOADER_ID.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<BirdingLocation>> loader, List<BirdingLocation> data) {
        birdingLocationsListAdapter.setBirdingLocationList(data);
        LocationsListFragment locationsListFragment = (LocationsListFragment) getSupportFragmentManager().findFragmentById(R.id.recent_locations_list_fragment);
        // The fragment's loading state is cleared only here, after the adapter already holds the
        // new list.
        locationsListFragment.setLoading(false);
    }

    @Override
    public void onLoaderReset(Loader<List<BirdingLocation>> loader) {
        // Clearing the list drops the adapter's references to data from the reset loader.
        birdingLocationsListAdapter.setBirdingLocationList(null);
    }


}

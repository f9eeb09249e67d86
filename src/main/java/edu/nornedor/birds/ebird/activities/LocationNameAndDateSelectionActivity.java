/*
 * Collects a checklist's location name and start date and time, then creates or updates a
 * Submission and opens SubmissionActivity with it. onCreate reads the intent extras (location
 * bundle, offline flag, track and edit flags, and optionally an existing submission id), loads any
 * existing submission from the database and passes the values to the fragment. When the location
 * has coordinates and the submission is not offline, it starts a network loader whose result goes
 * into the checklist field. The fragment drives the rest through onNameChanged and
 * validateTimeAndStartChecklist. The second runs a chain of checks, then calls startChecklist,
 * which saves the location and submission, launches the next screen, finishes this one and sends
 * the finish broadcast.
 */
package edu.nornedor.birds.ebird.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.LocationNameAndDateSelectionFragment;
import edu.nornedor.birds.ebird.models.SynchronisedSubmission;
import edu.nornedor.birds.ebirdcore.loaders.ChecklistNetworkLoader;
import edu.nornedor.birds.ebirdcore.loaders.NetworkLoader;
import edu.nornedor.birds.ebirdcore.loaders.NetworkLoaderCallbacks;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.Portal;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.validation.SubmissionStartTimeValidator;

import java.util.Date;
import java.util.TimeZone;

public class LocationNameAndDateSelectionActivity extends BaseActivity implements NetworkLoaderCallbacks<Checklist>, LocationNameAndDateSelectionFragment.LocationNameAndDateSelectionFragmentInterface
{
    /**
     * Built from the intent bundle, or else a placeholder named with the current timestamp. The
     * loader, onNameChanged and startChecklist all share it.
     */
    private BirdingLocation birdingLocation;
    /**
     * When true, no checklist is downloaded and the submission is marked offline.
     */
    private boolean creatingOfflineSubmission;
    private MenuItem startChecklistMenuItem;
    /**
     * Set by onLoadFinished and null until then. startChecklist attaches it to the location only
     * when it is non-null.
     */
    private Checklist checklist;
    /**
     * Starts as a fresh, unsaved object. When an existing submission is edited, it is replaced by
     * the row read from the database.
     */
    private Submission submission = new Submission();
    private boolean existingSubmission = false;
    private long subid;
    /**
     * Holds the field values of an edited submission, which startChecklist copies back onto the
     * submission before saving.
     */
    private SynchronisedSubmission synSub;
    /**
     * Zero means no key was supplied, and only a non-zero key is forwarded to SubmissionActivity.
     */
    private int freqCacheKey;

    private Snackbar loadingLocationInformationSnackbar;

    private static final int CHECKLIST_LOADER_ID = 0;

    /**
     * Defaults to true, but is forced to false whenever an existing submission is being edited.
     */
    private boolean trackEnabled = true;
    public boolean editMode = false;

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setContentView(R.layout.activity_location_name_and_date_selection);

        Bundle birdingLocationAsBundle = getIntent().getBundleExtra("edu.nornedor.birds.ebird.intent.extra.birding_location");

        freqCacheKey = getIntent().getIntExtra("FREQUENCY_LOCID", 0);

        creatingOfflineSubmission = getIntent().getBooleanExtra("edu.nornedor.birds.ebird.intent.extra.offline.submission.id", false);
        trackEnabled = getIntent().getBooleanExtra("TRACK_ENABLED", true);
        editMode = getIntent().getBooleanExtra("EDIT_MODE",false);

        submission.offline = creatingOfflineSubmission;

        LocationNameAndDateSelectionFragment locationNameAndDateSelectionFragment = findLocationNameAndDateSelectionFragment();

        Bundle dateBundle = getIntent().getBundleExtra("DATE_TIME");

        // The DATE_TIME bundle path takes the start date and the field values from the bundle, not
        // from the stored row.
        if(dateBundle !=null) {
            submission.delete();
            existingSubmission = true;
            trackEnabled = false; //so as to pass the correct info to the checklist screen
            subid = dateBundle.getLong("SUB_ID");
            submission = SQLite.select().from(Submission.class).where(Submission$Table._ID.eq(subid)).querySingle();

            Date date = (Date) dateBundle.getSerializable("DATE_TIME_OBJECT");
            synSub = (SynchronisedSubmission)dateBundle.getSerializable("SYNC_SUB");
            locationNameAndDateSelectionFragment.setDateTime(date);
            locationNameAndDateSelectionFragment.setSub_id(subid);
        }

        // If both extras are present, this block runs second and overrides synSub and the
        // fragment's date with the stored row's values. The delete is skipped because the
        // DATE_TIME block above already ran it.
        if (getIntent().hasExtra("EXISTING_SUB")) {
            if (dateBundle == null) {
                submission.delete();
            }
            existingSubmission = getIntent().getBooleanExtra("EXISTING_SUB", false);
            trackEnabled = false; //so as to pass the correct info to the checklist screen
            // Defaults to 0 when the extra is absent.
            subid = getIntent().getLongExtra("SUB_ID", 0L);
            submission = SQLite.select().from(Submission.class).where(Submission$Table._ID.eq(subid)).querySingle();

            synSub = new SynchronisedSubmission();
            synSub.setObservers(submission.observers);
            synSub.setDistance(submission.distance);
            synSub.setDuration(submission.duration);
            synSub.setComments(submission.comments);
            synSub.setAllReported(submission.allReported);
            synSub.setProtocolId(submission.protocolId);
            locationNameAndDateSelectionFragment.setDateTime(submission.startTime);
            locationNameAndDateSelectionFragment.setSub_id(subid);
        }

        // Applied again because the submission may have been replaced at either query above, and
        // the stored row would otherwise keep its own offline value.
        submission.offline = creatingOfflineSubmission;
        locationNameAndDateSelectionFragment.setOffline(creatingOfflineSubmission);
        locationNameAndDateSelectionFragment.setExistingSub(existingSubmission);
        locationNameAndDateSelectionFragment.setTracksEnabled(trackEnabled);

        if(locationNameAndDateSelectionFragment != null)
        {
            if(birdingLocationAsBundle != null)
            {
                birdingLocation = BirdingLocation.fromBundle(birdingLocationAsBundle);

                if(birdingLocation != null)
                {
                    if(shouldDownloadChecklist())
                    {
                        getSupportLoaderManager().initLoader(CHECKLIST_LOADER_ID, null, this);
                    }
                }
            }

            // Reached when no bundle was passed or fromBundle returned null. The name then carries
            // the medium date and the time format, joined by a space.
            if(birdingLocation == null)
            {
                java.text.DateFormat df = android.text.format.DateFormat.getMediumDateFormat(this);
                java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(this);
                String dateString = df.format(new Date()) + " " + tf.format(new Date());
                birdingLocation = new BirdingLocation();
                birdingLocation.name = getString(R.string.birding_location_unknown_location_with_timestamp, dateString);
            }

            locationNameAndDateSelectionFragment.setBirdingLocation(birdingLocation);
        }

        setUpFinishBroadcastReceiver();
    }

    /**
     * Scans every fragment the manager holds and returns the last one of this type, or null if
     * there is none.
     */
    private LocationNameAndDateSelectionFragment findLocationNameAndDateSelectionFragment()
    {
        LocationNameAndDateSelectionFragment locationNameAndDateSelectionFragment = null;

        for(Fragment fragment : getSupportFragmentManager().getFragments())
        {
            if(fragment instanceof LocationNameAndDateSelectionFragment)
            {
                locationNameAndDateSelectionFragment = (LocationNameAndDateSelectionFragment)fragment;
            }
        }

        return locationNameAndDateSelectionFragment;
    }

    /**
     * The fragment calls this when the user starts the checklist. It takes the start time from the
     * fragment and stamps the device's time zone id. Then it applies the checks in order: empty
     * name, start-time validator, duplicate, future date. Only the first failing check shows its
     * dialog, and startChecklist runs only when all pass or the user confirms a future date.
     */
    public void validateTimeAndStartChecklist() {
        LocationNameAndDateSelectionFragment f = findLocationNameAndDateSelectionFragment();
        submission.startTime = f.getGCalStartTime();

        TimeZone currentTimeZone = TimeZone.getDefault();
        submission.timeZone = currentTimeZone.getID();

        // Matches only a submission at the same location id whose start time is exactly equal. An
        // edited submission skips this warning because of the existingSubmission check below.
        Submission queryDate = SQLite.select().from(Submission.class).where(Submission$Table._locationID.eq(birdingLocation._ID), Submission$Table.startTime.eq(submission.startTime)).querySingle();

        SubmissionStartTimeValidator startTimeValidator = new SubmissionStartTimeValidator(this);


        if (birdingLocation.name.length()==0){
            DialogUtils.alert(LocationNameAndDateSelectionActivity.this,
                getString(R.string.missing_location_name_title),
                getString(R.string.missing_location_name_text));
            f.setLocationNameFocus();
        }
        else if (!startTimeValidator.validate(submission)) {
            startTimeValidator.showErrorDialog();
        }
        else if (queryDate != null && !existingSubmission) {
            DialogUtils.alert(this,
                R.string.submission_warning_duplicate_checklist_title,
                R.string.submission_warning_duplicate_checklist_message);
        }
        else if (submission.startTime.after(new Date())) {
            // OK proceeds anyway, while Cancel leaves the user on this screen to change the date.
            new AlertDialog.Builder(this)
                .setTitle(R.string.submission_warning_future_date_title)
                .setMessage(R.string.submission_warning_future_date_message)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startChecklist();
                        }
                    })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
        }
        else {
            startChecklist();
        }
    }

    /**
     * Saves the location before the submission so the submission can point to the stored location.
     */
    private void startChecklist()
    {
        if (checklist != null) {
            birdingLocation.setChecklist(checklist);
        }

        birdingLocation.setUser(User.getCurrentUser(this));
        birdingLocation.save();

        Portal currentPortal =
                Portal.getPortal(Utilities.getPrefs(this).getString(getString(R.string.preference_portals_portal_id), "EBIRD"));

        // When editing, the id is forced to subid so that save writes to the existing row. The
        // values kept in synSub overwrite the loaded fields.
        if(existingSubmission){
            submission._ID = subid;
            submission.duration = synSub.duration;
            submission.observers = synSub.observers;
            submission.allReported = synSub.allReported;
            submission.protocolId = synSub.protocolId;
            submission.comments = synSub.comments;
            submission.distance = synSub.distance;
        }

        submission.setPortal(currentPortal);
        submission.setUser(User.getCurrentUser(this));
        submission.setLocation(birdingLocation);

        submission.save();

        Intent startDataCollectionActivityIntent = new Intent(this, SubmissionActivity.class);
        // The id is read after save, so it is the stored row's id.
        startDataCollectionActivityIntent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", submission._ID);
        startDataCollectionActivityIntent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.location_name", birdingLocation.name);
        startDataCollectionActivityIntent.putExtra("edu.nornedor.birds.ebird.intent.extra.offline.submission.id", submission.offline);
        startDataCollectionActivityIntent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.new", true);
        startDataCollectionActivityIntent.putExtra("EXISTING_SUB", existingSubmission);
        startDataCollectionActivityIntent.putExtra("TRACK_ENABLED", trackEnabled);
        startDataCollectionActivityIntent.putExtra("EDIT_MODE",editMode);

        if(freqCacheKey != 0){
            startDataCollectionActivityIntent.putExtra("FREQUENCY_LOCID",freqCacheKey);
        }

        // Finishes this screen and then sends the same finish broadcast it subscribed to in
        // onCreate.
        startActivity(startDataCollectionActivityIntent);
        finish();

        sendFinishBroadcast();
    }

    /**
     * A download needs coordinates and an online submission. For example, an offline submission at
     * a mapped spot skips it.
     */
    private boolean shouldDownloadChecklist()
    {
        return !birdingLocation.isMissingCoordinates() && !creatingOfflineSubmission;
    }

    @Override
    public Loader<Checklist> onCreateLoader(int id, Bundle bundle)
    {
        ChecklistNetworkLoader checklistLoader = null;

        if(id == CHECKLIST_LOADER_ID)
        {
            Log.d("Calling new CheckListLoader");
            checklistLoader = new ChecklistNetworkLoader(birdingLocation, this);
            checklistLoader.registerErrorListener(this);
            loadingLocationInformationSnackbar = Snackbar.make(
                    getWindow().getDecorView().findViewById(android.R.id.content),
                    R.string.dialog_downloading_checklist_message, Snackbar.LENGTH_INDEFINITE);
            loadingLocationInformationSnackbar.show();
        }

        return checklistLoader;
    }

    @Override
    public void onLoadFinished(Loader<Checklist> loader, Checklist checklist)
    {
        this.checklist = checklist;

        if(loadingLocationInformationSnackbar != null)
        {
            loadingLocationInformationSnackbar.dismiss();
        }

        readyToStartSubmission();
    }

    @Override
    public void onLoaderReset(Loader<Checklist> loader) { }

    @Override
    public void onLoadFailed(NetworkLoader<Checklist>loader, Exception exception)
    {
        if(loadingLocationInformationSnackbar != null)
        {
            loadingLocationInformationSnackbar.dismiss();
        }

        if(birdingLocation.getChecklist() == null)
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.dialog_downloading_checklist_error_title);
            alertDialogBuilder.setMessage(
                R.string.dialog_downloading_checklist_error_message_with_options_full_taxonomy);

            // Captured because `this` inside the anonymous listener refers to the listener, not
            // the activity.
            final LocationNameAndDateSelectionActivity thisActivity = this;
            alertDialogBuilder.setPositiveButton(R.string.dialog_downloading_checklist_error_options_try_again, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // The loader is destroyed before it is restarted so that the retry starts a
                    // fresh load and does not reuse the failed one.
                    getSupportLoaderManager().destroyLoader(CHECKLIST_LOADER_ID);
                    getSupportLoaderManager().restartLoader(CHECKLIST_LOADER_ID, null, thisActivity);
                }
            });

            alertDialogBuilder.setNeutralButton(R.string.dialog_downloading_checklist_error_options_full_taxonomy, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // Marking the submission offline lets it go ahead without a location
                    // checklist.
                    submission.offline = true;
                    readyToStartSubmission();
                }
            });

            alertDialogBuilder.setCancelable(false);

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
        else
        {
            readyToStartSubmission();
        }
    }

    @Override
    public void onNameChanged(String name)
    {
        birdingLocation.name = name;

        if(startChecklistMenuItem != null)
        {
            startChecklistMenuItem.setEnabled(birdingLocation.name != null && birdingLocation.name.length() > 0);
        }
    }

    /**
     * Clears the action view on the start menu item. It is posted through runOnUiThread so it runs
     * on the main thread whichever thread called it.
     */
    private void readyToStartSubmission()
    {
        if(startChecklistMenuItem != null)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    MenuItemCompat.setActionView(startChecklistMenuItem, null);
                }
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    public boolean isTrackEnabled() {
        return trackEnabled;
    }

    public void setTrackEnabled(boolean trackEnabled) {
        this.trackEnabled = trackEnabled;
    }
}

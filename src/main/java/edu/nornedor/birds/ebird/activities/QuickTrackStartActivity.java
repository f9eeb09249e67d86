/*
 * Starts a checklist at once from the device's current position, showing no layout of its own.
 * onCreate sets up tracker settings (GPS, passive and network providers), then checks location
 * permission and asks for it at most once. The first fix with an accuracy of 500 m or better stops
 * tracking and is saved as a new BirdingLocation. That location is matched to the nearest
 * centroid, first among installed packs and then in the country baseline. A stored checklist is
 * reused or one is unpacked from the centroid, an offline submission starting now is created, and
 * SubmissionActivity opens as a track-enabled rapid checklist.
 */
package edu.nornedor.birds.ebird.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.NumberUtils;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.util.PackUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.Checklist$Table;
import edu.nornedor.birds.ebirdcore.models.Portal;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.User;

import fr.quentinklein.slt.LocationTracker;
import fr.quentinklein.slt.TrackerSettings;

import java.util.Date;
import java.util.NoSuchElementException;
import java.util.TimeZone;

public class QuickTrackStartActivity extends BaseActivity {
    /**
     * Created only once permission is granted, and referenced inside its own callback so it can
     * stop listening.
     */
    private LocationTracker tracker;
    private TrackerSettings settings;
    /**
     * Makes sure the system dialog is requested only once, so the second pass through
     * startLocationServices shows the error dialog instead.
     */
    private boolean permissionRequested = false;
    /**
     * Holds this activity so the anonymous tracker and dialog classes can reach it.
     */
    private Activity activity;

    /**
     * Matched in onRequestPermissionsResult to recognise this activity's own request.
     */
    private static final int REQUEST_CODE_LOCATION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        rapidStart();
    }

    private void rapidStart() {
        // Times are in milliseconds: updates at most every 1000 ms and a 15000 ms timeout.
        settings = new TrackerSettings()
                .setUseGPS(true)
                .setUsePassive(true)
                .setUseNetwork(true)
                .setTimeBetweenUpdates(1000)
                .setTimeout(15000);

        startLocationServices();
    }

    private void startLocationServices() {
        // Below API 23, permissions are granted at install, so the tracker is set up without a
        // runtime check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            setupLocationTracker();
        }
        else
        {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                setupLocationTracker();
            }
            else {

                if(permissionRequested)
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle(R.string.dialog_location_services_permission_error_title);
                    alertDialogBuilder.setMessage(R.string.dialog_location_services_permission_error_message);
                    alertDialogBuilder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            dialogInterface.dismiss();
                            // Without the permission this screen has nothing to show.
                            finish();
                        }
                    });

                    alertDialogBuilder.setCancelable(false);

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                else
                {
                    permissionRequested = true;
                    // Reached only on API 23 or later, where Activity.requestPermissions exists.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == REQUEST_CODE_LOCATION)
        {
            // Asked once already, so a denial or an empty result shows the permission error.
            startLocationServices();
        }
    }

    private void setupLocationTracker() {
        // Checked again because this method is also reached from the pre-API-23 branch.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            tracker = new LocationTracker(this, settings) {

                // No action is taken here when the timeout passes without an accepted fix.
                @Override
                public void onTimeout() {
                }

                @Override
                public void onLocationFound(Location location) {
                    // Fixes without an accuracy value, or with a radius above 500 m, are ignored
                    // and listening continues. For example, a 120 m fix is accepted and an 800 m
                    // fix is skipped.
                    if (location.hasAccuracy() && (location.getAccuracy() <= 500)) {
                        // Stopping first keeps later updates from creating more locations and
                        // submissions.
                        tracker.stopListening();
                        BirdingLocation birdingLocation = new BirdingLocation();
                        birdingLocation.latitude = location.getLatitude();
                        birdingLocation.longitude = location.getLongitude();
                        birdingLocation.setUser(User.getCurrentUser(activity));
                        birdingLocation.setAutoSelectedName(activity.getResources().getString(R.string.auto_selected_location));
                        // The id is "RS" followed by the number from randomWithRange(10000,
                        // 99999), for example RS48213.
                        birdingLocation.locationID = "RS"+ NumberUtils.randomWithRange(10000, 99999);
                        birdingLocation.save();
                        processGPSfix(birdingLocation);
                    }
                }
            };
            tracker.startListening();
        }
    }

    /**
     * First looks for the nearest centroid with the flag set to true and builds the checklist from
     * it. If that throws NoSuchElementException, it retries with the flag false. If the retry also
     * throws, the activity finishes.
     */
    private void processGPSfix(BirdingLocation location) {
        try {
            Centroid centroid = Utils.getNearestCentroidImproved(location, true);
            setupRapidChecklist(centroid, location, true);
        }
        catch (NoSuchElementException e) {
            // No installed pack covers the fix, so the checklist uses the country's baseline.
            try {
                setupRapidChecklist(Utils.getNearestCentroidImproved(location, false), location, false);
            } catch (NoSuchElementException e2) {
                finish();
            }
        }
    }

    /**
     * A checklist already stored under the centroid's checklist id is reused. Otherwise one is
     * unpacked from the row, by the core or country method according to the flag. The location is
     * saved again so it keeps the checklist and the frequency cache key.
     */
    private void setupRapidChecklist(Centroid row, BirdingLocation location, boolean core) {
        Checklist checklist;
        Checklist checklistQuery = SQLite.select().from(Checklist.class).where(Checklist$Table.checklistID.eq(row.getChecklistId())).querySingle();

        if (checklistQuery == null) {
            if (core) {
                checklist = PackUtils.unpackCoreDataRow(row);
            }
            else {
                checklist = PackUtils.unpackCountryCoreDataRow(row);
            }
        } else {
            checklist = checklistQuery;
        }

        int freqCacheKey = row.getFreqCacheKey();
        location.setChecklist(checklist);
        location.freqCacheKey = freqCacheKey;

        location.save();

        Submission submission = returnCreatedSubmission(location);

        Intent intent = new Intent(activity, SubmissionActivity.class);
        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", submission._ID);
        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.location_name", location.name);
        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.offline.submission.id", submission.offline);
        intent.putExtra("EXISTING_SUB", false);
        intent.putExtra("TRACK_ENABLED", true);
        intent.putExtra("EDIT_MODE", false);
        // A zero key is left out, as in the manual start path.
        if(freqCacheKey != 0){
            intent.putExtra("FREQUENCY_LOCID",freqCacheKey);
        }
        // Marks this as a rapid checklist, with fast-forward off and ORIGIN 0.
        intent.putExtra("edu.nornedor.birds.ebird.intent.offline.rapid.checklist", true);
        intent.putExtra("edu.nornedor.birds.ebird.intent.offline.submission.fast.forward", false);
        intent.putExtra("ORIGIN", 0);

        // Logs two analytics events, each with an empty bundle.
        Bundle starterBundle = new Bundle();
        Utils.logEvent("Checklist_Started", starterBundle);
        starterBundle = new Bundle();
        Utils.logEvent("Checklist_Started_Track_On", starterBundle);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_up,R.anim.slide_stay);
    }

    /**
     * Uses the saved portal preference, falling back to "EBIRD". It records the fix coordinates as
     * the original position, sets the start time to now with the device's time zone id, and always
     * marks the submission offline. It is saved before it is returned so the caller can read its
     * _ID.
     */
    private Submission returnCreatedSubmission(BirdingLocation location) {
        Portal currentPortal =
                Portal.getPortal(Utilities.getPrefs(activity).getString(activity.getString(R.string.preference_portals_portal_id), "EBIRD"));
        Submission submission = new Submission();
        submission.setPortal(currentPortal);
        submission.setUser(User.getCurrentUser(activity));
        submission.originalLat = location.latitude;
        submission.originalLng = location.longitude;
        submission.setLocation(location);
        submission.startTime = new Date();

        TimeZone currentTimeZone = TimeZone.getDefault();
        submission.timeZone = currentTimeZone.getID();
        submission.offline = true;

        submission.save();
        return submission;
    }
}

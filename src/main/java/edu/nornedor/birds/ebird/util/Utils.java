/*
 * Static helpers that read display preferences, measure recorded GPS tracks, maintain track,
 * submission and centroid rows through DBFlow, and build small pieces of UI. The class holds no
 * fields. All shared state lives in the app's SharedPreferences, reached through
 * Utilities.getPrefs, and in the DBFlow database. Track rows link to a submission through
 * submissionID. A valid value of -1 marks a track as live, and gotoLiveCheckList and
 * setTracksValidity read and rewrite that flag. swapTracksSubidAfterEditing must run before
 * deleteExistingProcessingSubmissionOnEdit for the same upload, because the delete also removes
 * the tracks the swap would move.
 */
package edu.nornedor.birds.ebird.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.EBirdApplication;
import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.MyChecklistsTabbedActivity;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.activities.AuthenticationActivity;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.Centroid$Table;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;
import edu.nornedor.birds.ebirdcore.models.LocationTrack$Table;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.Observation$Table;
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.models.Taxon;
import edu.nornedor.birds.ebirdcore.models.Taxon$Table;
import edu.nornedor.birds.ebirdcore.models.Taxonomy;
import edu.nornedor.birds.ebirdcore.models.Taxonomy$Table;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;
import edu.nornedor.birds.ebirdcore.util.SubMetaDataUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Utils {

    /**
     * The input is taken to be in miles. It is returned unchanged when the preference is miles and
     * passed through Utilities.milesToKm otherwise.
     */
    public static String distanceStringInPreferredUnit(double incomingDistance, Context context) {
        String distanceUnit = getPreferredDistanceUnit(context);
        double distance;
        if (distanceUnit.equals(context.getString(R.string.miles))) {
            distance = incomingDistance;
        } else {
            distance = Utilities.milesToKm(incomingDistance);
        }
        // String.format without a Locale uses the device's default format locale, so the decimal
        // separator can be a comma. For example, 3.14159 becomes "3.14" or "3,14".
        return String.format("%.2f", distance);
    }

    /**
     * The input is taken to be in hectares. It is kept when the preference is hectares and
     * converted with Utilities.hectaresToAcres otherwise.
     */
    public static String areaStringInPreferredUnit(double incomingArea, Context context) {
        String areaUnit = getPreferredAreaUnit(context);
        double area;
        if (areaUnit.equals(context.getString(R.string.hectares))) {
            area = incomingArea;
        } else {
            area = Utilities.hectaresToAcres(incomingArea);
        }
        return String.format("%.2f", area);
    }

    /**
     * This matches distanceStringInPreferredUnit but rounds to one decimal, so 2.46 becomes "2.5".
     */
    public static String distanceStringInPreferredUnitOneDecPlace(double incomingDistance, Context context) {
        String distanceUnit = getPreferredDistanceUnit(context);
        double distance;
        if (distanceUnit.equals(context.getString(R.string.miles))) {
            distance = incomingDistance;
        } else {
            distance = Utilities.milesToKm(incomingDistance);
        }
        return String.format("%.1f", distance);
    }

    public static boolean isDistanceUnitMiles(Context context) {
        String distanceUnit = getPreferredDistanceUnit(context);
        return distanceUnit.equals(context.getString(R.string.miles));
    }

    /**
     * The stored value is compared against the localized R.string.miles text. A missing preference
     * therefore counts as miles in every caller.
     */
    public static String getPreferredDistanceUnit(Context context) {
        String preferenceUnitsDistance = context.getString(R.string.preference_units_distance);
        String defDistanceUnits = context.getString(R.string.miles);
        SharedPreferences sharedPrefs = Utilities.getPrefs(context);
        return sharedPrefs.getString(preferenceUnitsDistance, defDistanceUnits);
    }

    public static boolean isAreaUnitHectares(Context context) {
        return getPreferredAreaUnit(context).equals(context.getString(R.string.hectares));
    }

    /**
     * A missing preference defaults to the acres string, so areaStringInPreferredUnit then
     * converts through Utilities.hectaresToAcres.
     */
    public static String getPreferredAreaUnit(Context context) {
        String preferenceUnitsArea = context.getString(R.string.preference_units_area);
        String defAreaUnits = context.getString(R.string.acres);
        SharedPreferences sharedPrefs = Utilities.getPrefs(context);
        return sharedPrefs.getString(preferenceUnitsArea, defAreaUnits);
    }

    /**
     * The test is true only when the stored value equals the scientific string exactly. A missing
     * preference falls back to common, which gives false.
     */
    public static boolean isDisplayNameScientific(Context context) {
        String preferenceDisplayName = context.getString(R.string.preference_species_display_name);
        String common = context.getString(R.string.common);
        String scientific = context.getString(R.string.scientific);
        SharedPreferences sharedPrefs = Utilities.getPrefs(context);
        String theData = sharedPrefs.getString(preferenceDisplayName, common);
        return theData.equals(scientific);
    }

    public static String getPreferredNameDisplay(Context context) {
        String preferenceDisplayName = context.getString(R.string.preference_species_display_name);
        String defaultSpeciesDisplayName = context.getString(R.string.common);

        SharedPreferences sharedPrefs = Utilities.getPrefs(context);
        return sharedPrefs.getString(preferenceDisplayName, defaultSpeciesDisplayName);
    }

    /**
     * This reads a separate preference key from getPreferredNameDisplay. It returns true only when
     * the stored value equals the scientific string, and it defaults to common.
     */
    public static boolean getAlternatePreferredNameDisplay(Context context) {
        String pref = context.getString(R.string.preference_species_display_name_alternate);
        String common = context.getString(R.string.common);
        String scientific = context.getString(R.string.scientific);

        SharedPreferences sharedPrefs = Utilities.getPrefs(context);
        String theData = sharedPrefs.getString(pref, common);

        return (theData.equals(scientific));
    }

    /**
     * Sub-species are shown when the preference has never been set.
     */
    public static boolean isSubSpeciesShowing(Context context) {
        String showSubSpecies = context.getString(R.string.preference_show_sub_species);
        SharedPreferences sharedPrefs = Utilities.getPrefs(context);
        return sharedPrefs.getBoolean(showSubSpecies, true);
    }

    /**
     * Only latitude and longitude are copied. The provider name is empty and no time is set,
     * because callers use the result only for distanceTo.
     */
    public static Location setLocation(LocationTrack track) {
        Location newLocation = new Location("");
        newLocation.setLatitude(track.getLat());
        newLocation.setLongitude(track.getLon());
        return newLocation;
    }

    /**
     * The time of day is kept from now, so the result is the last day of this month at the current
     * clock time. Setting the day to 1 before stepping back makes it work from any day: on the
     * 31st, adding a month clamps to the next month's last day, and moving to day 1 and back one
     * day still lands on this month's last day.
     */
    public static Date getLastDayOfMonth() {
        Calendar mCal = Calendar.getInstance();
        // get a calendar instance, which defaults to "now"
        mCal.add(Calendar.MONTH, 1);
        // move to next month
        mCal.set(Calendar.DATE, 1);
        // get first day of next month
        mCal.add(Calendar.DATE, -1);
        // 1 day back to roll over to last day of current month
        Date myDate = mCal.getTime();
        // get the actual date object
        return myDate;
    }

    /**
     * As with getLastDayOfMonth, the clock time of now is kept. Jumping to 1 January of next year
     * and stepping back one day always gives 31 December of the current year.
     */
    public static Date getLastDayOfYear() {
        Calendar mCal = Calendar.getInstance();
        // get a calendar instance, which defaults to "now"
        mCal.add(Calendar.YEAR, 1);
        // move to next year
        mCal.set(Calendar.MONTH,Calendar.JANUARY);
        // get first month of next year
        mCal.set(Calendar.DATE, 1);
        // get first day of next year
        mCal.add(Calendar.DATE, -1);
        // 1 day back to roll over to last day of current year
        Date myDate = mCal.getTime();
        // get the actual date object
        return myDate;
    }

    /**
     * A new list is returned and the input is left as is. Each element is cast to String, so a
     * non-String element throws ClassCastException and a null element throws NullPointerException.
     */
    public static ArrayList trimFrontAndBack(ArrayList details) {
        ArrayList retArray = new ArrayList();
        for (int i = 0; i < details.size(); i++) {
            retArray.add(((String)details.get(i)).trim());
        }
        return retArray;
    }

    /**
     * Straight-line legs between consecutive points are summed in metres as a float, divided by
     * 1000 to get kilometres, and converted with Utilities.kmToMiles. An empty or single-point
     * list gives a distance of zero.
     */
    public static double routeDistance(ArrayList coordinates) {
        Location stop;
        float distance = 0f;
        if (coordinates.size() > 0) {
            // Each leg runs from the previous point to the next, and start moves forward after
            // every leg. The list order must therefore be the order the points were recorded.
            Location start = setLocation((LocationTrack) coordinates.get(0));
            if (coordinates.size() > 1) {
                for (int i = 1; i < coordinates.size(); i++) {
                    stop = setLocation((LocationTrack) coordinates.get(i));
                    distance = distance + start.distanceTo(stop);
                    start = stop;
                }
            }
        }
        return Utilities.kmToMiles((distance / 1000.0));
    }

    /**
     * Both indices are inclusive and must lie inside the list. The loop starts at beginInterval
     * itself, so its first leg has zero length. Points begin..end therefore add up the same legs
     * as routeDistance applied to that sublist.
     */
    public static double routeDistance(ArrayList coordinates, int beginInterval, int endInterval) {
        Location stop;
        float distance = 0f;
        if (coordinates.size() > 0) {
            Location start = setLocation((LocationTrack)coordinates.get(beginInterval));
            if (coordinates.size() > 1) {
                for (int i = beginInterval; i <= endInterval; i++) {
                    stop = setLocation((LocationTrack)coordinates.get(i));
                    distance = distance + start.distanceTo(stop);
                    start = stop;
                }
            }
        }

        return Utilities.kmToMiles((distance / 1000.0));
    }

    /**
     * Points beginInterval through endInterval inclusive are copied into a new list.
     * TrackDistanceUtils.getUniqueDistance computes the distance from their LatLngs, and the
     * result is divided by 1000 and converted like routeDistance. An empty input list produces an
     * empty copy.
     */
    public static double uniqueRouteDistance(ArrayList<LocationTrack> coordinates, int beginInterval, int endInterval) {
        ArrayList<LocationTrack> uniqueCoordinates = new ArrayList();

        if (coordinates.size() > 0) {
            for (int i = beginInterval; i <= endInterval; i++) {
                uniqueCoordinates.add(coordinates.get(i));
            }
        }

        return Utilities.kmToMiles((TrackDistanceUtils.getUniqueDistance(TrackDistanceUtils.getLatLngs(uniqueCoordinates)) / 1000.0));
    }

    /**
     * The per-step differences cancel each other out, so the sum equals the time of point end
     * minus the time of point begin. For example, times 100, 160 and 250 with begin 0 and end 2
     * give 0 + 60 + 90 = 150. The result is in the same unit as LocationTrack.getTime.
     */
    public static long routeTime(ArrayList coordinates, int beginInterval, int endInterval) {
        Location stop;
        long time = 0;
        if (coordinates.size() > 0) {
            long firstTime = ((LocationTrack) coordinates.get(beginInterval)).getTime();
            long nextTime = 0;
            if (coordinates.size() > 1) {
                for (int i = beginInterval; i <= endInterval; i++) {
                    stop = setLocation((LocationTrack)coordinates.get(i));
                    nextTime = ((LocationTrack) coordinates.get(i)).getTime();
                    time += nextTime - firstTime;
                    firstTime = nextTime;
                }
            }
        }

        return time;
    }

    /**
     * This returns the last element's time minus the first element's, so the list must be ordered
     * by time. An empty or single-point list gives 0.
     */
    public static long routeTime(ArrayList coordinates) {
        long time = 0;
        if (coordinates.size() > 0) {
            long startTime = ((LocationTrack)coordinates.get(0)).getTime();
            long endTime = ((LocationTrack)coordinates.get(coordinates.size() - 1)).getTime();
            time = endTime - startTime;
        }

        return time;
    }

    /**
     * Integer division truncates at each step. For example, 125000 becomes 125 seconds and then 2
     * minutes. The cast to int wraps once the seconds exceed Integer.MAX_VALUE.
     */
    public static int getMinsFromLongTimestamp(long longTime) {
        int tempTime = (int)(longTime / 1000);
        return (tempTime / 60);
    }

    /**
     * This compares the class name of each service that ActivityManager reports as running against
     * the given class. It returns on the first match.
     */
    public static boolean isServiceRunning(Activity activity, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each track of the submission is loaded, has its valid flag set to toggle, and is saved one
     * row at a time. Passing 1 takes tracks out of the live set (valid = -1) that
     * gotoLiveCheckList reads.
     */
    public static void setTracksValidity(long submissionID, int toggle) {
        List<LocationTrack> tracks =
                SQLite.select().from(LocationTrack.class).where(LocationTrack$Table.submissionID.eq(submissionID)).queryList();
        for (LocationTrack track : tracks) {
            track.setValid(toggle);
            track.save();
        }
    }

    /**
     * Live tracks are those with valid = -1, sorted by time in ascending order. The last element
     * is therefore the newest, and its submission is the one reopened.
     */
    public static Intent gotoLiveCheckList(Activity activity) {
        Intent gotoChecklist;
        List<LocationTrack> allLocationTracks =
                SQLite.select().from(LocationTrack.class)
                        .where(LocationTrack$Table.valid.eq(-1))
                        .orderBy(LocationTrack$Table.time, true).queryList();
        if (allLocationTracks.size() > 0) {
            Long subID;
            // The distinct submission ids are collected in order of first appearance. A List with
            // contains is used instead of a Set.
            ArrayList<Long> liveSubmissionIds = new ArrayList<>();
            for (LocationTrack track : allLocationTracks) {
                subID = track.getSubmissionID();
                if (!liveSubmissionIds.contains(subID)) {
                    liveSubmissionIds.add(subID);
                }
            }

            // When several submissions have live tracks, all but the one owning the newest live
            // track are marked valid = 1, so the submission reopened below stays live.
            if (liveSubmissionIds.size() > 1) {
                long newestSubId = allLocationTracks.get(allLocationTracks.size() - 1).getSubmissionID();
                for (int i = 0; i < liveSubmissionIds.size(); i++) {
                    // Both values here are unboxed to long, so the comparison checks the numbers
                    // and not Long identity.
                    if (liveSubmissionIds.get(i) != newestSubId) {
                        setTracksValidity(liveSubmissionIds.get(i), 1);
                    }
                }
            }
            long trackSubmissionId = allLocationTracks.get(allLocationTracks.size() - 1).getSubmissionID();
            Submission checkForSubmission =
                    SQLite.select().from(Submission.class)
                            .where(Submission$Table._ID.eq(trackSubmissionId)).querySingle();

            // When the submission row still exists, SubmissionActivity opens it with tracking on.
            // Otherwise the orphaned live tracks are deleted so the next call does not find them
            // again, and the user lands on the checklist list.
            if (checkForSubmission != null) {
                gotoChecklist = new Intent(activity, SubmissionActivity.class);
                gotoChecklist.putExtra("TRACK_ENABLED", true);
                gotoChecklist.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", trackSubmissionId);
            } else {
                deleteTracks(trackSubmissionId);
                gotoChecklist = new Intent(activity, MyChecklistsTabbedActivity.class);
            }
        } else {
            gotoChecklist = new Intent(activity, MyChecklistsTabbedActivity.class);
        }

        return gotoChecklist;
    }

    /**
     * The input is split into hours, minutes and seconds by integer division. For example, 3725
     * gives "1:02:05", or "1:02" when showHours is false, and 125 gives "02:05". Hours are not
     * padded and can grow past 24.
     */
    public static String getDurationString(int seconds, boolean showHours) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        String duration;

        if (hours > 0) {
            if (showHours) {
                duration = hours + ":" + twoDigitString(minutes) + ":" + twoDigitString(secs);
            } else {
                duration = hours + ":" + twoDigitString(minutes);
            }
        } else {
            duration = twoDigitString(minutes) + ":" + twoDigitString(secs); // Just two numbers
        }

        return duration;
    }

    /**
     * This matches getDurationString for an hour or more. Below an hour it returns only the bare
     * minutes, so 1800 gives "30" and 45 gives "0".
     */
    public static String getEditingTimezoneOffsetDuration(int seconds, boolean showHours) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        String duration;

        if (hours > 0) {
            if (showHours) {
                duration = hours + ":" + twoDigitString(minutes) + ":" + twoDigitString(secs);
            } else {
                duration = hours + ":" + twoDigitString(minutes);
            }
        } else {
            duration = String.valueOf(minutes);
        }

        return duration;
    }

    /**
     * Values 1 to 9 get a leading zero, so 7 gives "07". Values of 10 or more are returned as they
     * are, so 123 gives "123".
     */
    public static String twoDigitString(int number) {

        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    /**
     * Every LocationTrack row with this submission id is deleted one at a time. A submission with
     * no tracks is a no-op.
     */
    public static void deleteTracks(long subID) {
        List<LocationTrack> tracks =
                SQLite.select().from(LocationTrack.class)
                        .where(LocationTrack$Table.submissionID.eq(subID)).queryList();

        for (LocationTrack track : tracks) {
            track.delete();
        }
    }

    /**
     * The dp value is multiplied by the display density and rounded to the nearest pixel. For
     * example, 10 dp at density 2.625 gives 26.25, which rounds to 26.
     */
    public static int convertDpToPx(int dp, DisplayMetrics dm) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm));
    }

    /**
     * An installed but disabled app reports false, because the result is ApplicationInfo.enabled
     * and not just whether the package exists.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager pm) {
        boolean ret;
        try {
            ApplicationInfo info = pm.getApplicationInfo(packagename, 0);
            ret = info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * If several submissions match the upload id and status, querySingle picks one. Its
     * observations, tracks and metadata are deleted before the submission row, so no child rows
     * are left pointing at a missing submission.
     */
    public static void deleteExistingProcessingSubmissionOnEdit(String uploadID, String status) {
        Submission processingSubmission =
                SQLite.select().from(Submission.class)
                        .where(Submission$Table.uploadId.is(uploadID))
                        .and(Submission$Table.status.is(status))
                        .querySingle();

        if (processingSubmission != null) {
            List<Observation> tmpObs = SQLite.select().from(Observation.class).where
                    (Observation$Table.submissionId.eq(processingSubmission._ID)).queryList();
            for (Observation observation : tmpObs) {
                observation.delete();
            }
            deleteTracks(processingSubmission._ID);
            SubMetaDataUtils.deleteSubMetaData(processingSubmission._ID);
            processingSubmission.delete();
        }
    }

    /**
     * This moves the tracks of the submission that matches uploadID and status onto newSubID.
     * Running deleteExistingProcessingSubmissionOnEdit first with the same arguments leaves
     * nothing to move.
     */
    public static void swapTracksSubidAfterEditing(String uploadID, String status, long newSubID) {
        Submission tmpSub =
                SQLite.select().from(Submission.class)
                        .where(Submission$Table.uploadId.is(uploadID))
                        .and(Submission$Table.status.is(status))
                        .querySingle();

        if (tmpSub != null) {
            long origSubId = tmpSub._ID;
            List<LocationTrack> tracks = SQLite.select().from(LocationTrack.class).where(LocationTrack$Table.submissionID.eq(origSubId)).queryList();
            if (tracks != null) {
                for (LocationTrack track : tracks) {
                    track.setSubmissionID(newSubID);
                    track.save();
                }
            }
        }
    }

    /**
     * Distances are in kilometres, from distanceTo metres divided by 1000. When isInPack is true,
     * only packed centroids are read, with a proximity limit that depends on whether the row is in
     * the cached recent-location pack. Otherwise every unpacked centroid is used with no limit.
     */
    public static Centroid getNearestCentroidImproved(BirdingLocation birdingLocation, boolean isInPack) {
        Location currLoc = LocationUtils.locationFromLatLng(
                new LatLng(birdingLocation.latitude, birdingLocation.longitude));
        List<MyDAO> locations = new ArrayList();
        DatabaseWrapper dbInstance = EBirdDatabase.getDatabase();

        String myQueryPacked = "Select _ID, lat, lng, packId from Centroid where length(packid) > 0 and packId > 0";
        // The unpacked query selects a constant -1 as the fourth column, so those MyDAO rows carry
        // packId -1.
        String myQueryUnpacked = "Select _ID, lat, lng, -1 from Centroid where packid = 0 or length(packid) = 0 or packid is null";

        Cursor cursor = dbInstance.rawQuery(isInPack? myQueryPacked : myQueryUnpacked, null);
        if (cursor.moveToFirst()) {
            do {
                locations.add(new MyDAO(cursor.getInt(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getInt(3)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // The TreeMap sorts its entries by distance in ascending order. Two centroids at exactly
        // the same distance share one key, and the later row replaces the earlier one.
        Map<Double, MyDAO> map = new TreeMap();
        for (MyDAO s : locations) {
            float distance = currLoc.distanceTo(LocationUtils.locationFromLatLng(new LatLng(s.lat, s.lng))) / 1000;
            if (isInPack) {
                if (s.packId == EBirdConstants.CACHED_RECENT_LOCATION_PACK) {
                    if (distance <= EBirdConstants.CACHED_RECENT_LOCATION_PROXIMITY) {
                        map.put(new Double(distance), s);
                    }
                } else {
                    if (distance <= EBirdConstants.NEAREST_FILTER_THRESHOLD_DISTANCE) {
                        map.put(new Double(distance), s);
                    }
                }
            } else {
                map.put(new Double(distance), s);
            }
        }

        // The first entry is the nearest centroid. The map must not be empty, because next()
        // throws NoSuchElementException when no centroid passed the filters.
        MyDAO nearestLocation = map.entrySet().iterator().next().getValue();
        return SQLite.select().from(Centroid.class).where(Centroid$Table._ID.eq((long) nearestLocation.id)).querySingle();
    }

    /**
     * This returns up to five of the nearest centroids, keyed by distance in kilometres and sorted
     * ascending, with each checklist name taken only once. If nothing passes the filters, an empty
     * map is returned.
     */
    public static Map<Double, Centroid> getListOfNearbyCentroids(BirdingLocation birdingLocation, boolean isInPack) {
        Location currLoc = LocationUtils.locationFromLatLng(
                new LatLng(birdingLocation.latitude, birdingLocation.longitude));
        List<MyDAO> locations = new ArrayList();
        DatabaseWrapper dbInstance = EBirdDatabase.getDatabase();

        Cursor cursor;

        if (isInPack) {
            // Packed rows must have a non-empty checklistName. Centroids saved by
            // addNewChecklistToCentroids get an empty name, so they never match here.
            String packedQuery = "Select _ID, lat, lng, checklistName from Centroid where length(packid) > 0 and packid > 0 and length(checklistName) > 0";
            String unpackedQuery = "Select _ID, lat, lng, checklistName from Centroid where packid = 0 or length(packid) = 0 or packid is null";
            cursor = dbInstance.rawQuery(packedQuery, null);
            // If no packed centroid has a checklist name, the search falls back to unpacked
            // centroids. The first cursor is closed before it is replaced.
            if (cursor.getCount() == 0) {
                cursor.close();
                cursor = dbInstance.rawQuery(unpackedQuery, null);
            }
        } else {
            String localQuery = "Select _ID, lat, lng, checklistName from Centroid where packid = 0 or length(packid) = 0 or packid is null";
            cursor = dbInstance.rawQuery(localQuery, null);
        }

        if (cursor.moveToFirst()) {
            do {
                locations.add(new MyDAO(cursor.getInt(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getString(3)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        Map<Double, MyDAO> map = new TreeMap();
        for (MyDAO myDAO : locations) {
            float distance = currLoc.distanceTo(LocationUtils.locationFromLatLng(new LatLng(myDAO.lat, myDAO.lng))) / 1000;
            if (isInPack) {
                if (distance <= EBirdConstants.NEAREST_FILTER_THRESHOLD_DISTANCE) {
                    map.put(new Double(distance), myDAO);
                }
            } else {
                map.put(new Double(distance), myDAO);
            }
        }

        Map<Double, Centroid> nearbyCentroids = new TreeMap();
        ArrayList<String> centroidNames = new ArrayList<>();

        int count = 0;
        // Walking the map in distance order means each name keeps its nearest centroid. For
        // example, A at 0.3 km, A at 0.5 km and B at 1.2 km give A at 0.3 and B at 1.2.
        for (Map.Entry<Double, MyDAO> pair : map.entrySet()) {
            if (count >= 5) {
                break;
            }
            if (!centroidNames.contains(pair.getValue().name)) {
                nearbyCentroids.put(pair.getKey(), addCentroidToMap(pair.getValue().id));
                centroidNames.add(pair.getValue().name);
                count++;
            }
        }

        return nearbyCentroids;
    }

    /**
     * Holds a lightweight copy of a Centroid row read from a raw cursor, used to rank rows by
     * distance before the full entity is loaded by id. Each constructor fills a different fourth
     * field, and the fields it leaves out keep their defaults: name null and packId 0.
     */
    private static class MyDAO {
        public int id;
        public double lat;
        public double lng;
        public String name;
        public int packId;

        public MyDAO(int id, double lat, double lng) {
            this.id = id;
            this.lat = lat;
            this.lng = lng;
        }

        public MyDAO(int id, double lat, double lng, String name) {
            this.id = id;
            this.lat = lat;
            this.lng = lng;
            this.name = name;
        }

        public MyDAO(int id, double lat, double lng, int packId) {
            this.id = id;
            this.lat = lat;
            this.lng = lng;
            this.packId = packId;
        }
    }

    /**
     * This loads the full Centroid by id. querySingle gives null when no row has that id.
     */
    private static Centroid addCentroidToMap(int id) {
        return SQLite.select().from(Centroid.class).where(Centroid$Table._ID.eq((long) id)).querySingle();
    }

    /**
     * The stored timestamp defaults to 0, which is the epoch, so the first call returns true. The
     * method returns true only when more than 24 hours have passed since the stored time, and in
     * that case it also stores the current time, so the next true comes a day later.
     */
    public static boolean testDaySinceLastPersLocCheck(Activity activity) {
        Calendar now = Calendar.getInstance();
        SharedPreferences prefs = Utilities.getPrefs(activity);
        Date tmp = new Date(prefs.getLong("edu.nornedor.birds.personal_loc_timestamp", 0));
        Calendar then = Calendar.getInstance();
        then.setTime(tmp);
        then.add(Calendar.HOUR_OF_DAY, 24);

        boolean insideDay = then.before(now);
        if (insideDay) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("edu.nornedor.birds.personal_loc_timestamp", now.getTimeInMillis()); // overwriting because we're setting new time
            edit.apply();
        }
        return insideDay;
    }

    public static void showTaxonomyVersionToast(Activity activity) {
        Toast.makeText(activity, getTaxonomyVersionAndCheckDate(activity), Toast.LENGTH_LONG).show();
    }

    /**
     * There must be an active Taxonomy row and at least one Taxon row, because both are
     * dereferenced. The taxa count loads the whole matching list just to read its size. The last
     * check is the Taxon with the newest updatedAt, since the sort is descending.
     */
    public static String getTaxonomyVersionAndCheckDate(Activity activity) {
        Taxonomy active = getActiveTaxonomyVersion();
        long countOfSpecies = SQLite.select().from(Taxon.class).where(Taxon$Table.taxonomyLastSeenIn.eq(active.version)).queryList().size();
        Taxon lastCheck = SQLite.select().from(Taxon.class).orderBy(Taxon$Table.updatedAt, false).querySingle();
        String version = activity.getString(R.string.taxonomy) + ": " + active.version + " - " + countOfSpecies + " taxa";
        version += "\n" + activity.getString(R.string.last_check) + ": " + EBirdUtils.submissionDateToString(lastCheck.updatedAt);
        version += "\n" + activity.getString(R.string.last_updated) + ": " + EBirdUtils.submissionDateToString(Taxonomy.getLastCheckTimestamp(Utilities.getPrefs(activity)).toDate());

        return version;
    }

    /**
     * Returns the first Taxonomy flagged active, or null when none is.
     */
    public static Taxonomy getActiveTaxonomyVersion() {
        return SQLite.select().from(Taxonomy.class)
                .where(Taxonomy$Table.active.eq(true))
                .querySingle();
    }

    /**
     * A new mutable list is built on every call, so callers may change it without affecting later
     * calls.
     */
    public static ArrayList subspeciesOverRideLocales() {
        ArrayList<String> myList = new ArrayList<>();
        myList.add("en_IOC");
        myList.add("en_PH");
        myList.add("ko");
        myList.add("zh_SIM");
        myList.add("es_ES");
        myList.add("iw");
        myList.add("hu");
        myList.add("it");
        myList.add("lv");
        myList.add("ml");
        myList.add("nl");
        myList.add("pl");
        myList.add("pt_BR");
        myList.add("pt_PT");
        myList.add("ru");
        myList.add("sr");
        myList.add("sv");
        myList.add("tr");
        return myList;
    }

    /**
     * Every event is forwarded unchanged to the analytics instance held by EBirdApplication.
     */
    public static void logEvent(String eventName, Bundle param) {
        if ("release".equals("release")) {
            // sending data to google
            EBirdApplication.firebaseAnalytics.logEvent(eventName, param);
        }
    }

    /**
     * The drawable is drawn at its intrinsic size into an ARGB_8888 bitmap, which Google Maps can
     * use as a marker icon. setBounds must come before draw, because a Drawable paints only inside
     * its bounds.
     */
    public static BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public static Spanned fromHtml(String html){
        Spanned result;
        // FROM_HTML_MODE_LEGACY keeps the older way of separating block elements.
        int flags = Html.FROM_HTML_MODE_LEGACY;
        result = Html.fromHtml(html, flags);
        return result;
    }

    /**
     * The species code is bound as a query argument. If several rows match, each one overwrites
     * the fields and the last row wins. If none match, a fresh ObservationTaxon is returned with
     * its fields unset.
     */
    public static ObservationTaxon getSingleObservationTaxon(DatabaseWrapper db, String speciesCode) {
        ObservationTaxon obSpec = new ObservationTaxon();
        String myQuery = "select LT._ID, LT.commonName, T.scientificName, T.category, T.reportAs from LocalizedTaxon LT INNER JOIN Taxon T ON LT.speciesCode = T.speciesCode where LT.speciesCode = ?";
        Cursor cursor = db.rawQuery(myQuery, new String[]{String.valueOf(speciesCode)});
        if (cursor.moveToFirst()){
            do{
                obSpec.speciesName = cursor.getString(cursor.getColumnIndexOrThrow("commonName"));
                obSpec.category = cursor.getString(cursor.getColumnIndexOrThrow("category"));
                obSpec.reportAs = cursor.getString(cursor.getColumnIndexOrThrow("reportAs"));
            }while(cursor.moveToNext());
        }
        cursor.close();
        return obSpec;
    }

    /**
     * The recent-location pack is kept at 240 rows. The list is sorted by createdAt in descending
     * order, so its last element is the oldest, and at most one row is deleted before the new
     * centroid is added.
     */
    public static void addNewChecklistToCentroids(BirdingLocation location, Checklist checklist) {
        List<Centroid> checklistCentroids =
                SQLite.select()
                        .from(Centroid.class)
                        .where(Centroid$Table.packId.eq((long) EBirdConstants.CACHED_RECENT_LOCATION_PACK))
                        .orderBy(Centroid$Table.createdAt, false)
                        .queryList();

        if (checklistCentroids.size() >= 240.00) {
            checklistCentroids.get(checklistCentroids.size() - 1).delete(); // deleting oldest
        }

        Date currDate = new Date();
        Centroid newCentroid = new Centroid();
        newCentroid.archived = false;
        newCentroid.createdAt = currDate;
        newCentroid.updatedAt = currDate;
        // Setting order:
        // Lat, long, checklist id
        newCentroid.setLat(location.latitude);
        newCentroid.setLng(location.longitude);
        newCentroid.setChecklistId(checklist.getChecklistID());
        newCentroid.setChecklistName("");
        newCentroid.setFreqCacheKey(location.freqCacheKey);
        newCentroid.setPackId((long) EBirdConstants.CACHED_RECENT_LOCATION_PACK);
        newCentroid.save();
    }

    /**
     * There are two modes. When addComments is non-null, the comment text view, title and add
     * button are kept in step with the saved text. When it is null, only theSub.comments is read
     * and written. theSub must be non-null in both modes.
     */
    public static void showCommentField(Activity activity, TextView commentsEditText, TextView commentsTitle, LinearLayout addComments, Submission theSub) {
        final Activity a = activity;
        final InputMethodManager inputMethodManager = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        final BottomSheetDialog bottomSheetComment = new BottomSheetDialog(a);
        final View comment = a.getLayoutInflater().inflate(R.layout.comment_bottom_sheet, null);
        final EditText commentsField = (EditText) comment.findViewById(R.id.commentsField);
        final TextView commentsDone = (TextView) comment.findViewById(R.id.commentsDone);
        final LinearLayout addCommentsButton = addComments;
        final TextView commentsTitleButton = commentsTitle;
        final TextView commentsEditableText = commentsEditText;
        final Submission tmpSub = theSub;
        commentsField.requestFocus();
        if (addCommentsButton != null) {
            commentsField.setText(String.valueOf(commentsEditableText.getText()));
        } else {
            commentsField.setText(tmpSub.comments);
        }
        inputMethodManager.hideSoftInputFromWindow(commentsField.getWindowToken(), 0);

        commentsDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tmp = String.valueOf(commentsField.getText());
                // A non-empty comment shows the text and title and hides the add button. An empty
                // one reverses that, so the add button comes back and the stored comment becomes
                // "".
                if (addCommentsButton != null) {
                    if (tmp.length() > 0) {
                        commentsEditableText.setText(tmp);
                        commentsTitleButton.setVisibility(View.VISIBLE);
                        addCommentsButton.setVisibility(View.GONE);
                        commentsEditableText.setVisibility(View.VISIBLE);
                        tmpSub.comments = tmp;
                        tmpSub.save();
                    } else {
                        commentsEditableText.setText("");
                        commentsTitleButton.setVisibility(View.GONE);
                        addCommentsButton.setVisibility(View.VISIBLE);
                        commentsEditableText.setVisibility(View.GONE);
                        tmpSub.comments = "";
                        tmpSub.save();
                    }
                } else {
                    tmpSub.comments = tmp;
                    tmpSub.save();
                }


                bottomSheetComment.dismiss();
            }
        });

        ImageView commentsClose = comment.findViewById(R.id.commentsClose);
        // Close dismisses without saving, so edits are kept only through the done button.
        commentsClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetComment.dismiss();
            }
        });

        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        bottomSheetComment.setContentView(comment);
        // Because the sheet is not cancelable, back presses and outside taps do not dismiss it.
        // Only the done and close buttons do.
        bottomSheetComment.setCancelable(false);

        // comment.getParent() is the sheet container only after setContentView, so this must
        // follow it. A peek height equal to the screen height, plus the expanded state, opens the
        // sheet at full height, and disabling hide stops it from being swiped away.
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((View) comment.getParent());
        bottomSheetBehavior.setPeekHeight(displayMetrics.heightPixels);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setHideable(false);
        bottomSheetComment.show();
    }

    /**
     * Only one trailing newline is removed, so "a\n\n" becomes "a\n". Text without a trailing
     * newline is returned as is.
     */
    public static String toStringWithoutLastReturn(String toStringable) {
        String tmp;
        if (toStringable.endsWith("\n")) {
            tmp = toStringable.substring(0, toStringable.lastIndexOf("\n"));
        } else {
            tmp = toStringable;
        }
        return tmp;
    }

    /**
     * prefKey is a string resource id that is resolved to the preference key. apply writes
     * asynchronously, so an immediate read from the same SharedPreferences still sees the new
     * value in memory.
     */
    public static void updateStringPrefs(int prefKey, String prefValue, Activity activity) {
        SharedPreferences prefs = Utilities.getPrefs(activity);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(activity.getString(prefKey), prefValue);
        edit.apply();
    }

    public static void updateBooleanPrefs(int prefKey, boolean prefValue, Activity activity) {
        SharedPreferences prefs = Utilities.getPrefs(activity);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(activity.getString(prefKey), prefValue);
        edit.apply();
    }

    /**
     * SubmissionActivity is restarted with the given state passed as extras, and the current
     * activity is finished so it is replaced and not stacked. fetch_data_from_server travels as
     * EDIT_MODE, and elapsedTime travels as ELAPSED_MILLIES.
     */
    public static void refreshSubmissionAfterDeepChange(Activity activity, Submission submission, String currentSubLocation, boolean tracksEnabled, boolean isInReviewMode,  long elapsedTime, boolean fetch_data_from_server, boolean fastForward, boolean toggledChecklist) {
        Intent intent = new Intent(activity, SubmissionActivity.class);
        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", submission._ID);
        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.location_name", currentSubLocation);
        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.new", true);
        intent.putExtra("TRACK_ENABLED", tracksEnabled);
        intent.putExtra("IN_REVIEW", isInReviewMode);
        intent.putExtra("TOGGLED_CHECKLIST", toggledChecklist);
        intent.putExtra("ELAPSED_MILLIES", elapsedTime);
        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.new", true);
        intent.putExtra("EDIT_MODE", fetch_data_from_server);
        intent.putExtra("edu.nornedor.birds.ebird.intent.offline.rapid.checklist", true);

        if (submission != null) {
            intent.putExtra("edu.nornedor.birds.ebird.intent.offline.submission.fast.forward", fastForward);
        }

        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Delegates to a new BoundaryUtilities instance for each call.
     */
    public static void downloadAtlasGeoJSON(Activity activity, String tmpAtlasCode) {
        final Activity a = activity;
        final String atlasCode = tmpAtlasCode;
        BoundaryUtilities bu = new BoundaryUtilities();
        bu.downloadAtlasGeoJSON(a, atlasCode);

    }

    /**
     * The system haptic setting is read, and an absent value counts as off.
     */
    public static boolean isHapticFeedbackEnabled(Context context) {
        ContentResolver contentResolver = context.getContentResolver();

        return Settings.System.getInt(contentResolver,
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;
    }

    /**
     * The device vibrates only when the system haptic setting is on and the app preference is on;
     * the app preference defaults to on. The pulse is a single 20 ms burst at amplitude 255, the
     * highest level VibrationEffect accepts.
     */
    public static void handleHaptics(Activity activity) {
        final Activity a = activity;
        Vibrator v = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        if (Utils.isHapticFeedbackEnabled(a)) {
            if (Utilities.getPrefs(a).getBoolean(a.getString(R.string.preference_haptic_toggle),true)) {
                v.vibrate(VibrationEffect.createOneShot(20, 255));
            }
        }
    }

    /**
     * The dialog's button closes the dialog, opens AuthenticationActivity and finishes the current
     * activity, so the user cannot go back to the screen that failed.
     */
    public static void authenticationFailureError(Activity activity) {
        final Activity a = activity;
        MaterialDialogUtils.materialAlert(a,
                a.getString(R.string.auth_error),
                a.getString(R.string.auth_error_message),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent authIntent = new Intent(a, AuthenticationActivity.class);
                        a.startActivity(authIntent);
                        a.finish();
                    }
                });
    }

    /**
     * This uses AppCompat's internal search_src_text and search_plate view ids. The hint color
     * comes from resources, typed text is black, and the plate background is made transparent.
     */
    public static void applySearchViewHardStyle(SearchView searchView, Activity activity) {
        EditText searchEditText = (EditText) searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        Activity a = activity;
        searchEditText.setHintTextColor(a.getColor(R.color.base_color_text_hint));
        searchEditText.setTextColor(Color.BLACK);
        View searchPlate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        searchPlate.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Old bucket values map as follows: above 3 gives 6.0, 1 to 3 gives 1.0, and 0 or below gives
     * 0.0. For example, 5 gives 6.0 and 2 gives 1.0.
     */
    public static double getNewBucketValueAsDouble(int bucketOldValue) {
        double newVal = 0.00;
        if (bucketOldValue > 3) {
            newVal = 6.00;
        } else if (bucketOldValue > 0 && bucketOldValue <= 3) {
            newVal = 1.00;
        }
        return newVal;
    }

}

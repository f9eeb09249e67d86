/*
 * Location helpers: conversions between map LatLng, platform Location and BirdingLocation, GPS and
 * permission dialogs, cleanup after a location request, and queries and measurements over stored
 * LocationTrack points. The track helpers read rows through DBFlow, either those with valid equal
 * to -1 or those of one submission ordered by time. Distances are shown in the user's preferred
 * unit.
 */
package edu.nornedor.birds.ebird.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.material.snackbar.Snackbar;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.NumberUtils;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;
import edu.nornedor.birds.ebirdcore.models.LocationTrack$Table;
import edu.nornedor.birds.ebirdcore.models.User;

import java.util.ArrayList;
import java.util.List;

public class LocationUtils {
    /**
     * Given one of our LatLng objects (as used in Google Maps, this will
     * create a new Location object based on that lat/lng pair.
     *
     * It can then be used with the Location.distanceBetween, etc., methods as necessary.
     * @param ll A LatLng object (From Google Maps)
     * @return A Location object based on those coordinates
     */
    public static Location locationFromLatLng(LatLng ll) {
        // The provider string is only a label carried by the Location; latitude and longitude are
        // all that the distance methods use.
        Location returnLocation = new Location("Utils");
        returnLocation.setLatitude(ll.latitude);
        returnLocation.setLongitude(ll.longitude);
        return returnLocation;
    }

    public static LatLng getLatLngFromBirdingLocation (BirdingLocation loc) {
        return new LatLng(loc.latitude, loc.longitude);
    }

    public static String describeLocationObject(Location location) {
        String data = "Location is null :-(";
        if (location != null) {
            // Five decimal places. The format uses the default locale, so the decimal separator
            // follows the device settings.
            data = String.format("%.5f, %.5f", location.getLatitude(), location.getLongitude());
        }
        return data;
    }

    /**
     * Builds and shows the dialog, then returns it already visible. The negative button has no
     * listener, so tapping it only closes the dialog.
     */
    public static AlertDialog showNoGPSwarning(final Activity activity) {
        return new AlertDialog.Builder(activity, R.style.AlertDialog_Rounded)
                .setTitle(activity.getString(R.string.enable_gps_title))
                .setMessage(activity.getString(R.string.enable_gps_text))
                .setPositiveButton(activity.getString(R.string.enable_gps_action), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(activity.getString(R.string.no), null).show();

    }//showNoGPSwarning

    /**
     * Only the GPS provider is checked, so a device with network location on but GPS off returns
     * false.
     */
    public static boolean isGPSEnabled(Activity activity) {
        final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

    }

    /**
     * Not cancelable, so the user has to pick a button. The positive button opens this app's
     * details page in system settings, which it finds from a package: URI built from the package
     * name.
     */
    public static AlertDialog showPrecisePermissionWarning(final Activity activity) {
        return new AlertDialog.Builder(activity, R.style.AlertDialog_Rounded)
                .setTitle(R.string.dialog_location_services_permission_error_title)
                .setMessage(R.string.dialog_location_services_permission_error_message)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.go_to_app_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Cancels any pending location request first. The snackbar is touched only if the activity is
     * not finishing and the snackbar is showing; it is hidden and dismissed now and again 500 ms
     * later. new Handler() binds to the calling thread's looper, so this must run on a thread that
     * has one, such as the main thread.
     */
    public static void closeGPS_Actions (CancellationTokenSource locationSource, Activity activity, Snackbar determiningLocation) {
        if (locationSource != null) {
            locationSource.cancel();
        }

        if (!activity.isFinishing() && determiningLocation != null && determiningLocation.isShown()) {
            determiningLocation.getView().setVisibility(View.GONE);
            determiningLocation.dismiss();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    determiningLocation.dismiss();
                    determiningLocation.getView().setVisibility(View.GONE);
                }
            }, 500);
        }
    }//closeGPS_actions

    /**
     * Returns every LocationTrack row whose valid column is -1, in no stated order.
     */
    public static List<LocationTrack> getActiveTracks() {
        return SQLite.select().from(LocationTrack.class)
                .where(LocationTrack$Table.valid.eq(-1))
                .queryList();
    }

    public static void updateTrackDistance(Activity activity, TextView distance) {
        // Shows 0.00 first so the field is never blank, then replaces it once tracks exist. Only
        // the first two characters of the unit name are shown, so the unit string must be at least
        // two characters long.
        distance.setText(String.format("%s %s","0.00", Utils.getPreferredDistanceUnit(activity).substring(0,2)));

        List<LocationTrack> tracks = getActiveTracks();
        // The distance is computed even when the list is empty, but it is only displayed when
        // there is at least one track.
        double dist = TrackDistanceUtils.getUniqueDistance(TrackDistanceUtils.getLatLngs(((ArrayList) tracks)));
        if (tracks.size() > 0) {
            distance.setText(String.format("%s %s", Utils.distanceStringInPreferredUnit(dist, activity),Utils.getPreferredDistanceUnit(activity).substring(0,2)));
        }
    }//updateTrackDistance

    /**
     * Points of one submission in ascending time order, as needed for drawing or measuring a track
     * in sequence.
     */
    public static List<LocationTrack> getTracksUtility (long submissionID) {
        List<LocationTrack> tracks = SQLite.select()
                .from(LocationTrack.class)
                .where(LocationTrack$Table.submissionID.eq(submissionID))
                .orderBy(LocationTrack$Table.time, true)
                .queryList();
        return tracks;
    }


    /**
     * Create an Auto selected location
     * @param activity current activity
     * @param lastLocation latest location in google maps
     */
    public static BirdingLocation getAutoSelectedLocation(Activity activity, Location lastLocation) {

        //produce a random string for the locationID of this location
        String nearbyLocationID = "RS" + NumberUtils.randomWithRange(10000, 99999);

        //create the location
        BirdingLocation nearbyLocation = new BirdingLocation();
        nearbyLocation.latitude = lastLocation.getLatitude();
        nearbyLocation.longitude = lastLocation.getLongitude();
        nearbyLocation.setUser(User.getCurrentUser(activity));
        String autoSelected = activity.getResources().getString(R.string.auto_selected_location);
        nearbyLocation.setAutoSelectedName(autoSelected);
        nearbyLocation.locationID = nearbyLocationID;

        return nearbyLocation;
    }

    /**
     * Builds the bounding box of all points and returns a one-element array holding the diagonal
     * distance in metres from its northeast to its southwest corner. LatLngBounds.Builder.build
     * throws IllegalStateException when no point was included, so trackPoints must not be empty.
     */
    public static float[] getTrackBoundsMeasurement(List<LocationTrack> trackPoints) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        List<LatLng> geoPoints = new ArrayList<>();
        for (LocationTrack locationTrack : trackPoints) {
            LatLng latLng = new LatLng(locationTrack.getLat(), locationTrack.getLon());

            geoPoints.add(latLng);
            builder.include(latLng);
        }

        LatLng northeast = builder.build().northeast;
        LatLng southwest = builder.build().southwest;

        float[] measurementVaraible = new float[1];
        Location.distanceBetween(northeast.latitude, northeast.longitude, southwest.latitude, southwest.longitude,
                measurementVaraible);
        return measurementVaraible;
    }
}

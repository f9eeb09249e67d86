/*
 * Fills the Explore screen's region-based content. It turns a location into a geocode of nested
 * regions, stores the chosen region in shared preferences and on the host ExploreActivityV2, and
 * rebuilds the targets labels, subtitles and per-region link rows. getRegion either reuses region
 * lists the activity already holds or downloads a geocode for the given coordinates. On success it
 * feeds that geocode through the activity's populate methods before refreshing the views. Most
 * shared state lives in public fields of the activity, so updates take effect only while the
 * fragment is attached to an ExploreActivityV2. An authentication failure leads to a
 * password-update dialog that either re-runs the auth check or closes the activity.
 */
package edu.nornedor.birds.ebird.fragments.explore;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.material.textfield.TextInputEditText;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.StringUtils;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.explore.ExploreActivityV2;
import edu.nornedor.birds.ebird.myebird.Geocode;
import edu.nornedor.birds.ebird.operations.GenericDownloadErrorInterface;
import edu.nornedor.birds.ebird.util.ExploreUtils;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.ErrorHandlingUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Keeps view references and search settings in fields so the network callback can still update the
 * screen after getRegion has returned.
 */
public class ExploreMainFragmentV2 extends Fragment implements OnMapsSdkInitializedCallback, OnMapReadyCallback {

    /**
     * Latest geocode parsed from the server. It is null until a download succeeds and is replaced
     * on every later success.
     */
    private Geocode geocodeObject = null;

    /**
     * Search window in days, used only in the subtitle here. A value of 1 or less takes the
     * singular day string.
     */
    private int days;
    /**
     * Search radius, printed with %d beside a mile or kilometre label chosen by
     * Utils.isDistanceUnitMiles. No conversion is applied, so the stored number is the number
     * shown.
     */
    private int radius;
    /**
     * Host activity used for preferences, string resources and link rows. Callbacks read this
     * field rather than calling getActivity() for these.
     */
    private FragmentActivity activity;
    /**
     * Passed unchanged to processNearbyHotspotsList in both branches of getRegion.
     */
    private Location preferredLoc;
    /**
     * Rebuilt on every successful response rather than reused.
     */
    private ObjectMapper objectMapper;
    /**
     * The life, year and month target labels are always updated together, with the same year and
     * region.
     */
    private TextView exploreWebLifeTargetsText;
    private TextView exploreWebYearTargetsText;
    private TextView exploreWebMonthTargetsText;
    /**
     * The three link containers are cleared before refilling, so repeated refreshes never stack
     * duplicate rows.
     */
    private LinearLayout needsAlertContainer;
    private LinearLayout rareBirdsAlertsContainer;
    private LinearLayout top100Container;

    /**
     * Only inRegionSearch true with useCachedGeoCode false skips the network; every other
     * combination requests a geocode for loc, so loc must be non-null there. The request is
     * asynchronous, so nothing in that path has changed yet when this method returns.
     */
    private void getRegion(Location loc, final boolean inRegionSearch, final boolean useCachedGeoCode) {

        // Taken once on entry. Its year is used for every targets label, including those written
        // later in the callback.
        final Calendar mCalendar = Calendar.getInstance();

        /* In-region search on the cached geocode: refresh the screen without fetching a new geocode */
        if (inRegionSearch && !useCachedGeoCode) {

            // The hotspots call receives the activity's inRegionCode as it stands, because this
            // branch never changes it.
            openListeners();
            processLifeList(inRegionSearch);
            processNearbyHotspotsList(inRegionSearch, preferredLoc, ((ExploreActivityV2) getActivity()).inRegionCode);

            List<String> regionNames;
            List<String> regionCodes;


            ((ExploreActivityV2) getActivity()).updateTargetsText(((ExploreActivityV2) getActivity()).targetRegionName);
            ((ExploreActivityV2) getActivity())
                    .updateTargetsOptionText(mCalendar.get(Calendar.YEAR),
                            ((ExploreActivityV2) getActivity()).tempRegionNames.get(0),
                            StringUtils.capitalize(((ExploreActivityV2) getActivity()).targetTimePeriod));

            ((ExploreActivityV2) getActivity())
                    .updateTargetsOptionText(exploreWebLifeTargetsText, mCalendar.get(Calendar.YEAR), ((ExploreActivityV2) getActivity()).targetRegionName, "life");
            ((ExploreActivityV2) getActivity())
                    .updateTargetsOptionText(exploreWebYearTargetsText, mCalendar.get(Calendar.YEAR), ((ExploreActivityV2) getActivity()).targetRegionName, "year");
            ((ExploreActivityV2) getActivity())
                    .updateTargetsOptionText(exploreWebMonthTargetsText, mCalendar.get(Calendar.YEAR), ((ExploreActivityV2) getActivity()).targetRegionName, "month");



            // These temp lists must be index-aligned. The tempRegionNames.get(0) call above also
            // requires at least one entry.
            regionNames = ((ExploreActivityV2) getActivity()).tempRegionNames;
            regionCodes = ((ExploreActivityV2) getActivity()).tempRegionCodes;


            // Alert rows leave out the last region. With three names, indices 0 and 1 are added
            // and 2 is passed as the row count. Only the third argument differs between the three
            // containers.
            needsAlertContainer.removeAllViews();
            for (int i = 0; i < regionNames.size() - 1; i++) {
                needsAlertContainer.addView(ExploreUtils.webLinksLinearLayout(activity, regionNames.get(i), regionCodes.get(i), 1, i, regionNames.size() - 1));
            }

            rareBirdsAlertsContainer.removeAllViews();
            for (int i = 0; i < regionNames.size() - 1; i++) {
                rareBirdsAlertsContainer.addView(ExploreUtils.webLinksLinearLayout(activity, regionNames.get(i), regionCodes.get(i), 2, i, regionNames.size() - 1));
            }

            // Top-100 rows include every region. Three names give indices 0 to 2 with a count of
            // 3.
            top100Container.removeAllViews();
            for (int i = 0; i < regionNames.size(); i++) {
                top100Container.addView(ExploreUtils.webLinksLinearLayout(activity, regionNames.get(i), regionCodes.get(i), 3, i, regionNames.size()));
            }



            // With days = 7 this gives "7 " plus the plural string. Only the days subtitle is
            // reset here; the radius and region subtitles keep their earlier text.
            String displaydays = String.format("%s %s", days, activity.getString(days > 1 ? R.string.days : R.string.day));
            ((ExploreActivityV2) getActivity()).resetCustomSubTitleDays(displaydays);

        } else {

            // Coordinates use ten decimals and Locale.US, so the separator is always a dot
            // whatever the device locale. Latitude 42.4534 becomes "42.4534000000".
            GenericDownloadErrorInterface g = new GenericDownloadErrorInterface(activity,
                    "ref/geocode/" + String.format(Locale.US, "%.10f", loc.getLatitude()) +
                            "/" + String.format(Locale.US, "%.10f", loc.getLongitude()));

            // The callbacks run after getRegion has returned, so the fragment may be detached by
            // the time they fire.
            g.grabStringData(new GenericDownloadErrorInterface.VolleyCallback() {

                @Override
                public void onSuccess(String result) {

                    try {
                        // Unknown JSON properties are ignored, so extra server fields do not break
                        // parsing. Malformed JSON throws IOException, caught at the end, and
                        // nothing below runs.
                        objectMapper = new ObjectMapper();
                        objectMapper.setConfig(objectMapper.getDeserializationConfig().without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
                        geocodeObject = objectMapper.readValue(result, Geocode.class);

                        // Defaults to empty so StringUtils.capitalize gets a string even when the
                        // activity is gone.
                        String targetTimePeriod = "";

                        // If getActivity() returns null, the cast passes but the field access
                        // throws NullPointerException. It is swallowed here and execution goes on
                        // to the preference writes, so the geocode is persisted even when the
                        // activity is not updated.
                        try {
                            targetTimePeriod = ((ExploreActivityV2) getActivity()).targetTimePeriod;

                            ((ExploreActivityV2) getActivity()).geoCode = geocodeObject;
                            ((ExploreActivityV2) getActivity()).newGeocode = geocodeObject;

                            ((ExploreActivityV2) getActivity()).populateRegionNames(geocodeObject);
                            ((ExploreActivityV2) getActivity()).populateRegionCodes(geocodeObject);

                            ((ExploreActivityV2) getActivity()).alertGeocode = geocodeObject;
                            ((ExploreActivityV2) getActivity()).populateAlertsRegionNames(geocodeObject);
                            ((ExploreActivityV2) getActivity()).populateAlertsRegionCodes(geocodeObject);
                        } catch (NullPointerException npe) {
                            // ignored
                        }
                        // One editor serves all the writes below, and each apply commits the edits
                        // made so far.
                        SharedPreferences.Editor editor = Utilities.getPrefs(activity).edit();

                        // The region value and name are written only when no region value has been
                        // saved, so an earlier saved region survives a new location.
                        if (Utilities.getPrefs(activity).getString("edu.nornedor.birds.explore_region_value_key", "").equals("")) {

                            editor.putString("edu.nornedor.birds.explore_region_value_key", geocodeObject.getFinestResolutionCode());
                            editor.apply();

                            editor.putString("edu.nornedor.birds.explore_region_key", geocodeObject.getFinestResolutionName());
                            editor.apply();
                        }

                        // Overwritten on every success, unlike the region keys above. It is
                        // written before parseCachedRegionGeocode is called.
                        editor.putString("edu.nornedor.birds.explore_region_geocode_string", geocodeObject.toString());
                        editor.apply();

                        // -1 marks that no position is stored. The first time, the
                        // finest-resolution position is saved. Afterwards the else branch reads
                        // back the same stored value, so geocodePosition always ends up equal to
                        // the stored preference.
                        int geocodePosition = Utilities.getPrefs(activity).getInt("edu.nornedor.birds.explore_region_geocode_position", -1);

                        if (geocodePosition == -1) {
                            geocodePosition = geocodeObject.getFinestResolutionPosition();
                            editor.putInt("edu.nornedor.birds.explore_region_geocode_position", geocodePosition);
                            editor.apply();
                        } else {
                            geocodePosition = Utilities.getPrefs(activity).getInt("edu.nornedor.birds.explore_region_geocode_position", -1);
                        }

                        String[] geoCodeCache = ExploreUtils.parseCachedRegionGeocode(activity);

                        // Name and code come from identical inputs, and only the boolean flag
                        // selects which one is returned, so the two stay consistent.
                        String targetRegionName = ExploreUtils.getTargetNameOrCode(activity,
                                geocodeObject, geoCodeCache, geocodePosition, true);
                        String targetRegionCode = ExploreUtils.getTargetNameOrCode(activity,
                                geocodeObject, geoCodeCache, geocodePosition, false);

                        // If the activity is gone here, the catch returns and skips every later UI
                        // update and listener call. The preference writes above remain.
                        try {
                            ((ExploreActivityV2) getActivity()).targetRegionName = targetRegionName;
                            ((ExploreActivityV2) getActivity()).targetRegionCode = targetRegionCode;


                            ((ExploreActivityV2) getActivity()).newTargetRegionName = targetRegionName;
                            ((ExploreActivityV2) getActivity()).newTargetRegionCode = targetRegionCode;


                            ((ExploreActivityV2) getActivity())
                                    .updateTargetsOptionText(mCalendar.get(Calendar.YEAR),
                                            targetRegionName,
                                            StringUtils.capitalize(targetTimePeriod));

                            ((ExploreActivityV2) getActivity())
                                    .updateTargetsOptionText(exploreWebLifeTargetsText, mCalendar.get(Calendar.YEAR), targetRegionName, "life");
                            ((ExploreActivityV2) getActivity())
                                    .updateTargetsOptionText(exploreWebYearTargetsText, mCalendar.get(Calendar.YEAR), targetRegionName, "year");
                            ((ExploreActivityV2) getActivity())
                                    .updateTargetsOptionText(exploreWebMonthTargetsText, mCalendar.get(Calendar.YEAR), targetRegionName, "month");

                            // A finest name "Foo" with country code "US" gives "Foo, US". The same
                            // string feeds the targets text, subtitle, drawer label and
                            // mCustomSubTitleRegion.
                            String displayRegion = geocodeObject.getFinestResolutionName() + ", " + geocodeObject.getCountryCode();
                            String displayDistance;

                            // A radius of 5 with miles selected gives "5 " followed by the
                            // lowercase miles string.
                            if (Utils.isDistanceUnitMiles(activity)) {
                                displayDistance = String.format("%d %s", radius, activity.getString(R.string.mi_miles_lowercase));
                            } else {
                                displayDistance = String.format("%d %s", radius, activity.getString(R.string.km_kilometers_lowercase));
                            }
                            String displaydays = String.format("%s %s", days, activity.getString(days > 1 ? R.string.days : R.string.day));

                            ((ExploreActivityV2) getActivity()).updateTargetsText(displayRegion);
                            ((ExploreActivityV2) getActivity()).resetCustomSubTitleRadius(displayDistance);
                            ((ExploreActivityV2) getActivity()).resetCustomSubTitleDays(displaydays);
                            ((ExploreActivityV2) getActivity()).resetCustomSubTitleRegion(displayRegion);
                            ((ExploreActivityV2) getActivity()).updateDrawerLocationLabel(displayRegion);
                            ((ExploreActivityV2) getActivity()).mCustomSubTitleRegion = displayRegion;

                            // inRegionCode is replaced only when both flags are true. Otherwise
                            // its previous value is passed to the hotspots call below.
                            if (inRegionSearch) {
                                if (useCachedGeoCode) {
                                    ((ExploreActivityV2) getActivity()).inRegionCode = geocodeObject.getFinestResolutionCode();
                                }
                            }

                            // Runs after the labels and inRegionCode are set, so the hotspot
                            // processing receives the new code.
                            openListeners();
                            processLifeList(inRegionSearch);
                            processNearbyHotspotsList(inRegionSearch, preferredLoc, ((ExploreActivityV2) getActivity()).inRegionCode);

                            // A null determiningLocation means no progress dialog is open, so
                            // nothing is dismissed.
                            if (((ExploreActivityV2) getActivity()).determiningLocation != null) {
                                ((ExploreActivityV2) getActivity()).determiningLocation.dismiss();
                            }

                            // Uses the lists just filled by populateRegionNames and
                            // populateRegionCodes, not the temp lists of the other branch.
                            List<String> regionNames = ((ExploreActivityV2) getActivity()).regionNames;
                            List<String> regionCodes = ((ExploreActivityV2) getActivity()).regionCodes;


                            // Same row layout as the non-network branch: alert rows omit the last
                            // region, and the top-100 rows include all of them.
                            needsAlertContainer.removeAllViews();
                            for (int i = 0; i < regionNames.size() - 1; i++) {
                                needsAlertContainer.addView(ExploreUtils.webLinksLinearLayout(activity, regionNames.get(i), regionCodes.get(i), 1, i, regionNames.size() - 1));
                            }

                            rareBirdsAlertsContainer.removeAllViews();
                            for (int i = 0; i < regionNames.size() - 1; i++) {
                                rareBirdsAlertsContainer.addView(ExploreUtils.webLinksLinearLayout(activity, regionNames.get(i), regionCodes.get(i), 2, i, regionNames.size() - 1));
                            }

                            top100Container.removeAllViews();
                            for (int i = 0; i < regionNames.size(); i++) {
                                top100Container.addView(ExploreUtils.webLinksLinearLayout(activity, regionNames.get(i), regionCodes.get(i), 3, i, regionNames.size()));
                            }

                        } catch (NullPointerException npe) {
                            // Returning leaves the preferences saved above in place.
                            return;
                        }
                    } catch (IOException e1) {
                        // A parse failure is only printed. No spinner is stopped and no dialog is
                        // shown, unlike onError.
                        e1.printStackTrace();
                    }
                }

                @Override
                public void onError(VolleyError result) {

                    // Spinners stop before any dialog appears, whichever error occurred.
                    ExploreMainFragmentV2.this.stopSpinners();

                    Log.d(result.toString());
                    // Throwable.toString yields the bare class name only when the message is null.
                    // An AuthFailureError that carries a message therefore gets the generic
                    // dialog.
                    if (result.toString().equals("com.android.volley.AuthFailureError")) {
                        MaterialDialogUtils.materialAlert(activity,
                                activity.getString(R.string.auth_error),
                                activity.getString(R.string.authentication_error_text),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The password dialog opens only after the auth alert is
                                        // dismissed.
                                        handleUpdatingPasswordAndRefresh(activity);
                                    }
                                });

                    } else {
                        // The generic alert shows the raw error text and the server response
                        // message. The last argument names the failing operation.
                        MaterialDialogUtils.materialAlertWithSavedError(activity, activity.getString(R.string.dialog_downloading_checklist_error_title),
                                activity.getString(R.string.generic_download_error),
                                result.toString(), ErrorHandlingUtils.getVolleyErrorResponseMessage(result), "grabStringData");
                    }

                }

            }, false);

        }
    }


    /**
     * The Update button passes the typed password to changePassword and then calls checkAuth, in
     * that order. Cancel finishes the whole activity, not just the dialog.
     */
    private void handleUpdatingPasswordAndRefresh(final Activity activity) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        AlertDialog dialog = alertDialog.create();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with a null parent because the dialog provides the container when setView is
        // called.
        View dialogView = inflater.inflate(R.layout.dialog_update_password, null);

        final TextInputEditText passwordEditText = (TextInputEditText) dialogView.findViewById(R.id.updatePasswordEditText);
        // The default typeface is set before masking, so the masked field keeps the normal font.
        passwordEditText.setTypeface(Typeface.DEFAULT);
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
        dialog.setView(dialogView);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.update).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The text is read when the button is pressed, not when the dialog opens.
                String password = passwordEditText.getText().toString();
                User.getCurrentUser(activity).changePassword(password, activity);
                dialog.dismiss();
                checkAuth();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Finishing the activity leaves the Explore screen entirely, so no refresh follows
                // a cancel.
                activity.finish();
            }
        });
        dialog.show();
    }
}

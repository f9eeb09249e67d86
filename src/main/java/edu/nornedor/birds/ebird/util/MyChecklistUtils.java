package edu.nornedor.birds.ebird.util;

import android.app.Activity;
import android.content.SharedPreferences;

import edu.nornedor.birds.android.commons.util.StringUtils;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds the label and option lists for the checklist screens and handles server time zone
 * offsets.
 */
public class MyChecklistUtils {
    /**
     * Populate the data needed for the carousel list
     *
     */
    public static ArrayList<String> getHorizontalButtonList(Activity activity)
    {
        // Labels are in the same order as the keys from getSortListParams, so a position in one
        // list maps to the other.
        ArrayList<String> listStrings = new ArrayList<String>();
        listStrings.add(activity.getString(R.string.date));
        listStrings.add(activity.getString(R.string.location));
        listStrings.add(activity.getString(R.string.county));
        listStrings.add(activity.getString(R.string.state_province));
        listStrings.add(StringUtils.capitalize(activity.getString(R.string.region)));
        return listStrings;
    }
    /**
     * Get the list of sort parameters
     *
     */
    public static ArrayList<String> getSortListParams()
    {
        // Sort keys sent with requests; keep the order in step with getHorizontalButtonList.
        ArrayList<String> listStrings = new ArrayList<String>();
        listStrings.add("date");
        listStrings.add("name");
        listStrings.add("county");
        listStrings.add("state");
        listStrings.add("country");
        return listStrings;
    }
    /**
     * Utility function to create the list of available years
     *
     * @return list of years for the application
     */
    public static List<String> getListOfYears(Activity activity) {
        List<String> listOfYears = new ArrayList<>();
        // Position 0 is the "all years" entry, so index 1 is the current year, for example 2025,
        // 2024 and so on down to 1800.
        listOfYears.add(activity.getString(R.string.all_years));
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int earliestYear = 1800;
        for (int year = currentYear; year >= earliestYear; year--) {
            listOfYears.add(""+year);
        }
        return listOfYears;
    }
    /**
     * Utility function to create the list of available months
     *
     * @return list of months for the default locale
     */
    public static List<String> getListOfMonths(Activity activity) {
        List<String> listOfMonths = new ArrayList<>();
        // getMonths returns the months in the default locale; the "all months" entry at position 0
        // makes January index 1.
        String smonths[]= new DateFormatSymbols(Locale.getDefault()).getMonths() ;
        listOfMonths.add(activity.getString(R.string.all_months));
        listOfMonths.addAll(Arrays.asList(smonths));
        return listOfMonths;
    }
    /**
     * Utility function to create the list of available days
     *
     * @return list of days
     */
    public static List<String> listOfDays(Activity activity) {
        List<String> listOfDays = new ArrayList<>();
        listOfDays.add(activity.getString(R.string.all_days));
        // Always 1 to 31 whatever the month, so invalid dates such as 31 February can be picked.
        for (int day=1; day < 32; day++) {
            listOfDays.add(String.valueOf(day));
        }
        return listOfDays;
    }

    /**
     * Utility function to reset the submission type preferences
     *
     */
    public static void cleanoutSubmissionTypePrefs(Activity activity) {
        SharedPreferences.Editor editor = Utilities.getPrefs(activity).edit();
        // Empty strings are stored rather than the keys being removed.
        editor.putString("edu.nornedor.birds.checklists_submission_type", "");
        editor.putString("edu.nornedor.birds.checklists_submission_sub_id", "");
        editor.apply();
    }
    /*
     * TimeZone calculation methods
     */

    // For the timeZoneID string, fetch the milliseconds difference between device timeZone and that one
    public static long diffBetweenDefaultAndServerTime(String timeZoneId) {
        Calendar defaultCalendar = Calendar.getInstance(TimeZone.getDefault());
        Date dateOfDefaultTimeZone = defaultCalendar.getTime();
        long nowMillis = dateOfDefaultTimeZone.getTime();
        long serverMillis;
        // Same zone short-circuits to a zero difference.
        if(TimeZone.getDefault().getID().equals(timeZoneId)) {
            serverMillis = nowMillis;
        } else {
            TimeZone serverTZ = TimeZone.getTimeZone(timeZoneId);
            serverMillis = (nowMillis + serverTZ.getOffset(nowMillis)
                    - TimeZone.getDefault().getOffset(nowMillis));
        }
        // Equals the device offset minus the target zone offset at the current instant, for example
        // -3600000 for a zone one hour ahead of the device zone.
        return nowMillis - serverMillis;
    }

    // For a Calendar object calculated with serverTimeZone, return the equivalent date to the current device timezone
    public static Date getServerTimeConvertedToDeviceLocalTime(Calendar serverCal, String timeZoneId) {
        long offsetMillis = diffBetweenDefaultAndServerTime(timeZoneId);
        Date convertedToLocal = serverCal.getTime();
        long localMillis = convertedToLocal.getTime();
        long shiftedMillis = localMillis + offsetMillis;
        // Mutates the caller's Calendar as well as returning the shifted Date.
        serverCal.setTimeInMillis(shiftedMillis);
        return serverCal.getTime();
    }

}

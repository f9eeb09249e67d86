/*
 * Static helpers with no shared state for the My eBird screens: reading a view's on-screen
 * position, filling a date header bar, parsing trends JSON, toggling a show-more button, and
 * building and removing header rows in a life list. Trends JSON is parsed with a freshly built
 * Jackson ObjectMapper that tolerates extra fields. Header rows made by getFakeLifeListSpecies
 * carry header = true, and removeAllHeadersFromList filters on that same flag, so both methods
 * must keep using it.
 */
package edu.nornedor.birds.ebird.util;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.myebird.LifeListSpecies;
import edu.nornedor.birds.ebird.myebird.Trends;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MyEbirdUtils {

    /**
     * Get The current location of where a view is on the screen
     *
     * @param v View to get location of
     */
    public static Point getLocationOnScreen(View v) {
        // View.getLocationOnScreen fills a two-element array with the absolute x at index 0 and y
        // at index 1, in pixels.
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        int positionX = loc[0];
        int positionY = loc[1];
        return new Point(positionX, positionY);
    }

    /**
     * Fill the header bar with the start and end dates
     *
     */
    public static void setFormattedHeaderBar(Activity activity, LinearLayout ll, SimpleDateFormat dateformat, Calendar startOfDataDate) {
        // Both labels are set to INVISIBLE rather than GONE, so they keep their space in the bar.
        TextView yearLabel = (TextView) ll.findViewById(R.id.yearLabel);
        yearLabel.setVisibility(View.INVISIBLE);
        LinearLayout customBarLabel = (LinearLayout) ll.findViewById(R.id.custom_bar);
        customBarLabel.setVisibility(View.INVISIBLE);
        TextView cvalue = (TextView) ll.findViewById(R.id.currentSpeciesValue);
        TextView mvalue = (TextView) ll.findViewById(R.id.maxSpeciesValue);
        Date someDate = startOfDataDate.getTime();
        cvalue.setText(dateformat.format(someDate));
        cvalue.setTextAppearance(R.style.TextAppearance_Material3_BodySmall);
        cvalue.setTextColor(activity.getResources().getColor(R.color.base_color_text_weak));
        // The branch tests the string form of the layout. A layout whose string contains "month"
        // gets the month end date from Utils; any other layout gets the year end date.
        if (ll.toString().contains("month")) {
            mvalue.setText(dateformat.format(Utils.getLastDayOfMonth()));
        } else {
            mvalue.setText(dateformat.format(Utils.getLastDayOfYear()));
        }
        mvalue.setTextAppearance(R.style.TextAppearance_Material3_BodySmall);
        mvalue.setTextColor(activity.getResources().getColor(R.color.base_color_text_weak));
        View barLabel = ll.findViewById(R.id.vBar);
        // This test also reads the layout's string form: "_header" hides the vertical bar and
        // anything else shows it, so it depends on that marker appearing in the string.
        if (ll.toString().contains("_header")) {
            barLabel.setVisibility(View.INVISIBLE);
        } else {
            barLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parse the server's trends JSON into a list
     *
     */
    public static List<Trends> getTrends(ObjectMapper mapper, String jsonString) {
        List<Trends> myTrendsList;
        try {
            // With FAIL_ON_UNKNOWN_PROPERTIES turned off, JSON fields that Trends does not declare
            // are skipped instead of failing the whole parse.
            ObjectMapper m2 = new ObjectMapper();
            m2.setConfig(
                    m2.getDeserializationConfig().without(
                            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
            // The explicit collection type tells Jackson to build Trends elements, since
            // List.class alone loses the element type at runtime.
            myTrendsList = m2
                    .readValue(
                            jsonString,
                            m2.getTypeFactory().constructCollectionType(
                                    List.class, Trends.class));
        } catch (IOException e) {
            e.printStackTrace();
            // On any parse or IO failure this returns null, not an empty list, so callers must
            // null-check the result.
            return null;
        }

        return myTrendsList;
    }

    /**
     * Hide the show more button when the live counts label is fully visible, show it otherwise
     *
     */

    public static void toggleFloatingYearShowMoreButton(TextView liveCountsLabel, TextView showMoreButton) {
        Rect scrollBounds = new Rect();
        // getGlobalVisibleRect returns false when none of the label is on screen. Full visibility
        // also needs the clipped rect to equal the view's size: a 200px-tall label with only 150px
        // showing fails the height check, so the button stays visible.
        if (liveCountsLabel.getGlobalVisibleRect(scrollBounds)
                && liveCountsLabel.getHeight() == scrollBounds.height()
                && liveCountsLabel.getWidth() == scrollBounds.width()) {
            showMoreButton.setVisibility(View.GONE);
        } else {
            showMoreButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Utility function to return a lifelListHeader
     */
    public static LifeListSpecies getFakeLifeListSpecies(String s, boolean exotic) {
        LifeListSpecies lls = new LifeListSpecies();
        lls.setComName(s);
        // This header flag is what removeAllHeadersFromList filters on, so these rows are dropped
        // there.
        lls.header = true;
        lls.setObsDt("1900-01-01 09:00");
        lls.showExoticInfo = exotic;
        return lls;
    }

    /**
     * Utility function to strip all of the headers in the list of lifelist species
     */
    public static List<LifeListSpecies> removeAllHeadersFromList(List<LifeListSpecies> listToContainHeaders) {
        // The result is a new list that keeps the input's order and leaves the input untouched; an
        // empty input gives an empty list.
        List<LifeListSpecies> listWithoutHeaders = new ArrayList<>();
        for (LifeListSpecies lls : listToContainHeaders) {
            if (!lls.header) {
                listWithoutHeaders.add(lls);
            }
        }
        return listWithoutHeaders;
    }
}

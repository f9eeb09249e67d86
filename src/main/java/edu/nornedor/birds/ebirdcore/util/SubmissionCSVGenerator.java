/*
 * Builds CSV text for one submission session. Header rows come first, each value in the second
 * column: date, location id or name and coordinates, start time, protocol, observers, duration,
 * all-reported flag, distance and comments with a tagline. One line per observation follows,
 * holding the species code and "count|comments". Free text goes through parseStringForCSV so that
 * each value stays on one line.
 */
package edu.nornedor.birds.ebirdcore.util;

import android.content.Context;

import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.SubmissionSession;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

/**
 * CSV generation for a submission session.
 *
 */

public class SubmissionCSVGenerator {

    public SubmissionCSVGenerator() {}

    public String generate(SubmissionSession sess, Context context) {
        Submission s = sess.getSubmission();
        Map<String, Observation> obsList = sess.getObservations();
        BirdingLocation l = s.getLocation();

        //Initialize the values from the Location
        String locationId = l.locationID;
        String name = l.name;
        double lat = l.latitude;
        double lon = l.longitude;

        //Without a location ID the location name and coordinates are written out
        boolean includeOptional = locationId == null || locationId.length() == 0;
        //For the output format of the date in the CSV
        SimpleDateFormat dateFormatCSV = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        // The time uses the 24-hour clock, so 2:05 pm becomes "14:05".
        SimpleDateFormat timeFormatCSV = new SimpleDateFormat("HH:mm", Locale.getDefault());

        //Construct the CVS String
        String csv;
        //Build the header portion of the CVS
        csv  = "," + dateFormatCSV.format(s.startTime);
        csv += includeOptional ? "\n," : "\n," + locationId;
        csv += includeOptional ? "\n," + parseStringForCSV(name) + "," : "\n,,";
        csv += includeOptional ? "\n," + lat + "," : "\n,,";
        csv += includeOptional ? "\n," + lon + "," : "\n,,";
        csv += "\n," + timeFormatCSV.format(s.startTime);
        // These two empty rows keep the following rows at their fixed positions.
        csv += "\n,,";
        csv += "\n,,";
        csv += "\n," + s.protocolId;
        csv += "\n," + s.observers;
        csv += "\n," + s.duration;
        csv += "\n," + (s.allReported ? "Y" : "N");
        csv += "\n," + s.distance;
        csv += "\n,,";
        // Null comments give just the tagline. Otherwise the newline between comments and tagline
        // turns into "<br />" during parsing.
        String comments = s.comments == null ? "" : s.comments + "\n";
        comments += EBirdUtils.submittedFromTagline(context);
        csv += "\n," + parseStringForCSV(comments);

        //Build the observations....
        for (Observation obs : obsList.values()) {
            if (obs.count == -1) { //A count of -1 means present without a count, written as "x"
                csv += String.format("\n%s,%s|%s", obs.speciesCode, "x", parseStringForCSV(obs.comments, false));
            } else {
                // For species code "amro" with count 3 and null comments this gives "amro,3|".
                // With comments "seen" it gives "amro,3|\"seen\"".
                csv += String.format("\n%s,%d|%s", obs.speciesCode, obs.count, parseStringForCSV(obs.comments, false));
            }
        }

        return csv;
    }

    private String parseStringForCSV (String content) {
        return parseStringForCSV(content, true);
    }

    /**
     * Newlines become "<br />" and double quotes become single quotes, so He said "hi" then a
     * newline then bye becomes "He said 'hi'<br />bye". Null returns "" even when quotes are
     * forced, and empty text is quoted only when forced.
     */
    private String parseStringForCSV (String content, boolean forceQuotes) {
        String parsedContent = "";

        if (content != null) {
            content = content.replace("\n", "<br />");
            content = content.replace("\"", "'");

            if (forceQuotes || content.length() > 0) {
                parsedContent = "\"" + content + "\"";
            } else {
                parsedContent = content;
            }
        }

        return parsedContent;
    }
}

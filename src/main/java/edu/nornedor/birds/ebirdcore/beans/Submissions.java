/*
 * Builds the JSON body for uploading a checklist from a stored submission session.
 * setSubmissionSession must run first. It copies identifiers, observations, the start date and
 * time, observer count, all-reported flag and comments from the session's Submission. It also
 * queries the database for that submission's Protocol row and its time-ordered LocationTrack rows,
 * which decide the distance and duration values sent. Fields marked JsonIgnore are working state
 * and formatters, while the JsonProperty fields make up the body; the other setters attach track,
 * buddies, sub id, attributes, project ids, delete flag and area.
 */
package edu.nornedor.birds.ebirdcore.beans;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;
import edu.nornedor.birds.ebirdcore.models.LocationTrack$Table;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.Protocol;
import edu.nornedor.birds.ebirdcore.models.Protocol$Table;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.SubmissionSession;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Submissions {

    /**
     * Date and time parts of obsDt. Both use the device default locale and are joined below as the
     * date, a space, then hours and minutes.
     */
    @JsonIgnore
    SimpleDateFormat ddf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    @JsonIgnore
    SimpleDateFormat hdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Rounds effort distance to at most two decimals, using DecimalFormat's default half-even
     * rounding.
     */
    @JsonIgnore
    DecimalFormat decFormat = new DecimalFormat("#.##");
    @JsonIgnore
    Submission submission;
    @JsonIgnore
    SubmissionSession submissionSession;
    @JsonIgnore
    BirdingLocation location;

    @JsonProperty("deleteTrack")
    boolean deleteTrack;
    @JsonProperty("subId")
    String subId;
    @JsonProperty("locId")
    String locId;
    @JsonProperty("projId")
    String projId;
    @JsonProperty("projectIds")
    List<Integer> projectIds;
    @JsonProperty("protocolId")
    String protocolId;
    @JsonProperty("allObsReported")
    boolean allObsReported;
    @JsonProperty("obsDt")
    String dateTimeString;
    @JsonProperty("obs")
    List<Observations> observations;
    @JsonProperty("effortDistanceKm")
    Double effortDistanceKm;
    @JsonProperty("effortDistanceEnteredUnit")
    String effortDistanceEnteredUnit;
    @JsonProperty("durationHrs")
    Double durationHrs;
    @JsonProperty("csr")
    Buddies buddies;
    @JsonProperty("numObservers")
    int numObservers;
    @JsonProperty("comments")
    String comments;
    @JsonProperty("track")
    SubmissionsTracks track;
    @JsonProperty("subAux")
    List<SubAux> subAux;
    @JsonProperty("subAuxAi")
    List<SoundIdData> soundId;
    @JsonProperty("effortAreaHa")
    Double effortAreaHa;
    @JsonProperty("effortAreaEnteredUnit")
    String effortAreaEnteredUnit;

    /**
     * Calling this again rebuilds the observation list rather than appending to it. Distance and
     * duration set by an earlier call stay if the new protocol skips them.
     */
    public void setSubmissionSession(SubmissionSession submissionSession, Context context){

        // Forcing '.' as the separator lets Double.valueOf parse the formatted distance. With a
        // comma separator, as some locales use, the parse would throw NumberFormatException.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        decFormat.setDecimalFormatSymbols(otherSymbols);
        this.submissionSession = submissionSession;
        this.submission = submissionSession.getSubmission();
        this.location = this.submission.getLocation();
        locId = this.location.locationID;
        projId = this.submission.getPortal().getPortalID();
        // The protocol's required and full field lists steer the distance and duration choices
        // below.
        Protocol protocol = SQLite.select()
                .from(Protocol.class)
                .where(Protocol$Table.protocolID.eq(this.submission.protocolId))
                .querySingle();

        protocolId = this.submission.protocolId;
        Map<String, Observation> observationsMap = submissionSession.getObservations();
        observations = new ArrayList<>();
        // Each map entry becomes one Observations built from its key and value, in the key set's
        // iteration order.
        ArrayList<String> keyList = new ArrayList<>(observationsMap.keySet());
        for (int i = 0; i < keyList.size(); i++){
            Observations obs = new Observations(keyList.get(i), observationsMap.get(keyList.get(i)));
            observations.add(obs);
        }

        // Both parts format the same value, derived from startTime and timeZone.
        dateTimeString = ddf.format(EBirdUtils.getTimeZoneIndependentDateString(this.submission.startTime, this.submission.timeZone))
                + " "
                + hdf.format(EBirdUtils.getTimeZoneIndependentDateString(this.submission.startTime, this.submission.timeZone));
        allObsReported = this.submission.allReported;
        numObservers = this.submission.observers;

        // Track points are ordered by time ascending. With more than two of them, no manually
        // entered distance is sent; a null list or up to two points keeps it.
        boolean trackGreaterThanTwo = false;
        List<LocationTrack> tracks = SQLite.select().from(LocationTrack.class).where(LocationTrack$Table.submissionID.eq(this.submission._ID)).orderBy(LocationTrack$Table.time, true).queryList();
        if(tracks != null && tracks.size() > 2) {
            trackGreaterThanTwo = true;
        }

        // Field names are trimmed before matching. A required distance is sent even when zero, an
        // optional one only when above zero, and the entered unit is sent in both cases. For
        // example, a converted 2.41421 formats as '2.41' and parses back to 2.41.
        List<String> requiredFields = EBirdUtils.trimFrontAndBack(protocol.getRequiredFieldsAsList());
        List<String> allFields = protocol.getFieldsAsList();
        allFields = EBirdUtils.trimFrontAndBack(allFields);
        if(requiredFields.contains("distance")) {
            if(!trackGreaterThanTwo) {
                effortDistanceKm = Double.valueOf(decFormat.format(Utilities.milesToKm(this.submission.distance)));
            }
            effortDistanceEnteredUnit = this.submission.getEffortDistanceEnteredUnit();
        } else if(allFields.contains("distance")) {
            if(!trackGreaterThanTwo && this.submission.distance > 0) {
                effortDistanceKm = Double.valueOf(decFormat.format(Utilities.milesToKm(this.submission.distance)));
            }
            effortDistanceEnteredUnit = this.submission.getEffortDistanceEnteredUnit();
            //If stationary then we need to send the entered distance.
        } else if(protocolId.equals("P21") && tracks != null) {
            //only submitted as full obs submission if we actually have a single point.
            effortDistanceEnteredUnit = this.submission.getEffortDistanceEnteredUnit();
        }

        // Duration follows the same rule: it is always sent when required, otherwise only when
        // positive and listed among the protocol's fields.
        if(requiredFields.contains("duration")) {
            durationHrs = Double.valueOf(getTimeInHours(this.submission.duration));
        } else if(allFields.contains("duration") && this.submission.duration > 0) {
            durationHrs = Double.valueOf(getTimeInHours(this.submission.duration));
        }

        comments = this.submission.comments;
        if (comments == null) comments = "";
        // A flagged sound-ID submission gets a list holding one default SoundIdData. Otherwise
        // soundId keeps whatever setSoundIdData last stored.
        if(this.submission.soundId){
            List<SoundIdData> soundIdDataList = new ArrayList<>();
            SoundIdData soundIdData = new SoundIdData();
            soundIdDataList.add(soundIdData);
            setSoundIdData(soundIdDataList);
        }
    }
    /**
     * Converts minutes to hours as text with at most three decimals, rounded up and always with
     * '.'. For example, 95 gives 1 + 35/60.0 = 1.58333, shown as '1.584', and 120 gives '2'.
     */
    protected static String getTimeInHours(int minutes){
        DecimalFormat df = new DecimalFormat("#.###");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
        dfs.setDecimalSeparator('.');
        dfs.setGroupingSeparator(',');
        df.setDecimalFormatSymbols(dfs);
        df.setRoundingMode(RoundingMode.CEILING);
        return df.format(((minutes/60)+((minutes % 60)/60.0)));
    }

    @JsonIgnore
    public void setTrack(SubmissionsTracks track){
        this.track = track;
    }

    @JsonIgnore
    public void setBuddies(Buddies buddies){
        this.buddies = buddies;
    }

    @JsonIgnore
    public void setSubId(String submissionId){this.subId = submissionId;}

    @JsonIgnore
    public void setSubAux(List<SubAux> currentAttributesList) {this.subAux = currentAttributesList;}

    public void setSoundIdData(List<SoundIdData> soundIdDataList) {this.soundId = soundIdDataList;}

    @JsonIgnore
    public void setDeleteTrack(boolean deleteTrack){this.deleteTrack = deleteTrack;}

    @JsonIgnore
    public void setProjectIds(List<Integer> projectIds){this.projectIds = projectIds;}

    /**
     * Stored as given, with no rounding or unit conversion, unlike the distance.
     */
    @JsonIgnore
    public void setEffortAreaHa(Double areaEntered) {this.effortAreaHa = areaEntered;}

    public void setEffortAreaEnteredUnit(String areaUnit) {this.effortAreaEnteredUnit = areaUnit;}
}

/*
 * Track section of the upload: a container typed 'geojson' that holds a Feature built from a
 * submission's stored track points, plus distance figures set by the caller. distanceMethod is
 * fixed at 'mobile_gps_ground', and both distances stay 0 until set.
 */
package edu.nornedor.birds.ebirdcore.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SubmissionsTracks {

    @JsonProperty("type")
    String type = "geojson";

    @JsonProperty("data")
    SubmissionsGeojsonData data;

    @JsonProperty("distanceM")
    double distanceM;

    @JsonProperty("distanceMethod")
    String distanceMethod = "mobile_gps_ground";

    @JsonProperty("estimatedUniqueDistanceM")
    double estimatedUniqueDistanceM;

    public void setTracks(long submission_ID){
        SubmissionsGeojsonData data = new SubmissionsGeojsonData();
        data.setGeometry(submission_ID);
        this.data = data;
    }

    /**
     * Used instead of setTracks to send only the earliest point. Either call replaces the previous
     * data.
     */
    public void setStationaryTrackPoint(long submission_ID) {
        SubmissionsGeojsonData data = new SubmissionsGeojsonData();
        data.setSingleGeometry(submission_ID);
        this.data = data;
    }

    public void setDistanceM(double distance) {
        this.distanceM = distance;
    }

    public void setEstimatedUniqueDistanceM(double distance) {this.estimatedUniqueDistanceM = distance;}

    public double getDistanceM() {return this.distanceM;}

}

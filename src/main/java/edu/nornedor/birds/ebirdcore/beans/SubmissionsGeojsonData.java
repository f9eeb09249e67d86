/*
 * GeoJSON Feature wrapper with empty properties, whose geometry is filled from the stored track
 * points of a submission id.
 */
package edu.nornedor.birds.ebirdcore.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SubmissionsGeojsonData {

    @JsonProperty("type")
    String type = "Feature";

    @JsonProperty("properties")
    Object properties = new Object();

    @JsonProperty("geometry")
    SubmissionsGeojsonDataGeometry geometry = new SubmissionsGeojsonDataGeometry();

    public void setGeometry(long submission_ID){
        geometry.setCoordinates(submission_ID);
    }

    /**
     * Loads only the earliest track point instead of the whole track.
     */
    public void setSingleGeometry(long submission_ID){
        geometry.setSingleCoordinate(submission_ID);
    }
}

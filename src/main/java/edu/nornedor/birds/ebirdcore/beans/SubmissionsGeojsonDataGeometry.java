/*
 * Holds a GeoJSON geometry whose coordinates come from the LocationTrack rows of a submission,
 * queried in ascending time order. Each point becomes a four-item list of longitude, latitude,
 * elevation and time. The type stays 'LineString' unless setType changes it, and that includes the
 * single-point case.
 */
package edu.nornedor.birds.ebirdcore.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebirdcore.models.LocationTrack;
import edu.nornedor.birds.ebirdcore.models.LocationTrack$Table;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SubmissionsGeojsonDataGeometry {
    @JsonProperty("type")
    String type = "LineString";

    @JsonProperty("coordinates")
    List<Object> coordinates;

    DecimalFormat df = new DecimalFormat("###.#");

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Object> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<Object> coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * Replaces any earlier coordinates. An empty query result leaves an empty list.
     */
    public void setCoordinates(long submission_ID){
        coordinates = new ArrayList<>();
        List<LocationTrack> tracks = SQLite.select().from(LocationTrack.class).where(LocationTrack$Table.submissionID.eq(submission_ID)).orderBy(LocationTrack$Table.time, true).queryList();
        for(LocationTrack track : tracks) {
            // Longitude must come before latitude, the axis order the GeoJSON standard uses for
            // positions.
            List<Object> lon_lat = new ArrayList<>();
            lon_lat.add(track.getLon());
            lon_lat.add(track.getLat());
            lon_lat.add(track.getElevation());
            lon_lat.add(track.getTime());
            coordinates.add(lon_lat);
        }
    }

    /**
     * Keeps just the first row of the time-ordered query, that is, the earliest recorded point.
     */
    public void setSingleCoordinate(long submission_ID){
        coordinates = new ArrayList<>();
        List<LocationTrack> tracks = SQLite.select().from(LocationTrack.class).where(LocationTrack$Table.submissionID.eq(submission_ID)).orderBy(LocationTrack$Table.time, true).queryList();
        LocationTrack track = tracks.get(0);
        List<Object> lon_lat = new ArrayList<>();
        lon_lat.add(track.getLon());
        lon_lat.add(track.getLat());
        lon_lat.add(track.getElevation());
        lon_lat.add(track.getTime());
        coordinates.add(lon_lat);
    }

}

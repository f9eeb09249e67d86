/*
 * One GPS point of a checklist's track, stored in the LocationTrack table.
 */
package edu.nornedor.birds.ebirdcore.models;

/**
 * A track point belongs to one submission through submissionID. valid is 1 for a point of a
 * finished track and -1 while the track is still being recorded; time is in milliseconds since the
 * epoch and elevation in metres.
 */
public class LocationTrack extends EBirdModel {

    double lat;

    double lon;

    float accuracy;

    long time;

    long submissionID;

    int valid = 1;

    double elevation;

    /**
     * Column added in version 46; nothing in the app writes it, so it stays null.
     */
    String trackJson;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getSubmissionID() {
        return submissionID;
    }

    public void setSubmissionID(long submissionID) {
        this.submissionID = submissionID;
    }

    public int getValid() {
        return valid;
    }

    public void setValid(int valid) {
        this.valid = valid;
    }

    public double getElevation() {
        return elevation;
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }
}

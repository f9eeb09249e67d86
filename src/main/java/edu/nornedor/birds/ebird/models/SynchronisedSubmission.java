/*
 * The effort fields of a stored submission (observers, distance, duration, comments, complete
 * flag and protocol), carried while the submission's location and start time are edited, so that
 * they can be written back onto the same row.
 */
package edu.nornedor.birds.ebird.models;

import java.io.Serializable;

/**
 * Serializable so it can travel in an intent bundle (the "SYNC_SUB" entry of "DATE_TIME").
 */
public class SynchronisedSubmission implements Serializable {

    private static final long serialVersionUID = 1L;

    public int observers;
    public double distance;
    public int duration;
    public String comments;
    public Boolean allReported;
    public String protocolId;

    public void setObservers(int observers) {
        this.observers = observers;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setAllReported(Boolean allReported) {
        this.allReported = allReported;
    }

    public void setProtocolId(String protocolId) {
        this.protocolId = protocolId;
    }
}

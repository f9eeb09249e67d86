/*
 * A row of a checklist list: the submission's id, start time, status and upload id with the name of
 * its location and the number of species reported. Not a table; DisplaySubmission$QueryTable reads
 * it from a query over Submission joined with BirdingLocation and Observation.
 */
package edu.nornedor.birds.ebirdcore.models;

import java.util.Date;

public class DisplaySubmission {

    /** _ID of the Submission. */
    public long _ID;

    public Date startTime;

    public String status;

    public String uploadId;

    public String locationName;

    public int speciesCount;

    @Override
    public String toString() {
        return String.format("DisplaySubmission _ID: %d / locationName: %s / status: %s / speciesCount: %d",
                _ID, locationName, status, speciesCount);
    }
}

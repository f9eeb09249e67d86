/*
 * Holds the fields of one Observation row as mapped by Observation$Table: counts, codes, comments,
 * per-kind media counts, confirmation flags and the id of an associated Submission.
 * associateSubmission keeps the in-memory Submission and the stored submissionId in step, and
 * hasMedia totals the media counts.
 */
package edu.nornedor.birds.ebirdcore.models;

public class Observation extends EBirdModel {

    public Integer count;

    public String comments;

    public String speciesCode;

    public String breedingCode;

    public String extraCounts;

    public String flightCounts;

    public Integer photoCount;

    public Integer videoCount;

    public Integer audioCount;

    public Long submissionId;

    /**
     * transient and absent from the table's columns, so only submissionId records the link.
     */
    transient public Submission submissionModelContainer;

    public boolean requiresConfirmation;

    public boolean confirmed;

    public void associateSubmission(Submission submission) {
        this.submissionModelContainer = submission;
        // Passing null clears both fields; otherwise the id is copied from the Submission's _ID as
        // it is at call time.
        this.submissionId = submission != null ? submission._ID : null;
    }

    @Override
    public String toString() {
        // A null submissionId prints as 0, and %S prints breedingCode in upper case.
        return String.format("Observation count: %d / comments: %s / speciesCode: %s / submissionId: %d / breedingCode: %S",
                this.count, this.comments, this.speciesCode, this.submissionId != null ? this.submissionId : 0L, this.breedingCode);
    }

    public String outputSomeData() {
        // The value printed after the distance label is extraCounts.
        return String.format("Observation count: %d / comments: %s / speciesCode: %s / breedingCode: %S / distance %s",
                this.count, this.comments, this.speciesCode, this.breedingCode, this.extraCounts);
    }

    /**
     * Returns a summed count rather than a flag, and null counts add nothing; e.g. 2 photos, null
     * videos and 1 audio give 3.
     */
    public int hasMedia() {
        int mediaCount = 0;

        if (photoCount != null) {
            mediaCount = photoCount;
        }
        if (videoCount != null) {
            mediaCount += videoCount;
        }
        if (audioCount != null) {
            mediaCount += audioCount;
        }
        return mediaCount;
    }

}

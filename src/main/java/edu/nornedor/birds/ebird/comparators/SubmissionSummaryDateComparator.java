package edu.nornedor.birds.ebird.comparators;

import edu.nornedor.birds.ebird.models.SubmissionSummary;

import java.util.Comparator;

/**
 * Orders submissions by start time. sortBy 0 gives newest first; any other value gives oldest
 * first. Start times must be non-null.
 */
public class SubmissionSummaryDateComparator implements Comparator<SubmissionSummary> {

    private int sortBy;

    public SubmissionSummaryDateComparator(int sort){
        sortBy = sort;
    }

    public int compare(SubmissionSummary summary1, SubmissionSummary summary2) {
        if (sortBy == 0) {
            //sort date in descending order (newest date first)
            return summary2.startTime.compareTo(summary1.startTime);
        } else {
            //sort date in ascending order (oldest date first)
            return summary1.startTime.compareTo(summary2.startTime);
        }
    }

}

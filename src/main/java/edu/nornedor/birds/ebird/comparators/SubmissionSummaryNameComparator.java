/*
 * Orders submission summaries alphabetically by name; 1 gives descending order and any other value
 * ascending, the reverse of the flag meaning in the country comparator.
 */
package edu.nornedor.birds.ebird.comparators;

import edu.nornedor.birds.ebird.models.SubmissionSummary;

import java.util.Comparator;

public class SubmissionSummaryNameComparator implements Comparator<SubmissionSummary> {

    private int sortBy;

    public SubmissionSummaryNameComparator(int sort){
        sortBy = sort;
    }

    public int compare(SubmissionSummary summary1, SubmissionSummary summary2) {
        if (sortBy == 1) {
            return summary2.name.compareTo(summary1.name);
        } else {
            return summary1.name.compareTo(summary2.name);
        }
    }

}

/*
 * Orders submission summaries alphabetically by state, held in subnational1Name; 1 gives
 * descending order by swapping the operands, and any other value gives ascending.
 */
package edu.nornedor.birds.ebird.comparators;

import edu.nornedor.birds.ebird.models.SubmissionSummary;

import java.util.Comparator;

public class SubmissionSummaryStateComparator implements Comparator<SubmissionSummary> {

    /**
     * Sort direction flag fixed at construction; only the value 1 is treated specially.
     */
    private int sortBy;

    public SubmissionSummaryStateComparator(int sort){
        sortBy = sort;
    }

    public int compare(SubmissionSummary summary1, SubmissionSummary summary2) {
        if (sortBy == 1) {
            return summary2.subnational1Name.compareTo(summary1.subnational1Name);
        } else {
            return summary1.subnational1Name.compareTo(summary2.subnational1Name);
        }
    }

}

/*
 * Orders submission summaries by county name, held in subnational2Name, where 0 selects ascending
 * and any other value descending; summaries with no county sort first when ascending and last when
 * descending.
 */
package edu.nornedor.birds.ebird.comparators;

import edu.nornedor.birds.ebird.models.SubmissionSummary;

import java.util.Comparator;

public class SubmissionSummaryCountyComparator implements Comparator<SubmissionSummary>  {

    private int sortBy;

    public SubmissionSummaryCountyComparator(int sort){
        sortBy = sort;
    }

    public int compare(SubmissionSummary summary1, SubmissionSummary summary2) {
        // Nulls are checked before compareTo so that summaries lacking a county can be placed, and
        // two nulls count as equal. For example, when ascending, null against a named county
        // returns -1, which puts the null first.
        if (sortBy == 0) {
            //sort asc
            if(summary1.subnational2Name == null && summary2.subnational2Name == null){
                return 0;
            }else if(summary1.subnational2Name == null){
                return -1;
            }else if(summary2.subnational2Name == null){
                return 1;
            }else {
                return summary1.subnational2Name.compareTo(summary2.subnational2Name);
            }
        } else {
            //sort desc
            if(summary1.subnational2Name == null && summary2.subnational2Name == null){
                return 0;
            }else if(summary2.subnational2Name == null){
                return -1;
            }else if(summary1.subnational2Name == null){
                return 1;
            }else{
                return summary2.subnational2Name.compareTo(summary1.subnational2Name);
            }
        }
    }

}

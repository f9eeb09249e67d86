/*
 * Orders submission summaries alphabetically by country name, ascending when constructed with 1
 * and descending for any other value.
 */
package edu.nornedor.birds.ebird.comparators;

import edu.nornedor.birds.ebird.models.SubmissionSummary;

import java.util.Comparator;

public class SubmissionSummaryCountryComparator implements Comparator<SubmissionSummary>  {

    private int sortBy;

    public SubmissionSummaryCountryComparator(int sort){
        sortBy = sort;
    }

    public int compare(SubmissionSummary summary1, SubmissionSummary summary2) {
        // Descending order comes from swapping the operands rather than negating the result.
        if (sortBy == 1) {
            return summary1.countryName.compareTo(summary2.countryName);
        } else {
            return summary2.countryName.compareTo(summary1.countryName);
        }
    }

}

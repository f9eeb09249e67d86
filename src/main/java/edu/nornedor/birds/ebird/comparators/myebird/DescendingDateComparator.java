/*
 * Orders life list species by observation date, newest first, by parsing both obsDt strings with
 * the supplied format and swapping the operands.
 */
package edu.nornedor.birds.ebird.comparators.myebird;

import edu.nornedor.birds.ebird.myebird.LifeListSpecies;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;

public class DescendingDateComparator implements Comparator<LifeListSpecies> {

    private SimpleDateFormat lifeListDateFormat;

    public DescendingDateComparator(SimpleDateFormat lifeListDateFormat) {
        this.lifeListDateFormat = lifeListDateFormat;
    }

    @Override
    public int compare(LifeListSpecies lhs, LifeListSpecies rhs) {
        try {
            //in the descending sort, we want the newest at the top...
            return lifeListDateFormat.parse(rhs.getObsDt()).compareTo(lifeListDateFormat.parse(lhs.getObsDt()));
        } catch (ParseException e) {
            // On a parse failure the trace is printed and the pair returns 0, treated as equal,
            // rather than aborting the sort.
            e.printStackTrace();
        }
        return 0;
    }

}

/*
 * Orders life list species by observation date, oldest first, parsing each obsDt string with the
 * date format supplied at construction.
 */
package edu.nornedor.birds.ebird.comparators.myebird;

import edu.nornedor.birds.ebird.myebird.LifeListSpecies;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;

public class AscendingDateComparator implements Comparator<LifeListSpecies> {

    private SimpleDateFormat lifeListDateFormat;

    public AscendingDateComparator(SimpleDateFormat lifeListDateFormat) {
        this.lifeListDateFormat = lifeListDateFormat;
    }

    @Override
    public int compare(LifeListSpecies lhs, LifeListSpecies rhs) {
        try {
            //in the ascending sort, we want the oldest at the top...
            return lifeListDateFormat.parse(lhs.getObsDt()).compareTo(lifeListDateFormat.parse(rhs.getObsDt()));
        } catch (ParseException e) {
            // A string the format cannot parse makes the pair compare as equal after the stack
            // trace is printed, so sorting continues instead of failing.
            e.printStackTrace();
        }
        return 0;
    }

}

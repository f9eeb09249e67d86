/*
 * Orders life list entries by the name of their location, then in taxonomic order.
 */
package edu.nornedor.birds.ebird.comparators.myebird;

import edu.nornedor.birds.ebird.myebird.LifeListSpecies;

import java.util.Comparator;

public class LocationComparator implements Comparator<LifeListSpecies> {

    private final SpeciesCodeComparator taxonomicOrder = new SpeciesCodeComparator();

    /**
     * Entries without a location (header rows) sort first; names compare ignoring case.
     */
    @Override
    public int compare(LifeListSpecies lhs, LifeListSpecies rhs) {
        String lhsName = lhs.getLoc() == null ? null : lhs.getLoc().getName();
        String rhsName = rhs.getLoc() == null ? null : rhs.getLoc().getName();
        int sort;
        if (lhsName == null || rhsName == null) {
            sort = lhsName == null ? (rhsName == null ? 0 : -1) : 1;
        } else {
            sort = lhsName.compareToIgnoreCase(rhsName);
        }
        return sort != 0 ? sort : taxonomicOrder.compare(lhs, rhs);
    }
}

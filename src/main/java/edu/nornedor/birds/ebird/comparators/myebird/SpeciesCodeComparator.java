/*
 * Orders life list entries in taxonomic order, looking up each species code in the Taxon table.
 */
package edu.nornedor.birds.ebird.comparators.myebird;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebird.myebird.LifeListSpecies;
import edu.nornedor.birds.ebirdcore.models.Taxon;
import edu.nornedor.birds.ebirdcore.models.Taxon$Table;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class SpeciesCodeComparator implements Comparator<LifeListSpecies> {

    /**
     * Taxon orders already looked up, so one sort reads each species once rather than on every
     * comparison.
     */
    private final Map<String, Integer> taxonOrders = new HashMap<>();

    /**
     * Codes missing from the Taxon table (and header rows, which have no code) sort after every
     * known taxon, by code.
     */
    @Override
    public int compare(LifeListSpecies lhs, LifeListSpecies rhs) {
        int sort = Integer.compare(taxonOrder(lhs.getSpeciesCode()), taxonOrder(rhs.getSpeciesCode()));
        if (sort == 0) {
            String lhsCode = lhs.getSpeciesCode() == null ? "" : lhs.getSpeciesCode();
            String rhsCode = rhs.getSpeciesCode() == null ? "" : rhs.getSpeciesCode();
            sort = lhsCode.compareTo(rhsCode);
        }
        return sort;
    }

    private int taxonOrder(String speciesCode) {
        if (speciesCode == null) {
            return Integer.MAX_VALUE;
        }
        Integer order = taxonOrders.get(speciesCode);
        if (order == null) {
            Taxon taxon = SQLite.select()
                    .from(Taxon.class)
                    .where(Taxon$Table.speciesCode.eq(speciesCode))
                    .querySingle();
            order = taxon == null ? Integer.MAX_VALUE : taxon.taxonOrder;
            taxonOrders.put(speciesCode, order);
        }
        return order;
    }
}

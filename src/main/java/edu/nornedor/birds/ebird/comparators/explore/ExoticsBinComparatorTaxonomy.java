/*
 * Orders localised species entries by bin and then by taxonomic order from the local Taxon table,
 * with no date step. Bin orders of 2 or below collapse to 1, so they share one group.
 */
package edu.nornedor.birds.ebird.comparators.explore;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebird.models.LocalisedSpeciesDataObject;
import edu.nornedor.birds.ebirdcore.models.Taxon;
import edu.nornedor.birds.ebirdcore.models.Taxon$Table;

import java.util.Comparator;

public class ExoticsBinComparatorTaxonomy implements Comparator<LocalisedSpeciesDataObject> {
    public int compare(LocalisedSpeciesDataObject entry1, LocalisedSpeciesDataObject entry2) {

        Integer x = entry1.getBinOrder() <= 2 ? 1 : entry1.getBinOrder();
        Integer y = entry2.getBinOrder() <= 2 ? 1 : entry2.getBinOrder();
        int sort = Integer.valueOf(x).compareTo(Integer.valueOf(y));

        if (sort == 0) {
            // Reached only on a bin tie; each such comparison queries the Taxon table twice by
            // speciesCode, and the lower taxonOrder sorts first.
            Taxon tax1 = SQLite.select()
                    .from(Taxon.class)
                    .where(Taxon$Table.speciesCode.eq(entry1.speciesCode))
                    .querySingle();

            Taxon tax2 = SQLite.select()
                    .from(Taxon.class)
                    .where(Taxon$Table.speciesCode.eq(entry2.speciesCode))
                    .querySingle();

            if (tax1.taxonOrder > tax2.taxonOrder) {
                sort = 1;
            } else if (tax2.taxonOrder > tax1.taxonOrder) {
                sort = -1;
            }
        }
        return sort;
    }
}

/*
 * Orders localised species entries by bin, then by observation date newest first, then by
 * taxonomic order looked up in the local Taxon table. Bin orders of 2 or below are merged into one
 * group, so they tie and fall through to the date test.
 */
package edu.nornedor.birds.ebird.comparators.explore;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebird.models.LocalisedSpeciesDataObject;
import edu.nornedor.birds.ebirdcore.models.Taxon;
import edu.nornedor.birds.ebirdcore.models.Taxon$Table;

import java.util.Comparator;

public class ExoticsBinComparatorDateDescending implements Comparator<LocalisedSpeciesDataObject> {
    public int compare(LocalisedSpeciesDataObject entry1, LocalisedSpeciesDataObject entry2) {

        // For example, bins 0, 1 and 2 all become 1 while bin 3 stays 3, so a bin-2 entry sorts
        // before a bin-3 entry.
        Integer x = entry1.getBinOrder() <= 2 ? 1 : entry1.getBinOrder();
        Integer y = entry2.getBinOrder() <= 2 ? 1 : entry2.getBinOrder();
        int sort = Integer.valueOf(x).compareTo(Integer.valueOf(y));

        if (sort == 0) {
            sort = entry2.obsDt.compareTo(entry1.obsDt);
            if (sort == 0) {
                // The last tie-break runs two single-row DBFlow queries for the pair, matching on
                // speciesCode; lower taxonOrder sorts first, and equal order leaves sort at 0.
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
        }
        return sort;
    }
}

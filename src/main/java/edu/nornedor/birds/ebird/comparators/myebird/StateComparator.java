/*
 * Orders life list species by location: country name, then state held in subnational1Name, and
 * within the same state by taxonomic order read from the local Taxon table. Each deeper key is
 * consulted only when every earlier key ties.
 */
package edu.nornedor.birds.ebird.comparators.myebird;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebird.myebird.LifeListSpecies;
import edu.nornedor.birds.ebirdcore.models.Taxon;
import edu.nornedor.birds.ebirdcore.models.Taxon$Table;

import java.util.Comparator;

public class StateComparator implements Comparator<LifeListSpecies> {

    @Override
    public int compare(LifeListSpecies lhs, LifeListSpecies rhs) {
        int sort = lhs.getLoc().getCountryName().compareTo(rhs.getLoc().getCountryName());
        if (sort == 0){
            sort = lhs.getLoc().getSubnational1Name().compareTo(rhs.getLoc().getSubnational1Name());
            if(sort == 0){
                // Two DBFlow single-row lookups by species code run for each pair that shares a
                // country and state; lower taxonOrder sorts first, and equal order keeps 0.
                Taxon tax1 = SQLite.select()
                        .from(Taxon.class)
                        .where(Taxon$Table.speciesCode.eq(lhs.getSpeciesCode()))
                        .querySingle();

                Taxon tax2 = SQLite.select()
                        .from(Taxon.class)
                        .where(Taxon$Table.speciesCode.eq(rhs.getSpeciesCode()))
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

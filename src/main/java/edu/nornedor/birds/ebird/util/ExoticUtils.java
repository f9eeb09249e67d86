/*
 * Sorts species into the exotic bins that My eBird and Explore group their lists by: 1 native or
 * naturalized, 2 provisional, 3 escapee, 4 undescribed form, 5 hybrid, 6 other taxa.
 */
package edu.nornedor.birds.ebird.util;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebird.models.LocalisedSpeciesDataObject;
import edu.nornedor.birds.ebird.myebird.LifeListSpecies;
import edu.nornedor.birds.ebirdcore.models.Taxon;
import edu.nornedor.birds.ebirdcore.models.Taxon$Table;

public class ExoticUtils {

    public static LifeListSpecies updateExoticBinBasedOnCategoryOrCode(LifeListSpecies species) {
        species.setBinOrder(binFor(species.getCategory(), species.getSpeciesCode(), species.getExoticCategory()));
        return species;
    }

    public static LocalisedSpeciesDataObject updateExoticBinBasedOnCategoryOrCode(LocalisedSpeciesDataObject species) {
        species.setBinOrder(binFor(species.category, species.speciesCode, species.getExoticCategory()));
        return species;
    }

    /**
     * The taxonomic category decides first: hybrids and intergrades go to bin 5, spuhs, slashes
     * and domestics to bin 6, and forms to bin 4. A species (or subspecies group) then goes by its
     * exotic category: "P" provisional to bin 2, "X" escapee to bin 3, anything else (native,
     * "N" naturalized) to bin 1. When the category is not known it is read from the Taxon table
     * by species code.
     */
    private static int binFor(String category, String speciesCode, String exoticCategory) {
        if (category == null || category.isEmpty()) {
            category = categoryOf(speciesCode);
        }
        if (category != null) {
            switch (category) {
                case "hybrid":
                case "intergrade":
                    return 5;
                case "spuh":
                case "slash":
                case "domestic":
                    return 6;
                case "form":
                    return 4;
                default:
                    break;
            }
        }
        if ("P".equals(exoticCategory)) {
            return 2;
        }
        if ("X".equals(exoticCategory)) {
            return 3;
        }
        return 1;
    }

    private static String categoryOf(String speciesCode) {
        if (speciesCode == null) {
            return null;
        }
        Taxon taxon = SQLite.select()
                .from(Taxon.class)
                .where(Taxon$Table.speciesCode.eq(speciesCode))
                .querySingle();
        return taxon == null ? null : taxon.category;
    }
}

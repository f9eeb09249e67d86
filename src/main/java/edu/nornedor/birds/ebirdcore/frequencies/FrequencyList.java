/*
 * The frequencies of one species through the year at one frequency cache key (a pack centroid's
 * checklist), one value per period, kept as comma-separated text.
 */
package edu.nornedor.birds.ebirdcore.frequencies;

import edu.nornedor.birds.ebirdcore.models.ArchivableModel;

import java.util.ArrayList;
import java.util.Arrays;

public class FrequencyList extends ArchivableModel {

    String speciesCode;

    /** The period values joined by commas, for example "0.0,1.25,3.5". */
    public String frequenciesToString;

    public int freqCacheKey;

    public String identifier;

    public String getSpeciesCode() {
        return speciesCode;
    }

    public void setSpeciesCode(String speciesCode) {
        this.speciesCode = speciesCode;
    }

    /**
     * The period values as strings; index 0 is period 1. Empty when nothing is stored.
     */
    public ArrayList getFrequenciesAsList() {
        if (frequenciesToString == null || frequenciesToString.isEmpty()) {
            return new ArrayList<String>();
        }
        return new ArrayList<>(Arrays.asList(frequenciesToString.split(",")));
    }
}

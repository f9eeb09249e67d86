/*
 * Orders nearby hotspots by numSpeciesAllTime with the highest count first; the returns are
 * inverted from natural order, so a larger count yields -1.
 */
package edu.nornedor.birds.ebird.comparators.explore;

import edu.nornedor.birds.ebird.models.NearbyHotspot;

import java.util.Comparator;

public class SpeciesCountComparator implements Comparator<NearbyHotspot> {

    @Override
    public int compare(NearbyHotspot obj1, NearbyHotspot obj2) {
        if(obj1.numSpeciesAllTime < obj2.numSpeciesAllTime) return 1;
        else if(obj1.numSpeciesAllTime > obj2.numSpeciesAllTime) return -1;
        else return 0;
    }

}

/*
 * Orders nearby hotspots by latestObsDt with the most recent observation first, by comparing the
 * second argument against the first.
 */
package edu.nornedor.birds.ebird.comparators.explore;

import edu.nornedor.birds.ebird.models.NearbyHotspot;

import java.util.Comparator;

public class DateComparator implements Comparator<NearbyHotspot> {

    public int compare(NearbyHotspot obj1, NearbyHotspot obj2) {
        return obj2.latestObsDt.compareTo(obj1.latestObsDt);
    }

}

/*
 * Orders nearby hotspots by distanceFrom with the nearest first, using explicit comparisons; equal
 * distances return 0 and count as a tie.
 */
package edu.nornedor.birds.ebird.comparators.explore;

import edu.nornedor.birds.ebird.models.NearbyHotspot;

import java.util.Comparator;

public class DistanceComparator implements Comparator<NearbyHotspot> {

    @Override
    public int compare(NearbyHotspot obj1, NearbyHotspot obj2) {
        if(obj1.distanceFrom < obj2.distanceFrom) return -1;
        else if(obj1.distanceFrom > obj2.distanceFrom) return 1;
        else return 0;
    }

}

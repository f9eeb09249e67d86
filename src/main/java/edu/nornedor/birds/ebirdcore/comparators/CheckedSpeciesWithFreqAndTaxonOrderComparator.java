/*
 * Sorts taxa that have a non-null count ahead of those without one, then by ascending bin, then by
 * ascending taxonOrder.
 */
package edu.nornedor.birds.ebirdcore.comparators;

import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;

import java.util.Comparator;

public class CheckedSpeciesWithFreqAndTaxonOrderComparator implements Comparator<ObservationTaxon> {

	@Override
	public int compare(ObservationTaxon lhs, ObservationTaxon rhs) {
		int clCheck = lhs.count == null ? 0 : 1;
		int crCheck = rhs.count == null ? 0 : 1;
		// Comparing right against left puts counted taxa first. A counted lhs against an uncounted
		// rhs gives 0.compareTo(1) = -1.
		int checkDelta = Integer.valueOf(crCheck).compareTo(clCheck);
		if (checkDelta == 0) {
			checkDelta = Integer.valueOf(lhs.bin).compareTo(rhs.bin);
			if(checkDelta == 0){
				checkDelta =  Float.valueOf(lhs.taxonOrder).compareTo(rhs.taxonOrder);
			}
		}
		
		return checkDelta;
	}

}

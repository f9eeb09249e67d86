/*
 * Places taxa with a non-null count before those with a null count, and orders each group by
 * ascending taxonOrder.
 */
package edu.nornedor.birds.ebirdcore.comparators;

import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;

import java.util.Comparator;

public class CheckedSpeciesWithTaxonOrder implements Comparator<ObservationTaxon> {

	@Override
	public int compare(ObservationTaxon lhs, ObservationTaxon rhs) {
		int clCheck = lhs.count == null ? 0 : 1;
		int crCheck = rhs.count == null ? 0 : 1;
		// Comparing right against left means a counted lhs against an uncounted rhs yields -1, so
		// lhs comes first.
		int checkDelta = Integer.valueOf(crCheck).compareTo(clCheck);
		if (checkDelta == 0) {
			checkDelta =  Float.valueOf(lhs.taxonOrder).compareTo(rhs.taxonOrder);
		}
		
		return checkDelta;
	}

}

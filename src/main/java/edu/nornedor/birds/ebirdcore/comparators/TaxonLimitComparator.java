/*
 * Sorts taxa by limit from highest to lowest, computed as right minus left. Limits 5 and 2 give 2
 * - 5 = -3, so the taxon with limit 5 comes first.
 */
package edu.nornedor.birds.ebirdcore.comparators;

import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;

import java.util.Comparator;

public class TaxonLimitComparator implements Comparator<ObservationTaxon> {

	@Override
	public int compare(ObservationTaxon lhs, ObservationTaxon rhs) {
		return rhs.limit - lhs.limit;
	}

}

/*
 * Sorts taxa by ascending taxonOrder using Double.compare, which also gives a fixed order for NaN
 * and for signed zeros.
 */
package edu.nornedor.birds.ebirdcore.comparators;

import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;

import java.util.Comparator;

public class TaxonOrderComparator implements Comparator<ObservationTaxon> {

	@Override
	public int compare(ObservationTaxon lhs, ObservationTaxon rhs) {
		return Double.compare(lhs.taxonOrder, rhs.taxonOrder);
	}

}

/*
 * Orders taxa by ascending bin and breaks ties by ascending taxonOrder. Two taxa in bin 0 with
 * orders 12.5 and 3 sort as 3, then 12.5.
 */
package edu.nornedor.birds.ebirdcore.comparators;

import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;

import java.util.Comparator;

public class TaxonWithLikelyOrderComparator implements Comparator<ObservationTaxon> {

	@Override
	public int compare(ObservationTaxon lhs, ObservationTaxon rhs) {
		int binDelta = Integer.valueOf(lhs.bin).compareTo(rhs.bin);
		if (binDelta == 0) binDelta = Float.valueOf(lhs.taxonOrder).compareTo(rhs.taxonOrder);
		return binDelta;
	}

}

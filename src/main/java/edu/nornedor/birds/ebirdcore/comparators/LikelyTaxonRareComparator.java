/*
 * Sorts taxa by ascending bin, then non-rare before rare, then by ascending taxonOrder.
 */
package edu.nornedor.birds.ebirdcore.comparators;

import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;

import java.util.Comparator;

public class LikelyTaxonRareComparator implements Comparator<ObservationTaxon> {

	@Override
	public int compare(ObservationTaxon lhs, ObservationTaxon rhs) {
		int binDelta = Integer.valueOf(lhs.bin).compareTo(rhs.bin);
		if (binDelta == 0) {
			// Boolean.compareTo ranks false below true. In one bin, a rare lhs against a common
			// rhs gives true.compareTo(false) = 1, so the rare taxon sorts later.
			binDelta = Boolean.valueOf(lhs.rare).compareTo(rhs.rare);
			if (binDelta == 0)
				binDelta = Float.valueOf(lhs.taxonOrder).compareTo(rhs.taxonOrder);
		}
		return binDelta;
	}

}

/*
 * Orders taxa by species name with String.compareTo, which is case-sensitive and lexicographic. A
 * taxon with a null name sorts ahead of a named one.
 */
package edu.nornedor.birds.ebirdcore.comparators;

import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;

import java.util.Comparator;

public class AlphabeticComparator implements Comparator<ObservationTaxon> {

	@Override
	public int compare(ObservationTaxon lhs, ObservationTaxon rhs) {
		if (lhs.speciesName == null) return -1;
		if (rhs.speciesName == null) return 1;
		if (lhs.speciesName.equals(rhs.speciesName)) return 0;
		return lhs.speciesName.compareTo(rhs.speciesName);
	}

}

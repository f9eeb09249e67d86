/*
 * Orders taxa by descending frequency: a higher frequency returns -1 and sorts earlier. Equal
 * frequencies keep their relative order under a stable sort.
 */
package edu.nornedor.birds.ebirdcore.comparators;

import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;

import java.util.Comparator;

public class LikelyOrderOnlyComparator implements Comparator<ObservationTaxon> {

	@Override
	public int compare(ObservationTaxon lhs, ObservationTaxon rhs) {
		if(lhs.frequency < rhs.frequency) {
			return 1;
		} else if (lhs.frequency > rhs.frequency) {
			return -1;
		}
		return 0;
	}

}

/*
 * Orders packs by ascending nearbyOrder, then by installed value descending, then alphabetically
 * by packName.
 */
package edu.nornedor.birds.ebirdcore.comparators;

import edu.nornedor.birds.ebirdcore.models.Pack;

import java.util.Comparator;

public class PackSuggestedComparator implements Comparator<Pack> {

	@Override
	public int compare(Pack l, Pack r) {
		int nearbySort = l.nearbyOrder - r.nearbyOrder;
		if (nearbySort == 0) {
			// The installed value is compared right minus left. With l.installed 0 and r.installed
			// 1 the result is 1, so the right pack sorts first.
			int packSort = r.installed - l.installed;
			if (packSort == 0) {
				return l.packName.compareTo(r.packName);
			} else {
				return packSort;
			}
		} else {
			return nearbySort;
		}
	}

}

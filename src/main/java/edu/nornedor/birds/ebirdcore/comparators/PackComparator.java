/*
 * Orders packs by installed value descending, then by nearbyOrder ascending, then alphabetically
 * by packName.
 */
package edu.nornedor.birds.ebirdcore.comparators;

import edu.nornedor.birds.ebirdcore.models.Pack;

import java.util.Comparator;

public class PackComparator implements Comparator<Pack> {

	@Override
	public int compare(Pack l, Pack r) {
		// Subtracting left from right gives descending order. Installed 1 on the left and 0 on the
		// right yields -1, so the left pack comes first.
		int installSort = r.installed - l.installed;
		if (installSort == 0) {
			int installedSort = l.nearbyOrder - r.nearbyOrder;
			if (installedSort == 0)
				return l.packName.compareTo(r.packName);
			else return installedSort;
		} else return installSort;
	}

}

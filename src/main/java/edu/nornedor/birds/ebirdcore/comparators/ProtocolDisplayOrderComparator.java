package edu.nornedor.birds.ebirdcore.comparators;

import edu.nornedor.birds.ebirdcore.models.Protocol;

import java.util.Comparator;

//comparator to be used when generating the ordered list of protocols
public class ProtocolDisplayOrderComparator implements Comparator<Protocol> {

	@Override
	public int compare(Protocol lhs, Protocol rhs) {
		// Principal protocols come first, then ascending display order.
		int lhsPrincipal = Boolean.valueOf(lhs.isPrincipal()).compareTo(rhs.isPrincipal());
		if(lhsPrincipal == 0) {
			return lhs.getDisplayOrder() - rhs.getDisplayOrder();
		} else {
			return -1 * lhsPrincipal;
		}
	}

}

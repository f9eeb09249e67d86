/*
 * Puts taxa that still need attention ahead of the rest, and orders each group by ascending
 * taxonOrder.
 */
package edu.nornedor.birds.ebirdcore.comparators;

import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;

import java.util.Comparator;

public class RequiresConfirmationComparator implements Comparator<ObservationTaxon> {

	@Override
	public int compare(ObservationTaxon lhs, ObservationTaxon rhs) {
		boolean lhsNeedsConfirmation = lhs.requiresConfirmation;
		boolean rhsNeedsConfirmation = rhs.requiresConfirmation;
		int lhsCommentsMissing = 0;
		int rhsCommentsMissing = 0;
		if(lhs.comments == null || lhs.comments.length() == 0) lhsCommentsMissing = 1;
		if(rhs.comments == null || rhs.comments.length() == 0) rhsCommentsMissing = 1;
		// A taxon needs attention when it requires confirmation and has null or empty comments, or
		// when it requires distance, whatever its comments.
		int lhsNeed = 0;
		int rhsNeed = 0;
		if(lhsNeedsConfirmation && lhsCommentsMissing == 1) lhsNeed = 1;
		if(rhsNeedsConfirmation && rhsCommentsMissing == 1) rhsNeed = 1;
		if(lhs.requiresDistance == true) lhsNeed = 1;
		if(rhs.requiresDistance == true) rhsNeed = 1;
		int compareResult = 0;
		// For example, lhs needs confirmation and has no comment while rhs has a comment. Then
		// lhsNeed is 1, rhsNeed is 0, the result is -1, and lhs sorts first.
		if(lhsNeed != rhsNeed) {
			if(lhsNeed == 1) {
				compareResult = -1;
			} else {
				compareResult = 1;
			}
		}
		
		if(compareResult == 0) {
			compareResult = Float.valueOf(lhs.taxonOrder).compareTo(rhs.taxonOrder);
		}
		return compareResult;
	}

}

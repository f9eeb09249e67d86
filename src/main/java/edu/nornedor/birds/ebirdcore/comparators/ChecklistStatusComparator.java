/*
 * Sorts checklists by status in descending natural order, and within one status by start time,
 * newest first.
 */
package edu.nornedor.birds.ebirdcore.comparators;

import edu.nornedor.birds.ebirdcore.models.DisplaySubmission;

import java.util.Comparator;

public class ChecklistStatusComparator implements Comparator<DisplaySubmission> {

	@Override
	public int compare(DisplaySubmission l, DisplaySubmission r) {
		int statusSort = r.status.compareTo(l.status);
		if (statusSort == 0) return r.startTime.compareTo(l.startTime);
		return statusSort;
	}

}

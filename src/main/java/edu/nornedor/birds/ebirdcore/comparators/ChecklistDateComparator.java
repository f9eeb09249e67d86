/*
 * Sorts checklists newest first by comparing the right start time against the left, which gives
 * descending order.
 */
package edu.nornedor.birds.ebirdcore.comparators;

import edu.nornedor.birds.ebirdcore.models.DisplaySubmission;

import java.util.Comparator;

public class ChecklistDateComparator implements Comparator<DisplaySubmission> {

	@Override
	public int compare(DisplaySubmission l, DisplaySubmission r) {
		return r.startTime.compareTo(l.startTime);
	}

}

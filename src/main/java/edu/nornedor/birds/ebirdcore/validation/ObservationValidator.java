/*
 * Checks one observation of a checklist before it is shown or submitted: it needs a count, and a
 * rare or high-count observation that asks for confirmation needs to be confirmed or explained in
 * its comments.
 */
package edu.nornedor.birds.ebirdcore.validation;

import android.content.Context;

import edu.nornedor.birds.android.commons.validation.InputValidator;
import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.models.Observation;

public class ObservationValidator extends InputValidator<Observation> {

	/**
	 * Instantiates a new ObservationValidator.
	 * 
	 * @param context
	 *            The Android Context
	 */
	public ObservationValidator(Context context) {
		super(context);
	}

	/**
	 * Validates one observation. One validator is used for all the observations of a checklist, so
	 * the result covers only the violations this call adds, while getViolations keeps them all.
	 * 
	 * @param observation
	 *            The observation to validate
	 * @return true if this observation passed every check, false otherwise
	 */
	@Override
	public boolean validate(Observation observation) {
		int before = violations.size();
		validateCount(observation);
		validateConfirmation(observation);
		return violations.size() == before;
	}

	/**
	 * A count is a number, or -1 for present without a count; an observation without one would be
	 * dropped, so it fails.
	 */
	private void validateCount(Observation observation) {
		if (observation.count == null) {
			addViolation(R.string.number_observed_blank);
		}
	}

	/**
	 * An observation flagged for confirmation (a species off the checklist or over its count
	 * limit) passes once the user confirmed it or wrote details in its comments.
	 */
	private void validateConfirmation(Observation observation) {
		boolean hasComments = observation.comments != null && !observation.comments.trim().isEmpty();
		if (observation.requiresConfirmation && !observation.confirmed && !hasComments) {
			addViolation(R.string.submission_alert_text);
		}
	}
}

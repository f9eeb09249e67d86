package edu.nornedor.birds.ebirdcore.validation;

import android.content.Context;

import edu.nornedor.birds.android.commons.validation.InputValidator;
import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.models.Submission;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A simple validator that makes sure a submission's start time specified in a
 * {@link Submission} is valid.
 *
 */
public class SubmissionStartTimeValidator extends InputValidator<Submission> {

	/**
	 * Instantiates a new SubmissionStartTimeValidator.
	 * 
	 * @param context
	 *            The Android Context
	 */
	public SubmissionStartTimeValidator(Context context) {
		super(context);
	}

	/**
	 * Validates the submission's start time.
	 * 
	 * @param submission
	 *            The submission
	 * @return true if no violations were recorded, false otherwise
	 */
	@Override
	public boolean validate(Submission submission) {
		validateStartTime(submission);
		// Violations are added to the inherited list and never cleared here, so a reused instance
		// keeps earlier failures.
		return violations.size() == 0;
	}

	/**
	 * Validates a submission's start time.
	 * 
	 * @param submission
	 *            The Submission to validate
	 */
	private void validateStartTime(Submission submission) {
		GregorianCalendar futureLimit = new GregorianCalendar();
		futureLimit.add(Calendar.HOUR, 24);

		GregorianCalendar pastLimit = new GregorianCalendar();
		pastLimit.add(Calendar.YEAR, -100);

		// The allowed window runs from 100 years before now to 24 hours after now, both measured
		// from the device clock at the moment of the call; a start time exactly on either limit
		// passes, since only strict before and after are rejected.
		if (submission.startTime.before(pastLimit.getTime())) {
			addViolation(R.string.submission_error_too_far_in_the_past);
		}

		// Both checks can only fire independently; a time cannot be both too old and too far
		// ahead.
		if (submission.startTime.after(futureLimit.getTime())) {
			addViolation(R.string.submission_error_too_far_in_the_future);
		}
	}

}

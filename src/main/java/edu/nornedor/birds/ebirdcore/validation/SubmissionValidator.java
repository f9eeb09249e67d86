package edu.nornedor.birds.ebirdcore.validation;

import android.content.Context;

import edu.nornedor.birds.android.commons.validation.InputValidator;
import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.models.Protocol;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * A class used to validate a submission's fields against the requirements of
 * its protocol.
 * 
 */
public class SubmissionValidator extends InputValidator<Submission> {
	private static final int TWENTY_FOUR_HOURS_IN_MINUTES = 1440;
	private ArrayList requiredFields = new ArrayList();
	private Protocol protocol;

	/**
	 * Instantiates a new SubmissionValidator.
	 * 
	 * @param context
	 *            The Android Context
	 */
	public SubmissionValidator(Context context) {
		super(context);
	}

	/**
	 * Invalidates a submission if the number of observers is zero, if a
	 * required duration is zero or longer than 24 hours, if a required
	 * distance or the area (for area protocols) is zero, or if the start time
	 * is in the future. Nothing is checked when the protocol is unknown.
	 * 
	 * @param submission
	 *            The submission to validate
	 * @return true if the submission is valid, false otherwise
	 */
	@Override
	public boolean validate(Submission submission) {
		protocol = Protocol.getProtocol((submission.protocolId));
		
		// An unknown protocol id yields no checks at all, so such a submission passes unless
		// violations remain from an earlier call.
		if (protocol != null) {
			// The required list is replaced per call, but it keeps the previous submission's list
			// when the protocol is unknown; that case returns early without reading it.
			requiredFields = EBirdUtils.trimFrontAndBack(protocol.getRequiredFieldsAsList());
			validateNumberOfObservers(submission);		
			validateDuration(submission);
			validateDistance(submission);
			validateStartTime(submission);
			validateArea(submission);
		}
		
		return violations.size() == 0;
	}

	/**
	 * Validates a submission's observers field
	 * 
	 * @param submission
	 *            The Submission to validate
	 */
	private void validateNumberOfObservers(Submission submission) {
		if (submission.observers == 0) {
			addViolation(context.getString(R.string.number_of_observers_invalid));
		}
	}
	
	/**
	 * Validates a submission's duration
	 * 
	 * @param submission
	 *            The Submission to validate
	 */
	private void validateDuration(Submission submission) {
		// 1440 minutes is exactly 24 hours and passes; 1441 fails. Zero fails, but negative values
		// are not rejected.
		if (requiredFields.contains("duration") && (submission.duration == 0 || submission.duration > TWENTY_FOUR_HOURS_IN_MINUTES)) {
			addViolation(context.getString(R.string.duration_invalid));
		}
	}	

	/**
	 * Validates a submission's distance
	 * 
	 * @param submission
	 *            The Submission to validate
	 */
	private void validateDistance(Submission submission) {
		if (requiredFields.contains("distance") && submission.distance == 0) {
			addViolation(context.getString(R.string.distance_invalid));
		}
	}

	/**
	 * Validates a submission's area
	 * 
	 * @param submission
	 *            The Submission to validate
	 */
	private void validateArea(Submission submission) {
		// The area check depends only on the protocol id, not on the required-fields list, and
		// throws if the id is null.
		if (submission.protocolId.equals("P23")) { // Area protocol
			if (submission.area == 0) {
				addViolation(context.getString(R.string.area_invalid));
			}
		}
	}

	/**
	 * Validates a submission's start time.
	 * 
	 * @param submission
	 *            The Submission to validate
	 */
	private void validateStartTime(Submission submission) {
		// Unlike the start-time validator, this allows no 24-hour margin: any time after the
		// current instant is a violation.
		if (submission.startTime.after(new Date())) {
			addViolation(context.getString(R.string.future_checklist));
		}
	}

}

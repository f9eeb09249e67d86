/*
 * Deletes stored submissions in the background: doWork reads submission ids from the worker's
 * input data, then loads and deletes each one through SubmissionUtils before reporting success.
 */
package edu.nornedor.birds.ebird.services;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.util.SubmissionUtils;
import edu.nornedor.birds.ebirdcore.models.User;

/**
 * A WorkManager worker class that deletes submissions that are stored on the device.
 */
public class DeleteAllSubsWorker extends Worker {

	private Context context;
	private User user;
	private long[] subs;

	public DeleteAllSubsWorker (Context context, WorkerParameters params) {
		super(context, params);
		this.context = context;
		//retrieve the current application user
		user = User.getCurrentUser(context);
	}

	@Override
	public ListenableWorker.Result doWork() {
		// The work request must supply the ids under "subsToDelete"; each id in the array triggers
		// one lookup and deletion.
		subs = getInputData().getLongArray("subsToDelete");

		Log.d("Deleting " + subs.length + " stored submission data in BACKGROUND");
		for(long subToDelete : subs){
			SubmissionUtils.deleteSubmissionViaObjects(SubmissionUtils.getSubmissionFromId(subToDelete));
		}
		Log.d("Finished deletion of all store submission data in BACKGROUND");

		// Success is reported once the loop ends, and this worker never asks WorkManager for a
		// retry.
		return ListenableWorker.Result.success();
	}
}

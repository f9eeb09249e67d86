/*
 * Polls the server every 30 seconds, while running, for the upload status of a list of displayed
 * submissions. Each poll sends one status request for every submission not "unsubmitted" or
 * "complete", and counts those two kinds as done at once. Every response or error adds to a shared
 * count, and when it reaches the list size the listener is told once and the count restarts. New
 * statuses are written to the matching Submission row, and a "waiting" upload gets a continue
 * request. setSubmissions must be called before start or pollOnce, since poll walks that list.
 */
package edu.nornedor.birds.ebirdcore.util;

import android.app.Activity;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.DisplaySubmission;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.models.UploadInfo;
import edu.nornedor.birds.ebirdcore.network.EnhancedErrorResponseListener;
import edu.nornedor.birds.ebirdcore.network.RESTClient;

import java.util.List;

public class SubmissionStatusPoller {
    private static final int INTERVAL_MILLIS = 30 * 1000;

    // activity to pass to REST methods
    private Activity activity;
    // subs to refresh status of
    private List<DisplaySubmission> submissions;
    // hander and runner to poll at regular interval
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        public void run() {
            // The check stops a run that was already queued before stop() took effect.
            if (!running) return;

            poll();
            // The next run is queued 30 seconds out whether or not this poll's requests have
            // answered.
            schedulePoll();
        }
    };
    // listener for status updates
    private SubmissionStatusListener submissionStatusListener;
    // keeps the auth prompt from being shown more than once
    private boolean authPromptShown;
    // used to detect when all requests ae complete (so that update can be sent)
    private int completedRequestCount;
    private boolean running;

    public SubmissionStatusPoller(Activity activity, SubmissionStatusListener submissionStatusListener) {
        this.activity = activity;
        this.submissionStatusListener = submissionStatusListener;
    }

    public void setSubmissions(List<DisplaySubmission> submissions) {
        this.submissions = submissions;
    }

    private void poll() {
        for (final DisplaySubmission submission : submissions)
            if (submission.status.equals("unsubmitted")
                    || submission.status.equals("complete"))
                incrementAndCheckCompletedCount();
            else performUploadStatusRequest(submission);
    }

    private void performUploadStatusRequest(final DisplaySubmission submission) {
        RESTClient.getUploadStatus(
                activity, submission.uploadId,
                new Response.Listener<List<UploadInfo>>() {
                    @Override
                    public void onResponse(List<UploadInfo> response) {
                        // Only the first UploadInfo in the response is used.
                        UploadInfo ui = response.get(0);
                        Log.d("Got status for uploadId "
                                + submission.uploadId + ": " + ui.getStatus());

                        submission.status = ui.getStatus();
                        saveSubmissionStatus(submission);

                        // if waiting upload needs to be continued
                        if (ui.getStatus().equals("waiting"))
                            performUploadContinueRequest(submission);

                        incrementAndCheckCompletedCount();
                    }
                },
                new EnhancedErrorResponseListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The flag is cleared so that a later auth prompt can show again.
                        authPromptShown = false;
                        Log.e("" + error);

                        // 4xx responses - mark status of sub as error
                        if (error.networkResponse != null) {
                            int responseCode = error.networkResponse.statusCode;
                            // Only 4xx responses mark the submission as "error". A 5xx response or
                            // a missing network response keeps the old status but still counts as
                            // done.
                            if (responseCode >= 400 && responseCode <= 499) {
                                submission.status = "error";
                                saveSubmissionStatus(submission);
                            }
                        }

                        incrementAndCheckCompletedCount();
                    }

                    @Override
                    public void onAuthenticationPrompt(AlertDialog dialog) {
                        // Stopping cancels queued polls and zeroes the count.
                        // onAuthCredentialsUpdated then restarts polling with an immediate poll.
                        stop();
                        if (!authPromptShown) {
                            dialog.show();
                            authPromptShown = true;
                        }
                    }

                    @Override
                    public void onAuthCredentialsUpdated() {
                        authPromptShown = false;
                        start();
                    }
                });
    }

    /**
     * The row is looked up by _ID. If it is gone, only the in-memory status changes.
     */
    private void saveSubmissionStatus(final DisplaySubmission submission) {
        Submission sub = SQLite.select().from(Submission.class)
                .where(Submission$Table._ID.eq(submission._ID)).querySingle();
        if (sub != null) {
            sub.status = submission.status;
            sub.save();
        }
    }

    private void performUploadContinueRequest(final DisplaySubmission submission) {
        // The row is fetched once, before the request, and its status is overwritten when the
        // response arrives.
        final Submission sub = SQLite.select().from(Submission.class)
                .where(Submission$Table._ID.eq(submission._ID)).querySingle();

        RESTClient.continueUpload(
                activity, submission.uploadId,
                new Response.Listener<List<UploadInfo>>() {
                    @Override
                    public void onResponse(List<UploadInfo> response) {
                        // check status from row
                        UploadInfo ui = response.get(0);
                        Log.d("Continue status for uploadId "
                                + submission.uploadId + ": " + ui.getStatus());
                        // Only a "continued" status is recorded, and any other reply is just
                        // logged.
                        if (ui.getStatus().equals("continued")) {
                            // update status and save if sub is not null
                            submission.status = ui.getStatus();
                            if (sub != null) {
                                sub.status = submission.status;
                                sub.save();
                            }
                        }
                    }
                },
                new EnhancedErrorResponseListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        authPromptShown = false;
                        Log.d("" + error);
                    }

                    @Override
                    public void onAuthenticationPrompt(AlertDialog dialog) {
                        // only prompt if not showing already
                        // updates will continue if dialog is cancelled
                        if (!authPromptShown) {
                            // Unlike the status request, this prompt does not stop polling.
                            dialog.show();
                            authPromptShown = true;
                        }
                    }

                    @Override
                    public void onAuthCredentialsUpdated() {
                        authPromptShown = false;
                        // Sends the continue request again once the user has signed in anew.
                        performUploadContinueRequest(submission);
                    }
                });
    }

    /**
     * With three submissions, one "complete" and two in progress, the third increment fires the
     * listener. Since stop() zeroes the count, responses that arrive after it count toward the
     * next round.
     */
    private void incrementAndCheckCompletedCount() {
        if (++completedRequestCount == submissions.size()) {
            completedRequestCount = 0;

            if (submissionStatusListener != null)
                submissionStatusListener.onSubmissionStatusUpdate();
        }
    }

    private void schedulePoll() {
        handler.postDelayed(runnable, INTERVAL_MILLIS);
    }

    public void start() {
        // The first poll runs as soon as the handler takes this post, and later ones every
        // INTERVAL_MILLIS.
        handler.post(runnable);
        running = true;
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
        completedRequestCount = 0;
    }

    public void pollOnce() {
        // Runs one poll with no rescheduling, whether or not the poller is running.
        poll();
    }

    public interface SubmissionStatusListener {
        // called when *all* submissions statuses have been updated
        void onSubmissionStatusUpdate();
    }
}

package edu.nornedor.birds.ebirdcore.database;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.models.User;

import java.util.List;

/**
 * Fetches the submissions of a user from the database.
 */
public class SubmissionsDBFetchTask {

    private User user;
    private boolean submitted;

    public SubmissionsDBFetchTask(User user, boolean submitted){
        this.user = user;
        this.submitted = submitted;
    }

    /**
     * Function that executes the actual query against the SQLite database
     * @param onPostExecuteListener {@link OnPostExecuteListener}
     */
    public void execute(OnPostExecuteListener onPostExecuteListener){
        List<Submission> result;
        // Submitted means uploaded (uploadId set) and status "complete"; capped at the 100 most
        // recent by start time, newest first.
        if(submitted){
            result = SQLite.select()
                    .from(Submission.class)
                    .where(Submission$Table._userID.eq(user._ID))
                    .and(Submission$Table.uploadId.isNotNull())
                    .and(Submission$Table.status.eq("complete"))
                    .orderBy(Submission$Table.startTime, false)
                    .limit(100)
                    .queryList();
        } else {
            // Unsubmitted means no uploadId, regardless of status, with no limit; also newest
            // first.
            result = SQLite.select()
                    .from(Submission.class)
                    .where(Submission$Table._userID.eq(user._ID))
                    .and(Submission$Table.uploadId.isNull())
                    .orderBy(Submission$Table.startTime, false)
                    .queryList();
        }
        // The query runs synchronously on the calling thread, so the listener fires before execute
        // returns; a null listener discards the result.
        if(onPostExecuteListener != null)
            onPostExecuteListener.onPostExecute(result);
    }

    public interface OnPostExecuteListener{
        /**
         * OnPostExecuteListener is used as a callback once the
         * {@link SubmissionsDBFetchTask#execute(OnPostExecuteListener)} has completed by returning
         * the submissions that were found
         * @param submissions
         * List of Submissions that were returned by the database
         */
        void onPostExecute(List<Submission> submissions);
    }
}

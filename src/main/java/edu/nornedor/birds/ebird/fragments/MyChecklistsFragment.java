/*
 * Lists the user's checklist submissions and lets the user open, delete and poll the status of
 * each. submissionsLoaded is the entry point once submissions exist: it reads the list from the
 * hosting MyChecklistsActivity, binds the ListView on the first call and only refreshes it after
 * that, then restarts a status poller over the same list. The poller reports back through
 * onSubmissionStatusUpdate, which redraws the rows. The poller is created in onCreateView and
 * stopped in onPause. A tap opens a screen chosen by the submission's status; a long press offers
 * deletion behind a confirmation dialog.
 */
package edu.nornedor.birds.ebird.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.AcceptedSubmissionActivity;
import edu.nornedor.birds.ebird.activities.MyChecklistsActivity;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.adapters.DisplaySubmissionArrayAdapter;
import edu.nornedor.birds.ebirdcore.models.DisplaySubmission;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.util.DialogUtils;
import edu.nornedor.birds.ebirdcore.util.SubmissionStatusPoller;

import java.util.List;

public class MyChecklistsFragment extends ListFragment implements SubmissionStatusPoller.SubmissionStatusListener {

    private ListView listView;
    private DisplaySubmissionArrayAdapter submissionsAdapter;
    private FragmentActivity activity;
    private View view;
    /**
     * Taken from the activity on the first submissionsLoaded. The click listeners index into it by
     * row position, and deleteSubmission edits it before notifying the adapter, so its order has
     * to match the adapter's rows.
     */
    private List<DisplaySubmission> submissions;
    private SubmissionStatusPoller poller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        activity = getActivity();
        view = inflater.inflate(R.layout.fragment_my_checklists, container, false);
        // Created with the activity and this fragment as the listener; it stays idle until
        // submissionsLoaded hands it a list and starts it.
        poller = new SubmissionStatusPoller(activity, this);
        Button emptyMessage = (Button) view.findViewById(android.R.id.empty);
        // Clears the button's text transformation, such as the default all-caps style, so the
        // empty-list message keeps the case of its string.
        emptyMessage.setTransformationMethod(null);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling while the fragment is not visible; submissionsLoaded starts the poller
        // again.
        poller.stop();
    }

    /**
     * Needs view and submissions to be set already. It runs only from the first submissionsLoaded,
     * which uses a null listView as the sign that binding has not happened yet.
     */
    private void setUpListView() {
        listView = (ListView) view.findViewById(android.R.id.list);
        submissionsAdapter =
                new DisplaySubmissionArrayAdapter(activity, 0, submissions);
        listView.setAdapter(submissionsAdapter);

        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        DisplaySubmission submission = submissions.get(position);
                        openSubmission(submission);
                    }
                }
        );
        listView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                   int position, long id) {
                        // Declared final so the dialog listener below can capture it. Returning
                        // true consumes the long press, so no ordinary click fires after it.
                        final DisplaySubmission submission = submissions.get(position);
                        // The dialog offers a single Delete choice, so any selection leads to the
                        // confirmation step.
                        DialogUtils.showSingleSelectDialog(activity,
                                new String[]{getString(R.string.delete)},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        confirmSubmissionDelete(submission);
                                    }
                                }
                        );
                        return true;
                    }
                }
        );
    }

    /**
     * "unsubmitted" opens the editable SubmissionActivity and "complete" opens
     * AcceptedSubmissionActivity. "error" shows an alert without opening anything, and any other
     * status makes the tap do nothing.
     */
    private void openSubmission(DisplaySubmission submission) {
        Intent intent;
        switch (submission.status) {
            case "unsubmitted":
                intent = new Intent(activity, SubmissionActivity.class);
                break;
            case "complete":
                intent = new Intent(activity, AcceptedSubmissionActivity.class);
                break;
            case "error":
                DialogUtils.alert(activity, null,
                        getString(R.string.submission_status_error_message));
                return;
            default:
                return;
        }
        // Both target screens receive the same two extras: the stored row id and the location
        // name.
        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", submission._ID);
        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.location_name", submission.locationName);
        startActivity(intent);
    }

    public void submissionsLoaded() {
        if (listView == null) {
            submissions = ((MyChecklistsActivity) activity).getSubmissions();
            setUpListView();
        } else {
            submissionsAdapter.notifyDataSetChanged();
        }
        // Makes the fragment's view visible once data is present.
        view.setVisibility(View.VISIBLE);
        // Stopping before setSubmissions and start restarts the poller over the current list,
        // rather than starting it a second time.
        poller.stop();
        poller.setSubmissions(submissions);
        poller.start();
    }

    private void confirmSubmissionDelete(final DisplaySubmission submission) {
        String confirmText;
        // Unsubmitted checklists get their own warning text, separate from the one for checklists
        // that were already sent.
        if (submission.status.equals("unsubmitted")) {
            confirmText = getString(R.string.delete_unsubmitted_checklist_confirm);
        } else {
            confirmText = getString(R.string.delete_checklist_confirm);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.warning)
                .setMessage(confirmText)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSubmission(submission);
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Looks up the stored Submission by the display item's _ID and deletes it, then drops the row
     * from the list and refreshes the adapter.
     */
    private void deleteSubmission(DisplaySubmission displaySubmission) {
        Submission submission = new Select().from(Submission.class)
                .where(Condition.column("_ID").eq(displaySubmission._ID)).querySingle();
        submission.delete();
        submissions.remove(displaySubmission);
        submissionsAdapter.notifyDataSetChanged();
        // Once the last row is gone, the activity's refresh item is disabled because no statuses
        // are left to refresh.
        if (submissions.size() == 0) {
            ((MyChecklistsActivity) activity).disableRefreshMenuItem();
        }
    }

    /**
     * Asks for a single immediate poll, separate from the poller's running schedule.
     */
    public void updateStatuses() {
        poller.pollOnce();
    }

    @Override
    public void onSubmissionStatusUpdate() {
        submissionsAdapter.notifyDataSetChanged();
    }
}

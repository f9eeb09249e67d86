/*
 * Shows the current user's checklists that still await upload as a list, with a go-birding message
 * when the list is empty. onCreateView starts an asynchronous database fetch. Its callback copies
 * the results into submissions, filters them into revisedSubs, rebuilds the list and then sets
 * submissionsLoaded, so that later resumes fetch again. The filter also passes each "processing"
 * upload ID to a utility for deletion. The adapter receives this fragment, which forwards
 * recording-bar and badge-count calls to its host activity and shows or hides the message.
 */
package edu.nornedor.birds.ebird.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.TabbedMyChecklistsActivity;
import edu.nornedor.birds.ebird.adapters.DisplayTabbedMyChecklistsAdapterRecycler;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.database.SubmissionsDBFetchTask;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.User;

import java.util.ArrayList;
import java.util.List;

public class TabbedMyChecklistsNotSubmittedFrag extends Fragment {

    private LinearLayout goBrdingMessageContainer;
    private DisplayTabbedMyChecklistsAdapterRecycler subRecyclerAdapter;
    private Activity activity;
    private RecyclerView recyclerView;
    private List<Submission> submissions = new ArrayList<>();
    /**
     * Holds the displayed subset; it is cleared and refilled in place on each load, and the
     * adapter is built around this same list object.
     */
    private List<Submission> revisedSubs = new ArrayList<>();
    private View view;
    /**
     * Stays false until the first fetch callback has run, so the onResume that follows
     * onCreateView does not start a second fetch.
     */
    private boolean submissionsLoaded = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tabbed_mychecklists_fragment, container, false);
        goBrdingMessageContainer = (LinearLayout) view.findViewById(R.id.go_birding_message);
        activity = getActivity();
        loadSubmissions();
        return view;
    }

    public void onResume() {
        super.onResume();
        // A resume that arrives before the first callback has finished is skipped, not queued.
        if (submissionsLoaded) {
            loadSubmissions();
        }
    }

    private void setUpListView() {

        // INVISIBLE hides the message but keeps its layout space; an empty result shows it
        // instead.
        if (revisedSubs.size() > 0) {
            goBrdingMessageContainer.setVisibility(View.INVISIBLE);
        } else {
            goBrdingMessageContainer.setVisibility(View.VISIBLE);
        }
        // A new adapter and layout manager are built on every load rather than notifying the old
        // adapter.
        subRecyclerAdapter = new DisplayTabbedMyChecklistsAdapterRecycler(revisedSubs, activity,
                this);
        recyclerView = view.findViewById(R.id.not_submitted_checklists_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(subRecyclerAdapter);
    }

    private void loadSubmissions() {
        SubmissionsDBFetchTask fetchTask = new SubmissionsDBFetchTask(User.getCurrentUser(activity));
        fetchTask.execute(new SubmissionsDBFetchTask.OnPostExecuteListener() {
            @Override
            public void onPostExecute(List<Submission> submissionResults) {

                submissions.clear();
                submissions.addAll(submissionResults);
                subsetSubmissions(submissions);
                // Set only after the list is rebuilt, so onResume refetches only once a load has
                // completed.
                submissionsLoaded = true;
            }
        });
    }

    /**
     * Example: statuses [unsubmitted, complete, processing, queued] leave two entries in
     * revisedSubs and pass one upload ID to the delete call; every status must be non-null or
     * equals throws.
     */
    private void subsetSubmissions(List<Submission> submissions) {
        revisedSubs.clear();
        List<String> zombieSubmissions = new ArrayList<>();
        for (Submission submission : submissions) {
            if (submission.status.equals("unsubmitted") || submission.status.equals("queued")) {
                revisedSubs.add(submission);
            }
            if (submission.status.equals("processing")) {
                zombieSubmissions.add(submission.uploadId);
            }
        }
        // Deletions run after the scan finishes, and before the list is shown.
        for (String zombieSubmissionUploadId : zombieSubmissions) {
            Utils.deleteExistingProcessingSubmissionOnEdit(zombieSubmissionUploadId, "processing");
        }
        setUpListView();
    }

    /**
     * Requires the fragment to be attached to a TabbedMyChecklistsActivity; otherwise the cast or
     * the call fails.
     */
    public void toggleRecordingBar() {
        TabbedMyChecklistsActivity act = (TabbedMyChecklistsActivity) this.getActivity();
        act.toggleRecordingBar();
    }

    /**
     * true hides the message (INVISIBLE), false shows it.
     */
    public void toggleGoBirdingMessage(boolean value){
        if(value){
            goBrdingMessageContainer.setVisibility(View.INVISIBLE);
        }else{
            goBrdingMessageContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same host requirement as toggleRecordingBar.
     */
    public void updateCheckListBadgeCount() {

        TabbedMyChecklistsActivity act = (TabbedMyChecklistsActivity) this.getActivity();
        act.updateCheckListBadgeCount();
    }
}

/*
 * Shows the current user's completed checklists as a list. onCreateView starts an asynchronous
 * database fetch. Its callback refills submissions, keeps only the entries whose status is
 * "complete" in revisedSubs and rebuilds the list, then sets submissionsLoaded so that later
 * resumes fetch again. It reuses the not-submitted layout and recycler view ID, but has no
 * empty-list message.
 */
package edu.nornedor.birds.ebird.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.TabbedMyChecklistsActivity;
import edu.nornedor.birds.ebird.adapters.DisplayTabbedMyChecklistsAdapterRecycler;
import edu.nornedor.birds.ebirdcore.database.SubmissionsDBFetchTask;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.User;

import java.util.ArrayList;
import java.util.List;

public class TabbedMyChecklistsSubmittedFrag extends Fragment {
    private DisplayTabbedMyChecklistsAdapterRecycler subRecyclerAdapter;
    private Activity activity;
    private RecyclerView recyclerView;
    private List<Submission> submissions = new ArrayList<>();
    private List<Submission> revisedSubs = new ArrayList<>();
    private View view;
    /**
     * False until the first fetch callback completes, which keeps the first onResume from
     * duplicating the fetch started in onCreateView.
     */
    private boolean submissionsLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tabbed_mychecklists_fragment, container, false);

        activity = getActivity();
        loadSubmissions();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only refetches after a load has finished; a resume during the first fetch does nothing.
        if (submissionsLoaded) {
            loadSubmissions();
        }
    }

    private void setUpListView() {
        // A fresh adapter over revisedSubs replaces any previous one on each load, and this
        // fragment is passed so the adapter can reach it.
        subRecyclerAdapter = new DisplayTabbedMyChecklistsAdapterRecycler(revisedSubs, activity, this);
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
                // Marked only after the list has been rebuilt.
                submissionsLoaded = true;
            }
        });
    }

    /**
     * Example: statuses [complete, queued, complete] keep two entries; any other status, including
     * "processing", is left out, and a null status makes equals throw.
     */
    private void subsetSubmissions(List<Submission> submissions) {
        revisedSubs.clear();
        for (Submission submission : submissions) {
            if (submission.status.equals("complete")) {
                revisedSubs.add(submission);
            }
        }
        setUpListView();
    }

    /**
     * Needs a TabbedMyChecklistsActivity host; otherwise the cast fails.
     */
    public void toggleRecordingBar() {
        TabbedMyChecklistsActivity act = (TabbedMyChecklistsActivity) this.getActivity();
        act.toggleRecordingBar();
    }
}

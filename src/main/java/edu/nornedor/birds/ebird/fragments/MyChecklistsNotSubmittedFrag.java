/*
 * Shows the current user's checklists that have not been submitted yet, reloading them from the
 * database each time the fragment resumes. onResume starts an asynchronous fetch. Its callback
 * copies the rows into submissions, and subsetSubmissions then keeps the "unsubmitted" and
 * "queued" rows in revisedSubs and deletes "processing" ones by upload id. Finally setUpListView
 * builds a new adapter over revisedSubs. onCreateView must run first, because these steps use the
 * view, activity and message container it stores.
 */
package edu.nornedor.birds.ebird.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.MyChecklistsTabbedActivity;
import edu.nornedor.birds.ebird.adapters.MyChecklistsTabbedNotSubmittedAdapterRecycler;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.database.SubmissionsDBFetchTask;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.User;

import java.util.ArrayList;
import java.util.List;

public class MyChecklistsNotSubmittedFrag extends Fragment {
    /**
     * Raw fetch result; cleared and refilled on every load, so rows never pile up across resumes.
     */
    private List<Submission> submissions = new ArrayList<>();;
    /**
     * Filtered list shown by the adapter; the same list object is cleared, refilled and handed to
     * each new adapter.
     */
    private List<Submission> revisedSubs = new ArrayList<>();;
    private RecyclerView recyclerView;
    private MyChecklistsTabbedNotSubmittedAdapterRecycler subRecyclerAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Activity activity;
    private LinearLayout goBrdingMessageContainer;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tabbed_mychecklists_notsubmitted_frag, container, false);
        goBrdingMessageContainer = (LinearLayout) view.findViewById(R.id.go_birding_message);
        swipeRefreshLayout =  (SwipeRefreshLayout) view.findViewById(R.id.checklistSwiperefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.base_color_primary_default);
        // The refresh spinner is stopped and pull-to-refresh is disabled, so the list reloads only
        // through onResume, never by a swipe.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(false);
        // Kept so the fetch callback and the adapter can reach the host activity after the fetch
        // completes.
        activity = getActivity();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up checklists that were edited or submitted while this
        // fragment was hidden.
        loadSubmissions();
    }

    private void setUpListView() {
        // INVISIBLE rather than GONE keeps the message's layout space reserved, so the list does
        // not shift when it toggles.
        if (revisedSubs.size() > 0){
            goBrdingMessageContainer.setVisibility(View.INVISIBLE);
        }
        else {
            goBrdingMessageContainer.setVisibility(View.VISIBLE);
        }
        // use your custom adapter
        subRecyclerAdapter = new MyChecklistsTabbedNotSubmittedAdapterRecycler(revisedSubs, activity, this);
        recyclerView = (RecyclerView) view.findViewById(R.id.not_submitted_checklists_recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(subRecyclerAdapter);
    }

    private void loadSubmissions() {
        // Results arrive on the listener; the false flag is passed through as is to the fetch
        // task.
        new SubmissionsDBFetchTask(User.getCurrentUser(this.activity), false).execute(new SubmissionsDBFetchTask.OnPostExecuteListener() {
            @Override
            public void onPostExecute(List<Submission> submissions) {
                MyChecklistsNotSubmittedFrag.this.submissions.clear();
                MyChecklistsNotSubmittedFrag.this.submissions.addAll(submissions);
                subsetSubmissions(MyChecklistsNotSubmittedFrag.this.submissions);
            }
        });
    }

    private void subsetSubmissions(List<Submission> submissions) {
        revisedSubs.clear();
        //keep only the unsubmitted and queued ones; collect processing ones for deletion
        List<String> processingRemnants = new ArrayList<>();
        for (Submission internalSub : submissions) {
            // Any other status is neither shown nor deleted; "processing" rows are gathered by
            // upload id for cleanup after the scan.
            if (internalSub.status.equals("unsubmitted") || internalSub.status.equals("queued")) {
                revisedSubs.add(internalSub);
            }
            if (internalSub.status.equals("processing")) {
                processingRemnants.add(internalSub.uploadId);
            }

        }
        // For statuses unsubmitted, processing, queued, revisedSubs ends with two rows and one
        // delete call is made.
        for (String uploadId : processingRemnants) {
            Utils.deleteExistingProcessingSubmissionOnEdit(uploadId, "processing");
        }
        setUpListView();
    }

    /**
     * Passing false shows the message even when the list is not empty, so callers decide
     * visibility here.
     */
    public void toggleGoBirdingMessage(boolean editing){
        if (editing){
            goBrdingMessageContainer.setVisibility(View.INVISIBLE);
        }
        else{
            goBrdingMessageContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The host must be a MyChecklistsTabbedActivity or this cast throws ClassCastException.
     */
    public void updateCheckListBadgeCount(){
        ((MyChecklistsTabbedActivity)getActivity()).updateCheckListBadgeCount();
    }
}

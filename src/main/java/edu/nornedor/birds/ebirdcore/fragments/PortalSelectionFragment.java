/*
 * Lists the non-archived portals from the local database as a single-choice list, ticks the one
 * stored in shared preferences, and on a tap stores the new choice and refreshes protocols. The
 * fragment keeps portalList and the adapter filled with the same portals in the same order, so a
 * list position maps straight to a portal. Choosing a portal writes the preference first and then
 * builds a DownloadProtocolsTask, which shows a spinner dialog and runs a ProtocolsUpdateOperation
 * on a background thread. The operation reads the selected portal while it runs, so the preference
 * must be set before the task starts.
 */
package edu.nornedor.birds.ebirdcore.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.models.Portal;
import edu.nornedor.birds.ebirdcore.models.Portal$Table;
import edu.nornedor.birds.ebirdcore.operations.ProtocolsUpdateOperation;

import java.util.ArrayList;
import java.util.List;

import needle.Needle;
import needle.UiRelatedTask;

public class PortalSelectionFragment extends ListFragment {

    /**
     * Cached in onCreateView and used later for preferences, inflating rows and the progress
     * dialog, so it must be set before any of those run.
     */
    private FragmentActivity activity;

    /**
     * Kept in step with the adapter: both are cleared and refilled together in onResume, and
     * getView and onListItemClick index into this list by position.
     */
    List<Portal> portalList = new ArrayList<>();

    PortalSelectionArrayAdapter portalSelectionArrayAdapter;
    private ProgressDialog progressDialog;

    private String updatingText = "Updating eBird...";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.activity = getActivity();

        View view = inflater.inflate(R.layout.fragment_portal_selection, container, false);

        this.portalSelectionArrayAdapter = new PortalSelectionArrayAdapter(this.activity);
        this.setListAdapter(this.portalSelectionArrayAdapter);

        // Replaces the default dialog title with the data string of the launching intent.
        this.updatingText = this.activity.getIntent().getDataString();

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Single-choice mode is set here, after the view exists, so that setItemChecked below
        // shows a radio selection.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        String selectedPortalID = getSelectedPortal();

        // Both collections are emptied before reloading, so repeated resumes do not append
        // duplicate rows.
        this.portalSelectionArrayAdapter.clear();
        this.portalList.clear();

        // Non-archived portals, with "eBird" first and the rest sorted by name
        Cursor cursorResult = EBirdDatabase.getDatabase().rawQuery("select portalID, name from portal where archived = false order by name = 'eBird' DESC, UPPER(name) ASC", null);

        // The raw cursor supplies only the ordered IDs; each full Portal is then loaded through
        // DBFlow by ID, so the list keeps the raw query's order. With names "bird", "eBird" and
        // "Alaska", the order is eBird, then Alaska, then bird, because the name test sorts eBird
        // first and the UPPER comparison ignores case for the rest.
        while (cursorResult.moveToNext())
        {
            String portalID = cursorResult.getString(cursorResult.getColumnIndex("portalID"));
            Portal portalResult = (SQLite.select().from(Portal.class).where(Portal$Table.archived.eq(false)).and(Portal$Table.portalID.eq(portalID)).querySingle());
            this.portalList.add(portalResult);
        }
        cursorResult.close();



        // The index i here is also the adapter position the portal receives below, so checking
        // item i ticks the matching row.
        for (int i = 0; i < portalList.size(); i++)
        {
            final Portal portal = portalList.get(i);
            if (portal.getPortalID().equals(selectedPortalID) == true)
            {
                getListView().setItemChecked(i, true);
            }
            this.portalSelectionArrayAdapter.add(portal);
        }

    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {

        super.onListItemClick(list, view, position, id);

        // Position comes from the list view, and portalList holds the portals in that same order.
        final Portal portal = this.portalList.get(position);

        setSelectedPortal(portal.getPortalID());

        Log.d("Changed portal..." + portal.getName());
    }

    private void setSelectedPortal(final String portalID) {
        SharedPreferences prefs = Utilities.getPrefs(this.activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(this.activity.getString(R.string.preference_portals_portal_id), portalID);
        editor.apply();

        // Creating the task starts it: its constructor shows the dialog and launches the
        // background work, so no reference needs keeping.
        new DownloadProtocolsTask();

    }

    /**
     * Falls back to "EBIRD" when no portal has been stored yet, so a first run still has an ID to
     * compare against.
     */
    private String getSelectedPortal() {
        final String selectedPortalID;
        SharedPreferences prefs = Utilities.getPrefs(this.activity);
        selectedPortalID = prefs.getString(this.activity.getString(R.string.preference_portals_portal_id), "EBIRD");
        return selectedPortalID;
    }

    private class PortalSelectionArrayAdapter extends ArrayAdapter<Portal> {

        public PortalSelectionArrayAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_single_choice);
        }

        /**
         * Rows reuse convertView when one is given and otherwise inflate the platform
         * single-choice layout, whose checkable text view shows the choice-mode tick.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            View view = convertView;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)PortalSelectionFragment.this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
            }

            TextView text1 = view.findViewById(android.R.id.text1);

            final Portal portal = PortalSelectionFragment.this.portalList.get(position);
            text1.setText(portal.getName());

            return view;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Both callbacks post the dismissal through runOnUiThread, so the dialog is touched on the UI
     * thread whichever thread the operation calls back on.
     */
    private ProtocolsUpdateOperation.ProtocolsUpdateOperationListener protocolUpdateOperationListener =
            new ProtocolsUpdateOperation.ProtocolsUpdateOperationListener() {

                @Override
                public void operationDidFinishSuccessfully(ProtocolsUpdateOperation operation) {

                    PortalSelectionFragment.this.activity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                }
                            }
                    );
                }

                @Override
                public void operationDidFinishWithErrors(final ProtocolsUpdateOperation operation, final List<Exception> exceptions) {

                    // Only the first exception is logged; any others in the list are not reported.
                    if (exceptions.size() > 0) {
                        final Exception exception = exceptions.get(0);
                        Log.d("error: " + exception.toString());
                        Log.e("operationDidFinishWithErrors", exception);
                    }

                    PortalSelectionFragment.this.activity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                }
                            }
                    );
                }
            };

    /**
     * Owns its own spinner dialog for the duration of one protocol refresh; the dialog is created
     * from the cached activity, so the fragment must be attached.
     */
    private class DownloadProtocolsTask {

        private final ProgressDialog asyncDialog = new ProgressDialog(PortalSelectionFragment.this.activity);

        public DownloadProtocolsTask () {


            asyncDialog.setTitle(PortalSelectionFragment.this.updatingText);
            asyncDialog.setMessage("");
            asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            asyncDialog.show();


            Needle.onBackgroundThread()
                    .execute(
                            new UiRelatedTask<Integer>() {

                                @Override
                                protected Integer doWork() {

                                    // Exceptions are caught and printed rather than rethrown, so
                                    // doWork still returns and thenDoUiRelatedWork always gets to
                                    // close the dialog.
                                    try {
                                        Log.d("Using set portal... " + getSelectedPortal());
                                        ProtocolsUpdateOperation operation =
                                                new ProtocolsUpdateOperation();
                                        operation.setListener(protocolUpdateOperationListener);
                                        operation.execute();
                                        Log.d("Finished changing portal...updated protocols");
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    // The returned value only signals completion;
                                    // thenDoUiRelatedWork ignores it.
                                    return 1;
                                }

                                @Override
                                protected void thenDoUiRelatedWork(Integer integer) {
                                    closeAsyncDialog();
                                }
                            }
                    );
        }

        private void closeAsyncDialog() {

            // The dialog may already be gone, so dismissal is done only while it is still showing.
            if (asyncDialog.isShowing()) {
                asyncDialog.dismiss();
            }
        }

    }
}

/*
 * Downloads the portal list, stores each portal and then moves submissions off archived portals
 * before reporting to the listener. execute queues a request; its success callback parses the JSON
 * array into Portal models, saving each one, and passes them to a ModelSynchronizer. When the sync
 * completes, a join finds submissions whose portal is archived, reassigns them to the default
 * portal and saves them in an asynchronous transaction. That transaction's success or error
 * callback ends the operation. Network, parse, query and transaction failures all go through
 * finishWithException, and each path shown here ends by calling finish.
 */
package edu.nornedor.birds.ebirdcore.operations;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.Join;
import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.transaction.ProcessModelTransaction;
import com.raizlabs.android.dbflow.structure.database.transaction.Transaction;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.database.ModelSynchronizer;
import edu.nornedor.birds.ebirdcore.models.Portal;
import edu.nornedor.birds.ebirdcore.models.Portal$Table;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;
import edu.nornedor.birds.ebirdcore.network.PortalsRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalsUpdateOperation {

    public interface PortalsUpdateOperationListener {
        void operationDidFinishSuccessfully(PortalsUpdateOperation operation);

        void operationDidFinishWithErrors(PortalsUpdateOperation operation, List<Exception> exceptions);
    }

    /**
     * May be null; finish then only updates the flags, so set it before execute.
     */
    private PortalsUpdateOperationListener listener;

    private boolean finished = false;
    private boolean executing = false;

    /**
     * Entries accumulate and nothing here removes them, so one failure keeps hasErrors true
     * afterwards.
     */
    private List<Exception> exceptionList = new ArrayList<>();

    public void execute() {
        Log.d("Executing portals update");
        executing = true;

        PortalsRequest portalsRequest = new PortalsRequest(responseListener, errorListener);

        EBirdRequestQueue.getInstance().getRequestQueue().add(portalsRequest);
    }

    public boolean hasErrors() {
        return !exceptionList.isEmpty();
    }

    /**
     * Chooses the callback from the recorded exceptions, so any exception added earlier turns the
     * result into a failure.
     */
    protected void finish() {
        executing = false;
        finished = true;

        if (listener != null) {
            if (hasErrors()) {
                listener.operationDidFinishWithErrors(this, exceptionList);
            } else {
                listener.operationDidFinishSuccessfully(this);
            }
        }
    }

    protected void finishWithException(Exception e) {
        exceptionList.add(e);
        finish();
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isExecuting() {
        return executing;
    }

    public PortalsUpdateOperationListener getListener() {
        return listener;
    }

    public void setListener(PortalsUpdateOperationListener listener) {
        this.listener = listener;
    }


    Response.Listener<NetworkResponse> responseListener = new Response.Listener<NetworkResponse>() {
        @Override
        public void onResponse(NetworkResponse response) {
            List<Portal> list = new ArrayList<>();

            try {
                // Decoded with the platform default charset; a body that is not a JSON array
                // throws before any portal is saved.
                JSONArray j = new JSONArray(new String(response.data));
                for (int i = 0; i < j.length(); i++) {

                    Portal portal = new Portal();
                    JSONObject portalObj = new JSONObject(j.get(i).toString());

                    // projId becomes the portal ID that the join below compares with
                    // Submission.portalID. A missing key or a non-boolean newSubmissionEnabled
                    // throws JSONException and stops the loop, and the portals saved before it
                    // stay stored.
                    portal.setPortalID(portalObj.getString("projId"));
                    portal.setName(portalObj.getString("name"));
                    portal.newSubmissionEnabled = portalObj.getBoolean("newSubmissionEnabled");

                    portal.save();

                    list.add(portal);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                finishWithException(e);
                return;
            }

            ModelSynchronizer<Portal> synchronizer = new ModelSynchronizer<>(Portal.class);
            // Runs only when parsing completed; the archived-portal check below happens only
            // after this sync reports completion.
            synchronizer.syncModels(list, synchronizationListener);

        }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            finishWithException(error);
        }
    };

    ModelSynchronizer.SynchronizationListener synchronizationListener = new ModelSynchronizer.SynchronizationListener() {
        @Override
        public void onSynchronizationComplete() {
            // The aliases S and P let the ON clause tell the two portalID columns apart. The query
            // yields each submission whose portal row has archived equal to true.
            List<Submission> submissionsWithArchivedPortal = SQLite.select()
                    .from(Submission.class).as("S")
                    .join(Portal.class, Join.JoinType.INNER).as("P")
                    .on(Submission$Table.portalID.withTable(NameAlias.builder("S").build())
                            .eq(Portal$Table.portalID.withTable(NameAlias.builder("P").build())))
                    .where(Portal$Table.archived.withTable(NameAlias.builder("P").build()).eq(true))
                    .queryList();

            // A null list is treated as a failed query and ends with a new exception. An empty
            // list skips saving and finishes successfully.
            if (submissionsWithArchivedPortal == null) {
                finishWithException(new Exception("Select of submissions with archived portals failed"));
            } else if (submissionsWithArchivedPortal.size() != 0) {
                // Submissions whose portal was archived fall back to the default portal
                Portal defaultPortal = Portal.getDefaultPortal();
                // The default portal is fetched once and assigned in memory; nothing is written
                // until the transaction saves each submission.
                for (Submission s : submissionsWithArchivedPortal) {
                    s.setPortal(defaultPortal);
                }
                //noinspection unchecked
                FlowManager.getDatabaseForTable(Submission.class).beginTransactionAsync(new ProcessModelTransaction.Builder<>(
                        new ProcessModelTransaction.ProcessModel<Submission>() {
                            @Override
                            public void processModel(Submission s, DatabaseWrapper wrapper) {
                                s.save();
                            }
                        }).processListener(
                        new ProcessModelTransaction.OnModelProcessListener<Submission>() {
                            @Override
                            public void onModelProcessed(long processedCount, long allCount, Submission s) {
                            }
                        }).addAll(submissionsWithArchivedPortal).build())
                        .success(new Transaction.Success() {
                            // The transaction runs asynchronously, so the operation finishes only
                            // from this success callback or the error callback.
                            @Override
                            public void onSuccess(Transaction transaction) {
                                finish();
                            }
                        })
                        .error(new Transaction.Error() {
                            @Override
                            public void onError(Transaction transaction, Throwable error) {
                                // The Throwable is wrapped because the list holds Exception, so
                                // the listener receives the wrapper.
                                finishWithException(new Exception(error));
                            }
                        })
                        .build().execute();
            } else {
                finish();
            }
        }
    };
}

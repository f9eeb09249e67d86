/*
 * Replaces the stored submission metadata questions with a freshly downloaded set and reports to
 * one listener. execute queues a request. On success, the callback clears the existing questions,
 * repopulates the tables from the response body and then calls finish. On a network error,
 * finishWithException records the error and finishes.
 */
package edu.nornedor.birds.ebirdcore.operations;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;
import edu.nornedor.birds.ebirdcore.network.SubMetaDataRequest;
import edu.nornedor.birds.ebirdcore.util.SubMetaDataUtils;

import java.util.ArrayList;
import java.util.List;

public class SubMetaDataUpdateOperation {

    public interface SubMetaDataUpdateOperationListener {
        void operationDidFinishSuccessfully(SubMetaDataUpdateOperation operation);

        void operationDidFinishWithErrors(SubMetaDataUpdateOperation operation, List<Exception> exceptions);
    }

    private SubMetaDataUpdateOperationListener listener;

    private boolean finished = false;
    private boolean executing = false;

    /**
     * Entries accumulate and nothing here clears them, so hasErrors stays true after a failure.
     */
    private List<Exception> exceptionList = new ArrayList<>();

    public void execute() {
        Log.d("Executing sub metadata update");
        executing = true;

        SubMetaDataRequest portalsRequest = new SubMetaDataRequest(responseListener, errorListener);

        EBirdRequestQueue.getInstance().getRequestQueue().add(portalsRequest);
    }

    public boolean hasErrors() {
        return !exceptionList.isEmpty();
    }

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

    public SubMetaDataUpdateOperationListener getListener() {
        return listener;
    }

    public void setListener(SubMetaDataUpdateOperationListener listener) {
        this.listener = listener;
    }


    Response.Listener<NetworkResponse> responseListener = new Response.Listener<NetworkResponse>() {
        @Override
        public void onResponse(NetworkResponse response) {
            String json = new String(response.data);
            try {
                // Deletion comes first, so if populating throws, the old questions are not
                // restored.
                SubMetaDataUtils.deleteAllSubMetaDataQuestions();
                SubMetaDataUtils.populateSubMetaDataTables(json);
            } catch (Exception e) {
                e.printStackTrace();
                exceptionList.add(e);
            }
            // Reached after success or a caught exception; a recorded exception makes finish call
            // operationDidFinishWithErrors.
            finish();
        }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            finishWithException(error);
        }
    };

}

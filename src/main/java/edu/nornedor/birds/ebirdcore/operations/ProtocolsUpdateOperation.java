/*
 * Downloads the protocol list, hands it to ProtocolUtils and then reports to one listener. execute
 * queues a request; the success callback parses the body into a JSON array and calls
 * parseProtocolJSON before finish. A network or parse error is recorded through
 * finishWithException instead. finish clears executing, sets finished and chooses the error or
 * success callback by whether any exception was recorded.
 */
package edu.nornedor.birds.ebirdcore.operations;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.database.ModelSynchronizer;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;
import edu.nornedor.birds.ebirdcore.network.ProtocolsRequest;
import edu.nornedor.birds.ebirdcore.util.ProtocolUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ProtocolsUpdateOperation {

    public interface ProtocolsUpdateOperationListener {
        void operationDidFinishSuccessfully(ProtocolsUpdateOperation operation);

        void operationDidFinishWithErrors(ProtocolsUpdateOperation operation, List<Exception> exceptions);
    }

    /**
     * May be null; finish then only updates the flags and tells no one.
     */
    private ProtocolsUpdateOperationListener listener;

    private boolean finished = false;
    private boolean executing = false;

    /**
     * final only fixes the reference. Entries still accumulate and nothing here removes them, so
     * hasErrors stays true after a failure.
     */
    private final List<Exception> exceptionList = new ArrayList<>();

    public void execute() {
        Log.d("Executing protocols update");
        executing = true;

        ProtocolsRequest protocolsRequest = new ProtocolsRequest(responseListener, errorListener);
        EBirdRequestQueue.getInstance().getRequestQueue().add(protocolsRequest);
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

    public ProtocolsUpdateOperationListener getListener() {
        return listener;
    }

    public void setListener(ProtocolsUpdateOperationListener listener) {
        this.listener = listener;
    }


    /**
     * After a response the protocols are stored and finish tells the listener; a malformed
     * response finishes with its exception.
     */
    Response.Listener<NetworkResponse> responseListener = new Response.Listener<NetworkResponse>() {
        @Override
        public void onResponse(NetworkResponse response) {

            try {
                // Decoded with the platform default charset; a body that is not a JSON array
                // throws before parseProtocolJSON is called.
                JSONArray j = new JSONArray(new String(response.data));
                ProtocolUtils.parseProtocolJSON(j);
                // Reached only if parseProtocolJSON returns normally. A JSONException from it
                // skips this call and goes to the catch, so the listener is told once.
                finish();
            } catch (JSONException e) {
                // Only the message is logged, with no stack trace.
                Log.d(e.getMessage());
                finishWithException(e);
            }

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
            finish();
        }
    };
}

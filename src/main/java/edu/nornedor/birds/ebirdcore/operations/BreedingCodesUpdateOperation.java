/*
 * Downloads the breeding code list, stores each entry and reports the outcome to one listener.
 * execute queues a request whose success callback parses the JSON array into BreedingCode models,
 * saving each one as it goes, and then hands the list to a ModelSynchronizer. The synchronizer's
 * completion callback calls finish. A network error or a parse error goes through
 * finishWithException instead, which records the exception and then calls finish. finish clears
 * executing, sets finished and picks the error or success callback by whether any exception was
 * recorded.
 */
package edu.nornedor.birds.ebirdcore.operations;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.database.ModelSynchronizer;
import edu.nornedor.birds.ebirdcore.models.BreedingCode;
import edu.nornedor.birds.ebirdcore.network.BreedingCodesRequest;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BreedingCodesUpdateOperation {

    public interface BreedingCodesUpdateOperationListener {
        void operationDidFinishSuccessfully(BreedingCodesUpdateOperation operation);
        void operationDidFinishWithErrors(BreedingCodesUpdateOperation operation, List<Exception> exceptions);
    }

    /**
     * May be null, in which case finish updates the flags but notifies no one, so set it before
     * execute or the outcome is missed.
     */
    private BreedingCodesUpdateOperationListener listener;

    private boolean finished = false;
    private boolean executing = false;

    /**
     * Nothing here clears this list, so after one failure hasErrors stays true for the life of the
     * object.
     */
    private List<Exception> exceptionList = new ArrayList<>();

    public void execute() {
        Log.d("Executing breedingCode update");
        executing = true;
        BreedingCodesRequest breedingCodesRequest = new BreedingCodesRequest(responseListener, errorListener);
        EBirdRequestQueue.getInstance().getRequestQueue().add(breedingCodesRequest);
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

    public BreedingCodesUpdateOperationListener getListener() {
        return listener;
    }

    public void setListener(BreedingCodesUpdateOperationListener listener) {
        this.listener = listener;
    }


    Response.Listener<NetworkResponse> responseListener = new Response.Listener<NetworkResponse>() {
        @Override
        public void onResponse(NetworkResponse response) {
            List<BreedingCode> list = new ArrayList<>();

            try {
                // The bytes are decoded with the platform default charset; a body that is not a
                // JSON array throws JSONException and ends the operation with that error.
                JSONArray j = new JSONArray(new String(response.data));
                for (int i = 0; i < j.length(); i++) {

                    BreedingCode code = new BreedingCode();
                    // Each element is parsed again as an object, so a non-object element or a
                    // missing code, name or displayOrder key throws, and the codes saved before it
                    // stay stored.
                    JSONObject codeObj = new JSONObject(j.get(i).toString());

                    code.setBreedCodeID(codeObj.getString("code"));
                    code.setName(codeObj.getString("name"));
                    code.setDisplayOrder(codeObj.getInt("displayOrder"));
                    code.save();

                    list.add(code);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                finishWithException(e);
                return;
            }

            ModelSynchronizer<BreedingCode> synchronizer = new ModelSynchronizer<>(BreedingCode.class);
            // The synchronizer runs even when the list is empty; on success finish is
            // reached only through its completion callback.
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
            finish();
        }
    };

}

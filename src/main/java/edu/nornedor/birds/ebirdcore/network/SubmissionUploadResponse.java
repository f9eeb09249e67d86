/*
 * Holds the status and uploadID read from one element of an upload response by loadFromJsonObject.
 */
package edu.nornedor.birds.ebirdcore.network;

import edu.nornedor.birds.ebirdcore.models.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmissionUploadResponse implements JsonModel {

    private String status;
    private String uploadID;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUploadID() {
        return uploadID;
    }

    public void setUploadID(String uploadID) {
        this.uploadID = uploadID;
    }

    /**
     * getString throws JSONException when a key is missing, so a partial element fails the load.
     * status is set first, so a missing uploadID leaves status already assigned.
     */
    public void loadFromJsonObject(JSONObject jsonObject) throws JSONException {
        setStatus(jsonObject.getString("status"));
        setUploadID(jsonObject.getString("uploadID"));
    }
}

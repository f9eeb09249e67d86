/*
 * One element of the upload status and upload continue answers: the processing status of an
 * uploaded checklist ("processing", "waiting", "complete", "error", ...).
 */
package edu.nornedor.birds.ebirdcore.models;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadInfo implements JsonModel {

    private String status;

    public String getStatus() {
        return status;
    }

    /**
     * getString throws JSONException when the status is missing.
     */
    @Override
    public void loadFromJsonObject(JSONObject jsonObject) throws JSONException {
        status = jsonObject.getString("status");
    }
}

/*
 * A model that can be filled from one JSON object of a server reply.
 */
package edu.nornedor.birds.ebirdcore.models;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonModel {

    void loadFromJsonObject(JSONObject jsonObject) throws JSONException;
}

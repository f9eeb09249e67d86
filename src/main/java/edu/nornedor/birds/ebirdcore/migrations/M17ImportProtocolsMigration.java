/*
 * Imports protocols from the protocols JSON raw resource. For each element it fills a Protocol
 * with protocolId, projId, name, displayOrder, desc, principal, fields and requiredFields, then
 * saves it through the migration's wrapper. Existing protocol rows are not deleted first. A
 * missing resource or malformed JSON is printed and swallowed, so the migration still completes. A
 * bad element stops the loop there, and no later element is read.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.models.Protocol;
import edu.nornedor.birds.ebirdcore.util.ResourceReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class M17ImportProtocolsMigration extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {
        String protocolJson = ResourceReader.readRawResource(FlowManager.getContext(), R.raw.protocols);
        try {
            if (protocolJson != null) {
                try {
                    JSONArray jArray = new JSONArray(protocolJson);
                    for (int i = 0; i < jArray.length(); i++) {
                        Protocol protocol = new Protocol();
                        JSONObject jsonObject = new JSONObject(jArray.get(i).toString());
                        protocol.setProtocolID(jsonObject.getString("protocolId"));
                        protocol.setProjId(jsonObject.getString("projId"));
                        protocol.setName(jsonObject.getString("name"));
                        protocol.setDisplayOrder(jsonObject.getInt("displayOrder"));
                        protocol.setDesc(jsonObject.getString("desc"));
                        // getBoolean accepts true, false, or the strings true and false in any
                        // case; anything else throws JSONException.
                        protocol.setPrincipal(jsonObject.getBoolean("principal"));



                        protocol.setFields(jsonObject.getString("fields"));
                        // The value computed by getFieldsToString is copied into the public
                        // fieldsToString field right after setFields, so that field holds it when
                        // save runs; requiredFieldsToString is filled the same way below.
                        protocol.fieldsToString = protocol.getFieldsToString();
                        protocol.setRequiredFields(jsonObject.getString("requiredFields"));
                        protocol.requiredFieldsToString = protocol.getRequiredFieldsToString();
                        protocol.save(database);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                throw new Exception("Resource was not loaded, check resource and resource ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

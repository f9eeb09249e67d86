/*
 * Replaces a project's protocols from a JSON array in a single transaction. It first archives
 * every existing row for the project, then, for each element, deletes any row with the same
 * project and protocol ID and saves a new Protocol built from that element. A JSONException ends
 * the transaction without success, so the archive step and all saves are rolled back together;
 * other exceptions propagate after the transaction ends.
 */
package edu.nornedor.birds.ebird.util;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.models.Protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalUtils {

    public static void updateProtocols(String projId, String protocolsString) {
        DatabaseWrapper db = EBirdDatabase.getDatabase();

        // archive existing protocols for a given project id
        String query = "UPDATE PROTOCOL SET ARCHIVED = 1 WHERE projId = '" + escapeSql(projId) + "'";

        JSONArray protocolsJsonArray;
        JSONObject protocolJson;
        // The transaction begins before the try, so the finally block only ends a transaction that
        // was actually started.
        db.beginTransaction();
        try {
            db.execSQL(query);
            protocolsJsonArray = new JSONArray(protocolsString);
            for (int i = 0; i < protocolsJsonArray.length(); i++) {
                // Each element is re-parsed from its text, so a non-object element throws and ends
                // the loop, and the whole update is rolled back.
                protocolJson = new JSONObject(protocolsJsonArray.get(i).toString());

                // delete the matching protocol just in case should it be there
                query = "DELETE FROM PROTOCOL WHERE "
                        + "projId = '"
                        + escapeSql(projId)
                        + "' AND protocolID = '"
                        + escapeSql(protocolJson.getString("protocolId"))
                        + "'";

                db.execSQL(query);

                Protocol protocolModel = new Protocol();
                protocolModel.setProtocolID(protocolJson.getString("protocolId"));
                // The saved projId comes from the element, while the delete above matches on the
                // projId argument.
                protocolModel.setProjId(protocolJson.getString("projId"));
                protocolModel.setName(protocolJson.getString("name"));
                protocolModel.setDisplayOrder(protocolJson.getInt("displayOrder"));
                protocolModel.setDesc(protocolJson.getString("desc"));

                protocolModel.setPrincipal(protocolJson.getBoolean("principal"));

                // Each field list is set from its JSON string and then copied into its ToString
                // field through the matching getter before the save.
                protocolModel.setFields(protocolJson.getString("fields"));
                protocolModel.fieldsToString = protocolModel.getFieldsToString();

                protocolModel.setRequiredFields(protocolJson.getString("requiredFields"));
                protocolModel.requiredFieldsToString = protocolModel.getRequiredFieldsToString();

                protocolModel.setSubAuxFields(protocolJson.getString("subAuxFields"));
                protocolModel.subAuxFieldsToString = protocolModel.getSubAuxFieldsToString();

                protocolModel.setRequiredSubAuxFields(protocolJson.getString("requiredSubAuxFields"));
                protocolModel.requiredSubAuxFieldsToString = protocolModel.getRequiredSubAuxFieldsToString();

                // getBoolean accepts a JSON boolean or the strings "true" and "false"; anything
                // else throws JSONException and rolls back the whole update.
                protocolModel.newSubmissionEnabled = protocolJson.getBoolean("newSubmissionEnabled");

                protocolModel.save();
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    // escape single quotes for use inside a quoted SQL string literal
    private static String escapeSql(String value) {
        // Doubling each quote keeps the value inside its quoted literal, so a'b becomes a''b; a
        // null value becomes the text "null".
        return String.valueOf(value).replace("'", "''");
    }
}

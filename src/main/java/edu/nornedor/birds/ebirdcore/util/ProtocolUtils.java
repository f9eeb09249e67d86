/*
 * Stores the protocol list (the bundled seed file or the server's /ref/protocols answer) in the
 * Protocol table.
 */
package edu.nornedor.birds.ebirdcore.util;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Protocol;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolUtils {

    /**
     * Saves each protocol object of the array, updating the stored row of the same protocolId
     * rather than adding a second one. Field lists may come as JSON arrays or comma-separated
     * strings; missing lists are stored empty. Stored protocols that the array no longer holds are
     * archived. An element without protocolId or name throws, leaving the earlier ones saved.
     */
    public static void parseProtocolJSON(JSONArray protocols) throws JSONException {
        Date now = new Date();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < protocols.length(); i++) {
            JSONObject json = protocols.getJSONObject(i);
            String id = json.getString("protocolId");
            ids.add(id);

            Protocol protocol = Protocol.getProtocol(id);
            if (protocol == null) {
                protocol = new Protocol();
                protocol.createdAt = now;
            }
            protocol.setProtocolID(id);
            protocol.setProjId(text(json, "projId"));
            protocol.setName(json.getString("name"));
            protocol.setDesc(text(json, "desc"));
            protocol.setDisplayOrder(json.optInt("displayOrder", 0));
            protocol.setPrincipal(json.optBoolean("principal", false));

            // Each list goes through its string setter and back, so the stored column reads
            // "a, b" whatever form the JSON used.
            protocol.setFields(text(json, "fields"));
            protocol.fieldsToString = protocol.getFieldsToString();
            protocol.setRequiredFields(text(json, "requiredFields"));
            protocol.requiredFieldsToString = protocol.getRequiredFieldsToString();
            protocol.setObsAuxTypes(text(json, "obsAuxTypes"));
            protocol.obsAuxTypesToString = protocol.getObsAuxTypesToString();
            protocol.setObsAuxFields(text(json, "obsAuxFields"));
            protocol.obsAuxFieldsToString = protocol.getObsAuxFieldsToString();
            protocol.setSubAuxFields(text(json, "subAuxFields"));
            protocol.subAuxFieldsToString = protocol.getSubAuxFieldsToString();
            protocol.setRequiredSubAuxFields(text(json, "requiredSubAuxFields"));
            protocol.requiredSubAuxFieldsToString = protocol.getRequiredSubAuxFieldsToString();

            protocol.newSubmissionEnabled = json.optBoolean("newSubmissionEnabled", true);
            protocol.archived = false;
            protocol.updatedAt = now;
            protocol.save();
        }

        List<Protocol> stored = SQLite.select().from(Protocol.class).queryList();
        for (Protocol protocol : stored) {
            if (!protocol.archived && !ids.contains(protocol.getProtocolID())) {
                protocol.archived = true;
                protocol.updatedAt = now;
                protocol.save();
            }
        }
        Log.d("Protocols stored: " + ids.size());
    }

    /** The value's text (a JSON array gives its JSON text), or "" when missing or null. */
    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key, "");
    }
}

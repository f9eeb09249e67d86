package edu.nornedor.birds.ebirdcore.seed;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.util.ProtocolUtils;
import edu.nornedor.birds.ebirdcore.util.ResourceReader;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads the protocol resource and hands the parsed array to ProtocolUtils.parseProtocolJSON, which
 * does all the storage.
 */
@SuppressWarnings("unused")
public class ProtocolsSeedOperation extends SeedDatabaseGeneratorOperation {

    /**
     * Override this method to do the actual work.
     */
    @Override
    protected void run() {
        String protocolsCodeJson = ResourceReader.readRawResource(getContext(), getResourceID());
        try {
            // Check for null
            if (protocolsCodeJson == null) {
                throw new Exception("Resource was not loaded, check resource and resource ID");
            } else {
                try {
                    JSONArray protocolJsonArray = new JSONArray(protocolsCodeJson);
                    // The resource must hold a top-level JSON array; an object at the root throws
                    // JSONException here.
                    ProtocolUtils.parseProtocolJSON(protocolJsonArray);
                } catch (JSONException e) {
                    // The message is logged, and the failure is recorded through
                    // finishWithException() below.
                    Log.d(e.getMessage());
                    throw e;
                }
            }
            // Let the operation tracker know we are finished
            finish();
        } catch (Exception e) {
            // Record the exception, and finish.
            finishWithException(e);
        }
    }

    /**
     * Override this method to set the title of this operation.
     *
     * @return the title string for this operation.
     */
    @Override
    public String getTitle() {
        return "Seeding Protocol Codes...";
    }
}

package edu.nornedor.birds.ebirdcore.seed;

import edu.nornedor.birds.ebirdcore.models.Portal;
import edu.nornedor.birds.ebirdcore.util.ResourceReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for loading Portals into the
 * database.
 */
@SuppressWarnings("unused")
public class PortalsSeedOperation extends SeedDatabaseGeneratorOperation {

    /**
     * Override this method to do the actual work.
     */
    @Override
    protected void run() {
        // Seeds portals from the raw JSON resource; each element must provide projId, name and
        // newSubmissionEnabled.
        String portalJson = ResourceReader.readRawResource(getContext(), getResourceID());
        try {
            // Check for null
            if (portalJson == null) {
                // Thrown to reach the outer catch, so the failure is recorded and the generator is
                // told to stop.
                throw new Exception("Resource was not loaded, check resource and resource ID");
            } else {
                try {
                    JSONArray familyTaxonOrderObjects = new JSONArray(portalJson);

                    for ( int i = 0; i < familyTaxonOrderObjects.length(); i++ ) {
                        Portal portal = new Portal();
                        // Each element is turned back into a string and parsed as its own JSON
                        // object.
                        JSONObject familyTaxonOrderObject = new JSONObject(familyTaxonOrderObjects.get(i).toString());
                        portal.setPortalID(familyTaxonOrderObject.getString("projId"));
                        portal.setName(familyTaxonOrderObject.getString("name"));
                        portal.newSubmissionEnabled = familyTaxonOrderObject.getBoolean("newSubmissionEnabled");
                        // Portals are saved one at a time, so a malformed entry leaves the earlier
                        // ones in place.
                        portal.save();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
            // Let the operation tracker know were finished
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
        return "Seeding Portals...";
    }
}

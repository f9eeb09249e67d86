package edu.nornedor.birds.ebirdcore.seed;

import edu.nornedor.birds.ebirdcore.models.BreedingCode;
import edu.nornedor.birds.ebirdcore.util.ResourceReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Seeds breeding codes from the raw JSON resource set through setResourceID; each array element
 * becomes one saved BreedingCode row.
 */
@SuppressWarnings("unused")
public class BreedingCodesSeedOperation extends SeedDatabaseGeneratorOperation {

    /**
     * Override this method to do the actual work.
     */
    @Override
    protected void run() {
        // ResourceReader returns null when the resource cannot be read, which is checked below.
        String breedingJson = ResourceReader.readRawResource(getContext(), getResourceID());
        try {
            // Check for null
            if (breedingJson == null) {
                // Thrown only to reach the outer catch, so the failure is recorded and the queue
                // advances through finishWithException.
                throw new Exception("Resource was not loaded, check resource and resource ID");
            } else {
                try {
                    JSONArray breedingObjects = new JSONArray(breedingJson);

                    for ( int i = 0; i < breedingObjects.length(); i++ ) {
                        BreedingCode breedingCode = new BreedingCode();
                        // Each element is re-parsed from its string form, so every item must be a
                        // JSON object carrying code, name and displayOrder.
                        JSONObject breedingObject = new JSONObject(breedingObjects.get(i).toString());
                        breedingCode.setBreedCodeID(breedingObject.getString("code"));
                        breedingCode.setName(breedingObject.getString("name"));
                        breedingCode.setDisplayOrder(breedingObject.getInt("displayOrder"));
                        // Rows are saved one at a time, so a parse error partway through leaves
                        // the earlier codes already stored.
                        breedingCode.save();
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
        return "Seeding Breeding Codes...";
    }
}

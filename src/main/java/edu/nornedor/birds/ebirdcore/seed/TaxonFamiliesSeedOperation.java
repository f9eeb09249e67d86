package edu.nornedor.birds.ebirdcore.seed;

import com.fasterxml.jackson.databind.ObjectMapper;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.TaxonFamilies;
import edu.nornedor.birds.ebirdcore.util.ResourceReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Seeds taxon families, with taxonomic-order bounds taken from each entry's "taxonOrderBounds"
 * array of pairs.
 */
public class TaxonFamiliesSeedOperation extends SeedDatabaseGeneratorOperation {

    /**
     * Override this method to do the actual work.
     */
    @Override
    protected void run() {
        ObjectMapper objectMapper = new ObjectMapper();
        String taxonFamiliesJson = ResourceReader.readRawResource(getContext(), getResourceID());
        try {
            // Check for null
            if (taxonFamiliesJson != null) {
                try {
                    JSONArray taxonFamilyObjects = new JSONArray(taxonFamiliesJson);
                    for ( int i = 0; i < taxonFamilyObjects.length(); i++ ) {
                        JSONObject taxonFamilyObject = taxonFamilyObjects.getJSONObject(i);
                        // The entry maps to TaxonFamilies; the bounds are handled separately
                        // below.
                        TaxonFamilies taxon = objectMapper.readValue(taxonFamilyObject.toString(), TaxonFamilies.class);
                        JSONArray taxonOrderBoundsObjects = taxonFamilyObject.getJSONArray("taxonOrderBounds");
                        // Each bound is a two-element array of lower and upper order, for example
                        // [10.5, 42.0]; the values from the last pair are the ones saved.
                        for ( int j = 0; j < taxonOrderBoundsObjects.length(); j++ ) {
                            JSONArray taxonOrderBoundObject = taxonOrderBoundsObjects.getJSONArray(j);
                            // Casting to Number accepts both integer and decimal JSON values.
                            Double lowerLimit = ((Number) taxonOrderBoundObject.get(0)).doubleValue();
                            Double upperLimit = ((Number) taxonOrderBoundObject.get(1)).doubleValue();
                            taxon.lowerLimit = lowerLimit;
                            taxon.upperLimit = upperLimit;
                        }
                        taxon.save();
                    }
                    Log.d("Taxon Family data imported");
                } catch (Exception e) {
                    // Any error while parsing or saving is logged and passed on to the outer catch,
                    // so it is recorded as a failure.
                    Log.d("error: " + e.toString());
                    throw e;
                }
            } else {
                // Thrown to reach the outer catch, so a missing resource is recorded as a failure.
                throw new Exception("Resource was not loaded, check resource and resource ID");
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
        return "Seeding Taxon Families...";
    }
}

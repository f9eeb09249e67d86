/*
 * Rebuilds the TaxonFamilies table from the sppgroup_2017_0 JSON raw resource. Jackson maps each
 * array element to a TaxonFamilies object, its taxonOrderBounds pairs are read as lower and upper
 * limits, and the object is collected in a list. Rows are saved only after every element parses,
 * each with archived set to false and the same created and updated time. Any exception is logged
 * and swallowed, so the migration completes even when the import fails.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.models.TaxonFamilies;
import edu.nornedor.birds.ebirdcore.util.ResourceReader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class M26ImportTaxonFamilies extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {
        ObjectMapper objectMapper = new ObjectMapper();
        String familiesJson = ResourceReader.readRawResource(FlowManager.getContext(), R.raw.sppgroup_2017_0);
        try {
            List<TaxonFamilies> families = new ArrayList<>();
            if (familiesJson != null) {
                // The delete happens only once the resource has loaded, but before parsing. A
                // parse error therefore leaves the table empty, because no row is saved until
                // every element has parsed.
                database.execSQL("DELETE FROM TaxonFamilies");
                JSONArray jArray = new JSONArray(familiesJson);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonObject = jArray.getJSONObject(i);
                    TaxonFamilies f = objectMapper.readValue(jsonObject.toString(), TaxonFamilies.class);
                    JSONArray bounds = jsonObject.getJSONArray("taxonOrderBounds");
                    for (int z = 0; z < bounds.length(); z++) {
                        JSONArray bound = bounds.getJSONArray(z);
                        // Casting through Number accepts integer or decimal JSON values; a
                        // non-numeric entry throws ClassCastException, which the outer catch logs.
                        Double lower = ((Number) bound.get(0)).doubleValue();
                        Double upper = ((Number) bound.get(1)).doubleValue();
                        f.lowerLimit = lower;
                        f.upperLimit = upper;
                    }
                    families.add(f);
                }
                Date date = new Date();
                for (TaxonFamilies f : families) {
                    f.archived = false;
                    f.createdAt = date;
                    f.updatedAt = date;
                    f.save(database);
                }
            } else {
                throw new Exception("Resource was not loaded, check resource and resource ID");
            }
        } catch (Exception e) {
            Log.d(e.toString());
        }
    }

}

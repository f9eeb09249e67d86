/*
 * Fills the BreedingCode table from the breeding_codes JSON raw resource. Each entry's code
 * becomes the ID, name and displayOrder are copied as well, and the entry is saved through the
 * migration's wrapper. Existing rows are not deleted first, unlike M16, which reads the same
 * resource. A missing resource or bad JSON is printed and swallowed, so the migration still
 * completes.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.models.BreedingCode;
import edu.nornedor.birds.ebirdcore.util.ResourceReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class M14ImportBreedingCodesMigration extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {
        String breedingCodesJson = ResourceReader.readRawResource(FlowManager.getContext(), R.raw.breeding_codes);
        try {
            if (breedingCodesJson != null) {
                try {
                    JSONArray jArray = new JSONArray(breedingCodesJson);
                    for (int i = 0; i < jArray.length(); i++) {
                        BreedingCode breedingCode = new BreedingCode();
                        JSONObject jsonObject = new JSONObject(jArray.get(i).toString());
                        breedingCode.setBreedCodeID(jsonObject.getString("code"));
                        breedingCode.setName(jsonObject.getString("name"));
                        // getInt accepts a number or a numeric string; a missing or non-numeric
                        // displayOrder throws JSONException and ends the import at that element.
                        breedingCode.setDisplayOrder(jsonObject.getInt("displayOrder"));
                        breedingCode.save(database);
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

/*
 * Replaces the whole BreedingCode table with the entries in the breeding_codes JSON raw resource,
 * using the same field mapping as M14: code, name and displayOrder. Errors are printed and
 * swallowed, so the migration completes whatever happens to the import.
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

/**
 * This migration removes all entries in the BreedingCode table and then imports the current list of breeding codes from
 * the JSON file.
 */
public class M16ImportBreedingCodesMigration extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {
        String breedingCodesJson = ResourceReader.readRawResource(FlowManager.getContext(), R.raw.breeding_codes);

        // The delete runs before the null check and the parse. A resource that fails to load
        // therefore leaves the table empty, and a JSON error partway through leaves only the
        // entries saved before it.
        database.execSQL("DELETE FROM BreedingCode");

        try {
            if (breedingCodesJson != null) {
                try {
                    JSONArray jArray = new JSONArray(breedingCodesJson);
                    for (int i = 0; i < jArray.length(); i++) {
                        BreedingCode breedingCode = new BreedingCode();
                        JSONObject jsonObject = new JSONObject(jArray.get(i).toString());
                        breedingCode.setBreedCodeID(jsonObject.getString("code"));
                        breedingCode.setName(jsonObject.getString("name"));
                        breedingCode.setDisplayOrder(jsonObject.getInt("displayOrder"));
                        // Saving through the migration's wrapper writes into the database being
                        // upgraded.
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

/*
 * Loads the language-code list from a raw JSON resource into the common names table, replacing
 * what was there. Jackson turns each element of the JSON array into a CommonNames object, and the
 * objects are collected in a list. Each object is then stamped with one shared timestamp and saved
 * through the database wrapper. A call to finish() or finishWithException() reports to the
 * progress interface, which for the seed generator starts the next queued operation or stops the
 * run.
 */
package edu.nornedor.birds.ebirdcore.seed;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.models.CommonNames;
import edu.nornedor.birds.ebirdcore.util.ResourceReader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for loading Common Name Languages into the
 * database.
 */
public class CommonNameSeedOperation extends SeedDatabaseGeneratorOperation {

    /**
     * Override this method to do the actual work.
     */
    @Override
    protected void run() {
        DatabaseWrapper database = EBirdDatabase.getDatabase();
        Log.d("Loading Common Names dataset");
        ObjectMapper objectMapper = new ObjectMapper();
        // Only affects date fields that Jackson fills from the JSON; createdAt and updatedAt are
        // overwritten in the stamping loop below anyway.
        objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
        // JSON keys with no matching field in CommonNames are skipped instead of making readValue
        // throw.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Reads a fixed resource through the DBFlow context rather than getContext() and
        // getResourceID(), so a resource ID set on this operation has no effect.
        String languageJson = ResourceReader.readRawResource(FlowManager.getContext(), R.raw.language_codes);
        try {
            List<CommonNames> commonNamesList = new ArrayList<>();
            // A null string means the read failed; throwing sends it to the outer catch, which
            // records it so the generator reports the run as failed.
            if (languageJson == null) {
                throw new Exception("Resource was not loaded, check resource and resource ID");
            } else {
                try {
                    // Clears every existing row before parsing, so afterwards the table holds only
                    // rows from this resource; if parsing then throws, the table stays emptied.
                    database.execSQL("DELETE FROM commonnames");
                    JSONArray languageCodes = new JSONArray(languageJson);
                    for (int i = 0; i < languageCodes.length(); i++) {
                        JSONObject commonNamesObject = languageCodes.getJSONObject(i);
                        CommonNames commonNames = objectMapper.readValue(commonNamesObject.toString(), CommonNames.class);
                        // The code key is copied by hand after mapping, so the field is taken
                        // straight from the JSON whether or not Jackson mapped it.
                        commonNames.code = commonNamesObject.getString("code");
                        commonNamesList.add(commonNames);
                    }

                    //Stamp and save the common names.
                    Date currentDate = new Date();
                    // Every row receives the same Date instance, so all share one creation and
                    // update time.
                    for (CommonNames commonName : commonNamesList) {
                        commonName.archived = false;
                        commonName.createdAt = currentDate;
                        commonName.updatedAt = currentDate;
                        // Saved through the cached wrapper, the same handle that ran the delete
                        // above.
                        commonName.save(database);
                    }

                    Log.d("CommonNames data imported");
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
        // Shown as the progress dialog title when the generator starts this operation.
        return "Seeding Common Name Languages ...";
    }
}

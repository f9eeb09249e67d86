/*
 * Imports country centroid records from a JSON resource. Each array element becomes a Centroid
 * that also carries its checklist ID, its checklist name and the element's full JSON text. A first
 * pass parses everything into memory while also building lists keyed on distinct checklist IDs. A
 * second pass stamps and saves the centroids inside one database transaction, with Centroid
 * timestamp triggers switched off. Success or failure is then reported through finish() or
 * finishWithException(), which hands control back to the generator's queue.
 */
package edu.nornedor.birds.ebirdcore.seed;

import android.database.SQLException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.EBirdModel;
import edu.nornedor.birds.ebirdcore.util.ResourceReader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is responsible for loading country centroids into the
 * database.
 */
public class CountryFiltersSeedOperation extends SeedDatabaseGeneratorOperation {

    /**
     * Override this method to do the actual work.
     */
    @Override
    protected void run() {
        //Cache an instance of the database.
        DatabaseWrapper database = EBirdDatabase.getDatabase();

        Log.d("Loading country centroid dataset");
        ObjectMapper objectMapper = new ObjectMapper();
        // One timestamp, taken before parsing, is applied to every centroid saved below.
        Date currentDate = new Date();
        // Uses the context and resource ID that the generator set on this operation.
        String checklistRegionJSON = ResourceReader.readRawResource(getContext(), getResourceID());
        try {
            List<Centroid> centroidList = new ArrayList<>();
            List<Checklist> checklistList = new ArrayList<>();
            // Tracks IDs already seen, so each checklist ID yields one Checklist and one data
            // object; three centroids sharing one ID produce a single entry.
            List<String> checklistIDs = new ArrayList<>();
            List<JSONObject> checklistDataList = new ArrayList<>();

            if (checklistRegionJSON == null) {
                throw new Exception("Resource was not loaded, check resource and resource ID");
            } else {
                // A malformed resource throws JSONException here, and the outer catch records it
                // as this operation's failure.
                JSONArray filterQuestions = new JSONArray(checklistRegionJSON);
                for (int i = 0; i < filterQuestions.length(); i++) {
                    JSONObject questionObject = filterQuestions.getJSONObject(i);
                    // This mapper keeps Jackson's default settings, unlike the common names
                    // operation, which turns off failure on unknown keys.
                    Centroid centroid = objectMapper.readValue(questionObject.toString(), Centroid.class);
                    JSONObject checklistDataObject = questionObject.getJSONObject("data");
                    String checklistIDKey = checklistDataObject.getString("checklistId");
                    centroid.setChecklistId(checklistIDKey);
                    centroid.setChecklistName(checklistDataObject.getString("checklistName"));
                    // The whole element, including its nested data object, is stored as text on
                    // the centroid.
                    centroid.setCoreData(questionObject.toString());
                    centroidList.add(centroid);

                    //First check to see that the ID isn't already in the list
                    if (!checklistIDs.contains(checklistIDKey)) {
                        //Create a Checklist model
                        Checklist checklist = new Checklist();
                        checklist.setChecklistID(checklistIDKey);
                        checklistList.add(checklist);

                        // checklistDataList stays index-aligned with checklistList and
                        // checklistIDs, because all three are appended together and only for a new
                        // ID.
                        checklistDataList.add(checklistDataObject);
                        checklistIDs.add(checklistIDKey);
                    }
                }

                //Disable triggers
                EBirdModel.setTimestampTriggersEnabled(Centroid.class, false);

                // All centroid saves share one transaction; the timestamp triggers were switched
                // off just above, so the loop sets the timestamps by hand.
                try {
                    //Save Centroids
                    database.beginTransaction();

                    Log.d("Start looping country centroids");
                    for (Centroid centroid : centroidList) {
                        //Make sure global/data items are set.
                        centroid.archived = false;
                        centroid.createdAt = currentDate;
                        centroid.updatedAt = currentDate;
                        centroid.save();
                    }

                    // Reached only if every save returned without an SQLException; endTransaction
                    // commits only when this flag is set.
                    database.setTransactionSuccessful();
                } catch (SQLException e) {
                    //Ignored.
                } finally {
                    // Runs whether the saves completed or threw SQLException, ending the
                    // transaction in either case before the triggers are switched back on.
                    database.endTransaction();
                }

                //Enable Triggers
                EBirdModel.setTimestampTriggersEnabled(Centroid.class, true);

                Log.d("End looping country centroids");
            }
            // Let the operation tracker know were finished
            finish();
        } catch (Exception e) {
            Log.d(e.toString());
            finishWithException(e);
        }
        // finish() has already run by this point, and through the generator it may have executed
        // every later queued operation, so this line can log after their output.
        Log.d("End loading country centroid dataset");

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

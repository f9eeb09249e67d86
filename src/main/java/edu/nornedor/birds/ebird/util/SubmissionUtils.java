/*
 * Static helpers that import checklists from server JSON into the local database, delete
 * submissions with their dependent rows, and shape local data for upload. Imports start from
 * getNewKeysViaBatch, which fetches checklists in comma-joined batches with an auth token, or from
 * getSingleChecklistFromDeepLink, which may first fetch and save an unknown location. Both paths
 * end in handleSubChecklistJSON, which saves the Submission and then hands its _ID to
 * handleObsChecklistJSON, handleSubAuxForEditJSON and the track import. Deletion removes
 * observations and behaviors, track points and metadata before the submission row, either inline,
 * on a Needle background thread, or through DeleteAllSubsWorker jobs. The remaining helpers build
 * upload pieces (sub aux, a single center track point, a deduplicated buddy list), match filter
 * strings and reset track preferences.
 */
package edu.nornedor.birds.ebird.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.view.View;
import android.widget.LinearLayout;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.collect.Iterables;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.FeatureStart;
import edu.nornedor.birds.ebird.operations.GenericDownload;
import edu.nornedor.birds.ebird.operations.GenericDownloadErrorInterface;
import edu.nornedor.birds.ebird.operations.GenericDownloadWithAuthToken;
import edu.nornedor.birds.ebird.services.DeleteAllSubsWorker;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.activities.AuthenticationActivity;
import edu.nornedor.birds.ebirdcore.beans.Buddies;
import edu.nornedor.birds.ebirdcore.beans.SubAux;
import edu.nornedor.birds.ebirdcore.beans.Submissions;
import edu.nornedor.birds.ebirdcore.beans.SubmissionsTracks;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.models.Behavior;
import edu.nornedor.birds.ebirdcore.models.Behavior$Table;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation$Table;
import edu.nornedor.birds.ebirdcore.models.EBirdModel;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;
import edu.nornedor.birds.ebirdcore.models.LocationTrack$Table;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.Observation$Table;
import edu.nornedor.birds.ebirdcore.models.Portal;
import edu.nornedor.birds.ebirdcore.models.SubMetaData;
import edu.nornedor.birds.ebirdcore.models.SubMetaData$Table;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataOption;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataOption$Table;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataStore;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataStore$Table;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.models.SubmissionSession;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;
import edu.nornedor.birds.ebirdcore.util.SubMetaDataUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmissionUtils {

    /**
     * Deletes a submission and its dependents in the calling thread, except the track points,
     * which deleteTracksAlt removes on a background thread and which may still exist when this
     * returns. The submission row goes last, after its observations and metadata.
     */
    public static void deleteSubmission(Submission subObject) {
        List<Observation> observationsToDelete = SQLite.select()
                .from(Observation.class)
                .where(Observation$Table.submissionId.eq(subObject._ID))
                .queryList();

        // Each observation is deleted before its behavior; deleteBehaviour looks the behavior up
        // by obs._ID, which the in-memory object still holds after delete.
        for (Observation obs : observationsToDelete) {
            obs.delete();
            deleteBehaviour(obs);
        }

        deleteTracksAlt(subObject);

        // Metadata is removed by the submission's id while that id is still known, before the
        // submission row itself is deleted.
        SubMetaDataUtils.deleteSubMetaData(subObject._ID);
        subObject.delete();
    }

    /**
     * Removes at most one Behavior per observation, because querySingle returns one row even if
     * several share the obsId. Does nothing when none exists.
     */
    public static void deleteBehaviour(Observation observationToDeleteFrom) {
        Behavior b = SQLite.select()
                .from(Behavior.class)
                .where(Behavior$Table.obsId.eq(observationToDeleteFrom._ID))
                .querySingle();

        if (b != null) {
            b.delete();
        }
    }

    /**
     * Same cleanup as deleteSubmission, but the submission is found by upload id and everything
     * runs on a Needle background thread, so the call returns before anything is deleted. An
     * unknown upload id is a no-op; the UI callback does nothing and the returned 1 is not read.
     */
    public static void deleteSubmissionViaUploadId(final String uploadId) {

        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
            @Override
            protected Integer doWork() {
                Submission subObject = SQLite.select()
                        .from(Submission.class)
                        .where(Submission$Table.uploadId.eq(uploadId))
                        .querySingle();
                if (subObject != null) {
                    List<Observation> observationsToDelete = SQLite.select()
                            .from(Observation.class)
                            .where(Observation$Table.submissionId.eq(subObject._ID))
                            .queryList();

                    for (Observation obs : observationsToDelete) {
                        obs.delete();
                        deleteBehaviour(obs);
                    }

                    deleteTracksAlt(subObject);

                    SubMetaDataUtils.deleteSubMetaData(subObject._ID);
                    subObject.delete();
                }
                return 1;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer output) {

            }
        });
    }

    /**
     * Removes every submission whose status is exactly "processing", one at a time through
     * deleteSubmission, so each one's observations, behaviors, tracks and metadata go with it.
     */
    public static void checkAndDeleteProcessingSubmissions() {
        List<Submission> processingSubs = SQLite.select()
                .from(Submission.class)
                .where(Submission$Table.status.eq("processing"))
                .queryList();

        for (Submission s : processingSubs) {
            deleteSubmission(s);
        }
    }

    /**
     * Bulk variant: observations and the submission are removed with one DELETE statement each
     * instead of loading and deleting each model, so Behavior rows tied to those observations are
     * not visited here.
     */
    public static void deleteSubmissionViaObjects(Submission subObject) {
        new Delete().from(Observation.class).where(Observation$Table.submissionId.eq(subObject._ID)).query();
        deleteTracksAlt(subObject);
        SubMetaDataUtils.deleteSubMetaData(subObject._ID);
        new Delete().from(Submission.class).where(Submission$Table._ID.eq(subObject._ID)).query();
    } //Going nuclear

    /**
     * Deletes all LocationTrack rows for the submission on a background thread; the task captures
     * the submission object and reads its _ID only when it runs.
     */
    public static void deleteTracksAlt(Submission subObject) {
        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
            @Override
            protected Integer doWork() {
                new Delete().from(LocationTrack.class).where(LocationTrack$Table.submissionID.eq(subObject._ID)).query();
                return 1;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer output) {

            }
        });
    }

    /**
     * Sorts by startTime descending and takes the first row, so "latest" means the latest
     * observation start, not the latest insert. Returns null when no submissions exist.
     */
    public static Submission getLatestSubmission() {
        return SQLite.select()
                .from(Submission.class)
                .orderBy(Submission$Table.startTime, false)
                .limit(1)
                .querySingle();
    }

    /**
     * Returns null when no row matches; if several rows share the upload id, querySingle returns
     * just one of them.
     */
    public static Submission getSubmissionFromUploadId(String uploadId) {
        return SQLite.select()
                .from(Submission.class)
                .where(Submission$Table.uploadId.eq(uploadId))
                .querySingle();
    }

    /**
     * The bound parameter keeps the upload id out of the SQL text. The result is true once at
     * least one row matches, because the loop only ever sets the flag; the cursor is closed before
     * returning.
     */
    public static boolean submissionExists(String uploadId) {
        String query = "SELECT * FROM submission WHERE uploadId = ?";
        boolean exists = false;
        Cursor c = EBirdDatabase.getDatabase().rawQuery(query, new String[]{String.valueOf(uploadId)});
        if (c.moveToFirst()) {
            do {
                String temp = String.valueOf(c.getString(c.getColumnIndexOrThrow("uploadId")));
                if (temp != null) {
                    exists = true;
                }
            } while (c.moveToNext());
        }
        c.close();
        return exists;
    }

    public static Submission getSubmissionFromId(long ID) {
        return SQLite.select()
                .from(Submission.class)
                .where(Submission$Table._ID.eq(ID))
                .querySingle();
    }

    /**
     * Compares against getLatestSubmission, so at least one submission must exist for the
     * comparison to run.
     */
    public static boolean isThisSubTheLatest(long subID) {
        Submission latestSub = SubmissionUtils.getLatestSubmission();
        return (latestSub._ID == subID);
    }

    /**
     * Maps the "subAux" array of a server checklist onto SubMetaDataStore rows for newSub,
     * skipping any field name that metadataNameToQuestionMapping does not know.
     */
    public static void handleSubAuxForEditJSON(JSONObject response, Submission newSub) {
        HashMap<String, Integer> subMetadataFields = SubMetaDataUtils.metadataNameToQuestionMapping();
        try {

            JSONArray subAuxJSON = response.getJSONArray("subAux");
            if (subAuxJSON.length() > 0) {
                for (int i = 0; i < subAuxJSON.length(); ++i) {
                    JSONObject subMetaData = subAuxJSON.getJSONObject(i);
                    String subMetaDataName = subMetaData.getString("fieldName");
                    if (subMetadataFields.containsKey(subMetaDataName)) {
                        // Single-choice answer: the auxCode is an option value, so the option row
                        // for this question with that value is looked up and its optionIdKey is
                        // stored with -1 as the value. The option must exist locally for
                        // optionIdKey to be read.
                        if (subMetaData.has("auxCode")) { //Single option
                            int questionID = subMetadataFields.get(subMetaDataName);
                            int auxCode = Integer.valueOf(subMetaData.getString("auxCode"));
                            SubMetaDataOption selectedOption = SQLite.select().from(SubMetaDataOption.class)
                                    .where(SubMetaDataOption$Table.questionIdKey.eq(questionID))
                                    .and(SubMetaDataOption$Table.value.eq(auxCode))
                                    .querySingle();
                            int optionID = selectedOption.optionIdKey;

                            SubMetaDataUtils.setSubMetaDataStore(newSub._ID, questionID, optionID, -1); //USE DEFAULT VALUE INSTEAD

                        } else {
                            // Multi-value answer, one store row per entry. For "surveyed" and
                            // "groundcover" the option index is the entry's position; for other
                            // fields it is the value minus one. Example: values ["3","5"] store
                            // options 0 and 1 for "surveyed", but options 2 and 4 for another
                            // field, both with values 3 and 5.
                            JSONArray selectedValues = subMetaData.getJSONArray("values");
                            for (int j = 0; j < selectedValues.length(); ++j) {
                                Integer value = Integer.valueOf((String) selectedValues.get(j));
                                if (subMetaDataName.equals("surveyed") || subMetaDataName.equals("groundcover")) {
                                    SubMetaDataUtils.setSubMetaDataStore(newSub._ID, subMetadataFields.get(subMetaDataName), j, value);
                                } else {
                                    SubMetaDataUtils.setSubMetaDataStore(newSub._ID, subMetadataFields.get(subMetaDataName), value - 1, value);
                                }
                            }
                        }

                    }

                }
            }


        } catch (JSONException e) {
            // A JSON error stops processing of the remaining entries; rows already stored stay.
            e.printStackTrace();
        }
    }

    /**
     * Downloads checklists for the given submission keys in groups of API_BATCH_SIZE and imports
     * each returned checklist through handleSubChecklistJSON. The two maps let the import resolve
     * portals and locations without querying; API_BATCH_SIZE must be positive for Guava's
     * partition.
     */
    public static void getNewKeysViaBatch(final Activity activity, ArrayList<String> keysToGetViaBatch, int API_BATCH_SIZE, final HashMap<String, Portal> allPortalsMap, final HashMap<String, BirdingLocation> allBirdingLocationsMap) {
        final String logStart = "Loading " + keysToGetViaBatch.size() + " submissions in background...";
        Log.d(logStart);

        // Breeding codes outside this key set are blanked during the observation import.
        final Set<String> knownCodes = BreedingCodeUtils.getHebrewCodes().keySet();

        AuthenticationManager.getInstance(activity).getCurrentUserAuthToken("edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic",
                activity, new AuthenticationManager.OnAuthTokenObtainedListener() {
                    @Override
                    public void onAuthTokenObtained(String token) {
                        // Example: five keys with a batch size of 2 give three requests, "a,b",
                        // "c,d" and "e". Partition never yields an empty group, so dropping the
                        // last character always removes a trailing comma.
                        Iterable<List<String>> chopped = Iterables.partition(keysToGetViaBatch, API_BATCH_SIZE);
                        for (List<String> group : chopped) {
                            StringBuilder temp = new StringBuilder();
                            for (String s : group) {
                                temp.append(s).append(",");
                            }
                            String keysToGet = temp.substring(0, temp.toString().length() - 1);
                            String getTheseKeys = NetworkUtils.urlForRequest_SubIdBatch(keysToGet);
                            GenericDownloadWithAuthToken grabData = new GenericDownloadWithAuthToken(activity, getTheseKeys, token);
                            grabData.grabStringData(new GenericDownloadWithAuthToken.VolleyCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    try {
                                        // Each batch response is a JSON array of checklists,
                                        // imported one at a time with the same maps and code set.
                                        JSONArray checklistsToAdd = new JSONArray(result);
                                        for (int i = 0; i < checklistsToAdd.length(); i++) {
                                            JSONObject checklist = checklistsToAdd.getJSONObject(i);
                                            handleSubChecklistJSON(activity, checklist, allPortalsMap, allBirdingLocationsMap, knownCodes);
                                        }
                                    } catch (JSONException e) {
                                        // A malformed batch response is logged and the batch is
                                        // skipped.
                                        Log.d(e.getMessage());
                                    }
                                }
                            }, false);
                        }
                        Log.d("Finished background insert");
                    }

                    @Override
                    public void onAuthTokenObtainFailed() {
                        Log.e("No Authentication Token available");
                        MaterialDialogUtils.materialAlert(activity, activity.getString(R.string.auth_error), activity.getString(R.string.authentication_full_error_text), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(activity, AuthenticationActivity.class);
                                activity.startActivity(intent);
                            }
                        });
                    }
                });
    }

    /**
     * Imports one checklist by submission id. The portal map holds only "EBIRD", so any other
     * projId falls back to the default portal in handleSubChecklistJSON; the location map starts
     * empty and receives only this checklist's location.
     */
    public static void getSingleChecklistFromDeepLink(final Activity activity, String subID) {
        final HashMap<String, Portal> allPortalsMap = new HashMap<>();
        allPortalsMap.put("EBIRD", Portal.getPortal("EBIRD"));

        final HashMap<String, BirdingLocation> allBirdingLocationsMap = new HashMap<>();

        final Set<String> knownCodes = BreedingCodeUtils.getHebrewCodes().keySet();


        String urlPart1 = "product/checklist/view/" + subID;

        GenericDownloadErrorInterface grabData = new GenericDownloadErrorInterface(activity, urlPart1);
        grabData.grabStringData(new GenericDownloadErrorInterface.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject checklist;
                try {
                    checklist = new JSONObject(result);
                    final String locKey = checklist.getString("locId");
                    BirdingLocation loc = SQLite.select().from(BirdingLocation.class).where(BirdingLocation$Table.locationID.eq(locKey)).querySingle();
                    // An unknown location is downloaded and saved first, because the import reads
                    // the location from the map and would otherwise link none.
                    if (loc == null) {
                        handleNewLocationThenSub(activity, checklist, allPortalsMap, allBirdingLocationsMap, knownCodes, locKey);
                    } else {
                        allBirdingLocationsMap.put(locKey, loc);
                        handleSubChecklistJSON(activity, checklist, allPortalsMap, allBirdingLocationsMap, knownCodes);
                    }
                } catch (JSONException e) {
                    // A response that is not valid checklist JSON is handled like a network
                    // failure and shows the same dialog.
                    onError(null);
                }
            }

            @Override
            public void onError(VolleyError error) {
                showDeepLinkError(activity);
            }
        }, false);

    }

    /** The deep-link error: its OK button returns home and closes the activity. */
    private static void showDeepLinkError(final Activity activity) {
        MaterialDialogUtils.materialAlert(activity, activity.getString(R.string.deeplink_checklist_error_title), activity.getString(R.string.deeplink_checklist_error_message), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(activity, FeatureStart.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(intent);
                activity.finish();
            }
        });
    }

    /**
     * Fetches the location, saves it locally, adds it to allBirdingLocationsMap under locId and
     * only then imports the checklist, so the new submission can be linked to the saved location.
     */
    public static void handleNewLocationThenSub(final Activity activity, final JSONObject checklist, final HashMap<String, Portal> allPortalsMap, final HashMap<String, BirdingLocation> allBirdingLocationsMap, final Set<String> knownCodes, final String locId) {
        final BirdingLocation bLoc = new BirdingLocation();
        GenericDownload grabData = new GenericDownload(activity, "ref/location/info/" + locId);
        grabData.grabStringData(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject locData;
                try {
                    locData = new JSONObject(result);
                    // If the location JSON fails to parse, the checklist is not imported and an
                    // error dialog is shown.
                    bLoc.loadFromJsonObject(locData);
                    bLoc.save();
                    allBirdingLocationsMap.put(locId, bLoc);
                    handleSubChecklistJSON(activity, checklist, allPortalsMap, allBirdingLocationsMap, knownCodes);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showDeepLinkError(activity);
                }
            }
        }, false);
    }

    /**
     * Queues deletion of the given submission ids through DeleteAllSubsWorker, 250 ids per
     * one-time work request, each tagged "subs" and carrying its ids as a long array under
     * "subsToDelete". Example: 600 ids give three requests of 250, 250 and 100. Chunking keeps
     * each input Data small, since WorkManager limits the size of a Data object.
     */
    public static void deleteSubmissionsWorkerCall(Activity activity, ArrayList<Long> allSubIDs) {
        for (List<Long> subW : Iterables.partition(allSubIDs, 250)) {
            // Data.Builder takes a primitive long array, so the boxed ids are copied out one by
            // one.
            long[] subZ = new long[subW.size()];
            for (int i = 0; i < subW.size(); i++) {
                subZ[i] = subW.get(i);
            }
            Data.Builder builder = new Data.Builder();
            builder.putLongArray("subsToDelete", subZ);

            OneTimeWorkRequest deleteAllSubsWorkerRequest =
                    new OneTimeWorkRequest.Builder(DeleteAllSubsWorker.class)
                            .addTag("subs")
                            .setInputData(builder.build())
                            .build();

            (WorkManager.getInstance(activity)).enqueue(deleteAllSubsWorkerRequest);
        }
    }


    /**
     * Builds a Submission from one server checklist JSON object, saves it, then adds its
     * observations, sub aux metadata and track points keyed by the saved _ID. A null response is
     * only logged.
     */
    public static void handleSubChecklistJSON(Activity activity, JSONObject response, HashMap<String, Portal> allPortalsMap, HashMap<String, BirdingLocation> allBirdingLocationsMap, Set<String> knownCodes) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        if (response != null) {
            try {
                //Fetch any portals or locations we may need when converting JSON into submissions
                Submission newSub = new Submission();
                newSub._ID = -1;


                newSub.uploadId = response.getString("subId");
                // A projId missing from the map yields null and the default portal is used below;
                // a locId missing from the map leaves the location null.
                Portal toPutIn =  allPortalsMap.get(response.getString("projId"));
                BirdingLocation relatedLocation = allBirdingLocationsMap.get(response.getString("locId"));

                newSub.protocolId = response.getString("protocolId");

                // The device's current time zone is recorded, and the server date strings are
                // parsed in that same zone by the formatter above.
                newSub.timeZone = TimeZone.getDefault().getID();

                try {
                    // If either date fails to parse, the rest of the import still runs with that
                    // time unset; a failure on the first date also skips the second.
                    newSub.startTime = EBirdUtils.getTimeZoneIndependentDateString(sdf.parse(response.getString("obsDt")), newSub.timeZone);
                    newSub.updatedAt = EBirdUtils.getTimeZoneIndependentDateString(sdf.parse(response.getString("lastEditedDt")), newSub.timeZone);
                } catch (ParseException e) {
                    Log.d(e.getMessage());
                }

                if (response.has("effortDistanceKm")) {
                    // The server distance is in kilometres; the submission stores miles.
                    newSub.distance = Utilities.kmToMiles(response.getDouble("effortDistanceKm"));
                }

                if (response.has("subAuxAi") && (response.getJSONArray("subAuxAi").length() > 0)) {
                    newSub.soundId = true;
                }

                if (response.has("durationHrs")) {
                    // Hours become whole minutes, truncated toward zero: 1.51 h gives 90.6 and is
                    // stored as 90. BigDecimal.valueOf uses the double's decimal text, so 1.5 h
                    // gives exactly 90.
                    newSub.duration = BigDecimal.valueOf(response.getDouble("durationHrs")).multiply(BigDecimal.valueOf(60)).intValue();
                }

                newSub.comments = response.optString("comments", "");
                newSub.buddies = response.optString("groupId");
                // Unlike the optional fields around it, allObsReported must be present, or a
                // JSONException ends the import.
                newSub.allReported = (response.getBoolean("allObsReported"));
                newSub.setUser(User.getCurrentUser(activity));
                newSub.observers = response.optInt("numObservers", 1);

                newSub.status = "complete";

                newSub.numSpecies = response.optInt("numSpecies", 0);

                newSub.userDisplayName = response.optString("userDisplayName", "");
                // optDouble gives NaN when the area is absent.
                newSub.area = response.optDouble("effortAreaHa");

                //Projects List
                String projectsList = response.optString("projectIds").toString();
                // optString returns the array's JSON text: an absent key gives "" and an empty
                // array "[]", neither longer than 2, so only a non-empty list such as ["X"] is
                // stored.
                if (projectsList.length() > 2) {
                    newSub.projectsList = projectsList;
                }
                //End Projects List

                if (toPutIn == null) {
                    newSub.setPortal(Portal.getDefaultPortal());
                } else {
                    newSub.setPortal(toPutIn);
                }

                newSub.setLocation(relatedLocation);

                // Saving gives the submission the _ID that every later step uses as its foreign
                // key, so it must come before the observation, metadata and track imports.
                newSub.save();

                handleObsChecklistJSON(response, newSub, knownCodes);

                if (response.has("subAux")) {
                    handleSubAuxForEditJSON(response, newSub);
                }

                if (response.has("track")) {
                    JSONObject track = response.getJSONObject("track");
                    if (track.has("geometry")) {
                        JSONObject geometry = track.getJSONObject("geometry");
                        if (geometry.has("coordinates")) {
                            // One timestamp is shared by the createdAt and updatedAt of every
                            // imported point.
                            Date date = new Date();

                            DatabaseWrapper db = EBirdDatabase.getDatabase();

                            // Timestamp triggers are off while the server track is imported, so
                            // each point keeps the single timestamp set below. They are turned
                            // back on after the transaction, even if the loop throws.
                            //Loop the track JSON
                            JSONArray coordinates = geometry.getJSONArray("coordinates");
                            EBirdModel.setTimestampTriggersEnabled(LocationTrack.class, false);

                            try {
                                // All points commit together: a SQLException leaves
                                // setTransactionSuccessful uncalled, so endTransaction rolls back
                                // every point. A JSONException also passes through the finally
                                // block, which ends the transaction and re-enables triggers before
                                // the outer catch logs it.
                                db.beginTransaction();
                                for (int i = 0; i < coordinates.length(); i++) {
                                    // Each coordinate is [lon, lat, elevation, time], longitude
                                    // first as in GeoJSON; accuracy is fixed at 1.0 and each point
                                    // is marked valid.
                                    JSONArray coordinate = coordinates.getJSONArray(i);

                                    LocationTrack point = new LocationTrack();
                                    point.setSubmissionID(newSub._ID);
                                    point.setLon(coordinate.getDouble(0));
                                    point.setLat(coordinate.getDouble(1));
                                    point.setElevation(coordinate.getDouble(2));
                                    point.setTime(coordinate.getLong(3));
                                    point.setAccuracy(1.0f);
                                    point.setValid(1);
                                    point.createdAt = date;
                                    point.updatedAt = date;

                                    point.save();
                                }
                                db.setTransactionSuccessful();
                            } catch (SQLException e) {
                                Log.d(e.getMessage());
                            } finally {
                                db.endTransaction();
                                EBirdModel.setTimestampTriggersEnabled(LocationTrack.class, true);
                            }
                        }
                    }
                }

            } catch (JSONException | NullPointerException e) {
                // Any JSON or null error ends the import at that point; rows saved before it, such
                // as the submission itself, remain.
                Log.d(e.getMessage());
            }
        } else {
            final String logError = "Cannot read checklist from server.";
            Log.d(logError);
        }
    }

    /**
     * Creates one Observation per entry of "obs", linked to newSub, plus at most one Behavior
     * each. A JSONException stops the loop, so later observations are skipped while earlier ones
     * stay saved.
     */
    public static void handleObsChecklistJSON(JSONObject parentResponse, Submission newSub, Set<String> knownCodes) {

        final String[] flightFields = EBirdCoreConstants.FLIGHT_AUX_CODES;
        final String[] behaviorFields = EBirdCoreConstants.BEHAVE_AUX_CODES;

        try {
            JSONArray response = parentResponse.getJSONArray("obs");
            for (int i = 0; i < response.length(); ++i) {
                String jsonArray = response.get(i).toString();
                JSONObject obsJsonObject = new JSONObject(jsonArray);

                Observation ob = new Observation();
                ob.speciesCode = obsJsonObject.getString("speciesCode");
                String draftCount = obsJsonObject.getString("howManyStr");
                // "X" means the species was present without a count and is stored as -1; any other
                // text must parse as an integer.
                if (draftCount.equals("X")) {
                    draftCount = "-1";
                }
                ob.count = Integer.valueOf(draftCount);
                ob.comments = obsJsonObject.optString("comments", "");

                JSONArray obsAuxDataArray = obsJsonObject.optJSONArray("obsAux");

                ArrayList<Behavior> toSaveBehaviors = new ArrayList<>();

                if (obsAuxDataArray != null) {

                    // Fixed-size slots filled by aux code. Distance bands default to empty
                    // strings, flight and behavior slots to "0", and a list is only written when
                    // at least one field of its kind appeared.
                    String[] cleanDistanceBandFields = {"", "", ""};
                    String[] cleanFlightFields = {"0", "0", "0", "0"};
                    String[] cleanBehaviorFields = {"0", "0", "0", "0", "0", "0"};

                    boolean distanceBandHit = false;
                    boolean flightFieldHit = false;
                    boolean behaveHit = false;

                    for (int l = 0; l < obsAuxDataArray.length(); l++) {
                        JSONObject auxDataObs = obsAuxDataArray.getJSONObject(l);
                        String auxDataField = auxDataObs.getString("fieldName");

                        if (auxDataField.equals("breeding_code")) {
                            ob.breedingCode = auxDataObs.optString("auxCode", "");

                            // A code not in knownCodes is stored as empty instead of being kept.
                            if (!knownCodes.contains(ob.breedingCode)) {
                                ob.breedingCode = "";
                            }

                        } else if (auxDataField.equals("distanceBand")) {
                            String toCompare = auxDataObs.optString("auxCode", "");

                            // Three distance slots in the order within, within-2, outside; a later
                            // entry with the same code overwrites the earlier value.
                            if (toCompare.equals("within")) {
                                cleanDistanceBandFields[0] = auxDataObs.optString("value", "");
                            }

                            if (toCompare.equals("within-2")) {
                                cleanDistanceBandFields[1] = auxDataObs.optString("value", "");
                            }

                            if (toCompare.equals("outside")) {
                                cleanDistanceBandFields[2] = auxDataObs.optString("value", "");
                            }

                            distanceBandHit = true;
                        } else if (auxDataField.equals("ramFlight")) {
                            String toCompare = auxDataObs.optString("auxCode", "");
                            // The slot index is the aux code's position in FLIGHT_AUX_CODES, so
                            // that constant's order defines the meaning of flightCounts; codes not
                            // listed are ignored.
                            for (int m = 0; m < flightFields.length; ++m) {
                                if (toCompare.equals(flightFields[m])) {
                                    cleanFlightFields[m] = auxDataObs.optString("value", "");
                                }
                            }
                            flightFieldHit = true;
                        } else if (auxDataField.equals("ramBehavior")) {
                            String toCompare = auxDataObs.optString("auxCode", "");
                            for (int m = 0; m < behaviorFields.length; ++m) {
                                if (toCompare.equals(behaviorFields[m])) {
                                    cleanBehaviorFields[m] = auxDataObs.optString("value", "");
                                }
                            }
                            behaveHit = true;
                        }
                    }

                    if (distanceBandHit) {
                        ArrayList<String> cleanArray = new ArrayList<>();
                        for (int z = 0; z < 3; z++) {
                            cleanArray.add(cleanDistanceBandFields[z]);
                        }
                        // Stored as ArrayList text; for example, values 3 for within and 1 for
                        // outside give "[3, , 1]".
                        ob.extraCounts = cleanArray.toString();
                    }

                    if (flightFieldHit) {
                        ArrayList<String> cleanArray = new ArrayList<>();
                        for (int z = 0; z < 4; z++) {
                            cleanArray.add(cleanFlightFields[z]);
                        }
                        ob.flightCounts = cleanArray.toString();
                    }

                    if (behaveHit) {
                        ArrayList<String> cleanArray = new ArrayList<>();
                        for (int z = 0; z < 6; z++) {
                            cleanArray.add(cleanBehaviorFields[z]);
                        }
                        // The six behavior slots are parsed as integers by
                        // getBehaveObjectFromFields, so every reported value must be numeric.
                        Behavior parsedBehavior = getBehaveObjectFromFields(cleanArray); //will set assoc. after save
                        toSaveBehaviors.add(parsedBehavior);
                    }
                }

                JSONObject mediaCounts = obsJsonObject.optJSONObject("mediaCounts");

                if (mediaCounts != null) {
                    // optInt gives 0 for a media type missing from mediaCounts.
                    ob.photoCount = mediaCounts.optInt("P");
                    ob.videoCount = mediaCounts.optInt("V");
                    ob.audioCount = mediaCounts.optInt("A");
                } // Media counts fetched


                ob.associateSubmission(newSub);
                ob.save();

                // Behaviors are saved after the observation because their obsId comes from the new
                // ob._ID.
                handleSavingBehaves(toSaveBehaviors, ob._ID);

            }
        } catch (JSONException e) {
            final String logError = e.getMessage();
            Log.d(logError);
        }
    }

    /**
     * Assigns the same observation id to every behavior in the list and saves each.
     */
    public static void handleSavingBehaves(ArrayList<Behavior> toSaveBehaviors, long id) {
        for (Behavior b : toSaveBehaviors) {
            b.obsId = id;
            b.save();
        }
    }

    /**
     * Field order is fixed: searching, feeding, resting, kleptoparasitism, associatedVessel,
     * associatedCetaceans, matching the slot positions filled from BEHAVE_AUX_CODES. All six
     * entries must parse as integers.
     */
    public static Behavior getBehaveObjectFromFields(ArrayList<String> fields) {
        Behavior ret = new Behavior();

        ret.searching = Integer.valueOf(fields.get(0));
        ret.feeding = Integer.valueOf(fields.get(1));
        ret.resting = Integer.valueOf(fields.get(2));
        ret.kleptoparasitism = Integer.valueOf(fields.get(3));
        ret.associatedVessel = Integer.valueOf(fields.get(4));
        ret.associatedCetaceans = Integer.valueOf(fields.get(5));

        return ret;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden media layout takes no space and surrounding views
     * close the gap.
     */
    public static void setMediaCompenentVisibility(LinearLayout myLayout, boolean visible) {
        if (visible) {
            myLayout.setVisibility(View.VISIBLE);
        } else {
            myLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Both ids are '^'-separated fields compared position by position. The first filter field
     * matches anything when "-1", middle fields when "0", and the last when "ALL_PORTALS"; other
     * values must equal the submission's. The filter needs at least as many fields as the
     * submission id. Example: "12^3^5^EBIRD" matches "-1^0^5^ALL_PORTALS" but not
     * "-1^0^4^ALL_PORTALS".
     */
    public static boolean doesSubmissionMatchFilters(String submissionID, String filterID) {
        String[] filterArray = filterID.split("\\^");
        String[] subIDarray = submissionID.split("\\^");
        boolean perfectMatch = false;
        if ((filterArray[0].equals("-1")) || (subIDarray[0].equals(filterArray[0]))) {
            perfectMatch = true;
        }

        // Only the first field can set the flag true; later fields can only clear it, so one
        // mismatch anywhere gives false.
        for (int x = 1; x < subIDarray.length - 1; x++) {
            if (!(filterArray[x].equals("0")) && !(subIDarray[x].equals(filterArray[x]))) {
                perfectMatch = false;
            }
        }

        //PortalName
        if (!(filterArray[subIDarray.length - 1].equals("ALL_PORTALS")) && !(subIDarray[subIDarray.length - 1].equals(filterArray[subIDarray.length - 1]))) {
            perfectMatch = false;
        }

        return perfectMatch;
    }

    /**
     * Resets the deleted-track id, the deleted-track flag and the duration hint together; apply
     * writes them asynchronously.
     */
    public static void cleanOutHintAndDeleteTrackPrefs(SharedPreferences prefs) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong("DELETED_TRACK_SUB_ID", 0);
        prefsEditor.putBoolean("DELETED_TRACK", false);
        prefsEditor.putInt("TRACK_DURATION_HINT", 0);
        prefsEditor.apply();
    }

    /**
     * Converts the metadata stored for the session's submission into SubAux entries on localSubOb,
     * one per question, ordered by question id string because the map is a TreeMap.
     */
    public static void addMetadataToSubmissions(Submissions localSubOb, SubmissionSession subSession) {
        List<SubAux> cleanSubAuxList = new ArrayList<SubAux>();

        List<SubMetaDataStore> subMetaDataList = SQLite.select().from(SubMetaDataStore.class).where(SubMetaDataStore$Table.submissionID.eq(subSession.getSubmission()._ID)).queryList();

        Set<String> metaDataQuestions = new TreeSet<>();
        TreeMap<String, ArrayList<Object>> metaDataAnswers = new TreeMap<>();

        // The first pass collects distinct question ids so each gets one answer list; every stored
        // row's question must exist locally.
        for (SubMetaDataStore md : subMetaDataList) {
            SubMetaData m = SQLite.select().from(SubMetaData.class).where(SubMetaData$Table.questionIdKey.eq(md.questionIdKey)).querySingle();
            metaDataQuestions.add(m.id);
        }

        for (Object metaDataString : metaDataQuestions) {
            ArrayList<Object> mdQuestionValues = new ArrayList<Object>();
            metaDataAnswers.put(String.valueOf(metaDataString), mdQuestionValues);
        }

        for (SubMetaDataStore md : subMetaDataList) {
            SubMetaData mdQuestion = SQLite.select().from(SubMetaData.class).where(SubMetaData$Table.questionIdKey.eq(md.questionIdKey)).querySingle();
            SubMetaDataOption mdOption = SQLite.select().from(SubMetaDataOption.class)
                    .where(SubMetaDataOption$Table.questionIdKey.eq(mdQuestion.questionIdKey))
                    .and(SubMetaDataOption$Table.optionIdKey.eq(md.optionIdKey)).querySingle();
            ArrayList<Object> tempArrayList = metaDataAnswers.get(mdQuestion.id);

            // Stored values are kept as numbers, option defaults as strings
            if (md.value > -1) {
                tempArrayList.add(md.value);
            } else {
                tempArrayList.add(String.valueOf(mdOption.value));
            }

            metaDataAnswers.put(mdQuestion.id, tempArrayList);
        }

        for (String keyVal : metaDataAnswers.keySet()) {
            final String questionIdTag = keyVal;
            ArrayList<Object> answers = metaDataAnswers.get(keyVal);

            SubAux entry;

            // The type of the first answer picks the shape: a String (an option default) becomes a
            // single int SubAux, numbers become an int array. Example: rows with values 3 and 5
            // give [3, 5]; one row with value -1 whose option value is 2 gives the single 2.
            if (answers.get(0) instanceof String) {
                entry = new SubAux(questionIdTag, Integer.valueOf(answers.get(0).toString()));
            } else {
                int[] answersArray = new int[answers.size()];
                for (int temp = 0; temp < answers.size(); temp++) {
                    answersArray[temp] = Integer.valueOf(answers.get(temp).toString());
                }
                entry = new SubAux(questionIdTag, answersArray);
            }

            cleanSubAuxList.add(entry);
        }

        localSubOb.setSubAux(cleanSubAuxList);
    }

    /**
     * Replaces a track with one center point for upload: the bounding-box center of all points,
     * with mean elevation and mean time by integer division. toShare must not be empty. Example:
     * points at (10, 20) and (12, 24) with times 100 and 201 give center (11, 22) and time 150.
     */
    public static void addSingleTrackPointToSubmissions(Submissions localSubOb, List<LocationTrack> toShare) {
        //Single center point for the track
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        double totalElevations = 0.0;
        long totalTimes = 0;

        for (LocationTrack lt : toShare) {
            builder.include(new LatLng(lt.getLat(), lt.getLon()));
            totalElevations += lt.getElevation();
            totalTimes += lt.getTime();
        }

        LatLng center = new LatLng(builder.build().getCenter().latitude, builder.build().getCenter().longitude);

        // Two identical points are saved under submission id -999, the same id passed to setTracks
        // below; Utils.deleteTracks(-999) removes them after the track object is attached.
        for (int x = 0; x < 2; x++) {
            LocationTrack oneTrack = new LocationTrack();
            oneTrack.setSubmissionID(-999);
            oneTrack.setLat(center.latitude);
            oneTrack.setLon(center.longitude);
            oneTrack.setAccuracy(0.0f);
            oneTrack.setElevation(totalElevations / toShare.size());
            oneTrack.setTime(totalTimes / toShare.size());
            oneTrack.setValid(1);

            oneTrack.save();
        }
        // Distances are zero because every saved point sits at the same center.
        SubmissionsTracks centerTrack = new SubmissionsTracks();
        centerTrack.setDistanceM(0.0);
        centerTrack.setEstimatedUniqueDistanceM(0.0);
        centerTrack.setTracks(-999);
        localSubOb.setTrack(centerTrack);

        Utils.deleteTracks(-999);
    }

    /**
     * Lowercases the submission's buddies text, splits on commas with any surrounding whitespace,
     * and drops duplicates through a HashSet, so the order is not kept. Example: "Ann, ann ,Bob"
     * gives "ann" and "bob"; empty text gives one empty entry.
     */
    public static Buddies returnListOfBuddies(SubmissionSession subSess) {
        String bindleValue = subSess.getSubmission().buddies.toLowerCase();
        List<String> buddiesList = new LinkedList<>(Arrays.asList(bindleValue.split("\\s*,\\s*")));
        Set<String> clean = new HashSet<>();
        clean.addAll(buddiesList);
        buddiesList.clear();
        buddiesList.addAll(clean);

        Buddies toSend = new Buddies();
        toSend.setBuddies(buddiesList);
        return toSend;
    }

}

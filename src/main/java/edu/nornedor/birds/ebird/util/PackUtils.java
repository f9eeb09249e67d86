/*
 * Turns a centroid's stored JSON core data into database rows, imports packs of centroids, and
 * maintains the Pack and Centroid tables. unpackCoreDataRow and unpackCountryCoreDataRow read the
 * nested "data" object of the JSON that mapCentroid stores as core data, and write checklist,
 * taxon and frequency rows from it. importPack maps each array element through mapCentroid and
 * saves it through updateCentroid inside one transaction. Batch writes share one pattern: turn off
 * a model's timestamp triggers, save inside a database transaction, end that transaction in a
 * finally block, then turn the triggers back on. Several methods log failures instead of throwing
 * them, so callers get a result even when nothing was stored.
 */
package edu.nornedor.birds.ebird.util;

import android.database.Cursor;
import android.database.SQLException;
import android.location.Location;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyList;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyListLocation;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyListStats;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.Centroid$Table;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxon;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxonLimit;
import edu.nornedor.birds.ebirdcore.models.EBirdModel;
import edu.nornedor.birds.ebirdcore.models.Pack;
import edu.nornedor.birds.ebirdcore.models.Pack$Table;
import edu.nornedor.birds.ebirdcore.util.ResourceReader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackUtils {

    /**
     * Writes the core data in three transactional batches: first a Checklist row plus one
     * ChecklistTaxon per "buckets" entry, then one FrequencyListStats per "precision" entry, then
     * one FrequencyList per bucket that has a "b" array. A single FrequencyListLocation is saved
     * between the second and third batches. The returned Checklist is a separate object that is
     * never saved and carries only the centroid's checklist ID and freqCacheKey. It is returned
     * even when parsing fails, because the outer catch logs any exception.
     */
    public static Checklist unpackCoreDataRow(Centroid centroid) {

        // One timestamp is shared by every row created in this unpack, so createdAt and updatedAt
        // match across all the tables written here.
        Date date = new Date();
        Checklist checklist = new Checklist();

        try {
            DatabaseWrapper db = EBirdDatabase.getDatabase();
            String coreData = centroid.getCoreData();
            JSONObject json = new JSONObject(coreData);
            // Every later read uses this nested object; if "data" is missing, the JSONException
            // skips all writes and the returned Checklist has no ID set.
            json = json.getJSONObject("data");
            checklist.setChecklistID(centroid.getChecklistId());
            checklist.setFreqCacheKey(centroid.getFreqCacheKey());

            // disable timestamp triggers on ChecklistTaxon and ChecklistTaxonLimit tables
            EBirdModel.setTimestampTriggersEnabled(ChecklistTaxon.class, false);
            EBirdModel.setTimestampTriggersEnabled(ChecklistTaxonLimit.class, false);
            try {
                db.beginTransaction();
                // This model is the row that gets saved; it copies the ID and freqCacheKey from
                // the returned checklist so both describe the same checklist.
                Checklist model = new Checklist();
                model.archived = false;
                model.createdAt = date;
                model.updatedAt = date;
                model.setChecklistID(checklist.getChecklistID());
                model.setFreqCacheKey(checklist.getFreqCacheKey());
                model.save();
                JSONArray buckets = json.getJSONArray("buckets");
                for (int i = 0; i < buckets.length(); i++) {
                    JSONObject bucket = buckets.getJSONObject(i);
                    ChecklistTaxon checklistTaxonModel = new ChecklistTaxon();
                    // set the checklist relationship
                    checklistTaxonModel.setChecklist(checklist);
                    // The bucket is loaded before the timestamps are assigned, so every taxon ends
                    // up with the shared date whatever the loader set.
                    checklistTaxonModel.loadPackCentroidsFromJsonObject(bucket, date);
                    checklistTaxonModel.createdAt = date;
                    checklistTaxonModel.updatedAt = date;
                    checklistTaxonModel.save();
                }
                // Only SQLException is caught here, so a JSONException from a bucket ends the
                // unpack; the finally block still re-enables the triggers.
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                Log.d(e.getMessage());
            } finally {
                db.endTransaction();
                // enable timestamp triggers
                EBirdModel.setTimestampTriggersEnabled(ChecklistTaxon.class, true);
                EBirdModel.setTimestampTriggersEnabled(ChecklistTaxonLimit.class, true);
            }

            // disable timestamp triggers for frequencyliststats, frequencylist, frequencylistlocation
            EBirdModel.setTimestampTriggersEnabled(FrequencyListStats.class, false);
            EBirdModel.setTimestampTriggersEnabled(FrequencyList.class, false);
            EBirdModel.setTimestampTriggersEnabled(FrequencyListLocation.class, false);

            // the "freqCacheKey" value is stored in each of the frequency rows below
            int freqCacheKey = json.getInt("freqCacheKey");
            // The freqCacheKey read above comes from the JSON, not from the centroid; mapCentroid
            // fills the centroid's key from this same field, so the two agree for centroids it
            // mapped.
            JSONArray stats_precision = json.getJSONArray("precision");
            JSONArray stats_numCompleteChecklists = json.getJSONArray("numCompleteChecklists");
            try {
                db.beginTransaction();
                // The two arrays are read by the same index, so "numCompleteChecklists" needs at
                // least as many entries as "precision"; otherwise get(i) throws JSONException, the
                // transaction ends without success, and the outer catch logs it.
                for (int i = 0, size = stats_precision.length(); i < size; i++) {
                    FrequencyListStats model = new FrequencyListStats();
                    model.archived = false;
                    model.createdAt = date;
                    model.updatedAt = date;
                    // Periods are 1-based: a "precision" array of three entries yields periods 1,
                    // 2 and 3.
                    model.period = i + 1;
                    model.precision = stats_precision.get(i).toString();
                    // The JSON value is turned into text and parsed, so 12 or "12" both become
                    // 12.0; non-numeric text throws NumberFormatException, which reaches the outer
                    // catch.
                    model.numCompleteChecklists = Double.valueOf(stats_numCompleteChecklists.get(i).toString());
                    model.freqCacheKey = freqCacheKey;
                    model.save();
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                Log.d(e.getMessage());
            } finally {
                db.endTransaction();
            }

            // insert a single frequencyListLocation row for this freqCacheKey,
            // with lat/lng initialized to 0.0
            FrequencyListLocation frequencyListLocationModel = new FrequencyListLocation();
            frequencyListLocationModel.updatedAt = date;
            frequencyListLocationModel.createdAt = date;
            frequencyListLocationModel.latitude = 0.0;
            frequencyListLocationModel.longitude = 0.0;
            frequencyListLocationModel.freqCacheKey = freqCacheKey;

            // Saved on its own outside any transaction, so this row stays stored even if the
            // FrequencyList batch below rolls back.
            frequencyListLocationModel.save();

            try {
                db.beginTransaction();
                StringBuilder sb = new StringBuilder();
                JSONObject bucket;
                JSONArray bArray;
                // the main holder parent array to loop over which contains each
                // frequency model; from a Species perspective
                JSONArray buckets = json.getJSONArray("buckets");
                for (int i = 0, size = buckets.length(); i < size; i++) {
                    bucket = buckets.getJSONObject(i);
                    // optJSONArray gives null when "b" is missing or is not an array, and such
                    // buckets produce no FrequencyList row.
                    bArray = bucket.optJSONArray("b"); // frequency array;
                    if (bArray != null) {
                        // The builder is shared by all buckets, so it is cleared before each
                        // species' values are appended.
                        sb.setLength(0);
                        for (int j = 0, size2 = bArray.length(); j < size2; j++) {
                            // For a "b" array of two ints, the builder holds "v1,v2," after this
                            // loop, and the trim below leaves "v1,v2".
                            sb.append(Utils.getNewBucketValueAsDouble(bArray.getInt(j)));
                            sb.append(",");
                        }
                        // trim the absolute last comma
                        String frequenciesToString = sb.toString();
                        // An empty "b" array leaves no comma, so the stored value is empty.
                        frequenciesToString = frequenciesToString.substring(0, Math.max(0, frequenciesToString.lastIndexOf(",")));
                        FrequencyList model = new FrequencyList();
                        model.archived = false;
                        model.createdAt = date;
                        model.updatedAt = date;
                        // A bucket without "s" throws JSONException, which ends this transaction
                        // without marking it successful, so no FrequencyList row from this call is
                        // kept.
                        model.setSpeciesCode(bucket.getString("s"));
                        model.frequenciesToString = frequenciesToString;
                        model.freqCacheKey = freqCacheKey;
                        model.save();
                    }
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                Log.d(e.getMessage());
            } finally {
                db.endTransaction();
            }

            // enable timestamp triggers made in this batch insert
            EBirdModel.setTimestampTriggersEnabled(FrequencyListStats.class, true);
            EBirdModel.setTimestampTriggersEnabled(FrequencyList.class, true);
            EBirdModel.setTimestampTriggersEnabled(FrequencyListLocation.class, true);
        } catch (Exception e) {
            Log.d(e.toString());
        }
        return checklist;
    }
    
    // function for populating data associated with country level species filters
    public static Checklist unpackCountryCoreDataRow(Centroid centroid) {
        Date date = new Date();
        Checklist checklist = new Checklist();
        try {
            DatabaseWrapper db = EBirdDatabase.getDatabase();
            String coreData = centroid.getCoreData();
            JSONObject json = new JSONObject(coreData);
            json = json.getJSONObject("data");
            checklist.setChecklistID(centroid.getChecklistId());
            // disable timestamp triggers on ChecklistTaxon and ChecklistTaxonLimit tables
            EBirdModel.setTimestampTriggersEnabled(ChecklistTaxon.class, false);
            EBirdModel.setTimestampTriggersEnabled(ChecklistTaxonLimit.class, false);
            try {
                db.beginTransaction();
                Checklist model = new Checklist();
                model.archived = false;
                model.createdAt = date;
                model.updatedAt = date;
                model.setChecklistID(checklist.getChecklistID());
                model.setLastEditedDate(date);
                model.save();
                JSONArray buckets = null;
                try {
                    buckets = json.getJSONArray("limits");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                for (int i = 0; i < buckets.length(); i++) {
                    JSONObject bucket = null;
                    ChecklistTaxon checklistTaxonModel = new ChecklistTaxon();
                    // set the checklist relationship
                    checklistTaxonModel.setChecklist(checklist);
                    // get the bucket object
                    try {
                        bucket = buckets.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    checklistTaxonModel.loadCountryCentroidsFromJsonObject(bucket, date);
                    checklistTaxonModel.createdAt = date;
                    checklistTaxonModel.updatedAt = date;
                    checklistTaxonModel.save();
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
            } finally {
                // If setTransactionSuccessful was not reached, ending the transaction discards the
                // checklist and all of its taxon rows together.
                db.endTransaction();
                // enable timestamp triggers
                EBirdModel.setTimestampTriggersEnabled(ChecklistTaxon.class, true);
                EBirdModel.setTimestampTriggersEnabled(ChecklistTaxonLimit.class, true);
            }
        } catch (Exception e) {
            Log.d(e.toString());
        }
        return checklist;
    }

    // function for updating species filters in condensed form to the original form
    public static void setCoreDataOnAlreadyEnteredCountryFilters(List<Centroid> countryCentroidFilters) {

        Log.d("Updating country centroid dataset");

        String obj = ResourceReader.readRawResource(FlowManager.getContext(), R.raw.country_centroid_filters_2024);

        try {
            if (obj == null) {
                throw new Exception("Resource was not loaded, check resource and resource ID");
            }

            Log.d("Start looping country centroids");

            // process array
            JSONArray packCentroids = new JSONArray(obj);
            for (int i = 0; i < packCentroids.length(); i++) {
                JSONObject packCentroid = packCentroids.getJSONObject(i);
                Centroid model = countryCentroidFilters.get(i);
                JSONObject packcorecheck = packCentroid.getJSONObject("data");
                String countryCentroidID = packcorecheck.getString("checklistId");
                String packcoreIDcheck = model.getChecklistId();

                if (countryCentroidID.equals(packcoreIDcheck)) {
                    // The whole element, including its outer wrapper, is stored, so
                    // unpackCountryCoreDataRow can later read its "data" object.
                    model.setCoreData(packCentroid.toString());
                }
                // The centroid is saved even when the IDs differ, and in that case it keeps its
                // previous core data.
                model.save();
            }
            Log.d("End looping country centroids");

        } catch (Exception e) {
            Log.d(e.toString());
        }
        Log.d("End updating country centroid dataset");
    }

    /**
     * Packs are returned sorted by packName, ascending.
     */
    public static List<Pack> getInstalledPacks() {
        return SQLite.select().from(Pack.class).orderBy(Pack$Table.packName, true).queryList();
    }

    /**
     * The LinkedHashMap keeps the name order of the query. If two packs share a name, the later
     * one replaces the earlier value but keeps the first one's position.
     */
    public static Map<String, Pack> getInstalledPacksMap() {
        Map<String, Pack> packs = new LinkedHashMap<String, Pack>();
        List<Pack> packsList = SQLite.select().from(Pack.class).orderBy(Pack$Table.packName, true).queryList();
        if (packsList != null) {
            for (Pack pack : packsList) {
                packs.put(pack.packName, pack);
            }
        }
        return packs;
    }

    /**
     * The returned Location has an empty provider string and fixed coordinates.
     */
    public static Location returnDummyLoc() {
        Location dummy = new Location("");
        dummy.setLatitude(42.460000);
        dummy.setLongitude(-76.500000);
        return dummy;
    }

    /**
     * Dates are read and written in the "yyyy-MM-dd HH:mm" format, and JSON properties that
     * Centroid lacks are ignored instead of failing the read.
     */
    public static ObjectMapper returnObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    /**
     * Jackson fills the Centroid from the element. Its checklistId, checklistName and freqCacheKey
     * are then overwritten from the nested "data" object, and the element's full JSON is kept as
     * core data, which is the text the unpack methods parse later. It throws if "data" or any of
     * those three keys is missing.
     */
    public static Centroid mapCentroid(ObjectMapper mapper, JSONObject data, Pack pack)
            throws JsonProcessingException, JSONException {
        Centroid model = mapper.readValue(data.toString(), Centroid.class);
        JSONObject packCore = data.getJSONObject("data");
        String packCoreIDcheck = packCore.getString("checklistId");
        int packCoreFreqCacheKey = packCore.getInt("freqCacheKey");
        // set checklist ID
        model.setChecklistId(packCoreIDcheck);
        model.setChecklistName(packCore.getString("checklistName"));
        model.setFreqCacheKey(packCoreFreqCacheKey);
        // set pack relationship
        model.setPackId(pack._ID);
        // assign core data
        model.setCoreData(data.toString());
        return model;
    }

    /**
     * Builds a fresh Centroid from the given one, with archived false and both timestamps set to
     * date, and saves it. importPack calls it inside its transaction while Centroid triggers are
     * off.
     */
    public static void updateCentroid(Centroid finalCentroid, Date date) {
        Centroid model = new Centroid();
        model.archived = false;
        model.createdAt = date;
        model.updatedAt = date;
        model.setLat(finalCentroid.getLat());
        model.setLng(finalCentroid.getLng());
        model.setChecklistId(finalCentroid.getChecklistId());
        model.setChecklistName(finalCentroid.getChecklistName());
        model.setFreqCacheKey(finalCentroid.getFreqCacheKey());
        model.setPackId(finalCentroid.getPackId());
        model.setCoreData(finalCentroid.getCoreData());
        model.save();
    }

    // function for loading a pack with all of the corresponding centroids
    public static void importPack(String obj, Pack pack) {
        // initialize a new mapper
        ObjectMapper mapper = new ObjectMapper();
        // importPack maps every element before saving any of them, then saves all centroids in one
        // transaction. Only an SQLException during that transaction deletes the pack; other
        // failures are just logged. This mapper ignores unknown properties like
        // returnObjectMapper's, but it has no date format set.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        DatabaseWrapper db = EBirdDatabase.getDatabase();
        Log.d("Loading pack dataset");

        Date date = new Date();
        try {

            List<Centroid> listCentroids = new ArrayList<>();

            // Exception if obj is null
            if (obj == null) {
                // Thrown before the pack is touched, so a null string only logs and leaves the
                // pack row unchanged.
                throw new Exception("Resource was not loaded, check resource and resource ID");
            }

            // process array
            JSONArray packCentroids = new JSONArray(obj);

            // set the pack installed state to 2 before loading its centroids
            pack.installed = 2;
            pack.save();
            // Because all elements are mapped first, a malformed element ends the import here,
            // before any centroid row is written.
            for (int i = 0; i < packCentroids.length(); i++) {
                JSONObject packCentroid = packCentroids.getJSONObject(i);

                // this will allow us to map the mapped centroid to the class model
                listCentroids.add(mapCentroid(mapper, packCentroid, pack));
            }

            // disable timestamp triggers
            EBirdModel.setTimestampTriggersEnabled(Centroid.class, false);
            // The flag is set only by an SQLException. After the rollback none of the centroids
            // are stored, so the pack row is deleted below as well.
            boolean rolledBack = false;
            try {
                db.beginTransaction();
                for (Centroid finalCentroid : listCentroids) {
                    updateCentroid(finalCentroid, date);
                }
                db.setTransactionSuccessful();

            } catch (SQLException e) {
                Log.d(e.getMessage());
                rolledBack = true;
            } finally {
                db.endTransaction();
            }
            // if rollback occurs -- delete the record since not everything was saved
            if (rolledBack) {
                pack.delete();
            }
            // reactivate timestamps
            EBirdModel.setTimestampTriggersEnabled(Centroid.class, true);

            Log.d("End looping pack centroids");
        } catch (Exception e) {
            Log.d(e.toString());
        }
        Log.d("End pack loading");
    }

    /**
     * Runs a single UPDATE that sets archived to 1 when success is true, and to 0 otherwise, for
     * every centroid of the pack. For example, success true and _ID 7 give "UPDATE centroid SET
     * archived = 1 WHERE packid = 7". Locale.US keeps the digits in ASCII. Only
     * NullPointerException is caught.
     */
    public static void archiveCentroidsController(final Pack pack, boolean success) {
        // turn off timestamps for this transaction
        try {
            EBirdModel.setTimestampTriggersEnabled(Centroid.class, false);

            String queryArchive = String.format(Locale.US, "UPDATE centroid SET archived = %d WHERE packid = %d",
                    success ? 1 : 0, pack._ID);

            DatabaseWrapper db = EBirdDatabase.getDatabase();
            db.execSQL(queryArchive);

            // reactivate timestamps
            EBirdModel.setTimestampTriggersEnabled(Centroid.class, true);
        } catch (NullPointerException e) {
            Log.d(e.getMessage());
        }
    }

    /**
     * Deletes only the pack's centroids whose archived flag matches success: true removes the
     * archived rows, false removes the unarchived ones. No exception is caught here.
     */
    public static void deleteCentroidsController(Pack pack, boolean success) {
        // delete related pack Centroids
        EBirdModel.setTimestampTriggersEnabled(Centroid.class, false);
        String queryDelete = String.format(Locale.US, "DELETE FROM centroid WHERE packid = %d AND archived = %d", pack._ID, success ? 1 : 0);
        DatabaseWrapper db = EBirdDatabase.getDatabase();
        db.execSQL(queryDelete);
        EBirdModel.setTimestampTriggersEnabled(Centroid.class, true);
    }

    /**
     * Returns the stored pack with the same name, or null when none exists.
     */
    public static Pack doesPackExist(Pack pack) {
        Pack pkTest = SQLite.select().from(Pack.class).where(Pack$Table.packName.eq(pack.packName)).querySingle();
        if (pkTest != null) {
            return pkTest;
        }
        return null;
    }

    /**
     * Returns true when at least one stored pack has updateAvailable set.
     */
    public static boolean packWithUpdateAvailableFlag() {
        List<Pack> pack = SQLite.select().from(Pack.class).where(Pack$Table.updateAvailable.eq(true)).queryList();
        return pack.size() > 0;
    }

    // functionality to remove hanging centroids from the database that for some
    // reason remained even though their owning pack was deleted
    public static void cleanUpHangingCentroids() {

        // Collects the pack IDs referenced by centroids, then looks up each one. For each ID with
        // no Pack row, it queues an asynchronous delete, so deletions may still be running when
        // this method returns.
        List<Integer> packIDs = new ArrayList<>();
        Cursor cursor;
        DatabaseWrapper db = EBirdDatabase.getDatabase();
        // length(packid) > 0 skips NULL or empty values, and packid > 0 skips zero and negative
        // IDs; DISTINCT keeps one row per pack.
        cursor = db.rawQuery("select DISTINCT packid FROM Centroid where length(packid) > 0 and packid > 0", null);

        if (cursor.moveToFirst()) {
            do {
                packIDs.add(cursor.getInt(0)); // add the item
            } while (cursor.moveToNext());
        }
        // The cursor is closed once all IDs are copied out, before any Pack lookups run.
        cursor.close();

        Pack mC;
        for (int packID : packIDs) {
            mC = SQLite.select().from(Pack.class)
                    .where(Pack$Table._ID.eq((long) packID))
                    .querySingle();
            // A missing Pack row means this ID's centroids have no owner, so all of them are
            // deleted.
            if (mC == null) {
                // delete associated centroids as they are hanging and not tied to a pack
                new Delete().from(Centroid.class).where(Centroid$Table.packId.eq((long) packID)).async().execute();
            }
        }
    }
}

/*
 * Builds the species list and the "likely" species list for a checklist session on a background
 * thread, then stores both on the SubmissionSession on the UI thread. The background step runs one
 * of two SQL queries, chosen by whether the submission holds birds outside the checklist. It
 * copies each row into an ObservationTaxon and merges in counts and confirmation flags from the
 * session's observations. It then applies the date-based count limits of each checklist taxon to
 * mark taxa as rare, high-count or likely. The only state passed between the two threads is the
 * map, filled in the background and read in the UI callback.
 */
package edu.nornedor.birds.ebirdcore.database;

import android.database.Cursor;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxonLimit;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxonLimit$Table;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.SubmissionSession;
import edu.nornedor.birds.ebirdcore.util.BackgroundTaskPostExecuteListener;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import needle.Needle;
import needle.UiRelatedTask;

public class FilteredChecklistDBFetchTask {
    private SubmissionSession submissionSession;
    private BackgroundTaskPostExecuteListener onPostExecuteListener;
    private boolean displaySciName, subSpecies;
    private String locale;
    /**
     * Holds the results under the keys "all" and "likely". It is written by doFrequencyDBWork on
     * the background thread and read by the UI callback afterwards.
     */
    private Map<String, List<ObservationTaxon>> map;

    /**
     * The work starts as soon as the object is constructed; there is no separate execute call. The
     * listener, if not null, is called on the UI thread only after the session has been updated.
     */
    public FilteredChecklistDBFetchTask(SubmissionSession submissionSession, boolean displaySciName, String locale, BackgroundTaskPostExecuteListener onPostExecuteListener, boolean includeSubspecies) {
        this.displaySciName = displaySciName;
        this.submissionSession = submissionSession;
        this.onPostExecuteListener = onPostExecuteListener;
        this.locale = locale;
        this.subSpecies = includeSubspecies;
        map = new HashMap<>();

        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>(){

            @Override
            protected Integer doWork() {
                return doFrequencyDBWork();
            }

            @Override
            protected void thenDoUiRelatedWork(Integer result) {
                // These keys must match the ones put into the map at the end of doFrequencyDBWork.
                submissionSession.setAllTaxa(map.get("all"));
                submissionSession.setLikelyTaxa(map.get("likely"));

                if (onPostExecuteListener != null) {
                    onPostExecuteListener.onPostExecute();
                }
            }
        });
    }


    /**
     * Always returns 1; the UI callback ignores the value, and the real results go into the map
     * and the session.
     */
    private Integer doFrequencyDBWork() {
        String arrayQuery;
        Cursor cursor;
        DatabaseWrapper db = EBirdDatabase.getDatabase();
        Submission currentSubmission = submissionSession.getSubmission();
        String checklistID = submissionSession.getChecklistID();
        long currentSubmissionId = currentSubmission._ID;

        // This call has to come first, because it sets hasNonChecklistBirds, which picks the query
        // and later decides how each row is read.
        currentSubmission.checkForNonChecklistBirds(checklistID);

        if (currentSubmission.hasNonChecklistBirds) {
            Log.d("Submission has non-checklist birds");
            // Starting from Taxon, this query takes every taxon that is either on this checklist
            // or observed in this submission. Grouping by species gathers the matching checklist
            // IDs and submission IDs into comma-joined lists, which the loop inspects below.
            arrayQuery = String.format(Locale.US, "SELECT commonName, scientificName, " +
                            "GROUP_CONCAT(DISTINCT code) codeList, " +
                            "T.speciesCode, category, taxonOrder, reportAs, O.count, O.comments, " +
                            "O.breedingCode, O.extraCounts, max(CT._ID) checklistTaxonID, " +
                            "GROUP_CONCAT(DISTINCT checklistID) checklistIDs, " +
                            "O.photoCount, O.videoCount, O.audioCount, " +
                            "GROUP_CONCAT(DISTINCT submissionId) submissionIds " +
                            "FROM Taxon T LEFT JOIN TaxonCode TC ON TC.speciesCode = T.speciesCode " +
                            "LEFT JOIN LocalizedTaxon LT ON LT.speciesCode = T.speciesCode " +
                            "AND LT.locale = '%s' " +
                            "LEFT JOIN ChecklistTaxon CT ON CT.speciesCode = T.speciesCode AND " +
                            "CT.checklistID = '%s' " +
                            "LEFT JOIN Observation O ON O.speciesCode = T.speciesCode AND " +
                            "O.submissionId = %d " +
                            "WHERE CT.checklistID = '%s' OR O.submissionId = %d " +
                            "GROUP BY T.speciesCode ORDER BY T.taxonOrder"
                    , locale, checklistID, currentSubmissionId, checklistID, currentSubmissionId);
        } else {
            Log.d("Submission has only checklist birds");
            // Here every row comes from the checklist. The LEFT JOIN on LocalizedTaxon keeps
            // checklist taxa with no entry for the locale.
            arrayQuery = String.format(Locale.US, "SELECT commonName, scientificName, " +
                            "GROUP_CONCAT(code) codeList, " +
                            "T.speciesCode, category, taxonOrder, reportAs, O.count, O.comments, " +
                            "O.breedingCode, O.extraCounts, O.photoCount, O.videoCount, " +
                            "O.audioCount, max(CT._ID) checklistTaxonID, submissionId " +
                            "FROM ChecklistTaxon CT " +
                            "INNER JOIN Taxon T ON CT.speciesCode = T.speciesCode " +
                            "LEFT JOIN TaxonCode TC ON CT.speciesCode = TC.speciesCode " +
                            "LEFT JOIN LocalizedTaxon LT ON LT.speciesCode = T.speciesCode AND " +
                            "LT.locale = '%s' "
                            + "LEFT JOIN Observation O ON CT.speciesCode = O.speciesCode AND " +
                            "O.submissionId = %d " +
                            "WHERE CT.checklistID = '%s' GROUP BY T.speciesCode " +
                            "ORDER BY T.taxonOrder"
                    , locale, currentSubmissionId, checklistID);
        }

        cursor = db.rawQuery(arrayQuery, null);

        List<ObservationTaxon> taxa = new ArrayList<>();
        // The array is sized to the row count but indexed by i, which only advances when a taxon
        // is added. A skipped row's slot is overwritten by the next row, so entry k always belongs
        // to taxa.get(k).
        long[] checklistTaxonIds = new long[cursor.getCount()];
        int i = 0;
        if (cursor.moveToFirst()) {
            Map<String, Observation> observations = submissionSession.getObservations();
            String checklistIDs = null;

            do {
                ObservationTaxon taxon = new ObservationTaxon();

                if (!displaySciName) {
                    String commonName = "" + cursor.getString(cursor.getColumnIndexOrThrow(
                            "commonName"));
                    if (commonName.equals("null")) {
                        commonName = "-" + cursor.getString(cursor.getColumnIndexOrThrow(
                                "scientificName"));
                    }
                    taxon.speciesName = commonName;
                } else {
                    taxon.speciesName = cursor.getString(cursor.getColumnIndexOrThrow(
                            "scientificName"));
                }
                taxon.filterableSpeciesName = EBirdUtils.getFilterableString(taxon.speciesName);

                // GROUP_CONCAT gives null when the taxon has no TaxonCode rows, so taxonCodeList
                // stays null rather than an empty array. Otherwise the codes are lowercased and
                // split, so "AMRO,amro" becomes ["amro", "amro"].
                String codes = cursor.getString(cursor.getColumnIndexOrThrow(
                        "codeList"));
                if (codes == null) {
                    taxon.taxonCodeList = null;
                } else {
                    taxon.taxonCodeList = codes.toLowerCase().split(",");
                }

                taxon.speciesCode = cursor.getString(cursor.getColumnIndexOrThrow("speciesCode"));
                taxon.taxonOrder = cursor.getFloat(cursor.getColumnIndexOrThrow(
                        "taxonOrder"));
                taxon.reportAs = cursor.getString(cursor.getColumnIndexOrThrow(
                        "reportAs"));
                taxon.category = cursor.getString(cursor.getColumnIndexOrThrow(
                        "category"));

                taxon.comments = cursor.getString(cursor.getColumnIndexOrThrow("comments"));
                taxon.breedingCode = cursor.getString(cursor.getColumnIndexOrThrow("breedingCode"));
                taxon.extraCounts = cursor.getString(cursor.getColumnIndexOrThrow("extraCounts"));
                taxon.photoCount = cursor.getInt(cursor.getColumnIndexOrThrow("photoCount"));
                taxon.videoCount = cursor.getInt(cursor.getColumnIndexOrThrow("videoCount"));
                taxon.audioCount = cursor.getInt(cursor.getColumnIndexOrThrow("audioCount"));

                checklistTaxonIds[i] = cursor.getLong(cursor.getColumnIndexOrThrow(
                        "checklistTaxonID"));
                boolean getCount = false;
                // In the non-checklist query, a taxon belongs to this submission when its exact id
                // appears in the comma-joined submissionIds. For example, "12,7" matches id 7 but
                // not 1.
                if (currentSubmission.hasNonChecklistBirds) {
                    checklistIDs = cursor.getString(cursor.getColumnIndexOrThrow("checklistIDs"));
                    String submissionIDs = cursor.getString(cursor.getColumnIndexOrThrow("submissionIds"));

                    if (submissionIDs != null) {
                        String[] submissions = submissionIDs.split(",");
                        for (String aSubmission : submissions) {
                            if (aSubmission.equals("" + currentSubmissionId)) {
                                getCount = true;
                                break;
                            }
                        }
                    }
                } else if (cursor.getLong(cursor.getColumnIndexOrThrow("submissionId")) ==
                        currentSubmissionId) {
                    getCount = true;
                }

                if (getCount) {
                    // The count and flags come from the session's in-memory observations keyed by
                    // species code, not from the SQL row. A taxon whose count is null is therefore
                    // not registered as checked.
                    Observation observation = observations.get(taxon.speciesCode);
                    if (observation != null) {
                        taxon.count = observation.count;
                        if (taxon.count != null) {
                            submissionSession.addCheckedTaxon(taxon);
                        }
                        taxon.requiresConfirmation = observation.requiresConfirmation;
                        taxon.confirmed = observation.confirmed;

                        // observed taxa that are not on the checklist are skipped here
                        if (currentSubmission.hasNonChecklistBirds &&
                                (checklistIDs == null || !checklistIDs.contains(checklistID))) {
                            // The marks are made before skipping, so the observation keeps
                            // requiresConfirmation = true. The taxon may already have been added
                            // as checked above, even though it will not appear in the "all" list.
                            // checklistIDs.contains is a substring test on the comma-joined list.
                            taxon.notInChecklist = true;
                            taxon.rare = true;
                            taxon.requiresConfirmation = true;
                            observation.requiresConfirmation = true;
                            continue;
                        }
                    }
                }
                taxa.add(taxon);
                i++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        Date startTime = currentSubmission.startTime;
        Calendar c = Calendar.getInstance();
        c.setTime(startTime);
        // Calendar.MONTH counts from 0, so one is added to compare with the 1-based month and day
        // stored on each limit.
        int visitMonth = c.get(Calendar.MONTH) + 1;
        int visitDay = c.get(Calendar.DATE);

        List<ObservationTaxon> likelyTaxa = new ArrayList<>();
        i = 0;

        // The index i is reset so that checklistTaxonIds[i++] follows the taxa list one-to-one.
        for (ObservationTaxon taxon : taxa) {
            List<ChecklistTaxonLimit> checklistTaxonLimitList = SQLite.select()
                    .from(ChecklistTaxonLimit.class)
                    .where(ChecklistTaxonLimit$Table._checklistTaxonID.eq(
                            checklistTaxonIds[i++]))
                    .queryList();

            // there are no limits for this taxon; show it
            if (checklistTaxonLimitList == null || checklistTaxonLimitList.size() == 0) {
                // A taxon with no limits is treated as likely. It skips the high-count, rare and
                // confirmation updates below, so those fields keep the values set in the first
                // loop.
                likelyTaxa.add(taxon);
                continue;
            }

            // The limits are read as dated steps, each valid from its date until the next one.
            // Example: steps 1/1→0, 4/15→5, 9/1→0. For a visit on 5/3, the 1/1 step gives 0, the
            // 4/15 step is passed and lastNumber becomes 5, and the 9/1 step lies after the visit,
            // so the limit is 5. For a visit on 10/2, the 9/1 step is the last one and is passed,
            // so the limit is 0.
            int lastNumber = 0;
            for (ChecklistTaxonLimit limit : checklistTaxonLimitList) {
                // check if the month and day are 1/1
                if (limit.month == 1 && limit.day == 1) {
                    // A 1/1 step always applies, both as the current limit and as the fallback for
                    // a later step that lies after the visit.
                    taxon.limit = limit.number;
                    lastNumber = limit.number;
                    // if the visit month and day are before the current limit's month and day,
                    // use the previous limit
                } else if (visitMonth > limit.month ||
                        (visitMonth == limit.month && visitDay >= limit.day)) {
                    // visit date is after the current date in sorted order, so keep going
                    if (limit == checklistTaxonLimitList.get(checklistTaxonLimitList.size() - 1)){
                        // The == test compares references to find the last element in the list.
                        // Once the visit falls on or after that step, no later step exists, so its
                        // number is the limit.
                        taxon.limit = limit.number;
                        break;
                    }
                    lastNumber = limit.number;
                } else {
                    // The visit comes before this step's date, so the previous step's number
                    // applies.
                    taxon.limit = lastNumber;
                    break;
                }
            }

            boolean isLikely = false;
            // A count above the seasonal limit is flagged as high and needs confirmation. For
            // example, a count of 6 against a limit of 5 sets highCount.
            if (taxon.count != null && taxon.count > taxon.limit) {
                taxon.highCount = true;
                taxon.requiresConfirmation = true;
            } else
                taxon.highCount = false;

            // A limit of 0 means the species is not expected on this date, so it is marked rare.
            // Any other limit makes it likely.
            if (taxon.limit == 0) {
                taxon.rare = true;
            } else {
                taxon.rare = false;
                isLikely = true;
            }

            // Any taxon already observed in the session is listed as likely, even when it is rare.
            Observation obs = submissionSession.getObservations().get(taxon.speciesCode);
            if (obs != null) {
                isLikely = true;
            }

            if (isLikely) {
                likelyTaxa.add(taxon);
            }

            // For checked taxa, the session's own decision on confirmation overrides the flags set
            // above, including the one set for a high count. The result is then copied back to the
            // stored observation so that both stay in step.
            if (submissionSession.isTaxonChecked(taxon)) {
                if (submissionSession.isTaxonConfirmationRequired(taxon)) {
                    taxon.requiresConfirmation = true;
                } else {
                    taxon.requiresConfirmation = false;
                    taxon.confirmed = false;
                }

                Observation observation = submissionSession.getObservation(taxon);
                if (observation != null) {
                    observation.requiresConfirmation = taxon.requiresConfirmation;
                    observation.confirmed = taxon.confirmed;
                }
            }

        }

        // if not including subspecies, remove them from the likely list
        if (!subSpecies) {
            // Subspecies are removed only from the likely list; the "all" list keeps them.
            likelyTaxa = EBirdUtils.trimSubspecies(likelyTaxa);
        }
        map.put("all", taxa);
        map.put("likely", likelyTaxa);

        return 1;
    }
}

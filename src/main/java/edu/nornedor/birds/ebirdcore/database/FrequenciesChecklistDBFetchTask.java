/*
 * Builds the species lists for a checklist-based submission on a background thread and hands them
 * to the SubmissionSession on the UI thread. The constructor starts the work at once.
 * doFrequencyDBWork runs one SQL query over taxa, codes, localized names, checklist entries and
 * this submission's observations. It fills each ObservationTaxon with a frequency bin from the
 * FrequencyList rows of freqCacheKey, copies saved observation state onto it, and records its
 * checklist-taxon ID in a parallel array. A second pass uses those IDs to look up date-based
 * limits and decides which taxa join the likely list, and the shared map carries the "all" and
 * "likely" lists from the background step to the UI step.
 */
package edu.nornedor.birds.ebirdcore.database;

import android.database.Cursor;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyList;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyList$Table;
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
import java.util.TreeMap;

import needle.Needle;
import needle.UiRelatedTask;

/**
 * Loads the taxa of a checklist on a background thread, together with their frequencies
 * (looked up by freqCacheKey) and checklist limits, and hands the full and the likely
 * taxa lists to the submission session.
 */

public class FrequenciesChecklistDBFetchTask {
	private boolean displaySciName, subSpecies;
	private String locale;
	private SubmissionSession submissionSession;
	private BackgroundTaskPostExecuteListener onPostExecuteListener;
	/**
	 * Zero means no frequency data: no FrequencyList rows are loaded, and taxa keep their default
	 * frequency and bin.
	 */
	private int freqCacheKey;
	/**
	 * Written by the background work under the keys "all" and "likely", and read only after that
	 * work finishes, in thenDoUiRelatedWork.
	 */
	private Map<String,List<ObservationTaxon>> map;

	public FrequenciesChecklistDBFetchTask(SubmissionSession submissionSession, boolean displaySciName, String locale,
	                                       BackgroundTaskPostExecuteListener backgroundTaskPostExecuteListener, int freqCacheKey, boolean subSpecies) {
		this.displaySciName = displaySciName;
		this.submissionSession = submissionSession;
		this.onPostExecuteListener = backgroundTaskPostExecuteListener;
		this.locale = locale;
		this.freqCacheKey = freqCacheKey;
		this.subSpecies = subSpecies;
		this.map = new HashMap<>();

		// Work starts as soon as the object is constructed; the caller gets results only through
		// the session and the listener.
		Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {

			@Override
			protected Integer doWork() {
				return doFrequencyDBWork();
			}

			@Override
			protected void thenDoUiRelatedWork(Integer result) {
				// update submission session
				submissionSession.setAllTaxa(map.get("all"));
				submissionSession.setLikelyTaxa(map.get("likely"));

				// Runs after the session has both lists, so the listener can read them.
				if (onPostExecuteListener != null)
					onPostExecuteListener.onPostExecute();
			}
		});
	}

	private Integer doFrequencyDBWork() {
		DatabaseWrapper db = EBirdDatabase.getDatabase();
		List<ObservationTaxon> taxa;
		boolean rare;

		Submission submission = submissionSession.getSubmission();
		String checklistID = submissionSession.getChecklistID();
		long submissionID = submission._ID;

		// determine if any non-checklist birds are being reported
		submission.checkForNonChecklistBirds(checklistID);

		String query;
		String[] args;
		// With non-checklist birds the query starts from Taxon and keeps rows matched either by
		// the checklist or by an observation in this submission, so species reported outside the
		// checklist also appear. Its GROUP_CONCAT of checklist and submission IDs lets the loop
		// tell the two cases apart.
		if (submission.hasNonChecklistBirds) {
			query = String.format(Locale.US,
					"SELECT commonName, scientificName, GROUP_CONCAT(DISTINCT code) codeList, T.speciesCode, category, " +
							"taxonOrder, reportAs, O.count, O.comments, O.breedingCode, O.extraCounts, max(CT._ID) " +
							"checklistTaxonID, O.photoCount, O.videoCount, O.audioCount, GROUP_CONCAT(DISTINCT checklistID) checklistIDs, " +
							"GROUP_CONCAT(DISTINCT submissionId) submissionIds FROM Taxon T " +
							"LEFT JOIN TaxonCode TC ON TC.speciesCode = T.speciesCode " +
							"LEFT JOIN LocalizedTaxon LT ON LT.speciesCode = T.speciesCode AND LT.locale = ? " +
							"LEFT JOIN ChecklistTaxon CT ON CT.speciesCode = T.speciesCode AND CT.checklistID = ? " +
							"LEFT JOIN Observation O ON O.speciesCode = T.speciesCode AND O.submissionId = %d " +
							"WHERE CT.checklistID = ? OR O.submissionId = %d " +
							"GROUP BY T.speciesCode ORDER BY T.taxonOrder", submissionID, submissionID);
			// The placeholders bind in order: locale, then the checklist for the join, then the
			// checklist for the WHERE. The submission ID is a number and is formatted into the
			// query text instead.
			args = new String[] { locale, checklistID, checklistID };
		} else {    // only the checklist taxa, without the checklist/submission id lists
			// The LEFT JOIN on LocalizedTaxon keeps checklist taxa that have no name in this
			// locale.
			query = String.format(Locale.US,
					"SELECT commonName, scientificName, GROUP_CONCAT(code) codeList, T.speciesCode, " +
							"category, taxonOrder, reportAs, O.count, O.comments, O.breedingCode, O.extraCounts, " +
							"O.photoCount, O.videoCount, O.audioCount, max(CT._ID) checklistTaxonID, submissionId FROM ChecklistTaxon CT " +
							"INNER JOIN Taxon T ON CT.speciesCode = T.speciesCode " +
							"LEFT JOIN TaxonCode TC ON CT.speciesCode = TC.speciesCode " +
							"LEFT JOIN LocalizedTaxon LT ON LT.speciesCode = T.speciesCode AND LT.locale = ? " +
							"LEFT JOIN Observation O ON CT.speciesCode = O.speciesCode AND O.submissionId = %d " +
							"WHERE CT.checklistID = ? GROUP BY T.speciesCode ORDER BY T.taxonOrder", submissionID);
			args = new String[] { locale, checklistID };
		}

		Cursor cursor = db.rawQuery(query, args);

		taxa = new ArrayList<>();
		// count sizes taxonChecklistIDs with one slot per row, so a slot index matches the taxon's
		// position in taxa.
		int count = cursor.getCount();
		long ctID = 0;

		// frequency lists of this cache key, by species code
		Map<String, FrequencyList> fMap = new TreeMap<>();
		// The FrequencyList rows for this key are loaded once and keyed by species code, so each
		// row and each reportAs lookup below is a map lookup rather than a query.
		if (freqCacheKey != 0) {
			List<FrequencyList> list = SQLite.select().from(FrequencyList.class).where(FrequencyList$Table.freqCacheKey.eq(freqCacheKey)).queryList();
			for (FrequencyList f : list)
				fMap.put(f.getSpeciesCode(), f);
		}

		long[] taxonChecklistIDs = new long[count];
		if (cursor.moveToFirst()) {
			Map<String, Observation> savedObs = submissionSession.getObservations();
			String checklistIDs = null;

			int counter = 0;
			do {
				ObservationTaxon taxon = new ObservationTaxon();

				// without a common name, fall back to the scientific name prefixed with "-"
				if (!displaySciName) {
					// Concatenating with "" turns a null column into the text "null", which the
					// next line tests for.
					String cName = "" + cursor.getString(cursor.getColumnIndexOrThrow("commonName"));
					if (cName.equals("null")) cName = "-" + cursor.getString(cursor.getColumnIndexOrThrow("scientificName"));
					taxon.speciesName = cName;
				} else taxon.speciesName = cursor.getString(cursor.getColumnIndexOrThrow("scientificName"));

				taxon.filterableSpeciesName = EBirdUtils.getFilterableString(taxon.speciesName);

				String cl = cursor.getString(cursor.getColumnIndexOrThrow("codeList"));
				// A species without codes gets a null codeList through the LEFT JOIN; codes are
				// stored lowercased for matching.
				if (cl == null) taxon.taxonCodeList = null;
				else            taxon.taxonCodeList = cl.toLowerCase().split(",");

				taxon.speciesCode = cursor.getString(cursor.getColumnIndexOrThrow("speciesCode"));

				if (freqCacheKey != 0) {
					FrequencyList n = fMap.get(taxon.speciesCode);
					if (n != null) { // some species have no frequency list
						// The frequency period of the submission start time, minus one, is the
						// index into the stored frequency strings, which are parsed as doubles.
						taxon.frequency = Double.valueOf((String) n.getFrequenciesAsList().get(EBirdUtils.getFrequencyPeriod(submissionSession.getSubmission().startTime) - 1));
					} else {
						taxon.frequency = 0.0;
					}

					// bins: 0 = frequency of 6 or more, 1 = above 0 but below 6, 2 = 0
					if (taxon.frequency >= 6) taxon.bin = 0;
					else if (taxon.frequency > 0 && taxon.frequency < 6) taxon.bin = 1;
					else if (taxon.frequency.doubleValue() == 0) taxon.bin = 2;
				}

				taxon.taxonOrder = cursor.getFloat(cursor.getColumnIndexOrThrow("taxonOrder"));

				ctID = cursor.getLong(cursor.getColumnIndexOrThrow("checklistTaxonID"));
				// Stored by row position, so the limits pass can pair taxa.get(i) with
				// taxonChecklistIDs[i].
				taxonChecklistIDs[counter] = ctID;

				taxon.reportAs = cursor.getString(cursor.getColumnIndexOrThrow("reportAs")); // could be null

				taxon.comments = cursor.getString(cursor.getColumnIndexOrThrow("comments"));
				taxon.breedingCode = cursor.getString(cursor.getColumnIndexOrThrow("breedingCode"));
				taxon.extraCounts = cursor.getString(cursor.getColumnIndexOrThrow("extraCounts"));
				taxon.photoCount = cursor.getInt(cursor.getColumnIndexOrThrow("photoCount"));
				taxon.videoCount = cursor.getInt(cursor.getColumnIndexOrThrow("videoCount"));
				taxon.audioCount = cursor.getInt(cursor.getColumnIndexOrThrow("audioCount"));
				taxon.category = cursor.getString(cursor.getColumnIndexOrThrow("category"));

				boolean taxaMatch = false;
				// does this taxon belong to the current submission?
				if (submission.hasNonChecklistBirds) {
					// checklistIDs is declared outside the loop and reused below to tell whether
					// the taxon belongs to the current checklist.
					checklistIDs = cursor.getString(cursor.getColumnIndexOrThrow("checklistIDs"));
					String submissionIDs = cursor.getString(cursor.getColumnIndexOrThrow("submissionIds"));

					if (submissionIDs != null) {
						for (String sub : submissionIDs.split(",")) {
							// The submission ID is compared as text against each comma-separated
							// entry; for example, "12,40" with submission 40 matches on the second
							// entry.
							if (sub.equals("" + submissionID)) {
								taxaMatch = true;
								break;
							}
						}
					}
				} else if (cursor.getLong(cursor.getColumnIndexOrThrow("submissionId")) == submissionID)
					taxaMatch = true;

				// set observation in totalTaxa corresponding to taxon
				if (taxaMatch) {
					// The state saved in the session supplies the count and the confirmation
					// flags, not the row's observation columns.
					Observation obs = savedObs.get(taxon.speciesCode);
					if (obs != null) {
						taxon.count = obs.count;
						// Only taxa with a count are added to the session's checked set.
						if (taxon.count != null)
							submissionSession.addCheckedTaxon(taxon);
						taxon.requiresConfirmation = obs.requiresConfirmation;
						taxon.confirmed = obs.confirmed;

						// A matched taxon whose checklist ID list lacks the current checklist was
						// reported off-checklist, so both the taxon and its saved observation are
						// flagged for confirmation.
						if (submission.hasNonChecklistBirds && (checklistIDs == null || ! checklistIDs.contains(checklistID))) {
							taxon.notInChecklist = true;
							taxon.rare = true;
							taxon.requiresConfirmation = true;
							obs.requiresConfirmation = true;
						}
					}
				}
				taxa.add(taxon);
				counter++;
			} while (cursor.moveToNext());
		}

		cursor.close();

		Date startTime = submission.startTime;
		Calendar cal = Calendar.getInstance();
		cal.setTime(startTime);
		int m = cal.get(Calendar.MONTH) + 1; // Calendar.MONTH is zero based
		int d = cal.get(Calendar.DAY_OF_MONTH);

		map.put("all", taxa);

		List<ObservationTaxon> likelyTaxaList = new ArrayList<>();

		int checklistTaxonIDsIndex = 0;
		// taxa and taxonChecklistIDs share positions, so the index advances once per taxon,
		// whichever branch the taxon takes.
		for (ObservationTaxon t: taxa){
			// check to see if each species has limit or not
			List<ChecklistTaxonLimit> limits = SQLite.select().from(ChecklistTaxonLimit.class).where(ChecklistTaxonLimit$Table._checklistTaxonID.eq(taxonChecklistIDs[checklistTaxonIDsIndex])).queryList();
			checklistTaxonIDsIndex++;

			// Taxa without limits go straight onto the likely list and skip the limit, high-count,
			// reportAs bin and confirmation steps below.
			if (limits == null || limits.size() == 0) {
				// this species has no limits, add to the likely list
				likelyTaxaList.add(t);
			} else {
				// this species has limit(s), determine which limit applies at the start date

				int prevLimit = 0;
				// Entries are walked in the order queryList returns them and read as dated steps:
				// each applies from its own month and day until the next. Example with (1/1, 5),
				// (6/15, 0), (12/31, 2): a March start stops at 6/15 and takes 5. A July start
				// passes 6/15, which sets prevLimit to 0, then stops at 12/31 with limit 0.
				for (ChecklistTaxonLimit l: limits) {
					if (l.month == 1 && l.day == 1) { // top of year (first) entry
						prevLimit = l.number;

						t.limit = prevLimit;
					} else {  // middle of year, or end of year (last) entry
						if (m < l.month) {
							t.limit = prevLimit;
							break;
						} else if (m == l.month && d < l.day) {
							t.limit = prevLimit;
							break;
						} else if (l == limits.get(limits.size()-1)) {
							// later than any time point
							t.limit = l.number;

							break;
						}

						prevLimit = l.number;
					}
				}

				// A limit of zero marks the taxon rare, while the local rare holds the opposite:
				// whether the taxon goes on the likely list.
				t.rare = t.limit == 0;
				rare = t.limit != 0; // whether the taxon goes on the likely list

				// Example: a limit of 3 and a count of 5 set highCount and require confirmation; a
				// null count never does.
				if (t.count != null && t.count.intValue() > t.limit) {
					t.highCount = true;
					t.requiresConfirmation = true;
				} else t.highCount = false;

				// taxa reported as another taxon get the bin of that taxon's frequency
				if (t.reportAs != null && t.reportAs.length() > 0) {
					FrequencyList reportAsList = fMap.get(t.reportAs);
					double reportAsFrequency;
					if (reportAsList != null) {
						try {
							// Uses the same period index as the taxon's own frequency; a
							// NullPointerException while reading it counts as frequency 0.
							reportAsFrequency = Double.valueOf((String) reportAsList.getFrequenciesAsList().get(EBirdUtils.getFrequencyPeriod(submissionSession.getSubmission().startTime) - 1));
						} catch (NullPointerException e) {
							reportAsFrequency = 0.0;
						}
					} else reportAsFrequency = 0.0;

					if (reportAsFrequency >= 6) t.bin = 0;
					else if (reportAsFrequency > 0 && reportAsFrequency < 6) t.bin = 1;
					else if (reportAsFrequency == 0) t.bin = 2;
				}

				Map<String, Observation> obsMap = submissionSession.getObservations();

				Observation obs = null;
				try { obs = obsMap.get(t.speciesCode); } catch (NullPointerException e) { e.printStackTrace(); }
				if (obs != null) rare = true; // observed taxa always go on the likely list

				if (rare) likelyTaxaList.add(t);

				// set requiresConfirmation/confirmed of checked taxa
				if (submissionSession.isTaxonChecked(t)) {
					// For checked taxa the session's confirmation rule decides
					// requiresConfirmation; when no confirmation is required, confirmed is also
					// cleared.
					if (submissionSession.isTaxonConfirmationRequired(t))
						t.requiresConfirmation = true;
					else {
						t.requiresConfirmation = false;
						t.confirmed = false;
					}

					// update submissionSession
					Observation o = submissionSession.getObservation(t);
					// Copying the result back keeps the stored observation in line with the taxon.
					if (o != null) {
						o.requiresConfirmation = t.requiresConfirmation;
						o.confirmed = t.confirmed;
					}
				}
			}
		}

		// Without subSpecies the likely list passes through EBirdUtils.trimSubspecies; the "all"
		// list is never trimmed.
		if (subSpecies) map.put("likely", likelyTaxaList);
		else 			map.put("likely", EBirdUtils.trimSubspecies(likelyTaxaList));

		// The return value is not read; the results travel through map.
		return 1;
	}
}

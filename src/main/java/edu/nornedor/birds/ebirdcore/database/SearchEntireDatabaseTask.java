/*
 * Searches, on a background thread, all taxa named in the given locale for a name or code matching
 * the query, leaving out species already on the session's checklist. Each hit becomes an
 * ObservationTaxon marked as off-checklist, rare and needing confirmation, with zero frequency.
 * Its count and confirmed state come from any saved observation. The list is delivered to the
 * OnPostExecuteListener on the UI thread.
 */
package edu.nornedor.birds.ebirdcore.database;

import android.database.Cursor;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;
import edu.nornedor.birds.ebirdcore.models.SubmissionSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import needle.Needle;
import needle.UiRelatedTask;

public class SearchEntireDatabaseTask {
	private String searchQuery, locale;
	private boolean displaySciName, subSpecies;
	private OnPostExecuteListener onPostExecuteListener;
	private List<ObservationTaxon> taxa;
	private SubmissionSession submissionSession;

	/**
	 * @param searchQuery the name or code of the species searched for
	 * @param submissionSession the current session; taxa of its checklist are excluded
	 * @param displaySciName determines display of scientific vs common name
	 * @param locale locale of the LocalizedTaxon names
	 */

	public SearchEntireDatabaseTask(String searchQuery, SubmissionSession submissionSession, boolean displaySciName, String locale,
	                                OnPostExecuteListener onPostExecuteListener, boolean subSpecies) {
		this.searchQuery = searchQuery;
		this.submissionSession = submissionSession;
		this.displaySciName = displaySciName;
		this.onPostExecuteListener = onPostExecuteListener;
		this.locale = locale;
		this.subSpecies = subSpecies;

		this.taxa = new ArrayList<>();

		Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
			@Override
			protected Integer doWork() {
				DatabaseWrapper database = EBirdDatabase.getDatabase();

				String nameField;
				if (displaySciName)
					nameField = "scientificName";
				else
					nameField = "commonName";


				// The name test matches the query anywhere in the name. The two codeList tests
				// match it at the start of the first code, or just after a comma, that is, at the
				// start of any later code. NOT EXISTS removes species listed in the current
				// checklist.
				String query = String.format(Locale.US,
						"SELECT commonName, scientificName, reportAs, (SELECT GROUP_CONCAT(code) " +
								"FROM TaxonCode WHERE speciesCode = T.speciesCode) codeList, T.speciesCode, " +
								"T.category FROM Taxon T " +
								"INNER JOIN LocalizedTaxon LT ON LT.speciesCode = T.speciesCode AND LT.locale = ? " +
								"WHERE (%s LIKE ? COLLATE NOCASE OR codeList LIKE ? COLLATE NOCASE " +
								"OR codeList LIKE ? COLLATE NOCASE) " +
								"AND NOT EXISTS(SELECT NULL FROM ChecklistTaxon CT WHERE T.speciesCode = CT.speciesCode AND " +
								"checklistID = ?) GROUP BY T.speciesCode ORDER BY taxonOrder", nameField);
				// Arguments bind in placeholder order, with the '%' wildcards added here; for the
				// query "amro", the code tests bind "amro%" and "%,amro%".
				String[] args = new String[] { locale, "%" + searchQuery + "%", searchQuery + "%", "%," + searchQuery + "%",
						submissionSession.getChecklistID() };

				Log.d(subSpecies + " " + query);

				Cursor cursor = database.rawQuery(query, args);

				if (cursor.moveToFirst()) {
					Map<String, Observation> observationMap = submissionSession.getObservations();

					do {
						ObservationTaxon taxon = new ObservationTaxon();
						if (!displaySciName)
							taxon.speciesName = cursor.getString(cursor.getColumnIndexOrThrow("commonName"));
						else
							taxon.speciesName = cursor.getString(cursor.getColumnIndexOrThrow("scientificName"));

						taxon.speciesCode = cursor.getString(cursor.getColumnIndexOrThrow("speciesCode"));
						taxon.category = cursor.getString(cursor.getColumnIndexOrThrow("category"));
						taxon.reportAs = cursor.getString(cursor.getColumnIndexOrThrow("reportAs"));

						// Every hit lies outside the checklist, so these flags are set whatever
						// the saved observation says.
						taxon.requiresConfirmation = true;
						taxon.rare = true;
						taxon.notInChecklist = true;

						// Unlike the other loaders, this one does not copy requiresConfirmation
						// from the observation and does not touch the session's checked set.
						Observation obs = observationMap.get(taxon.speciesCode);
						if (obs != null) {
							taxon.count = obs.count;
							taxon.confirmed = obs.confirmed;
						}

						taxon.frequency = 0.0;
						taxon.bin = 2; // taxa outside the checklist have no frequency

						taxa.add(taxon);
					} while (cursor.moveToNext());
				}

				cursor.close();
				return 1;
			}

			@Override
			protected void thenDoUiRelatedWork(Integer result) {
				// The taxa go only to the listener; the session is not changed.
				if (onPostExecuteListener != null)
					onPostExecuteListener.onPostExecute(taxa);
			}
		});
	}

	/**
	 * Receives the search hits in taxonOrder; the list is empty when nothing matches.
	 */
	public interface OnPostExecuteListener {
		void onPostExecute(List<ObservationTaxon> taxa);
	}
}

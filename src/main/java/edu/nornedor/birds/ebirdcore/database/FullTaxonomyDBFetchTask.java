/*
 * Loads every taxon that has a name in the given locale, with its codes, on a background thread
 * and hands the list to the SubmissionSession. Each row becomes an ObservationTaxon carrying any
 * saved observation state from the session. Each row also publishes a progress count, which
 * onProgressUpdate turns into a percentage for the optional dialog. When the work is done, the UI
 * step sets the session's full taxa list, dismisses the dialog and calls the listener.
 */
package edu.nornedor.birds.ebirdcore.database;

import android.app.ProgressDialog;
import android.database.Cursor;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;
import edu.nornedor.birds.ebirdcore.models.SubmissionSession;
import edu.nornedor.birds.ebirdcore.util.BackgroundTaskPostExecuteListener;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import needle.Needle;
import needle.UiRelatedProgressTask;

/**
 * Loads the full taxonomy on a background thread, reporting progress to the given dialog,
 * and hands the taxa to the submission session.
 */

public class FullTaxonomyDBFetchTask {
	private boolean displaySciName, subSpecies;
	private ProgressDialog progressDialog;
	private String locale;
	/**
	 * max holds the row count and is set before any progress is published; with zero rows no
	 * progress is published, so the percentage never divides by zero.
	 */
	private int max, offset;
	private BackgroundTaskPostExecuteListener onPostExecuteListener;
	/**
	 * Filled on the background thread and handed to the session only in thenDoUiRelatedWork.
	 */
	private List<ObservationTaxon> taxa;
	private SubmissionSession submissionSession;

	public FullTaxonomyDBFetchTask(SubmissionSession submissionSession, ProgressDialog progressDialog, boolean displaySciName,
	                         String locale, BackgroundTaskPostExecuteListener backgroundTaskPostExecuteListener, boolean subSpecies) {
		this.submissionSession = submissionSession;
		this.progressDialog = progressDialog;
		this.displaySciName = displaySciName;
		this.onPostExecuteListener = backgroundTaskPostExecuteListener;
		this.locale = locale;
		this.subSpecies = subSpecies;
		this.taxa = new ArrayList<>();

		Needle.onBackgroundThread().execute(new UiRelatedProgressTask<String, Integer>() {
			@Override
			protected String doWork() {
				DatabaseWrapper database = EBirdDatabase.getDatabase();

				Cursor cursor;

				// Only the displayed name column is selected, and the loop reads that same column;
				// the other column is absent from the cursor, so getColumnIndexOrThrow would throw
				// on it.
				String selectColumn;
				if (displaySciName)
					selectColumn = "scientificName";
				else
					selectColumn = "commonName";

				// The INNER JOIN drops taxa without a LocalizedTaxon row for the locale; GROUP BY
				// gathers all codes of a species into one comma-separated codeList.
				String query = String.format(Locale.US, "SELECT %s, GROUP_CONCAT(code) codeList, " +
						"T.speciesCode, taxonOrder, category, reportAs FROM Taxon T " +
						"INNER JOIN LocalizedTaxon LT ON LT.speciesCode = T.speciesCode AND LT.locale = ? " +
						"LEFT JOIN TaxonCode TC ON T.speciesCode = TC.speciesCode " +
						"GROUP BY T.speciesCode ORDER BY taxonOrder", selectColumn);
				cursor = database.rawQuery(query, new String[] { locale });

				max = cursor.getCount();
				int counter;
				counter = 0;
				if (cursor.moveToFirst()) {
					Map<String, Observation> observationMap = submissionSession.getObservations();

					do {
						ObservationTaxon taxon = new ObservationTaxon();
						if (!displaySciName)
							taxon.speciesName = cursor.getString(cursor.getColumnIndexOrThrow("commonName"));
						else
							taxon.speciesName = cursor.getString(cursor.getColumnIndexOrThrow("scientificName"));

						taxon.filterableSpeciesName = EBirdUtils.getFilterableString(taxon.speciesName);

						String codeListStr = cursor.getString(cursor.getColumnIndexOrThrow("codeList"));

						if (codeListStr == null)
							taxon.taxonCodeList = null;
						else
							taxon.taxonCodeList = codeListStr.toLowerCase().split(",");

						taxon.speciesCode = cursor.getString(cursor.getColumnIndexOrThrow("speciesCode"));

						taxon.taxonOrder = cursor.getFloat(cursor.getColumnIndexOrThrow("taxonOrder"));
						taxon.reportAs = cursor.getString(cursor.getColumnIndexOrThrow("reportAs"));
						taxon.category = cursor.getString(cursor.getColumnIndexOrThrow("category"));

						Observation obs = observationMap.get(taxon.speciesCode);
						// Taxa already observed in the session carry over their count and
						// confirmation; those with a count join the checked set.
						if (obs != null) {
							taxon.count = obs.count;
							if (taxon.count != null)
								submissionSession.addCheckedTaxon(taxon);
							taxon.requiresConfirmation = obs.requiresConfirmation;
							taxon.confirmed = obs.confirmed;
						}

						taxa.add(taxon);
						counter++;
						// Published once per row with the running count.
						publishProgress(counter);
					} while (cursor.moveToNext());
				}

				cursor.close();
				return "";
			}

			@Override
			protected void onProgressUpdate(Integer result) {
				// Example: row 250 of 1000 gives 25 percent; integer division rounds down.
				int progress = result * 100 / max;
				if (progressDialog != null) progressDialog.setProgress(progress);
			}

			@Override
			protected void thenDoUiRelatedWork(String result) {
				submissionSession.setAllTaxa(taxa);
				if (progressDialog != null) progressDialog.dismiss();
				if (onPostExecuteListener != null)
					onPostExecuteListener.onPostExecute();
			}
		});
	}
}

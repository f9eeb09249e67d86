/*
 * Loads the species recorded in one submission, one row per taxon in taxonomic order, and hands
 * them to a listener. The work runs on the calling thread: it builds one SQL query, copies each
 * row into an ObservationTaxon, closes the cursor, then calls the listener. The display name is
 * either the scientific name or the common name for the given locale, with a fallback when no
 * common name exists.
 */
package edu.nornedor.birds.ebirdcore.database;

import android.database.Cursor;

import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fetches all the checked taxa for a given submission.
 */
public class CheckedTaxaDBFetchTask {

    /**
     * Runs the query for the given submission and passes the taxa to the listener.
     *
     * @param onPostExecuteListener listener to receive results.
     */
    public void execute(long submissionID, boolean displaySciName,
                        String locale, OnPostExecuteListener onPostExecuteListener) {
        // The INNER JOIN on Observation keeps only taxa seen in this submission, while the LEFT
        // JOIN on LocalizedTaxon keeps a taxon even when it has no name for the locale. Locale.US
        // keeps the %d submission id in ASCII digits whatever the device locale is.
        String arrayQuery = String.format(Locale.US, "SELECT DISTINCT " +
                "LT.commonName, T.scientificName, O.count, O.comments, O.breedingCode, " +
                "O.extraCounts, O.photoCount, O.videoCount, O.audioCount FROM Taxon T INNER JOIN " +
                "Observation O ON O.speciesCode = T.speciesCode LEFT JOIN LocalizedTaxon LT " +
                "ON LT.speciesCode = T.speciesCode AND LT.locale = '%s' WHERE O.submissionId = %d " +
                "ORDER BY T.taxonOrder", locale, submissionID);

        Cursor cursor = EBirdDatabase.getDatabase().rawQuery(arrayQuery, null);

        List<ObservationTaxon> taxa = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                ObservationTaxon taxon = new ObservationTaxon();
                if (!displaySciName) {
                    // A missing common name comes back as null, and concatenating it with "" turns
                    // it into the string "null". The check below relies on that to replace it with
                    // the scientific name prefixed by "-", for example "-Turdus migratorius".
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
                taxon.count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                taxon.comments = cursor.getString(cursor.getColumnIndexOrThrow("comments"));
                taxon.breedingCode = cursor.getString(cursor.getColumnIndexOrThrow("breedingCode"));
                taxon.extraCounts = cursor.getString(cursor.getColumnIndexOrThrow("extraCounts"));
                taxon.photoCount = cursor.getInt(cursor.getColumnIndexOrThrow("photoCount"));
                taxon.videoCount = cursor.getInt(cursor.getColumnIndexOrThrow("videoCount"));
                taxon.audioCount = cursor.getInt(cursor.getColumnIndexOrThrow("audioCount"));

                taxa.add(taxon);

            } while (cursor.moveToNext());
        }

        // The cursor is closed before the callback, so the listener only ever sees the copied
        // list.
        cursor.close();
        // If no listener is given, the list is built and then dropped; a submission with no
        // observations still yields an empty list.
        if (onPostExecuteListener != null) {
            onPostExecuteListener.onPostExecute(taxa);
        }
    }

    /**
     * Callback interface that receives the fetched taxa.
     */
    public interface OnPostExecuteListener {
        void onPostExecute(List<ObservationTaxon> result);
    }
}

/*
 * Keeps one EBirdDatabase instance over the DBFlow-managed database named NAME, plus static
 * helpers that reach that database through FlowManager. The first getInstance or
 * initializeDatabase call builds the instance, and its constructor then adds indices and triggers
 * to the writable database. A second initializeDatabase call throws. getCreationStatus infers
 * setup state from the Taxon table, and getEBirdPrimaryKeyColumnForClass maps four model classes
 * to their key column names.
 */
package edu.nornedor.birds.ebirdcore;

import android.database.sqlite.SQLiteException;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.Taxon;
import edu.nornedor.birds.ebirdcore.models.Taxonomy;

public class EBirdDatabase {

    public static final String NAME = "EBird";

    public static final int VERSION               = 60;

    /**
     * Null until initializeDatabase runs; nothing in this class sets it back to null.
     */
    private static EBirdDatabase eBirdDatabase = null;

    public enum CreationStatus{
        NOT_CREATED,
        CREATED_NOT_SEEDED,
        CREATED_AND_SEEDED
    }

    public static void resetAutoincrementCounter(String tableName) {
        // Wipe the autoincrement counter of the table so new rows start numbering again.
        DatabaseWrapper db = EBirdDatabase.getDatabase();
        // Any failure is logged and swallowed, so callers get no signal beyond the log.
        try {
            // sqlite_sequence is SQLite's table of AUTOINCREMENT counters, and delete returns the
            // number of rows removed. A result of 0 means the table had no counter row, which is
            // logged at debug level and not treated as an error.
            int result = db.delete("sqlite_sequence",
                    "name = ?", new String[]{tableName});
            if (result == 0)
                Log.d("Table " + tableName + " not present in sqlite_sequence");

        } catch (Exception e) {
            Log.e("Failed to reset autoincrement counter for table " + tableName, e);
        }
    }

    /**
     * Indices are created before triggers, both on the writable handle from getDatabase.
     */
    private EBirdDatabase() {
        DatabaseUtilities.createIndices(getDatabase());
        createTriggers(getDatabase());
    }

    /**
     * Adds created and updated timestamp triggers for each model class. An exception ends the loop
     * early and is only logged, so classes later in the list are left without triggers.
     */
    private void createTriggers(DatabaseWrapper readableSpeciesDatabase) {
        try {
            for(Class modelClass : DatabaseUtilities.getEBirdModelClassList()){
                DatabaseUtilities.createdTimestampTrigger(readableSpeciesDatabase, modelClass);
                DatabaseUtilities.updatedTimestampTrigger(readableSpeciesDatabase, modelClass);
                DatabaseUtilities.updateBirdingLocationLastUsedOnSubmissionInsert(readableSpeciesDatabase);
                DatabaseUtilities.updateBirdingLocationLastUsedOnSubmissionUpdate(readableSpeciesDatabase);
            }
        }
        catch(Exception e){
            android.util.Log.d("ERROR","Failed to create triggers");
        }
    }

    public static void initializeDatabase() {

        // getInstance checks for null before calling this, so only a direct second call to
        // initializeDatabase reaches the throw.
        if (eBirdDatabase != null) {
            throw new IllegalStateException("Database already initialized");
        }
        eBirdDatabase = new EBirdDatabase();
    }

    public static EBirdDatabase getInstance() {
        if (eBirdDatabase == null) {
            initializeDatabase();
            return eBirdDatabase;
        } else {
            return eBirdDatabase;
        }
    }

    /**
     * Reads at most one Taxon row. A row means seeded, no row means the table exists but is empty,
     * and an SQLiteException from the query is reported as NOT_CREATED.
     */
    public CreationStatus getCreationStatus() {
        try {
            Taxon taxon = SQLite.select().from(Taxon.class).querySingle();
            if(taxon == null){
                return CreationStatus.CREATED_NOT_SEEDED;
            }
            else{
                return CreationStatus.CREATED_AND_SEEDED;
            }

        } catch (SQLiteException e) {
            Log.d("getCreationStatus:", e);
            return CreationStatus.NOT_CREATED;
        }

    }

    /**
     * Returns the Id column for the passed in EBird Model Class. The IDs are different for each class
     *
     * @param clazz The class for which we want the id column
     * @return The ID column for the class passed in. Null if the class is not one of these models
     */
    public static String getEBirdPrimaryKeyColumnForClass(Class clazz) {
        // Compares with equals on the exact class, so a subclass of these models gets null, and a
        // null clazz throws NullPointerException.
        if (clazz.equals(BirdingLocation.class)) {
            return "locationID";
        } else if (clazz.equals(Checklist.class)) {
            return "checklistID";
        } else if (clazz.equals(Taxonomy.class)) {
            return "version";
        } else if (clazz.equals(Taxon.class)) {
            return "speciesCode";
        }
        return null;
    }

    public static DatabaseWrapper getDatabase(){
        // Looks up the database by NAME on every call and returns its writable handle.
        return FlowManager.getDatabase(NAME).getWritableDatabase();
    }

    public static DatabaseDefinition getDbDefinition(){
        return FlowManager.getDatabase(NAME);
    }


}

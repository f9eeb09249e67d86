/*
 * Raw-SQL and reflection helpers around the app's SQLite database, reached through DBFlow's
 * DatabaseWrapper and EBirdDatabase. Setup methods take the wrapper explicitly and install
 * triggers and indices with IF NOT EXISTS, so repeating them changes nothing. The query methods
 * read ObservationTaxon rows through one cursor loop, and the reflection helpers map table names
 * and $Table classes back to model classes and column lists. correctArchiveFlag reconciles
 * personal BirdingLocation rows against a given list, using setArchive for the flag. The
 * common-name helpers make two pairs of language codes interchangeable.
 */
package edu.nornedor.birds.ebirdcore;

import android.database.Cursor;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation$Table;
import edu.nornedor.birds.ebirdcore.models.CommonNames;
import edu.nornedor.birds.ebirdcore.models.CommonNames$Table;
import edu.nornedor.birds.ebirdcore.models.EBirdModel;
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Database helper methods: triggers, indices and queries.
 */
public class DatabaseUtilities {

    /**
     * SQLite expression for the current Unix time in milliseconds. strftime('%s') yields whole
     * seconds, so every value is a multiple of 1000; for example, 5 s becomes 5000.
     */
    private static String currentSQLTimeInMSecs = "CAST(strftime('%s','now') AS INTEGER) * 1000";

    // Doubles single quotes so a value can sit inside a quoted SQL literal.
    private static String escapeSql(String value) {
        // Null passes through as null. For example, a'b becomes a''b, so the quote no longer ends
        // the literal.
        return value == null ? null : value.replace("'", "''");
    }

    public static void updatedTimestampTrigger(DatabaseWrapper db, Class clazz) {
        // The trigger and table names both come from the class's simple name, so the class must
        // match a table with _ID and updatedAt columns. After each row update, every row whose _ID
        // equals old._ID gets updatedAt set to now.
        String sql = "CREATE TRIGGER IF NOT EXISTS "+clazz.getSimpleName()+"UpdateTimestampTrigger AFTER UPDATE On "+clazz.getSimpleName()+" FOR EACH ROW BEGIN UPDATE "+clazz.getSimpleName()+" SET updatedAt = "+currentSQLTimeInMSecs +" WHERE old._ID = _ID; END; ";
        db.execSQL(sql+"");
    }

    public static void createdTimestampTrigger(DatabaseWrapper db, Class clazz) {
        // Only rows whose createdAt is NULL are stamped, so a value supplied at insert is kept.
        // The WHERE is not limited to the new row, so any other row still lacking createdAt is
        // stamped too.
        String sql = "CREATE TRIGGER IF NOT EXISTS "+clazz.getSimpleName()+"InsertTimestampTrigger AFTER INSERT ON "+clazz.getSimpleName()+" FOR EACH ROW BEGIN  UPDATE "+clazz.getSimpleName()+" SET createdAt = "+currentSQLTimeInMSecs+", updatedAt = "+currentSQLTimeInMSecs+" WHERE createdAt IS NULL; END; ";
        db.execSQL(sql+"");
    }

    public static void updateBirdingLocationLastUsedOnSubmissionInsert(DatabaseWrapper db) {
        // After each Submission insert, raises the linked location's lastUsed to the submission's
        // startTime. MAX keeps the later value, and COALESCE turns a missing lastUsed into 0 so
        // that MAX is not NULL. For example, lastUsed NULL with startTime 5000 gives 5000, while
        // lastUsed 9000 stays 9000.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS UpdateBirdingLocationLastUsedOnSubmissionInsert AFTER INSERT ON Submission BEGIN " +
                "UPDATE BirdingLocation SET lastUsed = MAX(NEW.startTime,CAST(COALESCE(lastUsed,0) AS int)) WHERE _ID = NEW._locationID; END;");
    }

    public static void updateBirdingLocationLastUsedOnSubmissionUpdate(DatabaseWrapper db) {
        // Same rule on update, so editing a submission can move the location's lastUsed forward
        // but never back.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS UpdateBirdingLocationLastUsedOnSubmissionUpdate AFTER UPDATE ON Submission BEGIN " +
                "UPDATE BirdingLocation SET lastUsed = MAX(NEW.startTime,CAST(COALESCE(lastUsed,0) AS int)) WHERE _ID = NEW._locationID; END;");
    }

    /**
     * Looks up a class in the models package for each table name. Tables with no such class are
     * skipped through the caught ClassNotFoundException. Classes not extending EBirdModel and
     * names starting with Frequency are also skipped.
     */
    public static List<Class<? extends EBirdModel>> getEBirdModelClassList() {
        List<Class<? extends EBirdModel>> eBirdModelList = new ArrayList<>();
        List<String> tableName = getDatabaseTableNameList();
        for (String s: tableName) {
            Class clazz;
            try {
                clazz = Class.forName("edu.nornedor.birds.ebirdcore.models." + s);
                Class superClazz = EBirdModel.class;
                if (superClazz.isAssignableFrom(clazz) && !s.startsWith("Frequency"))
                    eBirdModelList.add(clazz);
            } catch (ClassNotFoundException e) {

            }
        }
        return eBirdModelList;
    }

    public static List<String> getDatabaseTableNameList() {
        List<String> list = new ArrayList<>();
        // Excludes Android's locale metadata table and SQLite's autoincrement bookkeeping table,
        // leaving only app tables.
        Cursor cursor = EBirdDatabase.getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name <> 'android_metadata' AND name <> 'sqlite_sequence';", new String[]{});
        int index = cursor.getColumnIndex("name");
        while (cursor.moveToNext())
            list.add(cursor.getString(index));
        cursor.close();
        return list;
    }

    public static Date currentTimestamp() {
        // Reads the time from the database clock using the same expression the triggers write, not
        // from the device's Java clock.
        Cursor c = EBirdDatabase.getDatabase().rawQuery("SELECT CAST(strftime('%s','now') AS INTEGER) * 1000 AS databaseTimestamp", new String[]{});
        if (c.moveToFirst() && !c.isAfterLast()) {
            Date date = new Date(c.getLong(0));
            c.close();
            return date;
        }
        throw new IllegalStateException("Successful DB timestamp required");
    }

    public static void createIndices(DatabaseWrapper db) {
        // Each statement uses IF NOT EXISTS, so running this again is harmless. The Taxon index is
        // UNIQUE, so creating it fails if Taxon already holds duplicate species codes.
        String[] strings = new String[]{
                "CREATE INDEX IF NOT EXISTS ChecklistChecklistIDIndex ON Checklist (checklistID);",
                "CREATE INDEX IF NOT EXISTS ChecklistTaxonChecklistIDIndex ON ChecklistTaxon (checklistID);",
                "CREATE INDEX IF NOT EXISTS ChecklistTaxonLimitChecklistTaxonIDIndex ON ChecklistTaxonLimit (_checklistTaxonID);",
                "CREATE INDEX IF NOT EXISTS ChecklistTaxonSpeciesCodeIndex ON ChecklistTaxon (speciesCode);",
                "CREATE INDEX IF NOT EXISTS FrequencyListSpeciesCodeIndex ON FrequencyList (speciesCode);",
                "CREATE INDEX IF NOT EXISTS LocalizedTaxonSpeciesCodeIndex ON LocalizedTaxon (speciesCode);",
                "CREATE INDEX IF NOT EXISTS ObservationSubmissionID ON Observation (submissionId);",
                "CREATE INDEX IF NOT EXISTS TaxonCodeSpeciesCodeIndex ON TaxonCode (speciesCode);",
                "CREATE UNIQUE INDEX IF NOT EXISTS TaxonSpeciesCodeIndex ON Taxon (speciesCode);"};
        for (String string : strings)
            db.execSQL(string);
    }

    public static void dropTrigger(DatabaseWrapper db, String triggerName) {
        // IF EXISTS makes dropping an absent trigger a no-op. The name is concatenated unquoted,
        // so it must be a plain identifier.
        db.execSQL("DROP TRIGGER IF EXISTS " + triggerName + ";");
    }

    /**
     *
     * @param eBirdModelClass the EBirdModel subclass.
     * @param addXDB whether to include the _ID, createdAt, updatedAt and archived columns.
     *
     * @return a <code>List<String></code> of the columns of eBirdModelClass.
     **/
    public static List<String> columnsForModelClass(Class eBirdModelClass, boolean addXDB) {
        // Reads the public Property fields of the generated $Table class. getTableClass returns
        // null when there is none, and getFields() then throws a NullPointerException.
        Field[] fields = getTableClass(eBirdModelClass).getFields();
        ArrayList<String> columns = new ArrayList<>();
        for (Field field : fields) {
        if (field.getType() == Property.class) {
            String fieldName = field.getName();
            switch (fieldName){
                // A field named TABLE_NAME is never returned as a column.
                case "TABLE_NAME":
                    break;
                case "_ID":
                case "createdAt":
                case "updatedAt":
                case "archived":
                    // These four bookkeeping columns are added only when addXDB is true. Every
                    // other Property field is listed in the order getFields returns them.
                    if (addXDB) {
                        columns.add(field.getName());
                    }
                    break;
                default:
                    columns.add(field.getName());
                    break;
            }
        }
    }
                    return columns;
    }

    /**
     * Retrieves the Table inner class of an EBirdModel
     *
     * @param eBirdModelClass the EBirdModel subclass.
     *
     * @return a <code>Class</code> instance representing the Class Table (ex: BirdingLocation$Table.class), or null if none exists
     */
    public static Class getTableClass(Class eBirdModelClass) {
        // Nested classes use $ in their binary name, so models.BirdingLocation yields
        // models.BirdingLocation$Table.
        String className = eBirdModelClass.getName() + "$Table";
        try {
            Class tableClass = Class.forName(className);
            return tableClass;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static List<ObservationTaxon> getSubmissionSpeciesWithAttributes(String lang, long submissionId) {
        // Locale.US keeps the %d submissionId in ASCII digits whatever the device locale is.
        // speciesCode is taken from LT, so it is null for taxa with no localized row in lang.
        // DISTINCT folds observations with the same species and count into one row.
        String query = String.format(Locale.US, "SELECT DISTINCT LT.speciesCode, T.category, T.reportAs, O.count FROM Taxon T " +
                "INNER JOIN Observation O ON O.speciesCode = T.speciesCode " +
                "LEFT JOIN LocalizedTaxon LT ON LT.speciesCode = T.speciesCode AND LT.locale = '%s' " +
                "WHERE O.submissionId = %d " +
                "ORDER BY T.taxonOrder", escapeSql(lang), submissionId);

        return commonCursorManagement(query);
    }

    /**
     * Runs any query whose result has speciesCode, category, reportAs and count columns.
     * getColumnIndexOrThrow throws IllegalArgumentException if one is missing. An empty result
     * gives an empty list.
     */
    public static List<ObservationTaxon> commonCursorManagement(String query) {

        DatabaseWrapper db = EBirdDatabase.getDatabase();
        Cursor c = db.rawQuery(query, null);
        List<ObservationTaxon> obsWithAttr = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                ObservationTaxon item = new ObservationTaxon();
                item.speciesCode = c.getString(c.getColumnIndexOrThrow("speciesCode"));
                item.category = c.getString(c.getColumnIndexOrThrow("category"));
                item.reportAs = c.getString(c.getColumnIndexOrThrow("reportAs"));
                item.count = c.getInt(c.getColumnIndexOrThrow("count"));
                obsWithAttr.add(item);
            } while (c.moveToNext());
        }
        c.close();
        return obsWithAttr;
    }

    public static List<ObservationTaxon> getSubmissionSpeciesWithAttributes(String lang, String uploadId) {
        // Finds the submission by uploadId, not by row id, by joining Submission. Both values are
        // escaped before being placed inside quotes.
        String query = String.format("SELECT DISTINCT LT.speciesCode, T.category, T.reportAs, O.count FROM Taxon T, Submission S " +
                "INNER JOIN Observation O ON O.speciesCode = T.speciesCode " +
                "LEFT JOIN LocalizedTaxon LT ON LT.speciesCode = T.speciesCode AND LT.locale = '%s' " +
                "WHERE O.submissionId = s._ID AND S.uploadId = '%s' " +
                "ORDER BY T.taxonOrder", escapeSql(lang), escapeSql(uploadId));
        return commonCursorManagement(query);
    }

    public static List<ObservationTaxon> getSubmissionSpeciesWithAttributes(String query,
                                                                            DatabaseWrapper db,
                                                                            String lang,
                                                                            String uploadId) {
        // The caller's query must hold two %s placeholders, filled with lang and then uploadId.
        // The row mapping matches commonCursorManagement but runs on the given database.
        Cursor c = db.rawQuery(String.format(query, lang, uploadId), null);
        List<ObservationTaxon> obsWithAttr = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                ObservationTaxon item = new ObservationTaxon();
                item.speciesCode = c.getString(c.getColumnIndexOrThrow("speciesCode"));
                item.category = c.getString(c.getColumnIndexOrThrow("category"));
                item.reportAs = c.getString(c.getColumnIndexOrThrow("reportAs"));
                item.count = c.getInt(c.getColumnIndexOrThrow("count"));
                obsWithAttr.add(item);
            } while (c.moveToNext());
        }
        c.close();
        return obsWithAttr;
    }
    /**
     Loads all common names, mapping the language codes "he" to "iw" and "id" to "in".
     */

    public static List<CommonNames>  correctedCommonNamesCollection(){
        List<CommonNames> commonNamesList = SQLite.select().from(CommonNames.class).queryList();
        for (CommonNames result : commonNamesList) {
            // Maps the codes to the legacy forms Java's Locale uses for Hebrew and Indonesian.
            // Only the loaded objects change; nothing is saved back. code must be non-null.
            if (result.code.equals("he")) {
                result.code = "iw";
            } else if (result.code.equals("id")) {
                result.code = "in";
            }
        }
        return commonNamesList;
    }
    public static CommonNames correctedCommonNamesObject(String code) {

        // Either spelling of a pair finds a row stored under either one; for example, in finds a
        // row stored as id. querySingle gives one row or null. code must be non-null.
        return (code.equals("he") || code.equals("iw")) ? SQLite.select().from(CommonNames.class).where(CommonNames$Table.code.eq("he")).or(CommonNames$Table.code.eq("iw")).querySingle()
                : (code.equals("id") || code.equals("in")) ? SQLite.select().from(CommonNames.class).where(CommonNames$Table.code.eq("id")).or(CommonNames$Table.code.eq("in")).querySingle()
                : SQLite.select().from(CommonNames.class).where(CommonNames$Table.code.eq(code)).querySingle();
    }

    /*
     * Updates the archived flag of the personal locations against the given locations,
     * and deletes or archives personal locations whose name is already taken.
     * */

    public static void correctArchiveFlag(List<BirdingLocation> locations) {
        DatabaseWrapper db = EBirdDatabase.getDatabase();
        List<String> ids = new ArrayList<>();
        for (BirdingLocation loc : locations) {
            ids.add(loc.locationID);
        }

        // Only non-hotspot locations are examined. The first location seen with a name is kept,
        // and later ones with the same name go to foundDuples; names A, B, A put the third one
        // there.
        List<BirdingLocation> personalLocs = SQLite.select().from(BirdingLocation.class).where(BirdingLocation$Table.hotspot.eq(false)).queryList();
        List<String> names = new ArrayList<>();
        List<BirdingLocation> foundDuples = new ArrayList<>();
        for (BirdingLocation loc : personalLocs) {
            String name = loc.name;
            if (names.contains(name)) {
                foundDuples.add(loc);
            } else {
                names.add(name);
            }
            String locId = loc.locationID;
            if (locId != null) {
                // A location in the given list is unarchived. Otherwise it stays active only while
                // it has a submission with no uploadId, and is archived if it has none.
                if (ids.contains(locId)) {
                    setArchive(db, 0, locId);
                } else {
                    List<Submission> sub = SQLite.select()
                            .from(Submission.class)
                            .where(Submission$Table.uploadId.isNull())
                            .and(Submission$Table._locationID.eq(loc._ID))
                            .queryList();
                    if (sub.isEmpty()) {
                        setArchive(db, 1, locId);
                    } else {
                        setArchive(db, 0, locId);
                    }
                }
            } else {
                // Locations without a locationID are unarchived through the model's own save.
                loc.archived = false;
                loc.save();
            }
        }
        if (foundDuples.size() > 0) {
            for (BirdingLocation dupl : foundDuples) {
                List<Submission> sub = SQLite.select()
                        .from(Submission.class)
                        .where(Submission$Table._locationID.eq(dupl._ID))
                        .queryList();
                if (sub.isEmpty()) { // delete the duplicate if it has no submissions
                    dupl.delete();
                } else {
                    // On an emulator, duplicates that have submissions are left unchanged.
                    if (!Utilities.isEmulator()) {
                        dupl.archived = true;
                        dupl.save();
                    }
                }
            }
        }

    }

    public static void setArchive(DatabaseWrapper db, int archiveFlag, String locId) {
        // SQLite matches table and column names case-insensitively, so the upper-case names reach
        // BirdingLocation's columns. The id is escaped and quoted.
        db.execSQL("UPDATE BIRDINGLOCATION SET ARCHIVED = " + archiveFlag + " WHERE LOCATIONID = '" + escapeSql(locId) + "'");
    }

    public static void setLocIdToNull(DatabaseWrapper db, String locId) {
        // Clears locationID on every row holding this id.
        db.execSQL("UPDATE BIRDINGLOCATION SET LOCATIONID = NULL WHERE LOCATIONID = '" + escapeSql(locId) + "'");
    }

    public static void setLocIdToMinus1(DatabaseWrapper db, String locId) {
        // Replaces the id with the text '-1' on every matching row.
        db.execSQL("UPDATE BIRDINGLOCATION SET LOCATIONID = '-1' WHERE LOCATIONID = '" + escapeSql(locId) + "'");
    }
}

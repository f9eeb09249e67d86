package edu.nornedor.birds.ebirdcore.migrations;

import android.database.Cursor;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Migration that adds updateAvailable, numCentroids and numZipEntries fields to Pack
 */
public class M32AddFieldsToPackObject extends BaseMigration{

    @Override
    public void migrate(DatabaseWrapper database) {
        if (!isFieldExist(database, "Pack", "updateAvailable")) {
            Log.d("Updating Pack in DB with updateAvailable, numCentroids, numZipEntries");
            // Each statement adds one column, because SQLite accepts only one ADD COLUMN per ALTER
            // TABLE.
            database.execSQL("ALTER TABLE Pack ADD COLUMN updateAvailable INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE Pack ADD COLUMN numCentroids INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE Pack ADD COLUMN numZipEntries INTEGER DEFAULT 0");
        } else {
            Log.d("updateAvailable already in Pack");
        }
    }

    public boolean isFieldExist(DatabaseWrapper db, String tableName, String fieldName) {
        boolean isExist = false;
        // table_info returns one row per column, and no rows for a table that does not exist, so
        // the check then returns false.
        Cursor res = db.rawQuery("PRAGMA table_info(" + tableName + ")",null);
        List<String> columnNames = new ArrayList<>();

        while (res.moveToNext()) {
            String name = res.getString(1);
            columnNames.add(name);
        }

        isExist = columnNames.contains(fieldName);
        res.close();
        return isExist;
    }
}

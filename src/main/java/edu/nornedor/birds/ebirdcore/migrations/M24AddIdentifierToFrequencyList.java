/*
 * Adds a TEXT identifier column to FrequencyList only when the table lacks it; a table that
 * already has one is left unchanged, and only a log line is written. Existing rows get null in the
 * new column, since no default is given.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import android.database.Cursor;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;

import java.util.ArrayList;

public class M24AddIdentifierToFrequencyList extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {
        //Checks if identifier is in FrequencyList, if not, adds it to the table

        boolean isFieldExist = isFieldExist(database, "FrequencyList", "identifier");

        if(!isFieldExist) {
            Log.d("Updating FrequencyList in DB with identifier");
            database.execSQL("ALTER TABLE FrequencyList ADD COLUMN identifier TEXT");
        } else {
            Log.d("Identifier already in FrequencyList");
        }

    }

    public boolean isFieldExist(DatabaseWrapper database, String tableName, String fieldName) {
        boolean isExist = false;

        Cursor res = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        ArrayList<String> columnNames = new ArrayList<String>();
        while (res.moveToNext()) {
            String name = res.getString(1);
            columnNames.add(name);
        }
        if(columnNames.contains(fieldName)) {
            isExist = true;
        }
        res.close();
        return isExist;
    }

}

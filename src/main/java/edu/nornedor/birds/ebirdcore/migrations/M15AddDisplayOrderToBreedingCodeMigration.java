/*
 * Adds an INTEGER displayOrder column to BreedingCode only when the table lacks it. A database
 * that already has the column is left as is, and only a log line is written.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import android.database.Cursor;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;

import java.util.ArrayList;

public class M15AddDisplayOrderToBreedingCodeMigration extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {
        //Checks if displayOrder is in BreedingCode, if not, adds it to the table

        boolean isFieldExist = isFieldExist(database, "BreedingCode", "displayOrder");

        if(!isFieldExist) {
            Log.d("Updating BreedingCode in DB with displayOrder");
            database.execSQL("ALTER TABLE BreedingCode ADD COLUMN displayOrder INTEGER");
        } else {
            Log.d("DisplayOrder already in BreedingCode");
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

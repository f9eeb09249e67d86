package edu.nornedor.birds.ebirdcore.migrations;

import android.database.Cursor;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;

import java.util.ArrayList;

public class M22AddValidToLocationTrack extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {
        //Checks if valid is in LocationTrack, if not, adds it to the table

        boolean isFieldExist = isFieldExist(database, "LocationTrack", "valid");

        if(!isFieldExist) {
            Log.d("Updating LocationTrack in DB with valid for status and editing");
            // With DEFAULT 1, SQLite gives existing rows the value 1 once the column is added.
            database.execSQL("ALTER TABLE LocationTrack ADD COLUMN valid INTEGER DEFAULT 1");
        } else {
            // If the column was already there, rows may still hold null; the update below covers
            // them.
            Log.d("Valid already in LocationTrack");
        }

        //update the column
        database.execSQL("UPDATE LocationTrack SET valid = 1 WHERE valid IS NULL");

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

package edu.nornedor.birds.ebirdcore.migrations;

import android.database.Cursor;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Migration that adds soundId field to Submission
 */
public class M39AddSoundIdBooleanToSubmission extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {
        if (!isFieldExist(database, "Submission", "soundId")) {
            Log.d("Updating Submission in DB with soundId");
            // No default is set, so earlier submissions read soundId as null rather than 0.
            database.execSQL("ALTER TABLE Submission ADD COLUMN soundId INTEGER");
        } else {
            Log.d("soundId already in Submission");
        }
    }

 public boolean isFieldExist(DatabaseWrapper db, String tableName, String fieldName) {
     boolean isExist = false;
     Cursor res = db.rawQuery("PRAGMA table_info(" + tableName + ")",null);
     List<String> columnNames = new ArrayList<>();

     while (res.moveToNext()) {
         String name = res.getString(1);
         columnNames.add(name);
     }

     // An empty cursor, as for a missing table, leaves the list empty, so the result is false.
     isExist = columnNames.contains(fieldName);
     res.close();
     return isExist;
 }
}

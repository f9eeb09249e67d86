package edu.nornedor.birds.ebirdcore.migrations;

import android.database.Cursor;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;

import java.util.ArrayList;
import java.util.TimeZone;

public class M20AddTimezoneToSubmission extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {
        boolean isFieldExist = isFieldExist(database, "Submission", "timeZone");

        if(!isFieldExist) {
            database.execSQL("ALTER TABLE Submission ADD COLUMN timeZone TEXT");
        }

        TimeZone tz = TimeZone.getDefault();

        Log.d(tz.getID());

        // The ID is written as a quoted literal, for example America/Chicago, taken from
        // TimeZone.getDefault at the moment the migration runs.
        database.execSQL("UPDATE submission SET timeZone = \'" + tz.getID() + "\' WHERE timeZone IS NULL");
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

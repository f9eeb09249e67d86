package edu.nornedor.birds.ebirdcore.migrations;

import android.database.Cursor;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;

import java.util.ArrayList;
import java.util.List;

public class M35AddOriginalGPSToSubmission extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {
        // Only originalLat is checked; when it exists, originalLng and recommended on Submission
        // are taken to exist as well.
        if (!isFieldExist(database, "Submission", "originalLat")) {
            Log.d("Updating Submission in DB with originalLat, originalLng & recommended");
            // These columns have no defaults, so rows saved before this migration hold null in
            // them.
            database.execSQL("ALTER TABLE Submission ADD COLUMN originalLat REAL");
            database.execSQL("ALTER TABLE Submission ADD COLUMN originalLng REAL");
            database.execSQL("ALTER TABLE Submission ADD COLUMN recommended INTEGER");
        } else {
            Log.d("originalLat already in Submission");
        }

        if (!isFieldExist(database, "BirdingLocation", "recommended")) {
            Log.d("Updating BirdingLocation in DB with recommended");
            database.execSQL("ALTER TABLE BirdingLocation ADD COLUMN recommended INTEGER");
        } else {
            Log.d("recommended already in BirdingLocation");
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

        isExist = columnNames.contains(fieldName);
        res.close();
        return isExist;
    }
}

package edu.nornedor.birds.ebirdcore.migrations;

import android.database.Cursor;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;

import java.util.ArrayList;
import java.util.List;

public class M33AddCoreDataToCentroid extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {
        if (!isFieldExist(database, "Centroid", "coreData")) {
            Log.d("Updating Centroid in DB with coreData");
            // No default is given, so existing Centroid rows hold null in coreData.
            database.execSQL("ALTER TABLE Centroid ADD COLUMN coreData TEXT");
        } else {
            Log.d("coreData already in Centroid");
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
        // The cursor is closed only after all of its rows have been read into the list.
        res.close();
        return isExist;
    }
}

package edu.nornedor.birds.ebirdcore.migrations;

import android.database.Cursor;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Migration that adds freqCacheKey field to FrequencyList, FrequencyListLocation,
 * and FrequencyListStats.
 */
public class M28AddFreqCacheKeyToFrequencyObjects extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {
        if (!isFieldExist(database, "FrequencyList", "freqCacheKey")) {
            Log.d("Updating FreqencyList in DB with freqCacheKey");
            // DEFAULT 0 fills the new column in every existing row, so older rows read as key 0
            // rather than null.
            database.execSQL("ALTER TABLE FrequencyList ADD COLUMN freqCacheKey INTEGER DEFAULT 0");
        } else {
            Log.d("freqCacheKey already in FrequencyList");
        }

        if (!isFieldExist(database, "FrequencyListStats", "freqCacheKey")) {
            Log.d("Updating FrequencyListStats in DB with freqCacheKey");
            database.execSQL("ALTER TABLE FrequencyListStats ADD COLUMN freqCacheKey INTEGER DEFAULT 0");
        } else {
            Log.d("freqCacheKey already in FreqencyListStats");
        }

        if (!isFieldExist(database, "FrequencyListLocation", "freqCacheKey")) {
            Log.d("Updating FrequencyListLocation in DB with freqCacheKey");
            database.execSQL("ALTER TABLE FrequencyListLocation ADD COLUMN freqCacheKey INTEGER DEFAULT 0");
        } else {
            Log.d("freqCacheKey already in FrequencyListLocation");
        }
    }

    public boolean isFieldExist(DatabaseWrapper db, String tableName, String fieldName) {
        boolean isExist;
        Cursor res = db.rawQuery("PRAGMA table_info(" + tableName + ")",null);
        List<String> columnNames = new ArrayList<>();

        while (res.moveToNext()) {
            // Index 1 of a table_info row holds the column name; index 0 holds its position in the
            // table.
            String name = res.getString(1);
            columnNames.add(name);
        }

        // List.contains uses equals, so the match is case-sensitive against the names SQLite
        // reports.
        isExist = columnNames.contains(fieldName);
        res.close();
        return isExist;
    }
}

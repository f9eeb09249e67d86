/*
 * Adds an integer freqCacheKey column to the BirdingLocation table through AlterTableMigration. No
 * default is given, so SQLite leaves the column null in existing rows.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.ebirdcore.models.BirdingLocation;

public class M30AddFreqCacheKeyToBirdingLocation extends AlterTableMigration<BirdingLocation> {

    public M30AddFreqCacheKeyToBirdingLocation() {
        super(BirdingLocation.class);
    }

    @Override
    public void onPreMigrate() {
        addColumn(SQLiteType.INTEGER, "freqCacheKey");
    }
}

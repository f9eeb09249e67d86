/*
 * Registers six TEXT columns on the BirdingLocation table in onPreMigrate, and AlterTableMigration
 * applies them. They are a code and a name for the country and for two subnational levels. Rows
 * saved earlier hold null in each new column.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.ebirdcore.models.BirdingLocation;

/**
 * Migration that adds country and subnational code and name fields to BirdingLocation
 */
public class M40AddExtraFieldsToLocation extends AlterTableMigration<BirdingLocation> {

    public M40AddExtraFieldsToLocation() {
        super(BirdingLocation.class);
    }

    @Override
    public void onPreMigrate() {
         addColumn(SQLiteType.TEXT, "countryCode");
         addColumn(SQLiteType.TEXT, "countryName");
         addColumn(SQLiteType.TEXT, "subnational1Code");
         addColumn(SQLiteType.TEXT, "subnational1Name");
         addColumn(SQLiteType.TEXT, "subnational2Code");
         addColumn(SQLiteType.TEXT, "subnational2Name");
    }
}

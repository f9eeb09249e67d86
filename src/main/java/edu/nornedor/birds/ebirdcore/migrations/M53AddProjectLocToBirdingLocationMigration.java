/*
 * Adds an integer projectLoc column to the BirdingLocation table through AlterTableMigration.
 * onPreMigrate logs and registers the column, and with no default, existing locations hold null in
 * it.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;

public class M53AddProjectLocToBirdingLocationMigration extends AlterTableMigration<BirdingLocation> {

    public M53AddProjectLocToBirdingLocationMigration() {
        super(BirdingLocation.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d("Adding new field projectLoc into BirdingLocation");
        addColumn(SQLiteType.INTEGER, "projectLoc");
    }
}

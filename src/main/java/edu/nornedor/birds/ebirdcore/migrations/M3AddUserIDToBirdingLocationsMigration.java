/*
 * Adds an integer _userID column to the BirdingLocation table through AlterTableMigration.
 * onPreMigrate registers the column, and DBFlow applies it when the migration runs.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;

public class M3AddUserIDToBirdingLocationsMigration extends AlterTableMigration<BirdingLocation> {

    public M3AddUserIDToBirdingLocationsMigration() {
        super(BirdingLocation.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d();
        addColumn(SQLiteType.INTEGER, "_userID");
    }
}

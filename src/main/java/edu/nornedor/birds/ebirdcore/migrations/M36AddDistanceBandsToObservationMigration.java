/*
 * Adds a TEXT column extraCounts to the Observation table. onPreMigrate logs the step and
 * registers the column, and AlterTableMigration issues the ALTER TABLE during migration.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Observation;

public class M36AddDistanceBandsToObservationMigration extends AlterTableMigration<Observation> {

    public M36AddDistanceBandsToObservationMigration() {
        super(Observation.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d("Adding extraCounts");
        addColumn(SQLiteType.TEXT, "extraCounts");
    }
}

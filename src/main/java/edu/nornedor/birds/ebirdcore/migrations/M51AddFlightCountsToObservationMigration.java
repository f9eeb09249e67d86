/*
 * Adds a TEXT column flightCounts to the Observation table. onPreMigrate logs the step and
 * registers the column for AlterTableMigration, and existing observations hold null in it.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Observation;

public class M51AddFlightCountsToObservationMigration extends AlterTableMigration<Observation> {

    public M51AddFlightCountsToObservationMigration() {
        super(Observation.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d("Adding new field into Observation");
        addColumn(SQLiteType.TEXT, "flightCounts");
    }
}

/*
 * Adds three integer columns, photoCount, videoCount and audioCount, to the Observation table.
 * onPreMigrate logs the step and registers them for AlterTableMigration, and rows saved earlier
 * hold null in each.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Observation;

public class M41AddMediaCountsToObservationMigration extends AlterTableMigration<Observation> {

    public M41AddMediaCountsToObservationMigration() {
        super(Observation.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d("Adding media counts");
        addColumn(SQLiteType.INTEGER, "photoCount");
        addColumn(SQLiteType.INTEGER, "videoCount");
        addColumn(SQLiteType.INTEGER, "audioCount");
    }
}

/*
 * Adds two columns to the LocationTrack table: a REAL elevation and a TEXT trackJson. Both are
 * registered in onPreMigrate for AlterTableMigration to apply, and existing track rows hold null
 * in each.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;

public class M46AddElevationToLocationTrackMigration extends AlterTableMigration<LocationTrack> {

    public M46AddElevationToLocationTrackMigration() {
        super(LocationTrack.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d("Adding new fields into LocationTrack");
        addColumn(SQLiteType.REAL, "elevation");
        addColumn(SQLiteType.TEXT, "trackJson");
    }
}

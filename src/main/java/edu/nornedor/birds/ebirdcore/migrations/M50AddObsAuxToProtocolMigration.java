/*
 * Adds two TEXT columns, obsAuxTypesToString and obsAuxFieldsToString, to the Protocol table.
 * onPreMigrate registers them, and AlterTableMigration issues one ALTER TABLE per column; older
 * rows hold null.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Protocol;

public class M50AddObsAuxToProtocolMigration extends AlterTableMigration<Protocol> {

    public M50AddObsAuxToProtocolMigration() {
        super(Protocol.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d("Adding new obsAux fields into Protocol");
        addColumn(SQLiteType.TEXT, "obsAuxTypesToString");
        addColumn(SQLiteType.TEXT, "obsAuxFieldsToString");
    }
}

/*
 * Adds two TEXT columns, subAuxFieldsToString and requiredSubAuxFieldsToString, to the Protocol
 * table. onPreMigrate registers them, and AlterTableMigration issues one ALTER TABLE for each
 * registered column.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Protocol;

public class M37AddSubAuxToProtocol extends AlterTableMigration<Protocol> {

    public M37AddSubAuxToProtocol() {
        super(Protocol.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d("Adding subAuxFieldsToString & requiredSubAuxFieldsToString to Protocol");
        addColumn(SQLiteType.TEXT, "subAuxFieldsToString");
        addColumn(SQLiteType.TEXT, "requiredSubAuxFieldsToString");
    }
}

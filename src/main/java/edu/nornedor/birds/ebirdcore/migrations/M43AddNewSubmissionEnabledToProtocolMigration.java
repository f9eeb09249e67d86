/*
 * Adds an integer newSubmissionEnabled column to the Protocol table. onPreMigrate registers it for
 * AlterTableMigration, and with no default, existing protocol rows hold null.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Protocol;

public class M43AddNewSubmissionEnabledToProtocolMigration extends AlterTableMigration<Protocol> {

    public M43AddNewSubmissionEnabledToProtocolMigration() {
        super(Protocol.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d("Adding new field into Protocol");
        addColumn(SQLiteType.INTEGER, "newSubmissionEnabled");
    }
}

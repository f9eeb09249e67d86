/*
 * Adds a TEXT column userDisplayName to the Submission table. onPreMigrate logs the step and
 * registers the column, and AlterTableMigration applies it; older rows hold null.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Submission;

public class M45AddUserDisplayNameToSubmissionMigration extends AlterTableMigration<Submission> {

    public M45AddUserDisplayNameToSubmissionMigration() {
        super(Submission.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d("Adding new field into Submission");
        addColumn(SQLiteType.TEXT, "userDisplayName");
    }
}

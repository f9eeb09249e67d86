/*
 * Adds an integer _userID column to the Submission table. onPreMigrate registers the column, and
 * AlterTableMigration applies it when the migration runs.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Submission;

public class M3AddUserIDToSubmissionsMigration extends AlterTableMigration<Submission> {

    public M3AddUserIDToSubmissionsMigration() {
        super(Submission.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d();
        addColumn(SQLiteType.INTEGER, "_userID");
    }
}

/*
 * Adds a TEXT column projectsList to the Submission table. onPreMigrate registers it for
 * AlterTableMigration, and submissions saved earlier hold null in it.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Submission;

public class M47AddProjectsListToSubmissionMigration extends AlterTableMigration<Submission> {

    public M47AddProjectsListToSubmissionMigration() {
        super(Submission.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d("Adding new field into Submission");
        addColumn(SQLiteType.TEXT, "projectsList");
    }
}

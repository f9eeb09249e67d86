/*
 * Migration to version 6: adds the offline flag to Submission.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Submission;

/**
 * Adds INTEGER offline to Submission; existing rows hold null until
 * M7SetOfflineColumnOnSubmissionsMigration sets them.
 */
public class M6AddOfflineColumnToSubmissionsMigration extends AlterTableMigration<Submission> {

    public M6AddOfflineColumnToSubmissionsMigration() {
        super(Submission.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d("Adding offline to Submission");
        addColumn(SQLiteType.INTEGER, "offline");
    }
}

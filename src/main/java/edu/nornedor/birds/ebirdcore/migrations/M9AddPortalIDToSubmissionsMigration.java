/*
 * Migration to version 9: adds the portal id to Submission.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Submission;

/**
 * Adds TEXT portalID to Submission; existing rows hold null until
 * M10SetPortalIDOfSubmissionsMigration sets them to EBIRD.
 */
public class M9AddPortalIDToSubmissionsMigration extends AlterTableMigration<Submission> {

    public M9AddPortalIDToSubmissionsMigration() {
        super(Submission.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d("Adding portalID to Submission");
        addColumn(SQLiteType.TEXT, "portalID");
    }
}

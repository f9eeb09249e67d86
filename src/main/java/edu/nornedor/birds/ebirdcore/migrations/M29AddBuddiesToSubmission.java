/*
 * Adds a TEXT column named buddies to the Submission table. onPreMigrate registers the column, and
 * AlterTableMigration issues the ALTER TABLE when it migrates.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.ebirdcore.models.Submission;

public class M29AddBuddiesToSubmission extends AlterTableMigration<Submission> {

    public M29AddBuddiesToSubmission() {
        super(Submission.class);
    }

    @Override
    public void onPreMigrate() {
        addColumn(SQLiteType.TEXT, "buddies");
    }
}

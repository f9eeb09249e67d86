/*
 * Adds a REAL column named area to the Submission table through AlterTableMigration. Rows saved
 * before the migration hold null in it.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Submission;

public class M49AddAreaToSubmissionMigration extends AlterTableMigration<Submission> {

    public M49AddAreaToSubmissionMigration() {
        super(Submission.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d("Adding new field into Submission");
        addColumn(SQLiteType.REAL, "area");
    }
}

/*
 * Adds an integer numSpecies column to the Submission table through AlterTableMigration. No
 * default is given, so submissions saved earlier hold null in it.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Submission;

public class M44AddNumSpeciesIntToSubmissionMigration extends AlterTableMigration<Submission> {

    public M44AddNumSpeciesIntToSubmissionMigration() {
        super(Submission.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d("Adding new field into Submission");
        addColumn(SQLiteType.INTEGER, "numSpecies");
    }
}

/*
 * Adds an integer newSubmissionEnabled column to the Portal table through AlterTableMigration. The
 * column has no default, so existing portal rows hold null in it.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Portal;

public class M42AddNewSubmissionEnabledToPortalMigration extends AlterTableMigration<Portal> {

    public M42AddNewSubmissionEnabledToPortalMigration() {
        super(Portal.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d("Adding new field into Portal");
        addColumn(SQLiteType.INTEGER, "newSubmissionEnabled");
    }
}

/*
 * Adds an INTEGER column named lastEditedDate to Checklist's table. onPreMigrate registers the
 * column with AlterTableMigration, which issues the ALTER TABLE when the migration runs.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.ebirdcore.models.Checklist;

//alter table checklist add column lastEditedDate integer;
public class M12AddLastEditedDateToChecklistsMigration extends AlterTableMigration<Checklist> {

    public M12AddLastEditedDateToChecklistsMigration() {
        super(Checklist.class);
    }

    @Override
    public void onPreMigrate() {
        addColumn(SQLiteType.INTEGER, "lastEditedDate");
    }
}

/*
 * Migration to version 55: adds the project types to Project.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Project;

/**
 * Adds a nullable TEXT column projectTypesToString to Project; existing rows hold null.
 */
public class M55AddProjectTypesToProjectMigration extends AlterTableMigration<Project> {

    public M55AddProjectTypesToProjectMigration() {
        super(Project.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d("Adding new field projectTypesToString into Project");
        addColumn(SQLiteType.TEXT, "projectTypesToString");
    }
}

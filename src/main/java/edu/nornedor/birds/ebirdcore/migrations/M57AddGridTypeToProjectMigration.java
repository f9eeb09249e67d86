/*
 * Migration to version 57: adds the grid type to Project.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Project;

/**
 * Adds a nullable TEXT column gridType to Project; existing rows hold null, meaning no grid.
 */
public class M57AddGridTypeToProjectMigration extends AlterTableMigration<Project> {

    public M57AddGridTypeToProjectMigration() {
        super(Project.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d("Adding new field gridType into Project");
        addColumn(SQLiteType.TEXT, "gridType");
    }
}

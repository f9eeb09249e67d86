/*
 * Migration to version 56: adds the personal-locations-allowed flag to Project.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Project;

/**
 * Adds INTEGER personalLocationCreationAllowed to Project with no default; existing rows hold
 * null, which reads as false.
 */
public class M56AddPersLocsAllowedToProjectMigration extends AlterTableMigration<Project> {

    public M56AddPersLocsAllowedToProjectMigration() {
        super(Project.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d("Adding new field personalLocationCreationAllowed into Project");
        addColumn(SQLiteType.INTEGER, "personalLocationCreationAllowed");
    }
}

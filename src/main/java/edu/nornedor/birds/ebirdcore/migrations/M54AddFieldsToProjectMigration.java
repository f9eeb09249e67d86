/*
 * Migration to version 54: adds the sub-aux fields and the joined flag to Project.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Project;

/**
 * Adds TEXT subAuxFieldsToString and requiredSubAuxFieldsToString and INTEGER
 * userHasJoinedProject to Project. All are nullable, so existing projects hold null until the next
 * project sync rewrites them.
 */
public class M54AddFieldsToProjectMigration extends AlterTableMigration<Project> {

    public M54AddFieldsToProjectMigration() {
        super(Project.class);
    }

    @Override
    public void onPreMigrate() {
        Log.d("Adding new fields into Project");
        addColumn(SQLiteType.TEXT, "subAuxFieldsToString");
        addColumn(SQLiteType.TEXT, "requiredSubAuxFieldsToString");
        addColumn(SQLiteType.INTEGER, "userHasJoinedProject");
    }
}

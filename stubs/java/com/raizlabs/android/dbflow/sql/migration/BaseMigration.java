/*
 * Stand-in for DBFlow 4's BaseMigration, written for this project (no registry serves DBFlow): a
 * migration that needs only migrate(); the hooks around it do nothing unless overridden.
 */
package com.raizlabs.android.dbflow.sql.migration;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public abstract class BaseMigration implements Migration {

    /**
     * Nothing to prepare by default.
     */
    @Override
    public void onPreMigrate() {
    }

    @Override
    public abstract void migrate(DatabaseWrapper database);

    /**
     * Nothing to clean up by default.
     */
    @Override
    public void onPostMigrate() {
    }
}

/*
 * Stand-in for DBFlow 4's Migration, written for this project (no registry serves DBFlow): one
 * step of a schema upgrade; DatabaseDefinition calls onPreMigrate, migrate, onPostMigrate.
 */
package com.raizlabs.android.dbflow.sql.migration;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public interface Migration {

    void onPreMigrate();

    void migrate(DatabaseWrapper database);

    void onPostMigrate();
}

/*
 * Sets portalID to 'EBIRD' on every submission row; the statement has no WHERE clause, so any
 * portalID already stored is overwritten.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

//update submission set portalID='EBIRD'
public class M10SetPortalIDOfSubmissionsMigration extends BaseMigration {
    @Override
    public void migrate(DatabaseWrapper database) {
        database.execSQL( "UPDATE submission SET portalID = \'EBIRD\';");
    }
}

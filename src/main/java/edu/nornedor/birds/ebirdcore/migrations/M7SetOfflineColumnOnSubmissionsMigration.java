/*
 * Migration to version 7: fills the offline flag of the submissions stored before it existed.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;

/**
 * Submissions stored before offline checklists existed were all made online, so every row whose
 * offline column is still null gets 0 (false). Rows that already hold a value keep it.
 */
public class M7SetOfflineColumnOnSubmissionsMigration extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {
        Log.d("Setting offline on existing submissions");
        DatabaseStatement update = database.compileStatement("UPDATE Submission SET offline = ? WHERE offline IS NULL");
        update.bindLong(1, 0);
        update.executeUpdateDelete();
        update.close();
    }
}

/*
 * Maps lowercase protocol names in submission rows to IDs: incidental to P20, stationary to P21
 * and traveling to P22. Rows that M18 already changed hold P codes, so these WHERE clauses leave
 * them alone.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public class M19UpdateExistingProtocolsInSubmissionMigration extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {
        //update submission set protocolId='P20' where protocolId='incidental'
        database.execSQL( "UPDATE submission SET protocolId = \'P20\' WHERE protocolId = \'incidental\'");
        database.execSQL( "UPDATE submission SET protocolId = \'P21\' WHERE protocolId = \'stationary\'");
        database.execSQL( "UPDATE submission SET protocolId = \'P22\' WHERE protocolId = \'traveling\'");
    }

}

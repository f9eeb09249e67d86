/*
 * Replaces protocol names stored in submission rows with protocol IDs: Incidental becomes P20,
 * Stationary becomes P21 and Traveling becomes P22. M19 repeats the same updates for the lowercase
 * spellings.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public class M18UpdateExistingProtocolsInSubmissionMigration extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {
        //update submission set protocolId='P20' where protocolId='Incidental'
        database.execSQL( "UPDATE submission SET protocolId = \'P20\' WHERE protocolId = \'Incidental\'");
        database.execSQL( "UPDATE submission SET protocolId = \'P21\' WHERE protocolId = \'Stationary\'");
        database.execSQL( "UPDATE submission SET protocolId = \'P22\' WHERE protocolId = \'Traveling\'");
    }

}

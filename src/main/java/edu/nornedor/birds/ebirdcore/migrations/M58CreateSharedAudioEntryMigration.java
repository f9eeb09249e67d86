/*
 * Migration to version 58: creates the SharedAudioEntry table.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;

/**
 * Creates SharedAudioEntry with the columns SharedAudioEntry$Table defines. In this version a
 * checklist kept one shared recording per species, so the pair (submissionId, speciesCode) is
 * unique and a second recording replaces the first; M60RemoveSharedAudioUniqueConstraintMigration
 * lifts that. IF NOT EXISTS leaves a table that is already there unchanged.
 */
public class M58CreateSharedAudioEntryMigration extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {
        Log.d("Creating SharedAudioEntry");
        database.execSQL("CREATE TABLE IF NOT EXISTS `SharedAudioEntry`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `archived` INTEGER, `submissionId` INTEGER, `speciesCode` TEXT, `speciesName` TEXT, `speciesSciName` TEXT, `fileName` TEXT, `fileSize` INTEGER, `durationMs` INTEGER, `dateMs` INTEGER, `localPath` TEXT, `trimmedPath` TEXT, `mediaNotes` TEXT, `recorder` TEXT, UNIQUE(`submissionId`, `speciesCode`) ON CONFLICT REPLACE)");
    }
}

/*
 * Migration to version 60: lets a checklist keep several shared recordings of one species.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;

/**
 * SQLite cannot drop a constraint, so SharedAudioEntry is rebuilt: a new table without the
 * UNIQUE(submissionId, speciesCode) clause of version 58 is created, every row is copied with its
 * _ID, the old table is dropped and the new one renamed. It all happens in one transaction, so a
 * failure leaves the old table as it was.
 */
public class M60RemoveSharedAudioUniqueConstraintMigration extends BaseMigration {

    private static final String COLUMNS = "`_ID`, `createdAt`, `updatedAt`, `archived`, `submissionId`, `speciesCode`, `speciesName`, `speciesSciName`, `fileName`, `fileSize`, `durationMs`, `dateMs`, `localPath`, `trimmedPath`, `mediaNotes`, `recorder`";

    @Override
    public void migrate(DatabaseWrapper database) {
        Log.d("Removing the unique constraint of SharedAudioEntry");
        database.beginTransaction();
        try {
            // The table may be missing if version 58 never ran on this install; creating it first
            // makes the copy below work either way.
            database.execSQL("CREATE TABLE IF NOT EXISTS `SharedAudioEntry`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `archived` INTEGER, `submissionId` INTEGER, `speciesCode` TEXT, `speciesName` TEXT, `speciesSciName` TEXT, `fileName` TEXT, `fileSize` INTEGER, `durationMs` INTEGER, `dateMs` INTEGER, `localPath` TEXT, `trimmedPath` TEXT, `mediaNotes` TEXT, `recorder` TEXT)");
            database.execSQL("DROP TABLE IF EXISTS `SharedAudioEntry_new`");
            database.execSQL("CREATE TABLE `SharedAudioEntry_new`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `archived` INTEGER, `submissionId` INTEGER, `speciesCode` TEXT, `speciesName` TEXT, `speciesSciName` TEXT, `fileName` TEXT, `fileSize` INTEGER, `durationMs` INTEGER, `dateMs` INTEGER, `localPath` TEXT, `trimmedPath` TEXT, `mediaNotes` TEXT, `recorder` TEXT)");
            database.execSQL("INSERT INTO `SharedAudioEntry_new`(" + COLUMNS + ") SELECT " + COLUMNS + " FROM `SharedAudioEntry`");
            database.execSQL("DROP TABLE `SharedAudioEntry`");
            database.execSQL("ALTER TABLE `SharedAudioEntry_new` RENAME TO `SharedAudioEntry`");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}

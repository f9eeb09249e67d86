/*
 * Migration to version 59: creates the MediaUploadEntry table.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;

/**
 * Creates MediaUploadEntry, the queue of media files waiting for upload, with the columns
 * MediaUploadEntry$Table defines. IF NOT EXISTS leaves a table that is already there unchanged.
 */
public class M59CreateMediaUploadEntryMigration extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {
        Log.d("Creating MediaUploadEntry");
        database.execSQL("CREATE TABLE IF NOT EXISTS `MediaUploadEntry`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `subId` TEXT, `obsId` TEXT, `speciesCode` TEXT, `fileName` TEXT, `localFilePath` TEXT, `contentType` TEXT, `md5sum` TEXT, `fileSize` INTEGER, `recorder` TEXT, `mediaNotes` TEXT, `assetId` TEXT, `uploadUrl` TEXT, `policyJson` TEXT, `status` INTEGER, `attemptCount` INTEGER, `errorMessage` TEXT, `submissionId` INTEGER)");
    }
}

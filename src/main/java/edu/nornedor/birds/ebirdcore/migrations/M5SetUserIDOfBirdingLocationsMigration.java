/*
 * Migration to version 5: gives every stored birding location the _ID of the first user.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import android.database.Cursor;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;

/**
 * Replaces the _userID column of every BirdingLocation row with the _ID of the first user in the
 * User table (the lowest _ID). All locations stored before users existed belong to the first
 * account added by M4AddUsersToUserTableMigration. With no user, nothing changes.
 */
public class M5SetUserIDOfBirdingLocationsMigration extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {
        Cursor cursor = database.rawQuery("SELECT _ID FROM User ORDER BY _ID ASC LIMIT 1", null);
        try {
            if (cursor.moveToFirst()) {
                long userID = cursor.getLong(0);
                Log.d("Setting _userID of birding locations to " + userID);
                DatabaseStatement update = database.compileStatement("UPDATE BirdingLocation SET _userID = ?");
                update.bindLong(1, userID);
                update.executeUpdateDelete();
                update.close();
            }
        } finally {
            cursor.close();
        }
    }
}

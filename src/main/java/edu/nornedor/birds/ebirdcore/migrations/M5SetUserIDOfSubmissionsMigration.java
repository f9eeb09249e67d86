package edu.nornedor.birds.ebirdcore.migrations;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

/**
 * Migrate: replace all values of the _userID column of the submision table with the _ID of the
 * first user in the User table.<br/><br/>
 *
 * -- All the submissions in the database are supposed to be from the first user logged into the app;
 * therefore, their _userID column must be replaced with the _ID of the first user.
 *
 */
public class M5SetUserIDOfSubmissionsMigration extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {

        /* Get the _ID of the first user in the User table */
        Cursor cursor = null;
        try
        {
            // The ascending order with a limit of 1 picks the lowest _ID, so "first user" means
            // the smallest key, not the earliest row read.
            cursor = database.rawQuery("SELECT _ID FROM User ORDER BY _ID ASC LIMIT 1", null);
            // With an empty User table nothing is updated and every submission keeps its old
            // _userID.
            if (cursor.moveToNext())
            {
                long userID = cursor.getLong(0);

                /* Replace the _userID column of the submission table with the _ID of the first
                 * user */
                ContentValues contentValues = new ContentValues();
                contentValues.put("_userID", userID);
                // A null where clause updates every row of Submission, whatever user it had.
                database.updateWithOnConflict("Submission", contentValues, null, null,
                        SQLiteDatabase.CONFLICT_NONE);
            }
        } finally
        {
            // The finally block closes the cursor even when the query or the update throws.
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
    }
}

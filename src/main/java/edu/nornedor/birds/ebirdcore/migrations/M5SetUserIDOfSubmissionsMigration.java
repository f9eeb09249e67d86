package edu.nornedor.birds.ebirdcore.migrations;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;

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
    public void migrate(SQLiteDatabase database) {

        /* Get the _ID of the first user in the User table */
        String[] projection = {"_ID"};
        Cursor cursor = null;
        try
        {
            // The ascending order with a limit of 1 picks the lowest _ID, so "first user" means
            // the smallest key, not the earliest row read.
            cursor = database.query("User", projection, null, null, null, null,
                    "_ID ASC", "1");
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
                database.update("Submission", contentValues, null, null);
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

/*
 * Stand-in for DBFlow 4's DatabaseWrapper, written for this project (no registry serves DBFlow):
 * the handle on an open Android SQLite database that migrations, adapters and queries run on.
 */
package com.raizlabs.android.dbflow.structure.database;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseWrapper {

    private final SQLiteDatabase database;

    public DatabaseWrapper(SQLiteDatabase database) {
        this.database = database;
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public void execSQL(String query) {
        database.execSQL(query);
    }

    /**
     * Runs a statement with typed bind arguments (numbers, strings, null, booleans as 1/0).
     */
    public void execSQL(String query, Object[] bindArgs) {
        database.execSQL(query, bindArgs);
    }

    public FlowCursor rawQuery(String query, String[] selectionArgs) {
        return FlowCursor.from(database.rawQuery(query, selectionArgs));
    }

    /**
     * Like rawQuery, but binds each argument with its own type, so a Long compares as a number
     * and a String as text.
     */
    public FlowCursor rawQueryWithArgs(String query, final Object[] bindArgs) {
        return FlowCursor.from(database.rawQueryWithFactory((db, driver, editTable, program) -> {
            for (int i = 0; i < bindArgs.length; i++) {
                DatabaseUtils.bindObjectToProgram(program, i + 1, bindArgs[i]);
            }
            return new SQLiteCursor(driver, editTable, program);
        }, query, null, null));
    }

    public DatabaseStatement compileStatement(String rawQuery) {
        return new DatabaseStatement(database.compileStatement(rawQuery));
    }

    public int delete(String tableName, String whereClause, String[] whereArgs) {
        return database.delete(tableName, whereClause, whereArgs);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }
}

/*
 * Stand-in for DBFlow 4's DatabaseStatement, written for this project (no registry serves
 * DBFlow): a compiled SQLite statement with the null-aware bind helpers the table adapters use.
 */
package com.raizlabs.android.dbflow.structure.database;

import android.database.sqlite.SQLiteStatement;

public class DatabaseStatement {

    private final SQLiteStatement statement;

    public DatabaseStatement(SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void bindStringOrNull(int index, String value) {
        if (value != null) {
            bindString(index, value);
        } else {
            bindNull(index);
        }
    }

    /**
     * Numbers are stored as INTEGER (the long value), as DBFlow does.
     */
    public void bindNumberOrNull(int index, Number value) {
        if (value != null) {
            bindLong(index, value.longValue());
        } else {
            bindNull(index);
        }
    }

    public void bindDoubleOrNull(int index, Double value) {
        if (value != null) {
            bindDouble(index, value);
        } else {
            bindNull(index);
        }
    }

    /**
     * Returns the row id of the new row, or -1 when the insert failed.
     */
    public long executeInsert() {
        return statement.executeInsert();
    }

    /**
     * Returns the number of rows changed.
     */
    public long executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    public void close() {
        statement.close();
    }
}

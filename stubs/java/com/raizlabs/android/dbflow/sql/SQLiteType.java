/*
 * Stand-in for DBFlow 4's SQLiteType, written for this project (no registry serves DBFlow): the
 * SQLite column types.
 */
package com.raizlabs.android.dbflow.sql;

public enum SQLiteType {
    INTEGER, REAL, TEXT, BLOB
}

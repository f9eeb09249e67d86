/*
 * Stand-in for DBFlow 4's ConflictAction, written for this project (no registry serves DBFlow):
 * SQLite's ON CONFLICT choices.
 */
package com.raizlabs.android.dbflow.annotation;

public enum ConflictAction {
    NONE, ROLLBACK, ABORT, FAIL, IGNORE, REPLACE
}

/*
 * Stand-in for DBFlow 4's ITransaction, written for this project (no registry serves DBFlow):
 * a unit of work that runs inside one database transaction.
 */
package com.raizlabs.android.dbflow.structure.database.transaction;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public interface ITransaction {

    void execute(DatabaseWrapper databaseWrapper);
}

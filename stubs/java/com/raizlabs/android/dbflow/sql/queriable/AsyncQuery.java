/*
 * Stand-in for DBFlow 4's AsyncQuery, written for this project (no registry serves DBFlow): runs
 * a query (such as a DELETE) on the transaction queue thread instead of the caller's.
 */
package com.raizlabs.android.dbflow.sql.queriable;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.BaseModelQueriable;

public class AsyncQuery<T> {

    private final BaseModelQueriable<T> queriable;

    public AsyncQuery(BaseModelQueriable<T> queriable) {
        this.queriable = queriable;
    }

    public void execute() {
        FlowManager.getDatabaseForTable(queriable.getTable())
                .beginTransactionAsync(queriable::execute)
                .build()
                .execute();
    }
}

/*
 * Stand-in for DBFlow 4's QueryTransaction, written for this project (no registry serves
 * DBFlow): runs a model query in a transaction and hands the open result to a callback on the
 * main thread.
 */
package com.raizlabs.android.dbflow.structure.database.transaction;

import com.raizlabs.android.dbflow.sql.language.BaseModelQueriable;
import com.raizlabs.android.dbflow.sql.language.CursorResult;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public class QueryTransaction<T> implements ITransaction {

    public interface QueryResultCallback<T> {

        void onQueryResult(QueryTransaction<T> transaction, CursorResult<T> tResult);
    }

    private final BaseModelQueriable<T> modelQueriable;
    private final QueryResultCallback<T> queryResultCallback;

    QueryTransaction(Builder<T> builder) {
        modelQueriable = builder.modelQueriable;
        queryResultCallback = builder.queryResultCallback;
    }

    @Override
    public void execute(DatabaseWrapper databaseWrapper) {
        final CursorResult<T> result = modelQueriable.queryResults(databaseWrapper);
        if (queryResultCallback != null) {
            Transaction.postToMainThread(() -> queryResultCallback.onQueryResult(this, result));
        } else {
            result.close();
        }
    }

    public static final class Builder<T> {

        final BaseModelQueriable<T> modelQueriable;
        QueryResultCallback<T> queryResultCallback;

        public Builder(BaseModelQueriable<T> modelQueriable) {
            this.modelQueriable = modelQueriable;
        }

        /**
         * Only this whole-result callback exists in this stub, while DBFlow's builder also offers
         * callbacks that receive the results as a list or as one model.
         */
        public Builder<T> queryResult(QueryResultCallback<T> queryResultCallback) {
            this.queryResultCallback = queryResultCallback;
            return this;
        }

        public QueryTransaction<T> build() {
            return new QueryTransaction<>(this);
        }
    }
}

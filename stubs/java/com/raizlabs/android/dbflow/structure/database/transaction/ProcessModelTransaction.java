/*
 * Stand-in for DBFlow 4's ProcessModelTransaction, written for this project (no registry serves
 * DBFlow): applies one operation to each model of a list inside one transaction, reporting
 * progress on the main thread.
 */
package com.raizlabs.android.dbflow.structure.database.transaction;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ProcessModelTransaction<T> implements ITransaction {

    public interface ProcessModel<T> {

        void processModel(T model, DatabaseWrapper wrapper);
    }

    public interface OnModelProcessListener<T> {

        void onModelProcessed(long current, long total, T modifiedModel);
    }

    private final ProcessModel<T> processModel;
    private final OnModelProcessListener<T> processListener;
    private final List<T> models;

    ProcessModelTransaction(Builder<T> builder) {
        processModel = builder.processModel;
        processListener = builder.processListener;
        models = builder.models;
    }

    @Override
    public void execute(DatabaseWrapper databaseWrapper) {
        final int total = models.size();
        for (int i = 0; i < total; i++) {
            final T model = models.get(i);
            processModel.processModel(model, databaseWrapper);
            if (processListener != null) {
                final long current = i;
                Transaction.postToMainThread(() -> processListener.onModelProcessed(current, total, model));
            }
        }
    }

    public static final class Builder<T> {

        final ProcessModel<T> processModel;
        OnModelProcessListener<T> processListener;
        final List<T> models = new ArrayList<>();

        public Builder(ProcessModel<T> processModel) {
            this.processModel = processModel;
        }

        public Builder<T> processListener(OnModelProcessListener<T> processListener) {
            this.processListener = processListener;
            return this;
        }

        /**
         * This stub's builder only takes a collection, while DBFlow's builder also adds single
         * models one at a time or as varargs.
         */
        public Builder<T> addAll(Collection<? extends T> models) {
            this.models.addAll(models);
            return this;
        }

        public ProcessModelTransaction<T> build() {
            return new ProcessModelTransaction<>(this);
        }
    }
}

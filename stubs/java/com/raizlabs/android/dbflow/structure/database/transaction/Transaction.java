/*
 * Stand-in for DBFlow 4's Transaction, written for this project (no registry serves DBFlow):
 * runs an ITransaction inside a database transaction, either now or on the one background queue
 * thread that all asynchronous database work shares (so such work runs in order). Success and
 * error callbacks, when given, run on the main thread.
 */
package com.raizlabs.android.dbflow.structure.database.transaction;

import android.os.Handler;
import android.os.Looper;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Transaction {

    public interface Success {

        void onSuccess(Transaction transaction);
    }

    public interface Error {

        void onError(Transaction transaction, Throwable error);
    }

    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DBFlow Transaction Queue");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Result callbacks of transactions run on the main thread, as in DBFlow.
     */
    static void postToMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private final ITransaction transaction;
    private final DatabaseDefinition databaseDefinition;
    private final Success success;
    private final Error error;

    Transaction(Builder builder) {
        transaction = builder.transaction;
        databaseDefinition = builder.databaseDefinition;
        success = builder.success;
        error = builder.error;
    }

    /**
     * Queues the transaction on the background thread; a failure is rethrown there.
     */
    public void execute() {
        QUEUE.execute(this::executeSync);
    }

    public void executeSync() {
        try {
            databaseDefinition.executeTransaction(transaction);
        } catch (RuntimeException e) {
            if (error == null) {
                throw new RuntimeException("An exception occurred while executing a transaction", e);
            }
            postToMainThread(() -> error.onError(this, e));
            return;
        }
        if (success != null) {
            postToMainThread(() -> success.onSuccess(this));
        }
    }

    public static final class Builder {

        final ITransaction transaction;
        final DatabaseDefinition databaseDefinition;
        Success success;
        Error error;

        public Builder(ITransaction transaction, DatabaseDefinition databaseDefinition) {
            this.transaction = transaction;
            this.databaseDefinition = databaseDefinition;
        }

        public Builder success(Success success) {
            this.success = success;
            return this;
        }

        public Builder error(Error error) {
            this.error = error;
            return this;
        }

        public Transaction build() {
            return new Transaction(this);
        }
    }
}

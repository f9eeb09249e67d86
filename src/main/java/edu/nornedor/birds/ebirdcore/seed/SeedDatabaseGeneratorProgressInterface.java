package edu.nornedor.birds.ebirdcore.seed;

/**
 * Interface for receiving callbacks for individual operations occurring in a batch
 * process.
 */
public interface SeedDatabaseGeneratorProgressInterface {

    /**
     * This callback is invoked when an operation is started. This is basically
     * just a notification so the UI can update the UI to let the user know
     * what is going on.
     *
     * @param operation the seed database operation that just started.
     */
    void operationStarted(SeedDatabaseGeneratorOperation operation);

    /**
     * This callback notifies the UI of how much progress was made in the
     * operation.
     *
     * @param operation the seed database operation where progress was made.
     * @param progress a fraction representing the overall progress of the operation.
     */
    void operationProgress(SeedDatabaseGeneratorOperation operation, float progress);

    /**
     * This callback notifies the UI that an individual operation has finished.
     * It can either finish with an error, or execute and run to completion.
     *
     * The UI should check for any errors during the operation.
     *
     * @param operation the seed database operation that just finished.
     */
    void operationFinished(SeedDatabaseGeneratorOperation operation);
}

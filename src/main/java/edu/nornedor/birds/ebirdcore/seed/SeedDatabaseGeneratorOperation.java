package edu.nornedor.birds.ebirdcore.seed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for any sort of import operation.
 * <p/>
 * Default implementation provides an "Exception"-aware access
 * to inspect for any errors or exceptions during execution.
 */
public abstract class SeedDatabaseGeneratorOperation {
    private List<Exception> exceptionList = new ArrayList<>();
    private SeedDatabaseGeneratorProgressInterface progressInterface;
    private Context context;
    private int resourceID;

    protected abstract void run();

    public abstract String getTitle();

    public SeedDatabaseGeneratorProgressInterface getProgressInterface() {
        return progressInterface;
    }

    public void setProgressInterface(SeedDatabaseGeneratorProgressInterface progressInterface) {
        this.progressInterface = progressInterface;
    }

    /**
     * Final so every operation announces its start before its work runs; run() is called
     * synchronously on the caller's thread.
     */
    public final void execute() {
        if (progressInterface != null) {
            progressInterface.operationStarted(this);
        }
        run();
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Expects a fraction from 0 to 1, which the generator turns into a percentage.
     */
    protected void setProgress(float progress) {
        if (progressInterface != null) {
            progressInterface.operationProgress(this, progress);
        }
    }

    /**
     * Convenience method to check for any exceptions.
     *
     * @return true if there are exceptions, false otherwise.
     */
    public boolean hasExceptions() {
        // Any recorded exception, even one added without finishing, marks the operation as failed.
        return !getExceptionList().isEmpty();
    }

    /**
     * Convenience method to finish the operation and report an exception.
     *
     * @param e the exception that was generated during execution.
     */
    protected void finishWithException(Exception e) {
        addException(e);
        // Records the exception before notifying, so operationFinished already sees
        // hasExceptions() as true.
        finish();
    }

    protected void finish() {
        if (progressInterface != null) {
            progressInterface.operationFinished(this);
        }
    }

    public List<Exception> getExceptionList() {
        // Returns the live list, so anything added through it counts as an exception.
        return exceptionList;
    }

    protected void addException(Exception e) {
        getExceptionList().add(e);
    }

    public int getResourceID() {
        return resourceID;
    }

    /**
     * Stays 0 until set; operations that read a fixed resource never set it.
     */
    public void setResourceID(int resourceID) {
        this.resourceID = resourceID;
    }
}

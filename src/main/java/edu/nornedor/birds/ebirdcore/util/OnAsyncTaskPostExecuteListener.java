package edu.nornedor.birds.ebirdcore.util;

/**
 * A callback with one no-argument method and no return value.
 */
public interface OnAsyncTaskPostExecuteListener {
    void onPostExecute();
}

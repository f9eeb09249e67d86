/*
 * Callback that the checklist database fetch tasks run on the UI thread once their taxa are ready.
 */
package edu.nornedor.birds.ebirdcore.util;

public interface BackgroundTaskPostExecuteListener {
    void onPostExecute();
}

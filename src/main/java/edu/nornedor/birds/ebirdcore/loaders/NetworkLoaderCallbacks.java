/*
 * LoaderManager callbacks of a NetworkLoader, with the failure that a Loader itself can't report:
 * a loader registered with registerErrorListener calls onLoadFailed instead of delivering a result.
 */
package edu.nornedor.birds.ebirdcore.loaders;

import androidx.loader.app.LoaderManager;

public interface NetworkLoaderCallbacks<T> extends LoaderManager.LoaderCallbacks<T> {

    void onLoadFailed(NetworkLoader<T> loader, Exception e);
}

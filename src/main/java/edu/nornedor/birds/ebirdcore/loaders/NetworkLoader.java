/*
 * A Loader whose result comes from the app's web API through Volley requests on the shared
 * EBirdRequestQueue. A subclass sends its request(s) in startRequest and ends with finishLoading
 * or failLoading; the result is kept and delivered again on the next start until the loader is
 * reset. Failures go to the registered error listeners.
 */
package edu.nornedor.birds.ebirdcore.loaders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.Loader;

import com.android.volley.Request;

import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class NetworkLoader<T> extends Loader<T> {

    private final List<NetworkLoaderCallbacks<T>> errorListeners = new CopyOnWriteArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Request<?> currentRequest;

    private T result;

    private boolean loading = false;

    public NetworkLoader(Context context) {
        super(context);
    }

    /**
     * Sends the first request of a load; called on the main thread.
     */
    protected abstract void startRequest();

    public void registerErrorListener(NetworkLoaderCallbacks<T> listener) {
        if (!errorListeners.contains(listener)) {
            errorListeners.add(listener);
        }
    }

    public void unregisterErrorListener(NetworkLoaderCallbacks<T> listener) {
        errorListeners.remove(listener);
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Queues request as the one a cancel or reset stops.
     */
    protected void sendRequest(Request<?> request) {
        currentRequest = request;
        EBirdRequestQueue.getInstance().getRequestQueue().add(request);
    }

    /**
     * Ends the load with data; may be called from any thread.
     */
    protected void finishLoading(final T data) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!loading) {
                    return;
                }
                loading = false;
                currentRequest = null;
                result = data;
                if (isStarted()) {
                    deliverResult(data);
                }
            }
        });
    }

    /**
     * Ends the load with an error, reported to the error listeners; may be called from any thread.
     */
    protected void failLoading(final Exception e) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!loading) {
                    return;
                }
                loading = false;
                currentRequest = null;
                for (NetworkLoaderCallbacks<T> listener : errorListeners) {
                    listener.onLoadFailed(NetworkLoader.this, e);
                }
            }
        });
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        } else if (!loading) {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        cancelRequest();
        loading = true;
        startRequest();
    }

    @Override
    protected boolean onCancelLoad() {
        boolean wasLoading = loading;
        cancelRequest();
        loading = false;
        return wasLoading;
    }

    @Override
    protected void onReset() {
        onCancelLoad();
        result = null;
    }

    private void cancelRequest() {
        if (currentRequest != null) {
            currentRequest.cancel();
            currentRequest = null;
        }
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}

/*
 * Keeps a single process-wide holder for a Volley RequestQueue. initializeInstance must run before
 * getInstance, which returns null until then. Only the queue passed on the first call is kept, and
 * later calls return that same holder.
 */
package edu.nornedor.birds.ebirdcore.network;

import com.android.volley.RequestQueue;

// Singleton wrapper around the application's Volley request queue
public class EBirdRequestQueue {

    private static EBirdRequestQueue eBirdRequestQueue;

    private RequestQueue requestQueue;

    private EBirdRequestQueue(RequestQueue requestQueue) {
        EBirdRequestQueueDefaults.initializeDefaults();
        this.requestQueue = requestQueue;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public static synchronized EBirdRequestQueue initializeInstance(RequestQueue requestQueue) {
        if (eBirdRequestQueue == null) {
            eBirdRequestQueue = new EBirdRequestQueue(requestQueue);
        }

        return eBirdRequestQueue;
    }

    public static synchronized EBirdRequestQueue getInstance() {
        return eBirdRequestQueue;
    }
}

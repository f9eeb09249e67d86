package edu.nornedor.birds.ebirdcore.network;

import com.android.volley.Response;

/**
 * Success listener with an extra callback for when parsing begins.
 */
public interface EnhancedResponseListener<T> extends Response.Listener<T> {

    // Called when parsing of the network response begins
    void onParseNetworkResponseStart();
}

/*
 * Each of the four register methods first registers the callback through Robolectric's own shadow,
 * then calls tell, which reports the active network to that callback at once. The network and its
 * capabilities come from the state the parent shadow holds, as the test application sets it up.
 */
package edu.nornedor.birds.ebird;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * As on a device, a network callback is told of the network that is up as soon as it is
 * registered (WorkManager waits for this before it runs work that needs the network).
 */
@Implements(ConnectivityManager.class)
public class ShadowOnlineConnectivityManager extends ShadowConnectivityManager {

    private void tell(ConnectivityManager.NetworkCallback callback) {
        Network network = getActiveNetwork();
        // Without an active network, or with no capabilities set for it, the callback is
        // registered but hears nothing here.
        if (network == null || getNetworkCapabilities(network) == null) return;
        // The callback hears availability first, then the capabilities, the order a device uses.
        callback.onAvailable(network);
        callback.onCapabilitiesChanged(network, getNetworkCapabilities(network));
    }

    @Override @Implementation
    protected void registerNetworkCallback(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
        // Registering through the parent first keeps the callback in the shadow's list, as well as
        // giving it this first report.
        super.registerNetworkCallback(request, callback);
        tell(callback);
    }

    @Override @Implementation
    protected void registerNetworkCallback(NetworkRequest request, ConnectivityManager.NetworkCallback callback, Handler handler) {
        // The report from tell runs the callback on the calling thread; it is not posted to the
        // handler.
        super.registerNetworkCallback(request, callback, handler);
        tell(callback);
    }

    @Override @Implementation
    protected void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback callback) {
        super.registerDefaultNetworkCallback(callback);
        tell(callback);
    }

    @Override @Implementation
    protected void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback callback, Handler handler) {
        super.registerDefaultNetworkCallback(callback, handler);
        tell(callback);
    }
}

/*
 * Stand-in for fr.quentinklein.slt.LocationTracker (SimpleLocationTracker 1.x), written for this
 * project: the library is not served by the registries. As the library does, startListening()
 * asks android.location.LocationManager for updates from the providers the settings name (those
 * the device has), hands each fix to onLocationFound, and calls onTimeout when the settings' time
 * passes without one. When the system property stub.location is set (see
 * com.google.android.gms.location.StubLocationFix), that fix is also handed over at once, on the
 * main looper. The caller must hold the location permission.
 */
package fr.quentinklein.slt;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.StubLocationFix;

public abstract class LocationTracker implements LocationListener {

    private static final String TAG = "LocationTracker";

    private final LocationManager locationManager;
    private final TrackerSettings settings;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::onTimeout;
    private boolean listening;
    private boolean found;

    public LocationTracker(Context context, TrackerSettings settings) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.settings = settings;
    }

    public abstract void onLocationFound(Location location);

    public abstract void onTimeout();

    @SuppressWarnings("MissingPermission")
    public final synchronized void startListening() {
        if (listening) {
            Log.i(TAG, "already listening");
            return;
        }
        listening = true;
        found = false;
        request(LocationManager.GPS_PROVIDER, settings.useGPS);
        request(LocationManager.NETWORK_PROVIDER, settings.useNetwork);
        request(LocationManager.PASSIVE_PROVIDER, settings.usePassive);
        if (settings.timeout > 0) main.postDelayed(timeout, settings.timeout);
        Location fix = StubLocationFix.current(LocationManager.GPS_PROVIDER);
        if (fix != null) main.post(() -> {
            if (listening) onLocationChanged(fix);
        });
    }

    @SuppressWarnings("MissingPermission")
    private void request(String provider, boolean wanted) {
        if (!wanted || locationManager == null || !locationManager.getAllProviders().contains(provider)) return;
        locationManager.requestLocationUpdates(provider, settings.timeBetweenUpdates, settings.metersBetweenUpdates,
                this, Looper.getMainLooper());
    }

    public final synchronized boolean isListening() {
        return listening;
    }

    public final synchronized void stopListening() {
        if (!listening) return;
        listening = false;
        main.removeCallbacks(timeout);
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!found) {
            found = true;
            main.removeCallbacks(timeout);
        }
        onLocationFound(location);
    }
}

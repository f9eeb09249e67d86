package edu.nornedor.birds.ebird;

import java.lang.reflect.Field;

import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import stubserver.StubServer;

/**
 * The app as the tests run it: the stand-in server is up (and the app pointed at it) before the
 * app's classes load, and the database singleton, which outlives one test's Application in the
 * Robolectric sandbox, is cleared first.
 */
public class TestEBirdApplication extends EBirdApplication {

    @Override
    public void onCreate() {
        try {
            StubServer.start();
            Field instance = EBirdDatabase.class.getDeclaredField("eBirdDatabase");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The device is online: its network has the internet capability the app checks for.
        android.net.ConnectivityManager connectivity = getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        org.robolectric.Shadows.shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        org.robolectric.Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        super.onCreate();
        // Android creates the manifest's providers (WorkManager's start-up among them) as the app
        // starts; Robolectric creates them only when first asked for.
        getContentResolver().acquireContentProviderClient(getPackageName() + ".androidx-startup").close();
    }
}

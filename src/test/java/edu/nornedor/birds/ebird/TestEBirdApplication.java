package edu.nornedor.birds.ebird;

import java.lang.reflect.Field;

import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import stubserver.StubServer;

/**
 * The app as the tests run it: the stand-in server is up (and the app pointed at it) before the
 * app's classes load, and the singletons that outlive one test's Application in the Robolectric
 * sandbox (database, request queue, WorkManager, start-up, local broadcasts,
 * file provider) are cleared first.
 */
public class TestEBirdApplication extends EBirdApplication {

    @Override
    public void onCreate() {
        try {
            StubServer.start();
            // A request still in flight from the last test would deliver into this one's database.
            if (edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue.getInstance() != null) {
                edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue.getInstance().getRequestQueue().cancelAll(request -> true);
                edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue.getInstance().getRequestQueue().stop();
            }
            clearStatic(edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue.class, "eBirdRequestQueue");
            clearStatic(EBirdDatabase.class, "eBirdDatabase");
            clearStatic(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance");
            clearStatic(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance");
            clearStatic(androidx.startup.AppInitializer.class, "sInstance");
            clearStatic(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance");
            clearStatic(androidx.core.content.FileProvider.class, "sCache");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The device is online: its network has the internet capability the app checks for.
        android.net.ConnectivityManager connectivity = getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        for (int capability : new int[] {android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET,
                android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED, android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED, android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN}) {
            org.robolectric.Shadows.shadowOf(capabilities).addCapability(capability);
        }
        org.robolectric.Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // A device names the app's process after its package; Robolectric leaves the name unset,
        // and WorkManager, taking this for a secondary process, would then schedule no work.
        getApplicationInfo().processName = getPackageName();
        super.onCreate();
        // Android creates the manifest's providers (WorkManager's start-up among them) as the app
        // starts; Robolectric creates them only when first asked for.
        getContentResolver().acquireContentProviderClient(getPackageName() + ".androidx-startup").close();
    }

    private static void clearStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        if (field.get(null) instanceof java.util.Map) ((java.util.Map<?, ?>) field.get(null)).clear();
        else field.set(null, null);
    }
}

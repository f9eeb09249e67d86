package edu.nornedor.birds.ebird;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;

import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;

/** Runs the main looper, where Volley and the app deliver results, until a condition holds. */
public final class Waits {

    public static void until(String what, BooleanSupplier condition) {
        rounds(what, 20000, condition, () -> Shadows.shadowOf(Looper.getMainLooper()).idle());
    }

    /**
     * The same, with the main looper's clock going on (100 ms a round), for delayed steps such as
     * timers, Compose's and WorkManager's.
     */
    public static void withClock(String what, BooleanSupplier condition) {
        rounds(what, 30000, condition, () -> Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)));
    }

    /**
     * The same, with the clock kept as a device's: frames keep to it (let go, each frame asked for
     * moves the clock on by itself, as far as an animation runs), and while one of the app's
     * requests is out it keeps to real time, so that a timer that counts on an answer (the
     * submitted list's one second for its places) doesn't run ahead of it.
     */
    public static void asOnADevice(String what, BooleanSupplier condition) {
        ShadowChoreographer.setPaused(true);
        try {
            rounds(what, 30000, condition,
                    () -> Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(requestsOut() ? 10 : 100)));
        } finally {
            ShadowChoreographer.setPaused(false);
        }
    }

    /** Runs one round, then lets 10 ms of real time pass, until the condition holds or time is up. */
    private static void rounds(String what, long timeoutMillis, BooleanSupplier condition, Runnable round) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            round.run();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Volley holds each request in its queue's current set until the answer is delivered. */
    public static boolean requestsOut() {
        if (EBirdRequestQueue.getInstance() == null) return false;
        try {
            Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Set<?> requests = (Set<?>) current.get(EBirdRequestQueue.getInstance().getRequestQueue());
            synchronized (requests) {
                return !requests.isEmpty();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Waits() {}
}

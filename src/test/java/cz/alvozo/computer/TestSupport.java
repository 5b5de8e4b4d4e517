/*
 * Holds static helpers for the screen tests. waitFor idles the main looper until a condition holds
 * or 10 s of wall time pass, and then asserts it. dropBillingManager clears BillingManager's
 * static instance by reflection so that BillingManager.initApp can build a new one. useWifi swaps
 * Robolectric's active network for a connected wifi one.
 */
package cz.alvozo.computer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import cz.dornetix.billing.BillingManager;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the screen tests share: waiting for work that ends on the main looper, a new billing singleton, wifi. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Background work (cz.dornetix.tools.AsyncTask, the stand-ins' callbacks) ends on the main
     * looper: idle it until the condition holds, ten seconds at most.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, because the background threads run in real time while
        // the looper only moves when idled.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // A last idle and check after the loop runs work posted at the final moment and fails with
        // "timed out" if the condition still does not hold.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * App.onCreate sets the billing singleton up once per process; Robolectric makes a new App for
     * each test, so the one an earlier test bound to its App is dropped.
     */
    public static void dropBillingManager() throws ReflectiveOperationException {
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so null is the receiver; the next initApp then creates a new
        // instance.
        instance.set(null, null);
    }

    /** The device is on wifi (Robolectric's default network is a slow mobile one). */
    public static void useWifi(Context context) {
        // The network is connected, of type wifi with subtype 0, and available; the test then runs
        // with connection-dependent choices made for wifi.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}

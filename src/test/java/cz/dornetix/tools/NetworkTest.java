package cz.dornetix.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The connection type that video quality and the version check read, and the change listener. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowConnectivityManager connectivity =
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

    @Test
    public void connectionTypeByNetwork() {
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals(128, Tools.getConnectionType(context));
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(4, Tools.getConnectionType(context));
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
        assertEquals(3, Tools.getConnectionType(context));
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals(2, Tools.getConnectionType(context));
        connectivity.setActiveNetworkInfo(null);
        assertEquals(0, Tools.getConnectionType(context));
    }

    @Test
    public void receiverTellsOnlyChanges() {
        List<Boolean> told = new ArrayList<>();
        NetworkStateReceiver receiver = new NetworkStateReceiver();
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        receiver.register(context, told::add);

        connectivity.setActiveNetworkInfo(null);
        broadcast();
        broadcast();
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        broadcast();
        receiver.unregister(context);

        assertEquals(List.of(false, true), told);
    }

    private void setNetwork(int type, int subtype) {
        connectivity.setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, true));
    }

    private void broadcast() {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

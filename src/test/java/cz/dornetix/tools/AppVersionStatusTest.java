/*
 * Checks how CNCData rates app versions against the version rules it fetches and how it answers
 * once the connection is too slow to fetch. The steps must run in this order: the wifi calls fetch
 * and keep the rules, and the later slow-connection calls can only answer from what those calls
 * kept. The server's request log is cleared before each phase, so each contains check covers only
 * the calls after it.
 */
package cz.dornetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubserver.StubServer;

/**
 * On wifi getAppVersionStatus reads the rules of the stand-in's _ver2.json (the package name
 * points at the "computer" rules; the last rule that matches the version answers); on a slow
 * connection it answers from the rules it kept, also after isNewAppVersionAvailable kept its own
 * number.
 */
@RunWith(RobolectricTestRunner.class)
public class AppVersionStatusTest {

    @Test
    public void answersByTheServersRules() {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow controls what getActiveNetworkInfo reports, which is how the test picks the
        // kind of connection CNCData sees.
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        String app = context.getPackageName();
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Cleared so that finding URL_APP_VERSION_2 in the log proves the next call fetched the
        // rules.
        StubServer.clearRequests();

        assertEquals(CNCData.APP_STATUS_UPDATE_REQUIRED, CNCData.getAppVersionStatus(app, 4, context));
        assertTrue(StubServer.requests().contains(CNCData.URL_APP_VERSION_2));
        assertEquals(CNCData.APP_STATUS_UPDATE_RECOMMENDED, CNCData.getAppVersionStatus(app, 6, context));
        assertEquals(CNCData.APP_STATUS_OK, CNCData.getAppVersionStatus(app, 10, context));
        // Version 9 is terminated although version 10 is OK, so the status does not simply rise
        // with the version number.
        assertEquals(CNCData.APP_STATUS_TERMINATED, CNCData.getAppVersionStatus(app, 9, context));
        // The termination texts are read right after a TERMINATED answer; the first two entries of
        // the returned array are checked.
        assertEquals("Aplikace skončila", CNCData.getAppTerminationData(context)[0]);
        assertEquals("Tato verze aplikace už není podporována.", CNCData.getAppTerminationData(context)[1]);
        // On wifi, version 0 is not reported as behind; after the switch to EDGE the same call
        // answers true.
        assertFalse(CNCData.isNewAppVersionAvailable(app, 0, context));

        // A mobile EDGE network stands for the slow connection on which CNCData must not download
        // the rules.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        StubServer.clearRequests();
        assertEquals(CNCData.APP_STATUS_TERMINATED, CNCData.getAppVersionStatus(app, 9, context));
        assertTrue(CNCData.isNewAppVersionAvailable(app, 0, context));
        // The log was cleared after the wifi phase, so this proves neither slow-connection call
        // fetched the rules.
        assertFalse(StubServer.requests().contains(CNCData.URL_APP_VERSION_2));
    }
}

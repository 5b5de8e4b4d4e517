/*
 * Runs a full AppAuth sign-in and sign-out through CNCLogin, with the test doing the browser's
 * part. For each step it opens the authorize or end-session URL with HttpURLConnection and reads
 * the 302 Location header. It then passes that redirect through RedirectUriReceiverActivity into
 * the paused AuthorizationManagementActivity, whose result goes back to LoginActivity or
 * LogoutActivity. The network calls run on real threads, so await idles the main looper until the
 * listener has recorded the expected UserAction. installBrowser has to run before login so that
 * AppAuth's browser lookup finds a browser, and both helpers are public static so other tests can
 * use them.
 */
package cz.dornetix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * A login started through CNCLogin from an activity signs in the stand-in's test user
 * (discovery, authorization, code exchange with PKCE, userinfo), fills the CNCUser and tells the
 * listener; a logout ends the session and clears both. The test plays the browser: it opens the
 * address that AppAuth hands to the browser and gives the cnclogin:// redirect back to AppAuth's
 * RedirectUriReceiverActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginLogoutTest {
    /** The listener is held weakly by the session. */
    private final List<CNCLogin.UserAction> told = new ArrayList<>();
    /**
     * Held in a field so the weakly held listener stays reachable for the whole test; it appends
     * each action in the order it is reported.
     */
    private final CNCLogin.Listener listener = (user, action) -> told.add(action);

    @Test
    public void loginFillsTheUserAndLogoutClearsIt() throws Exception {
        installBrowser();
        Activity activity = Robolectric.setupActivity(Activity.class);
        CNCLogin.setListener(listener);

        // login starts LoginActivity from activity, and playBrowser takes that intent from the
        // activity's started list and checks its class.
        CNCLogin.login(activity);
        playBrowser(shadowOf(activity).getNextStartedActivity(), LoginActivity.class, "/connect/authorize");
        // The supplier gives null until Login has been told, because await keeps polling for as
        // long as the value is null.
        await(() -> told.contains(CNCLogin.UserAction.Login) ? true : null);
        assertTrue(CNCLogin.isLoggedIn());
        // The id, email and name come from the server's userinfo reply after the code exchange.
        assertEquals("10001", CNCLogin.getUser().getId());
        assertEquals("jan.novak@login.example", CNCLogin.getUser().getEmail());
        assertEquals("Jan Novák", CNCLogin.getUserName());

        CNCLogin.logout(activity);
        // Logout takes the same route, through LogoutActivity and the end-session path.
        playBrowser(shadowOf(activity).getNextStartedActivity(), LogoutActivity.class, "/connect/endsession");
        await(() -> told.contains(CNCLogin.UserAction.Logout) ? true : null);
        assertFalse(CNCLogin.isLoggedIn());
        assertNull(CNCLogin.getUser());
    }

    /**
     * Starts the login or logout activity, then does what the browser and the system do with the
     * page that AppAuth's AuthorizationManagementActivity opens, and hands its result back.
     */
    public static void playBrowser(Intent started, Class<? extends Activity> type, String path) throws Exception {
        assertEquals(type.getName(), started.getComponent().getClassName());
        // setup takes the screen through create, start and resume, after which it fetches the
        // configuration and starts AuthorizationManagementActivity for a result.
        Activity screen = Robolectric.buildActivity(type, started).setup().get();
        // The list of started activities is shared: until the configuration has come, its latest
        // entry is the screen itself.
        ShadowActivity.IntentForResult management = await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(screen).peekNextStartedActivityForResult();
            // Peeking first leaves an entry for any other activity in place so the poll can go on;
            // only the matching entry is taken off the list.
            return next != null && next.intent.getComponent().getClassName().equals(AuthorizationManagementActivity.class.getName())
                    ? shadowOf(screen).getNextStartedActivityForResult() : null;
        });
        // Setting up the management activity makes it start the browser intent, which is then read
        // back as its next started activity.
        ActivityController<AuthorizationManagementActivity> controller =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, management.intent).setup();

        // The intent's data is the full authorize or end-session URL, query included, which is
        // requested as it stands.
        Uri page = shadowOf(controller.get()).getNextStartedActivity().getData();
        assertEquals(path, page.getPath());
        HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
        // Redirects are not followed so that the 302 status and its Location header can be read
        // directly.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        Uri redirect = Uri.parse(connection.getHeaderField("Location"));
        assertEquals("cnclogin", redirect.getScheme());

        // Only create is run; the receiver forwards the redirect as a started activity, which is
        // handed on below.
        RedirectUriReceiverActivity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                new Intent(Intent.ACTION_VIEW, redirect)).create().get();
        // Pausing, delivering the new intent and resuming replays how the system brings the
        // management activity back with the redirect; on resume it reads the response and finishes
        // with a result.
        controller.pause().newIntent(shadowOf(receiver).getNextStartedActivity()).resume();
        assertTrue(controller.get().isFinishing());
        // The result is delivered under the original request intent, so the screen matches it to
        // the request it started.
        shadowOf(screen).receiveResult(management.intent, shadowOf(controller.get()).getResultCode(),
                shadowOf(controller.get()).getResultIntent());
    }

    /** One browser on the device, as AppAuth's BrowserSelector looks for it. */
    public static void installBrowser() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        ShadowPackageManager shadow = shadowOf(packageManager);
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.versionName = "1.0";
        browser.signatures = new Signature[] {new Signature(new byte[] {1})};
        shadow.installPackage(browser);

        ComponentName activity = new ComponentName(browser.packageName, "org.example.browser.Browser");
        // The filter matches VIEW with BROWSABLE for http and https, the kind of intent used to
        // find browsers.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadow.addActivityIfNotPresent(activity);
        shadow.addIntentFilterForActivity(activity, filter);
    }

    /** Idles the main looper until the supplier gives a value; the network work runs on real threads. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // After 20 s without a value, assertNotNull fails so the test does not hang.
        long deadline = System.currentTimeMillis() + 20000;
        T result;
        // The assignment inside the condition keeps the last value read, so a value that appears
        // on the final pass is still returned.
        while ((result = value.get()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(result);
        return result;
    }
}

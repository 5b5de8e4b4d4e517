/*
 * Gives LoginManager an AuthorizationResponse built in the test, carrying a code the token
 * endpoint never issued, and waits for handleAuthResponse to call back. The callback writes into
 * one-element arrays because the lambda cannot assign local variables. valid starts as null so the
 * loop can tell "not called yet" apart from false. token starts non-null, so a null afterwards
 * shows the callback set it. After the failure, no access token and no login may remain.
 */
package cz.dornetix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A sign-in whose code the token endpoint does not exchange (refused, or not reachable) is
 * reported as failed by LoginManager and leaves no token and no login behind.
 */
@RunWith(RobolectricTestRunner.class)
public class RefusedTokenExchangeTest {

    @Test
    public void refusedCodeExchangeReportsFailure() throws Exception {
        // initApp runs with the application first, before the session is asked for its manager.
        CNCLogin.initApp(RuntimeEnvironment.getApplication());

        // The redirect as AppAuth hands it back to LoginActivity, carrying a code no server issued.
        AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                Uri.parse("https://login.example/connect/authorize"), Uri.parse("https://login.example/connect/token"));
        AuthorizationRequest request = new AuthorizationRequest.Builder(config, LoginSession.serviceId, "code", ApiClient.getRedirectUri())
                .setScope("openid")
                .build();
        AuthorizationResponse response = new AuthorizationResponse.Builder(request)
                .setState(request.getState())
                .setAuthorizationCode("not-issued")
                .build();

        Boolean[] valid = new Boolean[1];
        String[] token = {"unset"};
        LoginManager loginManager = LoginSession.getInstance().getAuthManager();
        loginManager.handleAuthResponse(response.toIntent(), (v, t) -> {
            valid[0] = v;
            token[0] = t;
        });

        // The exchange runs on AppAuth's background task and reports on the main looper.
        long deadline = System.currentTimeMillis() + 30000;
        while (valid[0] == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Comparing against Boolean.FALSE as an object means a callback that never came (null)
        // fails the test too.
        assertEquals(Boolean.FALSE, valid[0]);
        assertNull(token[0]);
        assertNull(loginManager.getAccessToken());
        assertFalse(CNCLogin.isLoggedIn());
    }
}

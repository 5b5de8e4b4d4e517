/*
 * Checks that the one HttpClient singleton carries its cookies and default headers across two
 * request paths: DataUtil's download builder and a direct execute. Both calls go to an echo
 * address that returns the request's headers as JSON. The order matters: the first response sets
 * the cookie, and the second request shows it being sent back. The finally block resets the
 * singleton so that later tests do not inherit the header or the cookie.
 */
package cz.dornetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;
import okhttp3.Response;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Requests of different callers through the one HttpClient share its cookie store and its
 * default headers; a call's own headers stay with that call. The stand-in server's echo address
 * sets the cookie asked for and answers with the request's headers.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    /**
     * The echoed header names come back in lower case, so the assertions read x-app, x-call and
     * cookie.
     */
    private static final String ECHO = "https://www.news.example/echo";

    @Test
    public void requestsShareCookiesAndDefaultHeaders() throws Exception {
        HttpClient client = HttpClient.getInstance();
        // The header is set on the shared singleton, so it is taken away again in the finally
        // block.
        client.setHeadParam("X-App", "computer");
        try {
            // as the app's loads go (DataUtil), with a header of its own
            JSONObject first = DataUtil.download(ECHO + "?cookie=session%3D42")
                    .withHeadParams(Collections.singletonMap("X-Call", "1")).asJSONObject().getJSONObject();
            assertEquals("computer", first.getString("x-app"));
            assertEquals("1", first.getString("x-call"));
            // The cookie is only set by this first response, so the first request cannot carry it
            // yet.
            assertFalse(first.has("cookie"));

            // as VideoAdManager calls it
            try (Response response = client.execute(ECHO)) {
                JSONObject second = new JSONObject(response.body().string());
                assertEquals("session=42", second.getString("cookie"));
                assertEquals("computer", second.getString("x-app"));
                // The per-call header of the first request must not stay on the client.
                assertFalse(second.has("x-call"));
            }
        } finally {
            client.setHeadParam("X-App", null);
            client.getCookieManager().getCookieStore().removeAll();
        }
    }
}

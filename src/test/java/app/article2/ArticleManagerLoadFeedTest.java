package app.article2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.UnknownHostException;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

/**
 * The app's feed address reaches the stand-in server over https (stubs/hosts, the stand-in's trust
 * store), and a host missing from stubs/hosts fails at once. Until ArticleManager compiles, the
 * feed is fetched with okhttp at ArticleManager's own address; then loadFeed(true) takes its place.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleManagerLoadFeedTest {
    private static final String FEED = "https://news.portal.example/app_export/ArticleList.ashx";

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Test
    public void loadFeedGetsSampleFeedOverHttps() throws Exception {
        StubServer.clearRequests();
        JSONObject feed;
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(FEED).build()).execute()) {
            assertEquals(200, response.code());
            assertTrue(response.request().isHttps());
            feed = new JSONObject(response.body().string());
        }

        JSONArray categories = feed.getJSONArray("categories");
        assertEquals(3, categories.length());
        assertEquals("Hardware", categories.getJSONObject(0).getString("name"));
        JSONObject newest = categories.getJSONObject(0).getJSONArray("articles").getJSONObject(0);
        assertEquals(1001, newest.getInt("id"));
        assertEquals(3, newest.getInt("photos"));
        // 0x04: the premium article of the promo box, 0x02: the one with a video
        JSONArray promobox = feed.getJSONArray("promobox");
        assertEquals(0x04, promobox.getJSONObject(0).getInt("flag"));
        assertEquals(0x02, promobox.getJSONObject(1).getInt("flag"));
        assertEquals("Deset tipů pro rychlejší Linux", feed.getJSONArray("topnews").getJSONObject(1).getString("title"));
        assertTrue(StubServer.requests().contains(FEED));
    }

    @Test
    public void hostMissingFromHostsFileFailsAtOnce() throws Exception {
        long start = System.nanoTime();
        try {
            new OkHttpClient().newCall(new Request.Builder().url("https://missing.example/app_export/ArticleList.ashx").build()).execute();
            fail("a host missing from stubs/hosts was reached");
        } catch (UnknownHostException expected) {
            assertTrue((System.nanoTime() - start) / 1_000_000 < 2000);
        }
    }
}

/*
 * Checks that ArticleManager.loadFeed fetches the feed over https from FEED through StubServer and
 * parses it into an IssueCatalog with the expected categories, articles, promo box, top news and
 * banner. It also checks that HttpClient rejects a host missing from the hosts file with
 * UnknownHostException, and does so quickly. The server starts once for the whole class, and each
 * test reads only the requests and data it needs.
 */
package app.article2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.article.Article;
import app.article.Category;
import app.article.IssueCatalog;
import cz.alvozo.computer.App;
import cz.dornetix.tools.HttpClient;
import java.net.UnknownHostException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

/**
 * The app's ArticleManager loads the feed from its own address, which reaches the stand-in server
 * over https (stubs/hosts, the stand-in's trust store), and parses it; a host missing from
 * stubs/hosts fails at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleManagerLoadFeedTest {
    private static final String FEED = "https://news.portal.example/app_export/ArticleList.ashx";

    @BeforeClass
    public static void startServer() {
        // Runs once before any test, so both tests share one server and its log of requests.
        StubServer.start();
    }

    @Test
    public void loadFeedGetsSampleFeedOverHttps() {
        // Clearing the log first means the contains check below passes only if this loadFeed call
        // itself asked for FEED.
        StubServer.clearRequests();
        ArticleManager manager = App.getSyncManager();
        // The test expects 0 from loadFeed(true); any other code fails here, before the catalog is
        // read.
        assertEquals(0, manager.loadFeed(true));
        assertTrue(StubServer.requests().contains(FEED));

        IssueCatalog feed = manager.getArticleSource();
        assertEquals(3, feed.getCategories().size());
        Category hardware = feed.getCategories().get(0);
        assertEquals("Hardware", hardware.getName());
        Article newest = hardware.getArticles().get(0);
        assertEquals(1001, newest.getArticleId());
        assertEquals(3, newest.getPhotoCount());
        // 0x04: the premium article of the promo box, 0x02: the one with a video
        assertTrue(feed.getPromobox().get(0).isPinned());
        assertTrue(feed.getPromobox().get(1).hasFlagTwo());
        assertEquals("Deset tipů pro rychlejší Linux", feed.getTopnews().get(1).getTitle());
        assertEquals("https://img.news.example/banner/vydani.png", feed.getBannerUrl());
    }

    @Test
    public void hostMissingFromHostsFileFailsAtOnce() throws Exception {
        // Taken before the call, so the measured time covers the whole lookup and the failure.
        long start = System.nanoTime();
        try {
            HttpClient.getInstance().execute("https://missing.example/app_export/ArticleList.ashx");
            fail("a host missing from stubs/hosts was reached");
        } catch (UnknownHostException expected) {
            // Nanoseconds divided by 1_000_000 give milliseconds: 1_500_000_000 ns become 1500,
            // which is under 2000. A lookup that waits for a network timeout fails here even
            // though the exception type matched.
            assertTrue((System.nanoTime() - start) / 1_000_000 < 2000);
        }
    }
}

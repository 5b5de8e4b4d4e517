/*
 * Tests SyncManager's offline download as MainActivity's menu drives it: a full run with its
 * progress bar and its notification while out of sight, a run that ends because the feed cannot be
 * fetched, and a cancel by a second tap. Progress is polled by idling the main looper alternately
 * with short real sleeps, because the download only moves on as real time passes. StubServer's
 * request log, cleared before each phase, shows which fetches happened, and an offline push then
 * proves an article opens from disk.
 */
package cz.alvozo.computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import app.article2.PrefsStore;
import cz.dornetix.tools.Image;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import stubserver.StubServer;

/** The offline download from MainActivity's menu fetches every article and its images; they open offline. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {

    @Test
    public void downloadWithProgressThenArticleOpensOffline() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the intro was seen already
        PrefsStore.setPageIndex(2, app);
        // The controller is kept so the activity's lifecycle can be stopped and restarted
        // mid-download.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ProgressBar progress = main.findViewById(R.id.offline_progress);
        // Cleared so that the checks below see only the requests the download makes.
        StubServer.clearRequests();

        shadowOf(main).clickMenuItem(R.id.menu_offline);
        assertTrue(App.getSyncManager().isDownloading());
        assertEquals(View.VISIBLE, progress.getVisibility());

        // Out of sight, the progress goes to a notification.
        controller.pause().stop();
        // Notification id 1 carries the progress while the activity is stopped, on the same 0 to
        // 100 scale as the bar.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(1);
        assertNotNull(notification);
        assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Back in view, the bar in the activity takes over the progress again.
        controller.restart().resume();

        // A 20 s wall-clock limit; each round idles the main looper, then sleeps 20 ms of real
        // time.
        long end = System.currentTimeMillis() + 20000;
        while (progress.getProgress() < 100 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails here if the limit passed before the bar reached 100.
        assertEquals(100, progress.getProgress());
        // After 100, 1.3 s of simulated time must be enough for the download to end and for the
        // bar to be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertFalse(App.getSyncManager().isDownloading());
        assertEquals(View.GONE, progress.getVisibility());

        // the feed, the categories' lists, and each of the twelve articles with its image
        List<String> requests = StubServer.requests();
        assertTrue(requests.contains("https://news.portal.example/app_export/ArticleList.ashx?cat=3"));
        // Ids 1001 to 1012 inclusive are the twelve articles, each with its body request and its
        // image on disk.
        for (int id = 1001; id <= 1012; id++) {
            assertTrue(requests.contains("https://news.portal.example/app_export/ArticleBody.ashx?article=" + id));
            assertTrue(Image.isDownloaded("https://img.news.example/foto/" + id + ".png"));
        }

        // Offline, a push for article 1007 opens it from what was downloaded.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Cleared so that the final check covers only the offline open.
        StubServer.clearRequests();
        // The act and aid extras make MainActivity start the article screen for article 1007, read
        // back with getNextStartedActivity.
        Intent push = new Intent(app, MainActivity.class).putExtra("act", "3").putExtra("aid", 1007);
        Intent open = shadowOf(Robolectric.buildActivity(MainActivity.class, push).setup().get()).getNextStartedActivity();
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, open).setup().get();
        String html = null;
        end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s until the WebView has been given HTML; the null check covers a
        // WebView not yet inflated.
        while (html == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            WebView web = article.findViewById(R.id.article_webview);
            ShadowWebView.LoadDataWithBaseURL loaded = web != null ? shadowOf(web).getLastLoadDataWithBaseURL() : null;
            html = loaded != null ? loaded.data : null;
        }
        assertNotNull(html);
        assertTrue(html.contains("Vypněte služby, které nepotřebujete"));
        // The request list is the failure message, and no request may name article 1007, so the
        // HTML came from the download.
        assertTrue(StubServer.requests().toString(), StubServer.requests().stream().noneMatch(url -> url.contains("article=1007")));
    }

    @Test
    public void feedThatFailsToLoadEndsTheDownload() {
        Context app = RuntimeEnvironment.getApplication();
        PrefsStore.setPageIndex(2, app);
        // Offline before MainActivity starts, so the menu would not start the download; it is
        // started directly below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // the connection went after the menu's check: the feed cannot be refreshed
        App.getSyncManager().startDownload(main);
        // Waits until the download has ended by itself, after which the bar must be gone.
        TestSupport.waitFor(() -> !App.getSyncManager().isDownloading());
        assertEquals(View.GONE, main.findViewById(R.id.offline_progress).getVisibility());
    }

    @Test
    public void secondTapCancelsTheDownload() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PrefsStore.setPageIndex(2, app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubServer.clearRequests();

        // Two taps in a row, with no idling between them: the second stops the download the first
        // started.
        shadowOf(main).clickMenuItem(R.id.menu_offline);
        shadowOf(main).clickMenuItem(R.id.menu_offline);
        assertFalse(App.getSyncManager().isDownloading());
        assertEquals(View.GONE, main.findViewById(R.id.offline_progress).getVisibility());

        // No article is fetched afterwards.
        for (int i = 0; i < 50; i++) {
            // About 50 rounds of idling and 20 ms sleeps give any leftover background work time to
            // make requests.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(StubServer.requests().stream().noneMatch(url -> url.contains("Article.ashx")));
    }
}

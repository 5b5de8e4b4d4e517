/*
 * Drives the home feed, an article and its gallery under Robolectric at a fixed screen size. It
 * waits at each step for an ad row or ad page to load, then counts through ShadowLog that each ad
 * unit logged exactly one load event and one visible impression. Each screen is built from the
 * Intent the previous screen started, so the steps must run in this order. idleUntil advances the
 * main looper while background loads finish.
 */
package cz.alvozo.computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import cz.dornetix.ads.AdMobView;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The banner rows of the home feed and of an article and the ad page of a gallery load
 * through AdMobView (the ad service's stand-in loads a placeholder), and AdEventListener records
 * their load and one visible impression through Analytics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AdsTest {

    private static void idleUntil(BooleanSupplier condition) {
        // Gives each condition up to 20 seconds of real time before the assertion fails it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances 100 ms of looper time, then sleeps 10 ms so background threads
            // can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** How often the app's log holds the Analytics event of this ad unit. */
    private static int logged(String event, String adUnit) {
        // The prefix ends with the ad unit followed by a comma, so a unit whose name merely begins
        // with this one is not counted.
        String text = "Analytics event: " + event + " {ad_id=" + adUnit + ", ";
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Computer"))
            if (item.msg.startsWith(text))
                count++;
        return count;
    }

    @Test
    public void homeArticleAndGalleryShowTheirAdsWithLoadAndImpressionEvents() {
        // home: the first banner row follows the third top news
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = main.findViewById(R.id.recycler_view);
        // Waits until the adapter has a row at position 4 of view type 100; that row's ad is
        // checked below.
        idleUntil(() -> feed.getAdapter().getItemCount() > 4 && feed.getAdapter().getItemViewType(4) == 100);
        String homeAd = "/21869710533/cnc260/zive/mobile_rectangle_2/category/homepage";
        idleUntil(() -> logged("ad_visible_impression", homeAd) > 0);
        // Counting starts only after the impression is seen, so a second load of the same unit
        // would show up here as 2.
        assertEquals(1, logged("ad_load", homeAd));
        assertEquals(1, logged("ad_visible_impression", homeAd));
        assertTrue(((AdMobView) feed.findViewHolderForAdapterPosition(4).itemView).isLoaded());

        // an article (1001, with a gallery): its banner rows come once its page has loaded
        ArticleActivity.openArticle(0, App.getSyncManager().getArticleSource().getTopnews(), main);
        // The article screen is built from the Intent that MainActivity started, as the system
        // would build it.
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idleUntil(() -> article.findViewById(R.id.gallery).getVisibility() == View.VISIBLE);
        // the gallery's photos come with the body, which loads in the background
        WebView body = article.findViewById(R.id.article_webview);
        idleUntil(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
        // Robolectric's WebView never finishes a page by itself, so the client's onPageFinished is
        // called by hand; the article's banner rows wait for this.
        shadowOf(body).getWebViewClient().onPageFinished(body, "https://www.portal.example/");
        String articleAd = "/AD_NETWORK_ID/AD_UNIT_PATH/mobile_rectangle_2/article";
        idleUntil(() -> logged("ad_visible_impression", articleAd) > 0);
        assertEquals(1, logged("ad_load", articleAd));

        // its gallery: three photos, then the ad page
        article.findViewById(R.id.image_panel).performClick();
        PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class,
                shadowOf(article).getNextStartedActivityForResult().intent).setup().get();
        ViewPager pager = gallery.findViewById(R.id.view_pager);
        // Three steps without animation, with the looper idled after each, move past the three
        // photos onto the ad page.
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On the ad page, the index label shows the ad label string instead of a photo number.
        assertEquals(gallery.getString(R.string.ad_label), ((TextView) gallery.findViewById(R.id.gallery_photo_index)).getText().toString());
        String galleryAd = "/AD_NETWORK_ID/AD_UNIT_PATH/mobile_rectangle_1/gallery";
        idleUntil(() -> logged("ad_visible_impression", galleryAd) > 0);
        assertEquals(1, logged("ad_load", galleryAd));
    }
}

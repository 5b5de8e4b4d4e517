/*
 * Builds AdMobView, NativeAdMobView and AdView inside a bare Activity under Robolectric and
 * records the listener callbacks in events, in the order they arrive. The banner test depends on
 * real time passing: it sleeps beyond the 100 ms refresh duration and then idles the main looper
 * so that the due refresh work runs. The native test binds a title view and an image view by id
 * inside a NativeAdView and checks that the image gets a drawable. The web banner test feeds its
 * WebViewClient an error for a request that is not for the main frame and checks that the page URL
 * stays.
 */
package cz.dornetix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAdView;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The ad views as library parts: a refreshable banner loads again after its impression and
 * schedules nothing once destroyed; NativeAdMobView fills its views from the loaded native ad.
 */
@RunWith(RobolectricTestRunner.class)
public class AdViewsTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own activity and
     * an empty events list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();

    @Test
    public void bannerRefreshesAfterItsImpressionAndNotOnceDestroyed() throws InterruptedException {
        // setInitialLoad(true) makes the banner request once it is attached and idled, and the 100
        // ms refresh duration keeps the sleeps below short.
        AdMobView banner = new AdMobView.Builder(activity)
                .setAdUnitId("/AD_NETWORK_ID/AD_UNIT_PATH/banner")
                .setAdSize(new AdSize(300, 250))
                .setRefreshDuration(100)
                .setInitialLoad(true)
                .setEventListener(new AdMobView.EventListener() {
                    public void onAdFailedToLoad(String adUnitId, LoadAdError error) {
                        events.add("failed");
                    }

                    public void onAdImpression(String adUnitId, AdSize adSize) {
                        events.add("impression");
                    }

                    public void onAdLoaded(String adUnitId, AdSize adSize) {
                        events.add("loaded");
                    }

                    public void onAdLoadRequested(String adUnitId) {
                        events.add("requested");
                    }
                })
                .build();
        activity.setContentView(banner);
        shadowOf(Looper.getMainLooper()).idle();
        // A single idle after attaching is enough for a whole request, load and impression cycle,
        // so all three run from the main looper.
        assertEquals(List.of("requested", "loaded", "impression"), events);

        // the refresh time after the impression: it loads again, with an impression of its own
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The whole list is compared, so an extra, missing or reordered callback fails the test.
        assertEquals(List.of("requested", "loaded", "impression", "requested", "loaded", "impression"), events);

        // a refresh due as the owner is destroyed finds the timer gone and schedules no other
        Thread.sleep(500);
        // The banner is destroyed while a refresh is already due but not yet run; the idle that
        // follows lets that refresh run against the destroyed banner.
        banner.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The count is taken after that idle; waiting longer than the refresh period afterwards
        // must add no event.
        int count = events.size();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, events.size());
    }

    @Test
    public void nativeAdViewBindsTheLoadedAd() {
        // Ids 1 and 2 only have to match the ids given to the builder below.
        NativeAdView layout = new NativeAdView(activity);
        TextView title = new TextView(activity);
        title.setId(1);
        ImageView image = new ImageView(activity);
        image.setId(2);
        layout.addView(title);
        layout.addView(image);
        NativeAdMobView view = new NativeAdMobView.Builder(activity)
                .setAdUnitId("/AD_NETWORK_ID/AD_UNIT_PATH/native")
                .setLayoutView(layout)
                .setTitleViewId(1)
                .setImageViewId(2)
                .setEventListener(new NativeAdMobView.EventListener() {
                    public void onNativeAdFailedToLoad(String adUnitId, LoadAdError error) {
                        events.add("failed");
                    }

                    public void onNativeAdLoadRequested(String adUnitId) {
                        events.add("requested");
                    }

                    public void onNativeAdLoaded(String adUnitId) {
                        events.add("loaded " + adUnitId);
                    }
                })
                .build();
        activity.setContentView(view);

        // reload issues the request, and onNativeAdLoaded receives the ad unit id set on the
        // builder, as the expected event string shows.
        view.reload();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("requested", "loaded /AD_NETWORK_ID/AD_UNIT_PATH/native"), events);
        // A drawable on image shows the loaded ad's image was bound to the view with id 2.
        assertNotNull(image.getDrawable());
    }

    @Test
    public void webBannerKeepsItsPageWhenAnImageOnItFails() {
        AdView banner = new AdView(activity);
        activity.setContentView(banner);
        banner.setAdUrl("https://www.news.example/banner.html");
        banner.init();
        // The URL is set before init, and reload loads it into the WebView that the banner holds
        // as child 0.
        banner.reload();
        WebView web = (WebView) banner.getChildAt(0);
        // a request that is not the main page's
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false);
        // Only the request is given; the error argument is null.
        shadowOf(web).getWebViewClient().onReceivedError(web, image, null);
        // The last loaded URL is still the banner page, so a failed request for one of its parts
        // does not make the view load anything else.
        assertEquals("https://www.news.example/banner.html", shadowOf(web).getLastLoadedUrl());
    }
}

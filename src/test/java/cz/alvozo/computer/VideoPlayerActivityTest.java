/*
 * Plays an article's video through VideoPlayerActivity, preceded by VideoAdManager's pre-roll, and
 * checks what ExoPlayer loads and which tracking URLs StubServer receives. openVideoArticle first
 * waits until the manager holds the wanted pre-roll file, 360p or 720p depending on the connection
 * set beforehand, and then opens article 1005 from the promo box. playTopVideo taps the article's
 * video to start the player from the intent it asks for. playUntil moves the main looper's clock
 * in 100 ms steps, because the player's progress, ad events and skip timer only advance with it.
 * The last two tests build the library's player class directly from a hand-made intent.
 */
package cz.alvozo.computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import app.article.Article;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import cz.dornetix.ads.VideoAd;
import cz.dornetix.ads.VideoAdManager;
import cz.dornetix.videoplayer.VideoFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubserver.StubServer;

/**
 * An article's video plays through the app's player, after the VAST pre-roll of
 * VideoAdManager, at the quality the connection or the quality sheet chooses; a paid video asks
 * for a subscription. ExoPlayer decodes nothing here, but it loads the media from the stand-in
 * server and its clock runs with the main looper's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class VideoPlayerActivityTest {
    /**
     * Every tracking URL of this pre-roll ends with this query, so the checks below append it.
     */
    private static final String AD = "?ad=preroll-1";
    /**
     * The two renditions of the same pre-roll: the default 2G connection takes the 360p file and
     * wifi takes the 720p one.
     */
    private static final String PREROLL_360 = "https://adserver.example/media/preroll-360.mp4";
    private static final String PREROLL_720 = "https://adserver.example/media/preroll-720.mp4";

    /** Runs the main looper's clock on, in steps, until the condition holds (at most 20 s of it). */
    private static void playUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The timeout is checked before each step, so a stuck condition fails after 20 s of
            // wall time.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each step advances the looper's clock by 100 ms; the player's clock follows it, so
            // playback progresses step by step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            SystemClock.sleep(0);
            try {
                // A short real sleep lets ExoPlayer's loader threads and the HTTP calls make
                // progress between looper steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean requested(String url) {
        return StubServer.requests().contains(url);
    }

    private static String playing(VideoPlayerActivity player) {
        Player exoPlayer = ((PlayerView) player.findViewById(R.id.video_view)).getPlayer();
        // Reads the URI of the player's current media item, which tells the pre-roll and the video
        // apart; it throws if no item is set.
        return exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /**
     * Article 1005 of the home feed's promo box, opened and loaded, once the pre-roll held is the
     * given file. One held from an earlier test, or fetched before the connection was set, is
     * fetched again.
     */
    private static ArticleActivity openVideoArticle(String preroll) {
        VideoAdManager ads = VideoAdManager.getInstance();
        // Each failed check asks the manager to fetch again, so an ad fetched before the
        // connection was set is replaced by the rendition for the current network.
        playUntil(() -> {
            VideoAd next = ads.getNextAd();
            if (next != null && next.getVideoUrl().equals(preroll))
                return true;
            ads.updateData();
            return false;
        });
        assertEquals(0, App.getSyncManager().loadFeed(true));
        ArrayList<Article> promobox = App.getSyncManager().getArticleSource().getPromobox();
        // The tests depend on the promo box's second entry being article 1005.
        assertEquals(1005, promobox.get(1).getArticleId());
        // MainActivity is built without setup; it only serves as the context that starts the
        // article.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        ArticleActivity.openArticle(1, promobox, main);
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // A visible play button marks the article, with its video, as loaded.
        playUntil(() -> article.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        return article;
    }

    /** Taps the article's top video (501) and starts the player that it asks for. */
    private static ActivityController<VideoPlayerActivity> playTopVideo(ArticleActivity article) {
        StubServer.clearRequests();
        article.findViewById(R.id.image_panel).performClick();
        Intent intent = shadowOf(article).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The tag extra carries the article id as a string.
        assertEquals("1005", intent.getStringExtra("tag"));
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
    }

    /** The top video's player, once its pre-roll has started. */
    private static ActivityController<VideoPlayerActivity> prerollStarted() {
        // No connection is set here, so the default one applies and the 360p pre-roll is expected.
        ActivityController<VideoPlayerActivity> controller = playTopVideo(openVideoArticle(PREROLL_360));
        playUntil(() -> requested("https://adserver.example/track/start" + AD));
        return controller;
    }

    /** The library's player alone, for one file with its thumbnail and the ad tag given, or none. */
    private static cz.dornetix.videoplayer.VideoPlayerActivity libraryPlayer(String url, String vastUrl) {
        // The intent uses the app's parameter names but targets the library class, with one 720p
        // file and the given ad tag, which may be null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cz.dornetix.videoplayer.VideoPlayerActivity.class)
                .putParcelableArrayListExtra(VideoPlayerActivity.PARAM_VIDEO_FILES, new ArrayList<>(List.of(new VideoFile(720, url))))
                .putExtra(VideoPlayerActivity.PARAM_VIDEO_THUMB, "https://img.news.example/video/502.png")
                .putExtra(VideoPlayerActivity.PARAM_VAST_URL, vastUrl);
        return Robolectric.buildActivity(cz.dornetix.videoplayer.VideoPlayerActivity.class, intent).setup().get();
    }

    @Test
    public void articleVideoPlaysAtConnectionQualityAndTheSheetSwitchesIt() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        ArticleActivity article = openVideoArticle(PREROLL_720);

        // the paid video (the body's link) without a subscription: the subscription screen
        assertTrue(article.shouldOpenUrl("cnc-video:502"));
        assertEquals(PurchaseActivity.class.getName(), shadowOf(article).getNextStartedActivity().getComponent().getClassName());

        // on wifi the pre-roll plays at 720p, to its end, then the video at 720p
        VideoPlayerActivity player = playTopVideo(article).get();
        assertEquals(PREROLL_720, playing(player));
        // The player moves from the ad to the article's video, and the later tracking events must
        // still arrive for the ad that was already played.
        playUntil(() -> playing(player).startsWith("https://video.news.example/"));
        playUntil(() -> requested("https://adserver.example/track/thirdQuartile" + AD));
        playUntil(() -> requested("https://adserver.example/track/complete" + AD));
        assertEquals("https://video.news.example/mp4/501-720.mp4", playing(player));
        playUntil(() -> requested("https://video.news.example/mp4/501-720.mp4"));

        // the quality sheet offers both, and 360p reloads the video
        player.findViewById(R.id.settings_button).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        // The sheet's quality buttons are tagged by position; tag 0 is the 360p button, as the
        // text check confirms.
        View button360 = sheet.findViewById(android.R.id.content).findViewWithTag(0);
        assertEquals("360p", ((TextView) button360).getText().toString());
        button360.performClick();
        // Choosing a quality closes the sheet and at once swaps the media item to the 360p file.
        assertFalse(sheet.isShowing());
        assertEquals("https://video.news.example/mp4/501-360.mp4", playing(player));
        playUntil(() -> requested("https://video.news.example/mp4/501-360.mp4"));
    }

    @Test
    public void prerollReportsItsEventsAndSkipsToTheVideo() {
        VideoPlayerActivity player = playTopVideo(openVideoArticle(PREROLL_360)).get();
        TextView skip = player.findViewById(R.id.skip_button);

        // the default connection (2G) takes the 360p files
        assertEquals(PREROLL_360, playing(player));
        playUntil(() -> requested("https://adserver.example/track/start" + AD));
        playUntil(() -> requested("https://adserver.example/track/impression" + AD));
        assertEquals(View.VISIBLE, skip.getVisibility());
        // The skip button is shown as soon as the ad starts but stays disabled until the skip
        // offset has passed.
        assertFalse(skip.isEnabled());

        // skipoffset 00:00:05
        playUntil(skip::isEnabled);
        playUntil(() -> requested("https://adserver.example/track/midpoint" + AD));
        playUntil(() -> requested("https://adserver.example/track/firstQuartile" + AD));
        skip.performClick();
        playUntil(() -> requested("https://adserver.example/track/skip" + AD));
        // After the skip, the button hides and the player moves straight to the video at the
        // connection's 360p quality.
        assertEquals(View.GONE, skip.getVisibility());
        assertEquals("https://video.news.example/mp4/501-360.mp4", playing(player));
        playUntil(() -> requested("https://video.news.example/mp4/501-360.mp4"));
    }

    @Test
    public void aQualityPickedDuringThePrerollIsThatOfTheVideoAfterIt() {
        VideoPlayerActivity player = playTopVideo(openVideoArticle(PREROLL_360)).get();
        player.findViewById(R.id.settings_button).performClick();
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.content).findViewWithTag(1).performClick();
        assertEquals(PREROLL_360, playing(player));
        playUntil(() -> playing(player).startsWith("https://video.news.example/"));
        assertEquals("https://video.news.example/mp4/501-720.mp4", playing(player));
    }

    @Test
    public void aNewIntentForTheAdAlonePlaysANewPrerollWithItsEventsAndCloses() {
        ActivityController<VideoPlayerActivity> controller = prerollStarted();
        VideoPlayerActivity player = controller.get();

        // the same video again, for its ad alone: a pre-roll with its own events, then no video
        StubServer.clearRequests();
        // The same intent is delivered again with PARAM_AD_ONLY between pause and resume, as a
        // relaunch of the running player would deliver it.
        controller.pause().newIntent(new Intent(player.getIntent()).putExtra(VideoPlayerActivity.PARAM_AD_ONLY, true)).resume();
        playUntil(() -> requested("https://adserver.example/track/start" + AD));
        playUntil(() -> requested("https://adserver.example/track/impression" + AD));
        playUntil(player::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // The ad-only run finishes with RESULT_OK once the ad ends and never requests the video
        // file.
        assertFalse(requested("https://video.news.example/mp4/501-360.mp4"));
    }

    @Test
    public void dismissingPictureInPictureDuringThePrerollClosesThePlayer() {
        ActivityController<VideoPlayerActivity> controller = prerollStarted();
        VideoPlayerActivity player = controller.get();
        controller.pause();
        // The activity enters picture-in-picture mode while paused; stopping it then, as the
        // system does when the window is dismissed, has to finish the player.
        player.onPictureInPictureModeChanged(true, player.getResources().getConfiguration());
        controller.stop();
        assertTrue(player.isFinishing());
    }

    @Test
    public void hlsVideoTakesTheAdTagOfItsIntent() {
        String vastUrl = "https://adserver.example/vast/preroll.xml";
        // An HLS source with a VAST URL hands the ad tag to ImaAdsLoader, whose startedAdTags
        // records it.
        libraryPlayer("https://video.news.example/hls/502/index.m3u8", vastUrl);
        playUntil(() -> ImaAdsLoader.startedAdTags().contains(Uri.parse(vastUrl)));
    }

    @Test
    public void anUnknownVideoSizeLeavesTheAdArea() {
        // as the video renderer reports it when the player stops for the next media
        cz.dornetix.videoplayer.VideoPlayerActivity player = libraryPlayer("https://video.news.example/mp4/501-720.mp4", null);
        // The ad area's height is read before the call, so the assertion proves that
        // VideoSize.UNKNOWN leaves it unchanged.
        int height = player.findViewById(R.id.ad_clicker).getLayoutParams().height;
        player.onVideoSizeChanged(VideoSize.UNKNOWN);
        assertEquals(height, player.findViewById(R.id.ad_clicker).getLayoutParams().height);
    }
}

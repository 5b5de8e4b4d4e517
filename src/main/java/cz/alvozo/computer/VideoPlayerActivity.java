/*
 * Extends the library player with the app's choices: a pre-roll ad manager when the subscription
 * check allows it, the video height from the app's preferences and a player_start analytics event.
 * The static start methods build the launch Intent from an Article2. Missing video addresses are
 * first fetched through VideoUrlTask. The article tag travels as this class's own extra and is
 * read back when playback starts.
 */
package cz.alvozo.computer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cz.dornetix.ads.VideoAdManager;
import cz.dornetix.tools.AsyncTask;

import app.article.Article2;
import app.article2.Analytics;
import app.article2.PrefsStore;
import app.article2.SubscriptionManager;
import app.ui.VideoUrlTask;

/**
 * The app's video player: the library player with the quality chosen in the settings and the
 * pre-roll ads of VideoAdManager. start and startWithTag put together the extras that the library
 * player reads.
 */
public class VideoPlayerActivity extends cz.dornetix.videoplayer.VideoPlayerActivity {
    /**
     * Key of this class's own extra; all the other extras use the library's PARAM_ keys.
     */
    private static final String EXTRA_TAG = "tag";

    /**
     * A video listed without its addresses gets them from the server first; VideoUrlTask then
     * starts the player.
     */
    public static void start(Article2 video, Activity activity) {
        // With the addresses already in the article the player starts at once, without a tag.
        if (video.hasVideos())
            startWithTag(video, null, activity);
        else
            new VideoUrlTask(video, null, activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * tag is the id of the article that shows the video, or null; it goes with the video's
     * events.
     */
    public static void startWithTag(Article2 video, String tag, Activity activity) {
        Intent intent = new Intent(activity, VideoPlayerActivity.class);
        // The video files go as a parcelable list; the other values below are plain extras.
        intent.putParcelableArrayListExtra(PARAM_VIDEO_FILES, video.getVideos());
        intent.putExtra(PARAM_VIDEO_ID, video.getIdString());
        intent.putExtra(PARAM_VIDEO_NAME, video.getTitle());
        intent.putExtra(PARAM_VIDEO_TEXT, video.getText());
        intent.putExtra(PARAM_VIDEO_THUMB, video.getImage());
        intent.putExtra(PARAM_APP_NAME, activity.getString(R.string.app_name));
        // The player brings the task of the main screen back to front after picture-in-picture,
        // and keeps its own tasks out of the recent screens.
        intent.putExtra(PARAM_MAIN_ACTIVITY, MainActivity.class.getName());
        intent.putExtra(PARAM_VIDEO_ACTIVITY, VideoPlayerActivity.class.getName());
        // May be null; onVideoPlaybackStarted then sends no article_id.
        intent.putExtra(EXTRA_TAG, tag);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The library player takes its pre-roll from videoAdManager while it starts. Ads play
        // where the app shows ads elsewhere.
        if (SubscriptionManager.isSubscriptionUsable(this))
            videoAdManager = VideoAdManager.getInstance();
        // Stays after the assignment above. Moving it first would start the player before the ad
        // manager is set.
        super.onCreate(savedInstanceState);
    }

    /**
     * The height chosen in the settings, or 0 for a choice by the connection.
     */
    @Override
    protected int getPrefferedVideoQuality() {
        return PrefsStore.getVideoQuality(this);
    }

    @Override
    protected void onVideoPlaybackStarted() {
        super.onVideoPlaybackStarted();
        // Example: video 42 started at quality 720 from article 17 logs player_start with video_id
        // 42, quality 720 and article_id 17. videoQuality is the library's field, read as it
        // stands at this moment.
        Bundle params = new Bundle();
        params.putString("video_id", getIntent().getStringExtra(PARAM_VIDEO_ID));
        params.putInt("quality", videoQuality);
        String articleId = getIntent().getStringExtra(EXTRA_TAG);
        // A video outside an article has no article id to send.
        if (!TextUtils.isEmpty(articleId))
            params.putString("article_id", articleId);
        Analytics.logEvent("player_start", params);
    }
}

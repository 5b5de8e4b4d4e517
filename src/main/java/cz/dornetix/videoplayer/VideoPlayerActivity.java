/*
 * Plays a video with ExoPlayer and can show a pre-roll ad first, sending the ad's tracking events
 * through a VideoAdManager as it plays. The launching Intent supplies the VideoFile list, which
 * handleIntent sorts by quality. initViews builds the player, and initPlayer or onNewIntent then
 * call preparePlayback, which starts either the ad or the main video. When the pre-roll reaches
 * STATE_ENDED, onPlaybackStateChanged starts the main video, and the activity closes when that
 * video ends. The lifecycle callbacks share videoMode, videoQuality, videoPosition and
 * videoStarted to pause, resume, save and restore playback across picture-in-picture and
 * multi-window. The player must exist before any prepare call, and closePressed releases it before
 * finishing.
 */
package cz.dornetix.videoplayer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Rational;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import cz.alvozo.computer.R;
import cz.dornetix.ads.VideoAd;
import cz.dornetix.ads.VideoAdManager;
import cz.dornetix.tools.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers itself as the player's listener in initViews, so playback state, errors, video size
 * and first-frame callbacks arrive here.
 */
public class VideoPlayerActivity extends AppCompatActivity implements Player.Listener {

  /**
   * Intent extra keys. PARAM_AD_ONLY is a boolean that makes the activity finish with RESULT_OK
   * where the main video would start. PARAM_APP_NAME feeds both the user agent and the Cast title.
   */
  public static final String PARAM_AD_ONLY = "adon";
  public static final String PARAM_APP_NAME = "apna";
  /**
   * Class name compared with each task's base activity in bringApplicationToFront after
   * picture-in-picture was used.
   */
  public static final String PARAM_MAIN_ACTIVITY = "maac";
  /**
   * Ad tag URI for the IMA loader. A missing or empty value gives no ad tag.
   */
  public static final String PARAM_VAST_URL = "vstu";
  /**
   * Class name compared with each task's base intent in removeFromRecents. When it is absent, this
   * class's name is used.
   */
  public static final String PARAM_VIDEO_ACTIVITY = "viac";
  /**
   * Name of parameter that needs to be added to Intent passed to VideoPlayerActivity.
   * The parameter's value should be the video name, used as the subtitle in Google Cast.
   */
  public static final String PARAM_VIDEO_NAME = "vina";
  /**
   * Parcelable list of VideoFile entries. handleIntent finishes the activity when the list is
   * missing or empty.
   */
  public static final String PARAM_VIDEO_FILES = "vifi";
  public static final String PARAM_VIDEO_ID = "viid";

  /**
   * Name of parameter that needs to be added to Intent passed to VideoPlayerActivity.
   * The parameter's value is used as the subtitle in Google Cast when no video name is given.
   */
  public static final String PARAM_VIDEO_TEXT = "vitx";

  /**
   * Name of parameter that needs to be added to Intent passed to VideoPlayerActivity.
   * The parameter's value should be the URL of the thumbnail image of the video.
   */
  public static final String PARAM_VIDEO_THUMB = "vith";
  /**
   * When this is non-empty, onCreate hands the start of playback to prepareInitialTransition, and
   * releasePlayer hides the video view.
   */
  public static final String PARAM_TRANSITION_NAME = "trna";
  public static final String PARAM_TRANSITION_OVERLAY = "trov";

  /**
   * MODE_PRE_ROLL is used while the ad plays and MODE_VIDEO for the main video. The mode decides
   * what STATE_ENDED, player errors and picture-in-picture changes do.
   */
  private static final int MODE_PRE_ROLL = 0;
  private static final int MODE_VIDEO = 1;
  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate and initPlayer.
   */
  private static final String KEY_AD = "ad";
  private static final String KEY_TIME = "tm";
  private static final String KEY_STARTED = "st";
  private static final String KEY_VIDEO_QUALITY = "vq";
  /**
   * Handler created with the looper of the thread that builds the activity. It runs the ad ticks
   * posted through updateAdAction.
   */
  protected final Handler handler = new Handler();

  protected MediaInfo mediaInfo;
  protected View adClickButton;
  protected ImaAdsLoader adsLoader;
  protected CastPlayer castPlayer;
  protected ImageView errorIcon;
  protected Intent startIntent;
  protected ImageView thumbImage;
  protected VideoAd videoAd;
  protected VideoAdManager videoAdManager;
  protected ExoPlayer exoPlayer;
  protected ArrayList<VideoFile> videoFiles;
  /**
   * Target quality in lines, the number shown with a p. A value of 0 lets prepareVideoUrl choose
   * by connection type. getVideoUrl overwrites it with the quality it actually picked.
   */
  protected int videoQuality;
  protected PlayerView videoView;
  protected TextView skipButton;
  /**
   * Error text held back while in picture-in-picture. onResume shows it in a dialog and clears it.
   */
  private String errorMessage;
  private int videoMode;
  /**
   * Ad position at the previous updateAdDuration call, used to detect quartile crossings. After
   * recreation it is restored from the saved position.
   */
  private long adTime = 0;
  /**
   * Main-video position stored by onPause outside picture-in-picture. onResume seeks back to it
   * when the player is more than 500 ms away.
   */
  private long videoPosition = 0;
  private boolean videoStarted = false;
  /**
   * True from onPause until onResume. While it is set, the ad tick uses a flat one-second delay.
   */
  private boolean activityPaused = false;
  /**
   * pipModeEntered tells onResume to skip its resume and seek, and tells onStop to remove the
   * task. onResume clears it. pipModeUsed stays true once PiP has been entered.
   */
  private boolean pipModeEntered = false;
  private boolean pipModeUsed = false;
  /**
   * Last reported video size. A width of 0 means the size is unknown, which blocks PiP and the
   * resizing of the ad click area.
   */
  private VideoSize videoSize = new VideoSize(0, 0);
  /**
   * A single Runnable instance, so the removeCallbacks call in updateAdDuration can cancel a
   * pending tick before a new one is posted.
   */
  private final Runnable updateAdAction =
      () -> {
        updateAdDuration();
      };

  /**
   * Walks this app's tasks and moves to the front each task whose base activity class equals the
   * PARAM_MAIN_ACTIVITY extra.
   */
  private void bringApplicationToFront() {
    String className = getIntent().getStringExtra(PARAM_MAIN_ACTIVITY);
    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    if (manager != null) {
      List<ActivityManager.AppTask> appTasksList = manager.getAppTasks();
      if (appTasksList != null) {
        for (ActivityManager.AppTask task : appTasksList) {
          ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
          if (taskInfo != null) {
            ComponentName taskBaseActivity = taskInfo.baseActivity;
            if (taskBaseActivity != null
                    && TextUtils.equals(taskBaseActivity.getClassName(), className)) {
              task.moveToFront();
            }
          }
        }
      }
    }
  }

  /**
   * Caps quality at the shorter screen side in pixels. On a 1080x2340 screen the cap is 1080, so a
   * 1440 file is neither picked automatically nor offered in settings.
   */
  private int getMaximumQuality() {
    return Math.min(Tools.getScreenWidth(this), Tools.getScreenHeight(this));
  }

  /**
   * Stores the intent, sets the default result to RESULT_CANCELED and reads the file list. An
   * ad-only launch with no pending ad finishes with RESULT_OK, and a missing or empty list
   * finishes cancelled. Returns true when playback can continue.
   */
  private boolean handleIntent(Intent intent) {
    startIntent = intent;
    setResult(Activity.RESULT_CANCELED);
    boolean adOnly = intent.getBooleanExtra(PARAM_AD_ONLY, false);
    videoFiles = intent.getParcelableArrayListExtra(PARAM_VIDEO_FILES);
    if (adOnly && (videoAdManager == null || !videoAdManager.hasNextAd())) {
      setResult(Activity.RESULT_OK);
      finish();
      return false;
    }
    if (videoFiles == null || videoFiles.size() == 0) {
      finish();
      return false;
    }
    // Sorts the list in ascending order of quality, for example 360, 540, 1080. The indices that
    // settingsPressed stores as button tags refer to this order.
    Collections.sort(
            videoFiles,
            (f1, f2) -> {
              return f1.getQuality() - f2.getQuality();
            });
    return true;
  }

  /**
   * Binds the views and hides the ad controls. The ExoPlayer is built only when none exists, so it
   * survives onNewIntent. Its media source factory hands every ad tag to the shared adsLoader. The
   * player is attached to both the view and adsLoader, so adsLoader must already exist; onCreate
   * creates it first.
   */
  private void initViews() {
    skipButton = findViewById(R.id.skip_button);
    adClickButton = findViewById(R.id.ad_clicker);
    errorIcon = findViewById(R.id.error_icon);
    thumbImage = findViewById(R.id.thumb_image);
    videoView = findViewById(R.id.video_view);

    skipButton.setVisibility(View.GONE);
    adClickButton.setVisibility(View.GONE);

    if (exoPlayer == null) {
      String userAgent = getIntent().getStringExtra(PARAM_APP_NAME);
      DefaultDataSourceFactory dataSourceFactory =
              new DefaultDataSourceFactory(this, Util.getUserAgent(this, userAgent));

      DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory)
              .setAdsLoaderProvider(adTagUri -> adsLoader)
              .setAdViewProvider(videoView);

      exoPlayer = new ExoPlayer.Builder(this).setMediaSourceFactory(mediaSourceFactory).build();
      exoPlayer.addListener(this);
      AudioAttributes audioAttributes =
              new AudioAttributes.Builder()
                      .setUsage(C.USAGE_MEDIA)
                      .setContentType(C.CONTENT_TYPE_MOVIE)
                      .build();
      // Passing true lets ExoPlayer manage audio focus for this playback.
      exoPlayer.setAudioAttributes(audioAttributes, true);
    }
    videoView.setUseController(false);
    // With TalkBack on, the controller does not hide on touch, and a negative timeout keeps it
    // from hiding on its own.
    if (Tools.isTalkbackEnabled(this)) {
      videoView.setControllerHideOnTouch(false);
      videoView.setControllerShowTimeoutMs(-1);
    }
    videoView.setPlayer(exoPlayer);
    adsLoader.setPlayer(exoPlayer);

    // Apply a barely noticeable scale to the video surface
    if (videoView.getVideoSurfaceView() != null) {
      videoView.getVideoSurfaceView().setScaleX(1.00001f);
    }
  }
  /**
   * Switches to pre-roll mode. The skip button stays hidden and disabled until the first READY
   * state shows it and updateAdDuration enables it at the skip offset. The full-size click area is
   * shown for adPressed.
   */
  private void prepareAd(VideoAd videoAd) {
    skipButton.setVisibility(View.GONE);
    skipButton.setEnabled(false);
    skipButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    adClickButton.setVisibility(View.VISIBLE);
    videoMode = MODE_PRE_ROLL;
    videoView.setUseController(false);
    preparePlayer(videoAd.getVideoUrl());
  }

  /**
   * Plays the ad when one with a URL is pending, and otherwise goes straight to the main video.
   */
  private void preparePlayback() {
    if (videoAd != null && videoAd.getVideoUrl() != null) {
      prepareAd(videoAd);
    } else {
      prepareVideo();
    }
  }

  private void preparePlayer(String videoUrl) {
    preparePlayer(videoUrl, 0);
  }
  /**
   * Rebuilds the data source with a bandwidth meter and loads the URL. HLS URLs, detected by .m3u8
   * in the text, get an explicit media source with the HLS MIME type and no start position; the
   * custom controller rows are hidden and the progress view is shown. Other URLs start at
   * positionMs with the controllers visible. The ad tag is attached only when videoAd is null, so
   * neither the pre-roll nor a video that follows one gets it.
   */
  private void preparePlayer(String videoUrl, long positionMs) {
    String userAgent = getIntent().getStringExtra(PARAM_APP_NAME);
    String vastUrl = getIntent().getStringExtra(PARAM_VAST_URL);
    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
    DefaultDataSourceFactory dataSourceFactory =
            new DefaultDataSourceFactory(this, Util.getUserAgent(this, userAgent), bandwidthMeter);

    Uri videoUri = Uri.parse(videoUrl);
    Uri adTagUri = TextUtils.isEmpty(vastUrl) ? null : Uri.parse(vastUrl);

    exoPlayer.stop();
    exoPlayer.seekTo(0);

    if (videoUrl.contains(".m3u8")) {

      MediaItem.Builder mib = new MediaItem.Builder();
      mib.setUri(videoUri);
      if (videoAd == null) mib.setAdTagUri(adTagUri);
      mib.setMimeType(MimeTypes.APPLICATION_M3U8);
      MediaItem mediaItem = mib.build();

      MediaSource mediaSource = new DefaultMediaSourceFactory(dataSourceFactory)
              .setAdsLoaderProvider(adsConfiguration -> adsLoader)
              .setAdViewProvider(videoView)
              .createMediaSource(mediaItem);
      exoPlayer.setMediaSource(mediaSource);
      exoPlayer.prepare();
      videoView.findViewById(R.id.exo_controller_1).setVisibility(View.GONE);
      videoView.findViewById(R.id.exo_controller_2).setVisibility(View.GONE);
      videoView.findViewById(R.id.exo_controller_3).setVisibility(View.GONE);
      videoView.findViewById(R.id.adView).setVisibility(View.GONE);
      videoView.findViewById(R.id.progress).setVisibility(View.VISIBLE);

    } else {

      MediaItem.Builder mib = new MediaItem.Builder();
      mib.setUri(videoUri);
      if (videoAd == null) mib.setAdTagUri(adTagUri);
      MediaItem mediaItem = mib.build();

      exoPlayer.setMediaItem(mediaItem, positionMs);
      exoPlayer.prepare();

      videoView.findViewById(R.id.exo_controller_1).setVisibility(View.VISIBLE);
      videoView.findViewById(R.id.exo_controller_2).setVisibility(View.VISIBLE);
      videoView.findViewById(R.id.exo_controller_3).setVisibility(View.VISIBLE);
      videoView.findViewById(R.id.adView).setVisibility(View.VISIBLE);
      videoView.findViewById(R.id.progress).setVisibility(View.GONE);
    }

    // Playback starts once buffering allows. onPause and onResume toggle this flag later.
    exoPlayer.setPlayWhenReady(true);
  }

  /**
   * Main-video entry point, reached after the ad ends, is skipped or fails, or when there is no
   * ad. An ad-only launch finishes with RESULT_OK here instead. onVideoPlaybackStarted runs right
   * after the player is prepared, before any frame renders.
   */
  private void prepareVideo() {
    if (getIntent().getBooleanExtra(PARAM_AD_ONLY, false)) {
      setResult(Activity.RESULT_OK);
      finish();
    } else {
      skipButton.setVisibility(View.GONE);
      adClickButton.setVisibility(View.GONE);
      videoMode = MODE_VIDEO;
      String videoUrl = prepareVideoUrl();
      if (videoUrl != null) {
        prepareVideo(videoUrl, 0);
        if (startIntent != null) {
          onVideoPlaybackStarted();
        }
      }
    }
  }

  /**
   * A non-zero videoQuality wins. Otherwise the connection type maps to 360, 540, 720 or 1080, and
   * unknown types count as 3G. The target is capped by getMaximumQuality, so on Wi-Fi with a
   * 720-wide screen the request is 720. getVideoUrl stores the quality it picked, so later calls
   * reuse it instead of checking the connection again.
   */
  private String prepareVideoUrl() {
    int quality = videoQuality;
    if (quality == 0) {
      switch (Tools.getConnectionType(this)) {
        case Tools.CONNECTION_2G:
          quality = 360;
          break;
        case Tools.CONNECTION_3G:
        default:
          quality = 540;
          break;
        case Tools.CONNECTION_4G:
          quality = 720;
          break;
        case Tools.CONNECTION_WIFI:
          quality = 1080;
          break;
      }
    }
    int maximumQuality = getMaximumQuality();
    String videoUrl = null;
    if (quality > maximumQuality) {
      videoUrl = getVideoUrl(maximumQuality);
    } else {
      videoUrl = getVideoUrl(quality);
    }
    if (videoUrl == null) {
      setErrorMessage(getString(R.string.error_video_unavailable));
    }
    return videoUrl;
  }

  /**
   * Releases adsLoader and the player. exoPlayer becomes null, so callbacks that check it leave
   * the player alone afterwards.
   */
  private void releasePlayer() {
    if (adsLoader != null) {
      adsLoader.release();
    }
    if (exoPlayer != null) {
      // Hide the video view when a shared element transition is used
      String trAnimName = getIntent().getStringExtra(PARAM_TRANSITION_NAME);
      if (!TextUtils.isEmpty(trAnimName)) {
        videoView.setVisibility(View.INVISIBLE);
      }
      videoView.setPlayer(null);
      exoPlayer.stop();
      exoPlayer.removeListener(this);
      exoPlayer.release();
      exoPlayer = null;
    }
  }

  /**
   * Marks as excluded from Recents each task whose base intent targets PARAM_VIDEO_ACTIVITY, or
   * this class when that extra is absent.
   */
  private void removeFromRecents() {
    String videoActivityName = getIntent().getStringExtra(PARAM_VIDEO_ACTIVITY);
    if (videoActivityName == null) {
      videoActivityName = VideoPlayerActivity.class.getName();
    }
    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    if (manager != null) {
      List<ActivityManager.AppTask> taskList = manager.getAppTasks();
      if (taskList != null) {
        for (ActivityManager.AppTask task : taskList) {
          ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
          if (taskInfo != null) {
            ComponentName taskBaseActivity = taskInfo.baseIntent.getComponent();
            if (taskBaseActivity != null
                    && TextUtils.equals(taskBaseActivity.getClassName(), videoActivityName)) {
              task.setExcludeFromRecents(true);
            }
          }
        }
      }
    }
  }

  /**
   * Shows an error dialog that cannot be cancelled. Its only button leads to closePressed through
   * onErrorDialogConfirmed, so every error shown this way ends the activity.
   */
  protected void setErrorMessage(String message) {
    // Prepare the dialog box
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Set the title and message of the dialog
    builder.setTitle(R.string.error_title);
    builder.setMessage(message);
    builder.setCancelable(false);
    builder.setPositiveButton(android.R.string.ok, this::onErrorDialogConfirmed);

    // Create the alert box
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    positiveButton.setTextColor(ContextCompat.getColor(this, R.color.video_accent));
  }

  /**
   * Sends the three quartile events once each, when the position crosses 25, 50 or 75 percent
   * of the ad duration since the previous call (adTime). For a 20000 ms ad the marks are 5000,
   * 10000 and 15000. At most one quartile is sent per call.
   */
  private void updateAdDuration() {
    handler.removeCallbacks(updateAdAction);
    if (exoPlayer == null || videoAd == null) {
      return;
    }
    long adPosition = exoPlayer.getCurrentPosition();
    long adDuration = videoAd.getDuration();
    long firstQuarter = (long) (adDuration * 0.25f);
    long firstHalf = (long) (adDuration * 0.5f);
    long thirdQuarter = (long) (adDuration * 0.75f);
    if (adPosition >= firstQuarter && adTime < firstQuarter) {
      if (videoAdManager != null && videoAd != null) {
        videoAdManager.sendEvent(videoAd, VideoAdManager.EVENT_AD_FIRST_QUARTILE);
      }
    } else if (adPosition >= firstHalf && adTime < firstHalf) {
      if (videoAdManager != null && videoAd != null) {
        videoAdManager.sendEvent(videoAd, VideoAdManager.EVENT_AD_MIDPOINT);
      }
    } else if (adPosition >= thirdQuarter && adTime < thirdQuarter) {
      if (videoAdManager != null && videoAd != null) {
        videoAdManager.sendEvent(videoAd, VideoAdManager.EVENT_AD_THIRD_QUARTILE);
      }
    }
    adTime = adPosition;
    long adRemaining = adDuration - adPosition;
    // Time left until skipping is allowed. With a 5000 ms offset at 3200 ms, skipTime is 1800 and
    // the label shows 2, since 1.8 s rounds up. At or past the offset the button becomes enabled
    // and shows the skip icon.
    long skipTime = videoAd.getSkipOffset() - adPosition;
    if (skipTime <= 0) {
      skipButton.setEnabled(true);
      skipButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_skip, 0);
      skipButton.setText(R.string.ad_skip_button_enabled);
    } else {
      skipButton.setText(getString(R.string.ad_skip_button_disabled, Math.round(skipTime / 1000f)));
    }
    // Aims the next tick just past the next whole second of ad position. At 3200 ms the delay is
    // 800. At 3900 ms it would be 100, so 1000 is added to make 1100 and avoid a tick that fires
    // almost at once.
    long updateDelay = 1000 - adPosition % 1000;
    if (updateDelay < 200) {
      updateDelay += 1000;
    }
    if (activityPaused) {
      updateDelay = 1000;
    }
    // Rescheduling stops once the ad has no time left or the main video has taken over; past the
    // skip offset it goes on for the quartiles.
    if (videoMode == MODE_PRE_ROLL && adRemaining > 0) {
      handler.postDelayed(updateAdAction, updateDelay);
    }
  }

  /**
   * Acts only during the pre-roll, sending the click event before opening the ad's click URL.
   */
  public void adPressed(View view) {
    if (!isFinishing() && videoMode == MODE_PRE_ROLL && videoAdManager != null && videoAd != null) {
      videoAdManager.sendEvent(videoAd, VideoAdManager.EVENT_AD_CLICK);
      Tools.openUrl(videoAd.getClickUrl(), this);
    }
  }

  /**
   * In portrait with a TextureView surface, the current frame is copied into thumbImage once
   * playback has passed 100 ms, so a still image stays on screen after the player is released. The
   * method then releases the player, calls videoAdManager.updateIfNeeded and sends the close
   * event.
   */
  protected void closePressed() {
    boolean portrait = Tools.getScreenWidth(VideoPlayerActivity.this) <
            Tools.getScreenHeight(VideoPlayerActivity.this);
    if (portrait && videoView != null && videoView.getVideoSurfaceView() instanceof TextureView) {
      if (exoPlayer != null && exoPlayer.getCurrentPosition() > 100) {
        Bitmap bitmap = ((TextureView) videoView.getVideoSurfaceView()).getBitmap();
        thumbImage.setImageBitmap(bitmap);
      }
      thumbImage.setVisibility(View.VISIBLE);
    }
    releasePlayer();
    if (videoAdManager != null) {
      videoAdManager.updateIfNeeded();
    }

    // The close event is sent only when closing during a pre-roll that has already started.
    if (videoMode == MODE_PRE_ROLL && videoStarted && videoAdManager != null && videoAd != null) {
      videoAdManager.sendEvent(videoAd, VideoAdManager.EVENT_AD_CLOSE);
    }
    // Portrait closes with the shared element transition, landscape with a plain finish. On O and
    // later the player task is also excluded from Recents. If PiP was used and the window is no
    // longer in PiP, the main activity's task is brought back.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (portrait) {
        supportFinishAfterTransition();
      } else {
        finish();
      }
      removeFromRecents();
      if (!isInPictureInPictureMode() && pipModeUsed) {
        bringApplicationToFront();
      }
    } else if (portrait) {
      supportFinishAfterTransition();
    } else {
      finish();
    }
  }

  /**
   * Subclass hook for a starting quality. Returning 0 lets prepareVideoUrl choose by connection
   * type.
   */
  protected int getPrefferedVideoQuality() {
    return 0;
  }

  /**
   * Picks the highest quality not above videoQuality, and falls back to the lowest quality when
   * none fits. With files of 360, 720 and 1080 and a cap of 540, it returns the 360 URL. A cap of
   * 240 also returns 360, through the fallback. An empty list gives null.
   */
  protected String getVideoUrl(int videoQuality) {
    String videoUrl = null;
    int quality = 0;
    for (VideoFile vf : videoFiles) {
      if (vf.getQuality() > quality && vf.getQuality() <= videoQuality) {
        quality = vf.getQuality();
        videoUrl = vf.getUrl();
      }
    }
    if (videoUrl == null) {
      quality = Integer.MAX_VALUE;
      for (VideoFile vf : videoFiles) {
        if (vf.getQuality() < quality) {
          quality = vf.getQuality();
          videoUrl = vf.getUrl();
        }
      }
    }
    this.videoQuality = quality;
    return videoUrl;
  }

  /**
   * With saved state, restores the pending ad, which is null unless the activity was recreated
   * during the pre-roll, along with the position and the started flag. adTime starts at the saved
   * position, so quartiles before it are not sent again. Without saved state, the next ad comes
   * from the manager. When there is no connection, only the error dialog is shown.
   */
  protected void initPlayer(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      videoAd = savedInstanceState.getParcelable(KEY_AD);
      videoPosition = savedInstanceState.getLong(KEY_TIME);
      videoStarted = savedInstanceState.getBoolean(KEY_STARTED);
      adTime = videoPosition;
    } else {
      videoAd = null;
      if (videoAdManager != null) {
        videoAd = videoAdManager.getNextAd();
      }
    }
    if (!Tools.isConnected(this)) {
      setErrorMessage(getString(R.string.error_video, getString(R.string.error_msg_conn)));
    } else {
      preparePlayback();
    }
  }

  /**
   * Back follows the same path as the close button, including the ad close event and the
   * transition.
   */
  @Override
  public void onBackPressed() {
    closePressed();
  }

  /**
   * Keeps the ad click area at the video's aspect ratio for the new screen width. A 1920-wide
   * screen with a 1280x720 video gives 1920*720/1280 = 1080.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (videoSize.width > 0) {
      ViewGroup.LayoutParams params = adClickButton.getLayoutParams();
      params.height = Tools.getScreenWidth(this) * videoSize.height / videoSize.width;
    }
  }

  /**
   * The order matters here. handleIntent loads the files, adsLoader must exist before initViews
   * attaches the player to it, and videoQuality is settled before initPlayer picks a URL.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video_player);
    if (!handleIntent(getIntent())) {
      finish();
      return;
    }

    // IMA ads loader handed to both media source factories. initViews attaches the player to it.
    adsLoader = new ImaAdsLoader.Builder(this)
            .setAdErrorListener(adError -> {
            })
            .setAdEventListener(adEvent -> {
            })
            .build();

    // A quality saved in the Bundle overrides the subclass default, so a choice made in settings
    // survives recreation.
    videoQuality = getPrefferedVideoQuality();
    if (savedInstanceState != null) {
      videoQuality = savedInstanceState.getInt(KEY_VIDEO_QUALITY, videoQuality);
    }
    initViews();
    // The window is fullscreen only outside multi-window mode. onMultiWindowModeChanged keeps this
    // in step afterwards.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      if (!isInMultiWindowMode()) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
      } else {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
    }

    final View rootView = findViewById(R.id.video_player_root_view);
    // Pads the top of the root view by the system-bar inset and passes the insets on unconsumed.
    ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
      Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      rootView.setPadding(0, statusBarInsets.top, 0, 0);
      return insets;
    });
    ImageButton settingsButton = findViewById(R.id.settings_button);
    // The settings button appears only with two or more files, the same test settingsPressed
    // makes.
    if (videoFiles != null && videoFiles.size() > 1) {
      settingsButton.setVisibility(View.VISIBLE);
    } else {
      settingsButton.setVisibility(View.GONE);
    }
    ImageButton pipButton = findViewById(R.id.pip_button);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The PiP button is shown only on O and later, and only when the device reports the
      // picture-in-picture feature.
      if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
        pipButton.setVisibility(View.VISIBLE);
      } else {
        pipButton.setVisibility(View.GONE);
      }
    } else {
      pipButton.setVisibility(View.GONE);
    }

    findViewById(R.id.media_route_button).setVisibility(View.GONE);

    // A recreated activity restores right away. A fresh launch with a transition name goes through
    // prepareInitialTransition, which subclasses can override.
    if (savedInstanceState != null) {
      initPlayer(savedInstanceState);
    } else if (TextUtils.isEmpty(getIntent().getStringExtra(PARAM_TRANSITION_NAME))) {
      initPlayer(null);
    } else {
      prepareInitialTransition(null);
    }
  }

  @Override
  protected void onDestroy() {
    // Releasing here also covers activities that end without closePressed.
    releasePlayer();
    super.onDestroy();
  }

  @Override
  public void onMultiWindowModeChanged(boolean isInMultiWindowMode,
                                       Configuration newConfig) {
    super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
    if (!isInMultiWindowMode) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
              WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Reuses this activity for a new video. The views are rebound while the existing player is
    // kept, and the intent is read again. The per-playback state is reset before a fresh ad is
    // fetched, so that ad's impression and quartile events fire again.
    setIntent(intent);
    initViews();
    if (!handleIntent(intent)) {
      finish();
      return;
    }
    if (!Tools.isConnected(this)) {
      setErrorMessage(getString(R.string.error_video, getString(R.string.error_msg_conn)));
    } else {
      videoAd = null;
      videoStarted = false;
      adTime = 0;
      videoPosition = 0;
      if (videoAdManager != null) {
        videoAd = videoAdManager.getNextAd();
      }
      preparePlayback();
    }
  }

  @Override
  protected void onPause() {
    // Outside PiP, stores the position and pauses; in PiP playback continues. This happens only
    // after the first READY state, so a pause during the initial load leaves videoPosition
    // untouched. Clearing KEEP_SCREEN_ON lets the screen sleep while paused.
    activityPaused = true;
    if (exoPlayer != null && videoStarted) {
      boolean pipMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode();
      if (!pipMode) {
        videoPosition = exoPlayer.getCurrentPosition();
        exoPlayer.setPlayWhenReady(false);
      }
      if (videoAdManager != null) {
        videoAdManager.updateIfNeeded();
      }
    }
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onPause();
  }

  @Override
  public void onPictureInPictureModeChanged(boolean inPictureInPicture, Configuration newConfig) {
    // pipModeEntered is cleared by onResume, while pipModeUsed stays set for closePressed. Only
    // the main video toggles its controller around PiP.
    if (inPictureInPicture) {
      pipModeEntered = true;
      pipModeUsed = true;
    }
    if (videoMode == MODE_VIDEO) {
      if (inPictureInPicture) {
        skipButton.setVisibility(View.GONE);
        videoView.setUseController(false);
      } else {
        videoView.setUseController(true);
      }
    }
    super.onPictureInPictureModeChanged(inPictureInPicture, newConfig);
  }

  @Override
  public void onPlaybackStateChanged(int state) {
    // videoStarted becomes true on the first READY state. The impression and start events are
    // therefore sent once per playback, and not after a restore that saved videoStarted as true.
    if (state == Player.STATE_READY) {
      if (videoMode == MODE_VIDEO) {
        // The main video shows its controller once it is ready. During the pre-roll the controller
        // stays off.
        videoView.setUseController(true);
        videoView.showController();
      }
      if (videoMode == MODE_PRE_ROLL && videoAd != null) {
        skipButton.setVisibility(View.VISIBLE);

        // Each READY state, whether at first start or after buffering, restarts the tick;
        // updateAdDuration first removes any pending one.
        updateAdDuration();
        if (!videoStarted && videoAdManager != null && videoAd != null) {
          videoAdManager.sendEvent(videoAd, VideoAdManager.EVENT_IMPRESSION);
          videoAdManager.sendEvent(videoAd, VideoAdManager.EVENT_AD_START);
        }
      }
      videoStarted = true;
    } else if (state == Player.STATE_ENDED) {
      // When the pre-roll ends, the complete event is sent and the main video starts. When the
      // main video ends, the result is RESULT_OK and the player closes.
      if (videoMode == MODE_PRE_ROLL) {
        if (videoAdManager != null && videoAd != null) {
          videoAdManager.sendEvent(videoAd, VideoAdManager.EVENT_AD_COMPLETE);
        }
        prepareVideo();
      } else if (videoMode == MODE_VIDEO) {
        setResult(Activity.RESULT_OK);
        closePressed();
      }
    }
  }

  @Override
  public void onPlayerError(PlaybackException error) {
    // A failing ad falls through to the main video without a message. A main-video error shows a
    // dialog, and when offline the connection message replaces the player's message. In PiP the
    // dialog is held back for onResume, and the animated error icon is shown instead.
    if (videoMode == MODE_PRE_ROLL) {
      prepareVideo();
    } else {
      boolean pipMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode();
      String errorMsg = error.getMessage();
      if (!Tools.isConnected(this)) {
        errorMsg = getString(R.string.error_msg_conn);
      }
      String msg = getString(R.string.error_video, errorMsg);
      if (pipMode) {
        errorMessage = msg;
        errorIcon.setVisibility(View.VISIBLE);
        Animation errorAnim = AnimationUtils.loadAnimation(this, R.anim.error_icon);
        errorIcon.startAnimation(errorAnim);
      } else {
        setErrorMessage(msg);
      }
    }
  }

  @Override
  public void onRenderedFirstFrame() {
    // Hides the thumbnail once real frames render.
    thumbImage.setVisibility(View.GONE);
  }

  @Override
  protected void onResume() {
    // First shows any error held back during PiP. Unless returning from PiP, playback resumes and
    // seeks to the saved position if the player is more than 500 ms away. For example, after
    // recreation the player sits near 0 while videoPosition is 42000. LOW_PROFILE dims the system
    // bars while playing.
    activityPaused = false;
    if (errorMessage != null) {
      setErrorMessage(errorMessage);
      errorMessage = null;
      errorIcon.clearAnimation();
      errorIcon.setVisibility(View.GONE);
    }
    if (exoPlayer != null) {
      if (!pipModeEntered) {
        exoPlayer.setPlayWhenReady(true);
        if (videoPosition > 0 && Math.abs(exoPlayer.getCurrentPosition() - videoPosition) > 500) {
          exoPlayer.seekTo(videoPosition);
        }
      }
      pipModeEntered = false;
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow()
            .getDecorView()
            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    super.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The ad is saved only during the pre-roll, so a restored activity resumes the ad. Otherwise
    // null is saved and the main video plays without the ad again. videoPosition is only updated
    // in onPause, and set back to 0 by a new intent.
    outState.putParcelable(KEY_AD, videoMode == MODE_PRE_ROLL ? videoAd : null);
    outState.putLong(KEY_TIME, videoPosition);
    outState.putBoolean(KEY_STARTED, videoStarted);
    outState.putInt(KEY_VIDEO_QUALITY, videoQuality);
  }

  @Override
  protected void onStop() {
    // When the activity stops after PiP was entered, playback is stopped and the whole task is
    // removed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pipModeEntered) {
      if (exoPlayer != null && videoStarted) {
        exoPlayer.setPlayWhenReady(false);
        exoPlayer.stop();
      }
      finishAndRemoveTask();
    }
    super.onStop();
  }

  @Override
  public void onVideoSizeChanged(VideoSize newVideoSize) {
    videoSize = newVideoSize;
    // An unknown size (width 0: an audio-only stream, or the video renderer disabled as the player
    // stops for the next media) leaves the ad click area as it is.
    if (newVideoSize.width > 0) {
      ViewGroup.LayoutParams params = adClickButton.getLayoutParams();
      params.height = Tools.getScreenWidth(VideoPlayerActivity.this) *
              newVideoSize.height / newVideoSize.width;
    }
  }

  /**
   * Enters PiP with the video's aspect ratio, for example Rational(1920, 1080). Nothing happens
   * until both dimensions are known. The controller is turned off before the mode switch.
   */
  public void pictureInPicturePressed(View view) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !isInPictureInPictureMode()
            && videoSize.width > 0
            && videoSize.height > 0) {
      videoView.setUseController(false);
      Rational aspectRatio = new Rational(videoSize.width, videoSize.height);
      PictureInPictureParams pipParams = new PictureInPictureParams.Builder()
              .setAspectRatio(aspectRatio)
              .build();
      enterPictureInPictureMode(pipParams);
      onPictureInPictureModeEntered();
    }
  }

  /**
   * Subclass hook, called right after the PiP request.
   */
  protected void onPictureInPictureModeEntered() {
  }

  /**
   * Subclass hook, called from prepareVideo() after the main video is prepared.
   */
  protected void onVideoPlaybackStarted() {
  }

  /**
   * The base version starts playback immediately, because initViews has already built the player.
   */
  protected void prepareInitialTransition(Bundle savedInstanceState) {
    if (exoPlayer != null) {
      initPlayer(savedInstanceState);
    }
  }

  /**
   * Only files no larger than the screen cap are offered, and the current quality is highlighted.
   * Choosing a different quality reloads the video from the current position; during the pre-roll
   * it is kept for the video that follows.
   */
  public void settingsPressed(View view) {
    if (videoFiles.size() > 1) {
      CoordinatorLayout rootView = findViewById(R.id.video_player_root_view);
      final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.VideoQualityBottomSheet);
      final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
              R.layout.video_quality_sheet, rootView, false);
      dialog.setContentView(layout);
      // Tags hold indices into videoFiles in the order handleIntent sorted them. The reload goes
      // through prepareVideoUrl, which honours the new videoQuality.
      View.OnClickListener clickListener = view1 -> {
        int index = (int) view1.getTag();
        VideoFile vf = videoFiles.get(index);
        int quality = vf.getQuality();
        if (quality != videoQuality) {
          videoQuality = quality;
          if (exoPlayer != null && videoMode == MODE_VIDEO) {
            prepareVideo(exoPlayer.getCurrentPosition());
          }
        }
        dialog.dismiss();
      };
      int accentColor = ContextCompat.getColor(this, R.color.video_accent);
      int maximumQuality = getMaximumQuality();
      for (int i = 0; i < videoFiles.size(); i++) {
        VideoFile vf = videoFiles.get(i);
        if (vf.getQuality() <= maximumQuality) {
          TextView button = (TextView) getLayoutInflater().inflate(R.layout.video_quality_item, layout, false);
          button.setText(vf.getQuality() + "p");
          button.setTag(i);
          button.setOnClickListener(clickListener);
          layout.addView(button);
          if (videoQuality == vf.getQuality()) {
            button.setTextColor(accentColor);
            button.setTypeface(button.getTypeface(), Typeface.BOLD);
          }
        }
      }
      dialog.show();
    }
  }
  /**
   * The skip button is enabled only past the skip offset that updateAdDuration checks.
   * prepareVideo switches the mode to MODE_VIDEO, which stops the ad tick from rescheduling.
   */
  public void skipPressed(View view) {
    if (!isFinishing()) {
      if (videoAdManager != null && videoAd != null) {
        videoAdManager.sendEvent(videoAd, VideoAdManager.EVENT_AD_SKIP);
      }
      prepareVideo();
    }
  }

  /**
   * Reloads at the given position with the quality from prepareVideoUrl. When no URL is available,
   * the error dialog shows and the player is left as it is.
   */
  private void prepareVideo(long positionMs) {
    String videoUrl = prepareVideoUrl();
    if (videoUrl != null) {
      prepareVideo(videoUrl, positionMs);
    }
  }

  /**
   * Loads the video, then builds the Cast MediaInfo. The app name is the title, the video name or
   * else PARAM_VIDEO_TEXT is the subtitle, and the thumbnail URL is the image. mediaInfo is
   * assigned only here.
   */
  private void prepareVideo(String videoUrl, long positionMs) {
    preparePlayer(videoUrl, positionMs);
    String videoName = startIntent.getStringExtra(PARAM_VIDEO_NAME);
    String videoTitle = startIntent.getStringExtra(PARAM_APP_NAME);
    String videoThumb = startIntent.getStringExtra(PARAM_VIDEO_THUMB);
    if (TextUtils.isEmpty(videoName)) {
      videoName = startIntent.getStringExtra(PARAM_VIDEO_TEXT);
    }
    MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
    metadata.putString(MediaMetadata.KEY_TITLE, videoTitle);
    metadata.putString(MediaMetadata.KEY_SUBTITLE, videoName);
    metadata.addImage(new WebImage(Uri.parse(videoThumb)));
    mediaInfo = new MediaInfo.Builder(videoUrl)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType("video/x-unknown").setMetadata(metadata).build();

  }
  /**
   * Exceptions from dismiss are caught, so closePressed runs after the user confirms.
   */
  private void onErrorDialogConfirmed(DialogInterface dialog, int which) {
    try {
      dialog.dismiss();
    } catch (Exception e) {
    }
    closePressed();
  }
}

/*
 * Shows one full-screen photo with an optional caption, loading the bitmap on a pool thread and
 * reporting taps, a downward swipe and load failures to a PageListener. bind must run first
 * because it looks up the child views and captures the caption padding that setDescPadding builds
 * on. showPhoto starts a LoadPhotoTask that updates the page when done, and reset cancels it and
 * clears the image.
 */
package cz.alvozo.computer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;

import app.article.Attachment;

import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;
import cz.alvozo.computer.R;

import java.lang.ref.WeakReference;

public class GalleryPage extends RelativeLayout {
  private PhotoView photoView;
  private TextView descView;
  private ProgressBar progressBar;
  private View emptyView;
  private int paddingTop = 0;
  private int paddingLeft = 0;
  private PageListener listener;
  private LoadPhotoTask loadTask;

  public interface PageListener {
    void onPhotoLoadFailed(GalleryPage page, Attachment photo);
    void onTap();
    void onSwipeDown();
  }

  /**
   * Holds the page and context only weakly, so a page that goes away while loading can be
   * collected; once it is gone, the task does no work.
   */
  private static class LoadPhotoTask extends AsyncTask<Void, Void, Bitmap> {
    private final WeakReference<GalleryPage> pageRef;
    private final WeakReference<Context> contextRef;
    private final Attachment photo;
    private boolean cached;

    LoadPhotoTask(GalleryPage page, Attachment photo, Context applicationContext) {
      this.pageRef = new WeakReference<>(page);
      this.contextRef = new WeakReference<>(applicationContext);
      this.photo = photo;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
      GalleryPage page = pageRef.get();
      Context context = contextRef.get();
      if (page != null && context != null) {
        // Checked before loading so onPostExecute can skip the fade-in for images that were
        // already cached.
        cached = Image.isCached(photo.getUrl());
        return Image.load(photo.getUrl());
      }
      return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      super.onPostExecute(bitmap);
      GalleryPage page = pageRef.get();
      if (page != null) {
        page.progressBar.setVisibility(GONE);
        page.photoView.setImageBitmap(bitmap);
        // A null bitmap counts as a failure: the empty view is shown and the listener is told
        // which photo failed.
        if (bitmap != null) {
          if (!cached) {
            page.photoView.startAnimation(AnimationUtils.loadAnimation(page.getContext(), android.R.anim.fade_in));
          }
        } else {
          page.emptyView.setVisibility(VISIBLE);
          if (page.listener != null) {
            page.listener.onPhotoLoadFailed(page, photo);
          }
        }
        page.loadTask = null;
      }
    }
  }

  public GalleryPage(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * paddings needs at least four entries in left, top, right, bottom order. The caption's layout
   * padding is read before it is changed, so repeated setDescPadding calls start from the same
   * base instead of adding up.
   */
  public void bind(PageListener listener, int[] paddings) {
    this.listener = listener;
    this.descView = findViewById(R.id.photo_desc);
    this.progressBar = findViewById(R.id.progressbar);
    this.emptyView = findViewById(R.id.empty);
    this.paddingLeft = descView.getPaddingLeft();
    this.paddingTop = descView.getPaddingTop();
    setDescPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
    this.photoView = findViewById(R.id.photo_view);
    this.photoView.setScaleLevels(1.0f, 4.0f, 5.0f);
    this.photoView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        if (listener != null) {
          listener.onTap();
        }
        return true;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        // Any zoom above base returns to 1x around the tap point, otherwise it zooms to the 4x
        // medium level there, both animated.
        if (photoView.getScale() > 1.0f) {
          photoView.setScale(1.0f, e.getX(), e.getY(), true);
        } else {
          photoView.setScale(4.0f, e.getX(), e.getY(), true);
        }
        return true;
      }

      @Override
      public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
      }
    });
     this.photoView.setOnSingleFlingListener((e1, e2, velocityX, velocityY) -> handleFling(listener, e1, e2, velocityX, velocityY));
  }

  // Reports a mostly vertical downward fling at base zoom that starts below the status bar area
  private boolean handleFling(
    PageListener listener,
    MotionEvent e1,
    MotionEvent e2,
    float velocityX,
    float velocityY) {

    // Only at base zoom, so a fling while zoomed does not count. Example: with a 24 px status bar
    // the gesture must start below 48 px, and moving 300 px down with 150 px sideways passes
    // because 300 > 150 × 1.5.
    if (photoView.getScale() == 1.0f) {
      float diffX = e2.getX() - e1.getX();
      float diffY = e2.getY() - e1.getY();
      if (e1.getY() > Tools.getStatusBarHeight(getContext()) * 2) {
        if (diffY > 0 && Math.abs(diffY) > Math.abs(diffX) * 1.5f && listener != null) {
          listener.onSwipeDown();
        }
      }
    }
    return false;
  }

  public void setDescPadding(int left, int top, int right, int bottom) {
    // The top argument is ignored; both sides get the larger of left and right plus the base
    // padding. Example: left 0, right 48, base 16 gives 64 per side, and bottom 20 with base top 8
    // gives 28.
    int defaultPadding = Math.max(left, right) + paddingLeft;
    this.descView.setPadding(defaultPadding, paddingTop, defaultPadding, bottom + paddingTop);
  }

  public void reset() {
    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }
    this.photoView.setImageBitmap(null);
  }

  public void showPhoto(Attachment photo, boolean barsVisible) {
    descView.setText(photo.getDescription());
    // INVISIBLE rather than GONE keeps the caption's space in the layout, and an empty caption
    // stays hidden even when the bars show.
    descView.setVisibility(TextUtils.isEmpty(photo.getDescription()) || !barsVisible ? View.INVISIBLE : VISIBLE);

    loadTask = new LoadPhotoTask(this, photo, getContext().getApplicationContext());
    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void setBarsVisible(boolean visible) {
    if (descView.getText() == null || descView.getText().length() <= 0)
      return;

    // Measures at screen width with no height limit to get the full caption height, which is the
    // distance it slides.
    descView.measure(MeasureSpec.makeMeasureSpec(Tools.getScreenWidth(getContext()), MeasureSpec.EXACTLY),
        View.MeasureSpec.UNSPECIFIED);

    int height = descView.getMeasuredHeight();
    // Showing slides up from one caption height below its place; hiding slides the other way.
    float fromY = visible ? height : 0;
    float toY = visible ? 0 : height;

    TranslateAnimation animation = new TranslateAnimation(0, 0, fromY, toY);
    animation.setInterpolator(new AccelerateDecelerateInterpolator());
    animation.setDuration(250);
    // Without fill-after the view snaps back when the animation ends, so the end listener sets the
    // final visibility to keep a hidden caption out of sight.
    animation.setFillAfter(false);
    descView.startAnimation(animation);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        descView.setVisibility(VISIBLE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        descView.setVisibility(visible ? VISIBLE : INVISIBLE);
      }
    });
  }
}

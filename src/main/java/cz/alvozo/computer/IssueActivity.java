/*
 * Displays a downloaded issue as zoomable page images, read from gzipped files named by page
 * number in a per-issue directory. In portrait each pager position is one page. In landscape,
 * position 0 is the first page alone and later positions pair two pages drawn onto one bitmap.
 * onCreate and onConfigurationChanged turn the issue's stored current page into a pager position
 * and set pendingPage. The adapter then builds real views only near that target until it is
 * reached. Taps toggle the top navigation and bottom seekbar panels, the seekbar jumps between
 * pages, and page changes update the issue's current page, which onPause saves.
 */
package cz.alvozo.computer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;

import cz.dornetix.tools.AsyncTask;
import static cz.dornetix.tools.AsyncTask.THREAD_POOL_EXECUTOR;
import cz.dornetix.tools.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import app.article.DownloadTask;

import app.article2.AppActions;
import app.article2.Analytics;
import app.article2.ArticleManager;
import app.article2.SubscriptionManager;

/**
 * Activity to view an issue. Pages are displayed using default Pager, one page
 * in portrait and two pages side by side in landscape.
 */
public class IssueActivity extends AppCompatActivity implements GalleryCallbacks, ViewPager.OnPageChangeListener {
    /**
     * Static defaults for one page's pixel size. onCreate replaces them with the bounds of page
     * file "0" when it can read them, and loadPage uses them to size the side-by-side canvas.
     */
    private static int pageWidth = 1200;
    private static int pageHeight = 1735;
    private ViewPager viewPager;
    private View printNaviPanel;
    private View seekbarPanel;
    private TextView pageText;
    private PhotoPagerAdapter pageAdapter;
    private DownloadTask issue;
    private SeekBar seekBar;
    private View seekbarHint;
    private TextView seekbarText;
    private File issueDir;
    /**
     * True in landscape. It changes the adapter count, the position-to-page mapping and the page
     * label.
     */
    private boolean doublePage = false;
    /**
     * Pager position whose view is still awaited after the adapter is set; -1 means none.
     */
    private int pendingPage = -1;

    private void toggleSeekbarPanel() {
        // A show starts only when the panel is hidden and idle. Any other state, including a show
        // still running, takes the hide branch, so repeated taps alternate.
        if (seekbarPanel.getVisibility() == View.GONE && seekbarPanel.getAnimation() == null) {
            // Show seekbar panel
            TranslateAnimation animation = new TranslateAnimation(0, 0, seekbarPanel.getHeight(), 0);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(250);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    seekbarPanel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the finished animation makes getAnimation return null again, which
                    // the show check depends on.
                    seekbarPanel.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            seekbarPanel.startAnimation(animation);
        } else {
            // Hide seekbar panel
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, seekbarPanel.getHeight());
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(250);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // GONE is set only when the slide-out ends, so the panel stays visible while
                    // it moves.
                    seekbarPanel.setVisibility(View.GONE);
                    seekbarPanel.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            seekbarPanel.startAnimation(animation);
        }
    }

    private void togglePrintNavi() {
        // Same toggle logic as the seekbar panel, but the header slides in from above by using a
        // negative height.
        if (printNaviPanel.getVisibility() == View.GONE && printNaviPanel.getAnimation() == null) {
            // Show header navi
            TranslateAnimation animation = new TranslateAnimation(0, 0, -printNaviPanel.getHeight(), 0);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(250);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    printNaviPanel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    printNaviPanel.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            printNaviPanel.startAnimation(animation);
        } else {
            // Hide header navi
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -printNaviPanel.getHeight());
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(250);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    printNaviPanel.setVisibility(View.GONE);
                    printNaviPanel.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            printNaviPanel.startAnimation(animation);
        }
    }

    private void onCloseClicked(View view) {
        finish();
    }

    /**
     * Pager positions map to page files in issueDir.
     */
    private class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            if (doublePage) {
                // First page alone, then pairs of pages
                return issue.getPageCount() / 2 + 1;
            } else {
                return issue.getPageCount();
            }
        }

        @NonNull
        @Override
        public View instantiateItem(@NonNull ViewGroup container, int position) {
            // While a target is pending, any position other than the target or the one before it
            // gets a bare placeholder View. That view is neither added to the container nor
            // loaded. The first of the two allowed positions to be built clears pendingPage, and
            // after that every position builds normally.
            if (pendingPage != -1 && pendingPage != position && !(position == pendingPage - 1)) {
                // Premature creation of current page and adjacent pages only
                return new View(IssueActivity.this);
            } else {
                pendingPage = -1;
            }

            // configure new image view
            final PhotoView photoView = new PhotoView(container.getContext());
            photoView.setId(R.id.image);
            // Minimum, medium and maximum zoom. The double tap below switches between the minimum
            // and the medium level.
            photoView.setScaleLevels(1.0f, 4.0f, 5.0f);
            photoView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // A single tap shows or hides both panels together.
                    togglePrintNavi();
                    toggleSeekbarPanel();
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Zoomed-in pages return to 1x and unzoomed pages go to 4x, both centred on
                    // the tap point.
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
            // Load image in background thread
            if (doublePage) {
                // Map pager position to first page of the pair (0->0, 1->1, 2->3, 3->5, ...)
                if (position > 0) {
                    position = 2 * position - 1;
                }
                // Both branches pass the file index, already remapped above in double-page mode,
                // to loadPage.
                loadPage(position, photoView);
            } else {
                loadPage(position, photoView);
            }
            // add and return view
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Release the page bitmap right away
            if (object instanceof PhotoView) {
                PhotoView photoView = (PhotoView) object;
                Drawable drawable = photoView.getDrawable();
                photoView.setImageBitmap(null);
                if (drawable != null) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
            container.removeView((View) object);
        }
    }

    private WindowInsetsCompat onWindowInsets(View view, WindowInsetsCompat windowInsets) {
        applyInsets(windowInsets);
        return windowInsets;
    }

    private Bitmap decodeBitmap(File path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, which halves the
            // memory each page takes. The other options keep the image at its stored size without
            // scaling.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inScaled = false;
            options.inSampleSize = 1;
            // Page images are stored gzipped
            try (FileInputStream file = new FileInputStream(path); GZIPInputStream fis = new GZIPInputStream(file)) {
                return BitmapFactory.decodeStream(fis, new Rect(), options);
            }
        } catch (Exception | OutOfMemoryError e) {
            // Any read or decode failure, including running out of memory, yields null, and
            // callers then leave that page empty.
            return null;
        }
    }

    // Adjust panels to the display cutout
    private void applyInsets(WindowInsetsCompat windowInsets) {
        final int notchLeft;
        final int notchTop;
        final int notchRight;
        final int notchBottom;
        final DisplayCutoutCompat displayCutout = windowInsets.getDisplayCutout();
        if (displayCutout != null) {
            notchLeft = displayCutout.getSafeInsetLeft();
            notchTop = displayCutout.getSafeInsetTop();
            notchRight = displayCutout.getSafeInsetRight();
            notchBottom = displayCutout.getSafeInsetBottom();
        } else {
            // default assume no notch
            notchLeft = notchTop = notchRight = notchBottom = 0;
        }
        // The larger of the left and right cutout insets is applied on both sides, so the panels
        // stay symmetric. The header takes the top inset, and the seekbar panel and hint take the
        // bottom one.
        final int horizNotch = Math.max(notchLeft, notchRight);
        printNaviPanel.setPadding(horizNotch, notchTop, horizNotch, 0);
        seekbarPanel.setPadding(horizNotch, 0, horizNotch, notchBottom);
        final int hintPadding = (int) getResources().getDimension(R.dimen.seekbar_hint_margin_plus);
        seekbarHint.setPadding(hintPadding + horizNotch, 0, 0, notchBottom);
    }

    public static void start(DownloadTask iss, Activity activity) {
        // Does nothing unless the download has finished and AppActions.canOpenIssue allows it. The
        // issue travels as the parcelable extra "iss" that onCreate reads back.
        if (iss.isFinished() && AppActions.canOpenIssue(activity)) {
            Intent intent = new Intent(activity, IssueActivity.class);
            intent.putExtra("iss", iss);
            activity.startActivity(intent);
        }
    }

    /**
     * position is a file index, not a pager position. Decoding runs on THREAD_POOL_EXECUTOR, and
     * the result is applied on the UI thread in onPostExecute.
     */
    private void loadPage(final int position, final PhotoView photo) {
        new AsyncTask<Void, Bitmap, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... param) {
                Bitmap bitmap = null;
                try {
                    if (!doublePage) {
                        // Load single page
                        final File path = new File(issueDir.getAbsolutePath() + File.separator + position);
                        if (path.exists()) {
                            bitmap = decodeBitmap(path);
                        }
                    } else if (position > 0 && position < issue.getPageCount() - 1) {
                        // Load double page
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inScaled = false;
                        options.inSampleSize = 1;
                        try {
                            // The canvas is always two default-sized pages wide. A missing or
                            // unreadable half leaves its area blank rather than failing the whole
                            // spread.
                            Bitmap bmp = Bitmap.createBitmap(2 * pageWidth, pageHeight, Bitmap.Config.RGB_565);
                            Canvas canvas = new Canvas(bmp);
                            Paint paint = new Paint();
                            final File p1 = new File(issueDir.getAbsolutePath() + File.separator + position);
                            if (p1.exists()) {
                                final Bitmap b1 = decodeBitmap(p1);
                                if (b1 != null) {
                                    canvas.drawBitmap(b1, 0, 0, paint);
                                    b1.recycle();
                                }
                            }
                            final File p2 = new File(issueDir.getAbsolutePath() + File.separator + (position + 1));
                            if (p2.exists()) {
                                final Bitmap b2 = decodeBitmap(p2);
                                if (b2 != null) {
                                    canvas.drawBitmap(b2, pageWidth, 0, paint);
                                    b2.recycle();
                                }
                            }
                            bitmap = bmp;
                        } catch (OutOfMemoryError ignored) {
                        }
                    } else {
                        // Load last/first (single) page
                        File path = new File(issueDir.getAbsolutePath() + File.separator + position);
                        if (path.exists()) {
                            bitmap = decodeBitmap(path);
                        }
                    }
                } catch (Exception | OutOfMemoryError ignored) {
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // A null result leaves the PhotoView empty. A loaded page fades in.
                if (bitmap != null) {
                    photo.setImageBitmap(bitmap);
                    photo.startAnimation(AnimationUtils.loadAnimation(IssueActivity.this, android.R.anim.fade_in));
                }
            }
        }.executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    private void updatePageText(int position) {
        // In double-page mode the issue's current page becomes the first file of the pair:
        // position 3 stores page 5.
        if (doublePage) {
            if (position > 0) {
                issue.setCurrentPage(position * 2 - 1);
            } else {
                issue.setCurrentPage(position);
            }
            if (position == 0) {
                pageText.setText(getString(R.string.issue_page, position + 1, issue.getPageCount()));
            } else if (position * 2 == issue.getPageCount()) {
                pageText.setText(getString(R.string.issue_page, position * 2, issue.getPageCount()));
            } else {
                pageText.setText(getString(R.string.issue_page_double, position * 2, position * 2 + 1, issue.getPageCount()));
            }
        } else {
            issue.setCurrentPage(position);
            pageText.setText(getString(R.string.issue_page, position + 1, issue.getPageCount()));
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This activity handles rotation itself, so after recomputing the mode it resets the
        // adapter to rebuild pages with the new count and mapping.
        doublePage = Tools.isOrientationLandscape(IssueActivity.this);
        int currentPage = issue.getCurrentPage();
        if (doublePage && currentPage > 0) {
            // Turns a page index into a pager position as (page+1)/2. Page 4 gives 5/2 = 2, the
            // position that shows files 3 and 4, and page 3 gives 2 as well.
            currentPage++;
            currentPage /= 2;
        }
        pendingPage = currentPage;
        viewPager.setAdapter(pageAdapter);
        viewPager.setCurrentItem(currentPage, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue);

        final View rootView = findViewById(R.id.activity_issue);
        AppActions.setupView(rootView); // root view
        // get UI references
        viewPager = findViewById(R.id.view_pager);
        printNaviPanel = findViewById(R.id.print_navi_panel);
        seekbarPanel = findViewById(R.id.seekbar_panel);
        pageText = findViewById(R.id.issue_page);
        seekBar = findViewById(R.id.seekbar);
        seekbarHint = findViewById(R.id.seekbar_hint);
        seekbarText = findViewById(R.id.seekbar_text);
        findViewById(R.id.close).setOnClickListener(this::onCloseClicked);
        seekbarHint.setVisibility(View.GONE);

        // Issue to show
        issue = getIntent().getParcelableExtra("iss");
        // Check if issue is not null (otherwise crash) and user is premium
        if (issue == null || !SubscriptionManager.isPremiumActive(this)) {
            finish();
            return;
        }

        // Loads the stored reading position into the issue before it is converted to a pager
        // position below.
        ArticleManager.loadCurrentPage(issue);
        // Determine if activity is in landscape mode and add double-page mode
        doublePage = Tools.isOrientationLandscape(IssueActivity.this);
        pageAdapter = new PhotoPagerAdapter();
        // Prepare directory, where the contents are packed, used for loadPage
        File issuesDir = new File(getFilesDir().getAbsolutePath() + File.separator + "iss");
        issueDir = new File(issuesDir.getAbsolutePath() + File.separator + issue.getKey());
        if (!issueDir.exists()) {
            // Try if issue folder is on external storage
            File ext = getExternalFilesDir(null);
            if (ext != null) {
                issuesDir = new File(ext.getAbsolutePath() + File.separator + "iss");
                issueDir = new File(issuesDir.getAbsolutePath() + File.separator + issue.getKey());
            }
        }
        if (!issueDir.exists()) {
            // Exit if issue data does not exist
            Toast.makeText(this, R.string.error_issue_data_corrupted, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Load page size from first image
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.RGB_565;
            o.inScaled = false;
            o.inSampleSize = 1;
            // inJustDecodeBounds reads only the image size without allocating pixels. If this
            // fails, pageWidth and pageHeight keep the values they already have in this static
            // state.
            o.inJustDecodeBounds = true;
            File path = new File(issueDir.getAbsolutePath() + File.separator + "0");
            try (FileInputStream file = new FileInputStream(path); GZIPInputStream fis = new GZIPInputStream(file)) {
                BitmapFactory.decodeStream(fis, new Rect(), o);
            }
            pageWidth = o.outWidth;
            pageHeight = o.outHeight;
        } catch (Exception ignored) {
        }
        int currentPage = issue.getCurrentPage();
        if (doublePage && currentPage > 0) {
            currentPage++;
            currentPage /= 2;
        }
        pendingPage = currentPage;
        viewPager.setAdapter(pageAdapter);
        viewPager.setOffscreenPageLimit(1); // optimization
        viewPager.addOnPageChangeListener(this);
        // Progress runs over zero-based page indexes, not pager positions, and the hint shows
        // progress + 1.
        seekBar.setMax(issue.getPageCount() - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekbarText.setText(String.format(Locale.getDefault(), "%d", seekBar.getProgress() + 1));
                    final Rect bounds = seekBar.getThumb().getBounds();
                    // centerX minus half the width is the thumb's left edge, where the hint is
                    // placed while dragging.
                    int x = bounds.centerX() - bounds.width() / 2;
                    seekbarHint.setX(x);
                    seekbarHint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int position = seekBar.getProgress();
                // Uses the same page-to-position conversion as onCreate before jumping without
                // animation.
                if (doublePage && position > 0) {
                    position++;
                    position /= 2;
                }
                viewPager.setCurrentItem(position, false);
                Animation animation = new AlphaAnimation(1, 0);
                animation.setInterpolator(new AccelerateInterpolator());
                animation.setDuration(200);
                seekbarHint.startAnimation(animation);
                seekbarHint.setVisibility(View.GONE);
            }
        });
        viewPager.setCurrentItem(currentPage, false);
        // Called directly because setCurrentItem reports no selection when the item is already
        // current, as with position 0. Without it, the label and seekbar would stay unset.
        onPageSelected(currentPage);

        ViewCompat.setOnApplyWindowInsetsListener(rootView, this::onWindowInsets);

        // Logged only on a fresh start, so recreating the activity does not count the same opening
        // twice.
        if (savedInstanceState == null) {
            String key = issue.getKey();
            String name = issue.getPath();
            Analytics.logContentSelected("issue", key, name);
        }
    }

    @Override
    public void onPageSelected(int position) {
        updatePageText(position);
        // Both progress bars are set from the page index updatePageText just stored, so in
        // landscape the seekbar points to the first page of the shown pair.
        seekBar.setProgress(issue.getCurrentPage());
        seekBar.setSecondaryProgress(issue.getCurrentPage());
    }

    @Override
    protected void onPause() {
        if (issue != null) {
            // Persists the reading position each time the activity leaves the foreground.
            ArticleManager.saveCurrentPage(issue);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setCurrentActivityName(IssueActivity.class.getName());

        Analytics.logScreenView("Issue", this);

        // Multi-window mode exists from Android 7.0 (N), and the system bars stay visible there.
        // Otherwise the window is set fullscreen with sticky immersive mode, which hides the
        // status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            // Do not hide UI on multiwindow
        } else {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

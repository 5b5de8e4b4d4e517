/*
 * Shows a gallery full screen in a ViewPager whose pages are photos, ad pages placed every adEvery
 * slots, or, for a locked gallery, a final lock page. onCreate reads the gallery from the intent
 * or from saved state. It then either builds pages at once through setupPages, or first runs
 * PhotoLoadTask in the background, which calls setupPages on success and shows the retry view on
 * failure. A pager position maps to a slot within one cycle (toSlotIndex), and a slot maps to a
 * page type (getPageType) and to a photo index (toGalleryIndex). Unlocked galleries repeat the
 * cycle 200 times so the user can swipe around the ends. Opening, closing and page changes are
 * logged as analytics events, with viewing time summed across pause and resume.
 */
package cz.alvozo.computer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.article.Attachment;
import app.article.Gallery;
import app.article2.Analytics;
import app.article2.AppActions;
import app.article2.RemoteConfig;
import app.article2.SubscriptionManager;

import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.NetworkStateReceiver;
import cz.dornetix.tools.Tools;
import cz.dornetix.ui.HackViewPager;
import cz.alvozo.computer.ui.CircleProgressBar;
import cz.alvozo.computer.ui.GalleryLock;
import cz.alvozo.computer.ui.GalleryPage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ads.AdPageView;

public class PhotoGalleryActivity extends AppCompatActivity
    implements GalleryCallbacks, ViewPager.OnPageChangeListener, GalleryPage.PageListener, GalleryLock.LockListener, NetworkStateReceiver.Listener
{
    /**
     * Request code used when starting this activity, and the one onActivityResult checks before
     * reloading unlocked pages.
     */
    private static final int RESULT_SUBSCRIPTION = 7001;
    /**
     * Intent and saved-state key for the parcelable Gallery.
     */
    private static final String EXTRA_GALLERY = "gal";
    private static final String EXTRA_ARTICLE_ID = "aid";
    /**
     * Boolean extra; when true, onCreate fetches gallery data before showing any page.
     */
    private static final String EXTRA_SHOW_LOADER = "ild";


    /** EXTRA_GALLERY: Gallery object */
    private Gallery gallery;

    /** EXTRA_ARTICLE_ID - article ID */
    private int articleId = 0;

    private HackViewPager viewPager;
    private CircleProgressBar progressBar;
    private View emptyView;
    private TextView photoIndexView;
    private View topPanel;

    /**
     * Cutout safe insets in left, top, right, bottom order, filled by applyInsets and handed to
     * each GalleryPage the adapter creates later.
     */
    private final int[] pagePadding = new int[4];
    private final NetworkStateReceiver networkReceiver = new NetworkStateReceiver();
    /**
     * Pool of reusable ad views, filled once by setupPages and handed out by obtainRecycledView;
     * the lifecycle methods forward resume, pause, destroy and refresh to every view in it.
     */
    private final ArrayList<AdPageView> pageViews = new ArrayList<>();


    /**
     * Background load in progress, or null; onConnectionChange checks it so it does not start a
     * second load.
     */
    private PhotoGalleryActivity.PhotoLoadTask loadTask = null;

    private GalleryPagerAdapter pagerAdapter;
    /**
     * Number of photo slots; for a locked gallery this is the lock level rather than the item
     * count.
     */
    private int pageCount = 0;
    /**
     * Slots in one cycle, photos plus inserted ad slots.
     */
    private int cycleLength = 0;
    /**
     * Count reported to the pager: cycleLength, or 200 times it for unlocked galleries with more
     * than one slot.
     */
    private int adapterCount = 0;
    /**
     * Every adEvery-th slot is an ad; 0 means no ads.
     */
    private int adEvery = 0;
    /**
     * Gallery index requested by the launcher, clamped into range for locked galleries.
     */
    private int startIndex = -1;
    /**
     * Previous photo index sent with the next view event, -1 before the first view.
     */
    private int lastViewedIndex = -1;
    /**
     * Gallery index to reopen at after recreation or a reload; -1 means use startIndex.
     */
    private int restoredIndex = -1;
    /**
     * Count of photo view events, carried across recreation under the "phv" key.
     */
    private int photosViewed = 0;
    /** current view pager position */
    private int currentIndex = 0;
    /**
     * Whether the top panel and page bars are shown; onTap toggles it and new pages receive it.
     */
    private boolean barsVisible = true;
    /**
     * Set when a page fails to load its photo, so that a regained connection rebuilds the pages.
     */
    private boolean pageLoadFailed = false;

    /** Total time (millis) the user was viewing this activity before the last resume */
    private long viewedMillis = 0;

    /** Time (millis) when activity was resumed */
    private long resumedAtMillis;

    //--- Life cycle -----------------------------------------------------------------------------

    /**
     * Open the gallery with detail of a photo at index.
     * @param gallery gallery object
     * @param index index of the first photo, zero based
     * @param articleId optional article ID (>0)
     * @param activity calling activity
     */
    public static void launchFromArticle(Gallery gallery, int index, int articleId, Activity activity) {
        launchGallery(gallery, index, false, articleId, activity);
    }

    /**
     * Open the gallery, optionally loading the gallery data before the pages are shown.
     * @param gallery gallery to open
     * @param index index of the first photo
     * @param serverLoad load gallery data before showing the pages
     * @param articleId related article ID or 0
     */
    public static void launchGallery(Gallery gallery, int index, boolean serverLoad, int articleId, Activity activity) {
        // When AppActions.canStart refuses, nothing is started.
        if (AppActions.canStart(activity)) {
            Intent intent = new Intent(activity, PhotoGalleryActivity.class);
            intent.putExtra(EXTRA_GALLERY, gallery);
            intent.putExtra("pix", index);
            intent.putExtra(EXTRA_SHOW_LOADER, serverLoad);
            intent.putExtra(EXTRA_ARTICLE_ID, articleId);
            // Started for a result so the caller can learn, through setResult(RESULT_OK), that
            // premium content was unlocked here.
            activity.startActivityForResult(intent, RESULT_SUBSCRIPTION);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);
        // Cutout insets are forwarded to applyInsets, which pads the top panel and the pages.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.activity_gallery), this::onApplyInsets);

        Intent intent = getIntent();
        startIndex = intent.getIntExtra("pix", 0);
        gallery = intent.getParcelableExtra(EXTRA_GALLERY);
        articleId = intent.getIntExtra(EXTRA_ARTICLE_ID, 0);

        boolean loadFromServer = intent.getBooleanExtra(EXTRA_SHOW_LOADER, false);
        // After recreation the saved gallery, if present, replaces the intent copy, since it may
        // already hold loaded photo data.
        if (savedInstanceState != null) {
            restoredIndex = savedInstanceState.getInt("iix", -1);

            if (savedInstanceState.containsKey(EXTRA_GALLERY))
                gallery = savedInstanceState.getParcelable(EXTRA_GALLERY);

            // A saved gallery whose first photo already has a URL was loaded before, so the server
            // fetch is skipped.
            if (gallery != null && loadFromServer) {
                Attachment photo = gallery.getPhoto(0);
                if (photo != null && !TextUtils.isEmpty(photo.getUrl()))
                    loadFromServer = false;
            }
        }

        if (gallery != null) {
            topPanel = findViewById(R.id.gallery_top_panel);
            photoIndexView = findViewById(R.id.gallery_photo_index);
            viewPager = findViewById(R.id.view_pager);
            progressBar = findViewById(R.id.progressbar);
            emptyView = findViewById(R.id.empty_view);
            emptyView.findViewById(R.id.button).setOnClickListener(this::onRetryClicked);
            findViewById(R.id.close).setOnClickListener(this::onCloseClicked);

            // Open tracking runs only on first creation, not after recreation.
            if (savedInstanceState == null) {
                // prepare tracking
                Analytics.logContentSelected("gallery", Integer.toString(gallery.getId()), AppActions.sanitize(gallery.getName()));
                sendOpenEvent(startIndex);
            } else {
                // restore values
                viewedMillis = savedInstanceState.getLong("drt", 0);
                photosViewed = savedInstanceState.getInt("phv", 0);
            }

            if (loadFromServer)
                fetchGalleryData();
            else
                setupPages();

        } else
            finish();
    }

    @Override
    public void onBackPressed() {
        sendCloseEvent("back");
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Reloads only on a successful return while premium is now active; the current slot is
        // kept as the position to reopen at.
        if (requestCode == RESULT_SUBSCRIPTION && resultCode == RESULT_OK && SubscriptionManager.isPremiumActive(this))
        {
            // reload views, because user unlocked them
            restoredIndex = toSlotIndex(viewPager.getCurrentItem());
            fetchGalleryData();
            // Passes the unlock on to the caller that started this gallery.
            setResult(RESULT_OK);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Start of this visible period; onPause adds the elapsed time to viewedMillis.
        resumedAtMillis = System.currentTimeMillis();

        // fullscreen
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInMultiWindowMode()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        for (AdPageView adView : pageViews)
            adView.resume();

        // Registered only while resumed; onPause unregisters it, so only the visible gallery
        // reacts to connection changes.
        networkReceiver.register(this, this);
        Analytics.logScreenView("Gallery", this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Example: resumed at 10,000 ms and paused at 25,000 ms adds 15,000 ms.
        viewedMillis += System.currentTimeMillis() - resumedAtMillis;

        for (AdPageView adView : pageViews)
            adView.pause();

        networkReceiver.unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        for (AdPageView adView : pageViews)
            adView.destroy();
    }

    /** Refresh ad pages after configuration change. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (AdPageView adView : pageViews)
            adView.refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Galleries of 300 or more items are not put in the bundle; onCreate then falls back to
        // the copy in the launching intent.
        if (gallery != null && gallery.getItemCount() < 300)
            outState.putParcelable(EXTRA_GALLERY, gallery);

        // pageCount is 0 until setupPages runs, and until then there is no position to save.
        if (pageCount > 0) {
            int currentItem = viewPager.getCurrentItem();
            // Saved as a gallery index, which setupPages maps to its slot, as the ads may differ
            // then.
            outState.putInt("iix", toGalleryIndex(toSlotIndex(currentItem)));
        } else
            outState.putInt("iix", -1);

        outState.putInt("phv", photosViewed);
        outState.putLong("drt", viewedMillis);
    }

    //--- GalleryCallbacks -----------------------------------------------------------------------

    @Override
    public void onTap() {
        // Local copy of the new state, so the animation listener below sees the value for this
        // toggle.
        final boolean barsVisible = !this.barsVisible;

        // make bars visible in pages
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View page = viewPager.getChildAt(i);
            if (page instanceof GalleryPage)
                ((GalleryPage) page).setBarsVisible(barsVisible);
        }

        // animate top panel
        Animation animation;
        // Showing slides the panel down from one panel height above; hiding slides it up by the
        // same height.
        if (barsVisible)
            animation = new TranslateAnimation(0, 0, -topPanel.getMeasuredHeight(), 0);
        else
            animation = new TranslateAnimation(0, 0, 0, -topPanel.getMeasuredHeight());

        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(250);
        // Without fill-after the panel snaps back when the animation ends, so its final visibility
        // is set in onAnimationEnd.
        animation.setFillAfter(false);

        topPanel.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {  topPanel.setVisibility(View.VISIBLE);  }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {  topPanel.setVisibility(barsVisible?View.VISIBLE:View.INVISIBLE); }
        });

        this.barsVisible = barsVisible;
    }

    @Override
    public void onSwipeDown() {
        sendCloseEvent("swipe");
        finish();
    }

    //--- ViewPager.OnPageChangeListener ---------------------------------------------------------

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Every selection, ad pages included, goes through showPosition.
        showPosition(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    //--- PageListener ---------------------------------------------------------------------------

    @Override
    public void onPhotoLoadFailed(GalleryPage view, Attachment photo) {
        // The failure is only flagged here; the pages are rebuilt when onConnectionChange reports
        // a connection.
        pageLoadFailed = true;
    }

    //--- GalleryLock.LockListener ---------------------------------------------------------------

    @Override
    public void onLockClicked() {
        PurchaseActivity.start(this);
    }

    //--- NetworkStateReceiver.Listener ----------------------------------------------------------

    @Override
    public void onConnectionChange(boolean isConnected) {
        if (isConnected) {
            // No adapter means pages were never set up, for example after a failed load.
            if (viewPager.getAdapter() == null && loadTask == null) {
                // no data and no load running => fetch
                fetchGalleryData();

            } else if (pageLoadFailed) {
                // reload pages
                pageLoadFailed = false;
                int currentItem = viewPager.getCurrentItem();
                // Setting the same adapter again makes the pager recreate its pages, which retries
                // the failed photos; the position is restored afterwards.
                viewPager.setAdapter(pagerAdapter);
                viewPager.setCurrentItem(currentItem);
            }
        }
    }

    //--- Event handlers -------------------------------------------------------------------------

    private void onPageClicked(View v) {
        onTap();
    }

    private WindowInsetsCompat onApplyInsets(View v, WindowInsetsCompat insets) {
        applyInsets(insets);
        // Insets are returned unchanged, so child views can still use them.
        return insets;
    }

    private void onRetryClicked(View v) {
        fetchGalleryData();
    }

    private void onCloseClicked(View v) {
        closePressed();
    }

    //--------------------------------------------------------------------------------------------

    /** Close activity when user pressed Close button. */
    private void closePressed() {
        sendCloseEvent("close");
        finish();
    }

    /** Apply display cutout insets to gallery. */
    private void applyInsets(WindowInsetsCompat insets) {

        // we need to adjust width for cutout bars in landscape mode
        int l = 0;
        int t = 0;
        int r = 0;
        int b = 0;

        // Without a cutout, every padding stays zero.
        DisplayCutoutCompat cutout = insets.getDisplayCutout();

        if (cutout != null) {
            l = cutout.getSafeInsetLeft();
            t = cutout.getSafeInsetTop();
            r = cutout.getSafeInsetRight();
            b = cutout.getSafeInsetBottom();
        }
        // top bar: use top and side paddings
        topPanel.setPadding(Math.max(l, r), t, Math.max(l, r), 0);
        // paddings of existing pages
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View page = viewPager.getChildAt(i);
            if (page instanceof GalleryPage)
                ((GalleryPage) page).setDescPadding(l, t, r, b);
        }
        // store the padding for newly created pages
        pagePadding[0] = l;
        pagePadding[1] = t;
        pagePadding[2] = r;
        pagePadding[3] = b;
    }

    /** Load gallery data in background and show the pages when done. */
    private void fetchGalleryData() {
        // The PhotoLoadTask constructor hides the pager and the empty view and shows the progress
        // bar, so this must run on the UI thread after those views are looked up.
        loadTask = new PhotoLoadTask(gallery, this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads gallery data through the sync manager off the UI thread, then shows the pages or the
     * retry view. It holds the activity weakly, so a finished activity is not kept alive by the
     * task.
     */
    private static class PhotoLoadTask extends AsyncTask<Void,Void,Integer> {
        private final WeakReference<PhotoGalleryActivity> activityRef;
        private final Gallery gallery;

        PhotoLoadTask(Gallery gallery, PhotoGalleryActivity activity) {
            activityRef = new WeakReference<>(activity);
            this.gallery = gallery;
            activity.viewPager.setVisibility(View.GONE);
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.emptyView.setVisibility(View.GONE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Returns -1 without loading when the activity is no longer running; any non-zero code
            // counts as failure.
            return Tools.isActivityRunning(activityRef.get())
                ? App.getSyncManager().loadGallery(gallery)
                : -1;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            super.onPostExecute(errorCode);
            PhotoGalleryActivity activity = activityRef.get();
            // The result is dropped if the activity is gone by now.
            if (Tools.isActivityRunning(activity)) {
                // Cleared so onConnectionChange can start another load later.
                activity.loadTask = null;
                activity.progressBar.setVisibility(View.GONE);
                if (errorCode == 0)
                    activity.setupPages();
                else
                    activity.emptyView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Builds the pager for the current gallery: it sets the photo count, ad interval and cycle
     * length, maps the start photo to a pager position and installs a new adapter. It runs again
     * after each successful fetch, replacing the adapter.
     */
    private void setupPages() {
        int count = gallery.getItemCount();

        // calculate number of photos to show -- consider locked galleries
        if (gallery.isLocked()) {
            // A locked gallery shows only lockLevel slots, the last being the lock page; the start
            // index is clamped into that range, e.g. lock level 5 and start 8 gives 4.
            count = gallery.getLockLevel();
            if (startIndex < 0)
                startIndex = 0;
            if (startIndex >= count && count > 0)
                startIndex = count - 1;
        }
        pageCount = count;

        // interval of ad pages, 0 = no ads
        adEvery = RemoteConfig.getGalleryAdPosition();
        // Ads are turned off when offline, for a single photo, or for locked galleries, so ads and
        // the lock page never appear together.
        if (!Tools.isConnected(this) || pageCount <= 1 || gallery.isLocked())
            adEvery = 0;

        // create ad page views
        boolean inlineMode = (adEvery > 0);
        // Ad views are created only once; later calls reuse the same pool.
        if (inlineMode && pageViews.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                AdPageView adPage = new AdPageView(this);
                adPage.setOnClickListener(this::onPageClicked);
                pageViews.add(adPage);
            }
        }

        // calculate buffer length
        cycleLength = pageCount;
        if (inlineMode) {
            // Example: 10 photos with adEvery 4 give 10 + 10 / 3 = 13 slots, with ads at 3, 7 and
            // 11. With 2 photos, 2 / 3 adds nothing, so one slot is appended and getPageType makes
            // slot 2 an ad.
            cycleLength += pageCount / Math.max(1, adEvery - 1);
            if (pageCount < adEvery - 1) // add the last page
                cycleLength++;
        }
        adapterCount = cycleLength;

        // Start position (gallery index, the same as the slot index without ads)
        int startPageIndex = restoredIndex >= 0 ? restoredIndex : startIndex;

        // Convert gallery index to slot index
        if (inlineMode) {
            // With ads, the start photo is mapped to its slot by counting photo slots. The result
            // stays 0 if no slot matches.
            int startPhoto = startPageIndex;
            startPageIndex = 0;
            // Counts photo slots until the wanted photo is reached; e.g. with adEvery 4, photo 5
            // lands in slot 6 because slot 3 is an ad.
            for (int galleryIndex = 0, i = 0; i < cycleLength; i++) {
                if (getPageType(i) == 0) {
                    if (galleryIndex == startPhoto) {
                        startPageIndex = i;
                        break;
                    }
                    galleryIndex++;
                }
            }
        }

        // Multiply buffer length to support circular navigation
        if (!gallery.isLocked() && adapterCount > 1) {
            startPageIndex += adapterCount * 100;
            adapterCount *= 200;
        }

        currentIndex = startPageIndex;

        // setup pager adapter
        pagerAdapter = new GalleryPagerAdapter();
        // Keeps one page on each side of the current one.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(startPageIndex);
        // Removed before adding so that repeated setupPages calls do not register the listener
        // twice.
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
        viewPager.setVisibility(View.VISIBLE);

        // Shows the label and logs the view for the start page; currentIndex already equals this
        // position, so no next or previous event is sent.
        showPosition(startPageIndex);
    }

    /**
     * Show index of the photo at the view pager position and send view events.
     * @param index - view pager position
     */
    private void showPosition(int index) {
        if (gallery != null) {
            // Ad pages only change the label and leave currentIndex as it was, so the next photo's
            // direction is judged against the last photo position.
            final int slot = toSlotIndex(index);
            int type = getPageType(slot);

            if (type == -1) {
                // ad view
                photoIndexView.setText(R.string.ad_label);
            } else {
                // normal page
                int galIndex = toGalleryIndex(slot);
                // The photo number is 1-based and shown against the gallery's photo count.
                photoIndexView.setText(getString(R.string.photo_index, galIndex + 1, gallery.getPhotoCount()));
                sendPhotoViewEvent(galIndex);

                // Direction comes from raw pager positions, which keep increasing across cycle
                // boundaries in the repeated adapter.
                if (currentIndex < index)
                    sendNextEvent(galIndex);
                else if (currentIndex > index)
                    sendPreviousEvent(galIndex);

                currentIndex = index;
            }
        }
    }

    /** Return type of the view at the index -- page or some ad control. */
    private int getPageType(int slotIndex) {
        // Returns 0 for a photo, -1 for an ad and -2 for the lock page; slot 0 is never an ad.
        if (adEvery > 0) {
            // Ads fill every slot whose 1-based number is a multiple of adEvery, e.g. slots 3, 7
            // and 11 for adEvery 4; a cycle shorter than adEvery instead ends with an ad in its
            // last slot.
            if ((slotIndex != 0 && (slotIndex + 1) % adEvery == 0) || (slotIndex != 0 && slotIndex == cycleLength - 1 && cycleLength < adEvery))
                return -1; // ad on the end of cycle length
            else
                return 0;

        } else if (gallery.isLocked()) {
            // The last visible slot of a locked gallery is the lock page.
            if (slotIndex == gallery.getLockLevel() - 1)
                return -2; // lock
            else
                return 0;
        }
        return 0;
    }

    /** Return gallery index from view pager slot index. */
    private int toGalleryIndex(int slotIndex) {
        if (adEvery > 0)
            return slotIndex - slotIndex / adEvery;  // where the minus slotIndex / adEvery = number of ads before this page
        else
            return slotIndex;
    }

    /** Return slot index within one cycle for a view pager position. */
    private int toSlotIndex(int position) {
        // Example: position 1309 with 13 slots gives 100 whole cycles and slot 9; without
        // repetition the position already is the slot.
        final int cycleCount = position / cycleLength;
        return position - cycleCount * cycleLength;
    }

    private AdPageView obtainRecycledView() {
        // Picks a detached ad view, preferring one that has already loaded; returns null when
        // every pool view is in the pager, and the adapter then shows an empty placeholder.
        AdPageView view = null;
        for (AdPageView existingAdView : pageViews)
            if (existingAdView.getParent() == null && existingAdView.isLoaded()) {
                view = existingAdView;
                break;
            }
        if (view == null)
            for (AdPageView existingAdView : pageViews)
                if (existingAdView.getParent() == null) {
                    view = existingAdView;
                    break;
                }
        return view;
    }

    private void sendPhotoViewEvent(int index) {
        Bundle bundle = createEventBundle(index);
        if (lastViewedIndex >= 0) {
            // The previous position is 1-based and left out for the first view.
            bundle.putString("previous", Integer.toString(lastViewedIndex + 1)); // 1..n
        }
        Analytics.logEvent("gallery_photo_view", bundle);
        lastViewedIndex = index;
        // Counts every photo shown, repeats included.
        photosViewed++;
    }

    private void sendNextEvent(int index) {
        Analytics.logEvent("gallery_next", createEventBundle(index));
    }

    private void sendPreviousEvent(int index) {
        Analytics.logEvent("gallery_previous", createEventBundle(index));
    }

    private void sendOpenEvent(int index) {
        Bundle bundle = createEventBundle(index);
        bundle.putString("title", AppActions.sanitize(gallery.getName()));
        Analytics.logEvent("gallery_open", bundle);
    }

    private void sendCloseEvent(String type) {
        // Visible time is the saved total plus the time since the last resume, rounded to whole
        // seconds; e.g. 15,000 ms saved and 4,600 ms since resume give 20.
        int contentSeconds = Math.round((System.currentTimeMillis() - resumedAtMillis + viewedMillis) / 1000f);
        // Reports the start photo position, not the last one viewed.
        Bundle bundle = createEventBundle(startIndex);
        bundle.putString("duration_ms", Integer.toString(contentSeconds));
        bundle.putString("photos_viewed", Integer.toString(photosViewed));
        bundle.putString("photos_count", Integer.toString(gallery.getPhotoCount()));
        bundle.putString("type", type); // back, close, swipe
        Analytics.logEvent("gallery_close", bundle);
    }

    /** Create basic bundle for gallery events. */
    private Bundle createEventBundle(int index) {
        Bundle bundle = new Bundle();
        bundle.putString("gallery_id", Integer.toString(gallery.getId()));
        // The article ID is added only when it is positive.
        if (articleId > 0)
            bundle.putString("article_id", Integer.toString(articleId));
        bundle.putString("gallery_position", Integer.toString(index + 1)); // 1..n
        return bundle;
    }

    //--- Adapter --------------------------------------------------------------------------------

    /**
     * GalleryPagerAdapter displays photos of a gallery, ad pages and,
     * for a locked gallery, the lock page.
     */
    private class GalleryPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each pager position builds its view from the type of its slot: photo page, lock page
            // or ad view.
            final int slotIndex = toSlotIndex(position);
            final int type = getPageType(slotIndex);
            if (type == 0) { // standard image view
                final int realIndex = toGalleryIndex(slotIndex);
                GalleryPage page = (GalleryPage) getLayoutInflater().inflate(R.layout.gallery_page, container, false);
                page.bind(PhotoGalleryActivity.this, pagePadding);
                // The tag holds the pager position.
                page.setTag(position);
                Attachment photo = gallery.getPhoto(realIndex); // may return null
                // A missing photo leaves the page without an image.
                if (photo != null)
                    page.showPhoto(photo, barsVisible);
                container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return page;

            } else if (type == -2) {
                GalleryLock galleryLock = (GalleryLock) getLayoutInflater().inflate(R.layout.gallery_lock, container, false);
                galleryLock.bindLock(PhotoGalleryActivity.this);
                galleryLock.setTag(position);
                container.addView(galleryLock, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return galleryLock;

            } else if (type == -1) {
                // ad view
                AdPageView adView = obtainRecycledView();
                if (adView != null) {
                    adView.activate();
                    container.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    return adView;
                }
            }
            // otherwise this is ad view, but there are no views available => show empty
            View view = new View(PhotoGalleryActivity.this);
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Photo pages are reset and ads deactivated before removal; a removed ad view becomes
            // detached and can be handed out again by obtainRecycledView.
            if (object instanceof GalleryPage)
                ((GalleryPage) object).reset();
            else if (object instanceof AdPageView)
                ((AdPageView) object).deactivate();

            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view.
            return view == object;
        }

        @Override
        public int getCount() {
            return adapterCount;
        }
    }
}

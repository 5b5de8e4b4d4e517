/*
 * Wraps a Google Ad Manager banner in a FrameLayout that reserves space with a colored
 * placeholder, loads the ad, reports events to an optional EventListener and can reload on a
 * timer. Instances come only from Builder.build(), which checks the inputs and hands the builder
 * to the constructor for sizing and setup. Load results from AdMobViewListener, window attachment
 * and lifecycle resume all lead into reportImpression, which reports once per loaded ad and only
 * when the ad is loaded, attached and not paused, and then schedules the next refresh. The
 * lifecycle methods take effect only when the view is registered as an observer of a Lifecycle,
 * since OnLifecycleEvent annotations drive them.
 */
package cz.dornetix.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import cz.alvozo.computer.R;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AdMobView extends FrameLayout implements LifecycleObserver {
    /**
     * Delay in milliseconds between a reported impression and the automatic reload, used when the
     * builder's duration is left unchanged.
     */
    private static final long DEFAULT_REFRESH_DURATION = 60 * 1000; // 60s

    private final AdManagerAdView adView;
    private final View placeholder;
    private final EventListener eventListener;
    private final boolean isRefreshable;
    private final long refreshDuration;

    private long loadStartTime;
    /**
     * One timer serves all refresh tasks of this view; onDestroy cancels it and sets it to null,
     * after which scheduleRefresh does nothing.
     */
    private Timer refreshTimer = new Timer();
    private TimerTask refreshTask;
    /**
     * Read anew on every reload, so setCustomParams only affects the next request.
     */
    private Map<String, String> customParams;

    private boolean isLoaded = false;
    private boolean isVisibleOnDisplay = false;
    private boolean isPaused;
    /**
     * Makes sure each loaded ad is reported once; every load result clears it, and the refresh
     * task reloads only while it is set.
     */
    private boolean impressionSent = false;

    /**
     * Receives ad callbacks from AdManagerAdView and updates the loaded and impression flags that
     * reportImpression checks.
     */
    private class AdMobViewListener extends AdListener {
        @Override
        public void onAdClicked() {
            super.onAdClicked();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            super.onAdFailedToLoad(adError);
            // A failed load clears both flags, so no impression is reported and no refresh is
            // scheduled until a later load succeeds; requestReload may retry because isLoaded is
            // false.
            impressionSent = false;
            isLoaded = false;
            if (eventListener != null)
                eventListener.onAdFailedToLoad(adView.getAdUnitId(), adError);
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // Cleared before reporting so an ad arriving after a refresh counts as a fresh
            // impression.
            impressionSent = false;
            isLoaded = true;
            // The placeholder stays hidden until reset() shows it again.
            placeholder.setVisibility(View.GONE);
            if (eventListener != null)
                eventListener.onAdLoaded(adView.getAdUnitId(), adView.getAdSize());
            // Reports only if the view is already attached and not paused; otherwise
            // onAttachedToWindow or onResume reports later.
            reportImpression();
        }
    }

    /**
     * Takes all settings from a Builder that build() has checked, sizes itself from the allowed ad
     * sizes, adds the placeholder beneath the ad view and optionally starts the first load.
     */
    protected AdMobView(Builder builder) {
        super(builder.context);
        isRefreshable = builder.refreshable;
        refreshDuration = builder.refreshDuration;
        eventListener = builder.eventListener;
        customParams = builder.customParams;

        // Disable focus
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // When no adSizes array or an empty one was given, the single adSize becomes a one-element
        // array. build() guarantees that one of the two is set.
        Context context = getContext();
        // Inicializuj adSizes
        if (builder.adSizes == null || builder.adSizes.length == 0)
            builder.adSizes = new AdSize[]{builder.adSize};

        // Get sizes
        int height = 0;
        // Width and height are maximised separately over all allowed sizes, e.g. 320x50 and
        // 300x250 give a 320x250 box in pixels.
        int width = 0;
        int margin = (int) context.getResources().getDimension(R.dimen.ad_margin);
        for (AdSize size: builder.adSizes) {
            width = Math.max(width, size.getWidthInPixels(context));
            height = Math.max(height, size.getHeightInPixels(context));
        }
        int placeholderHeight = height;
        // A placeholder size replaces only the placeholder's width and height; the view's own
        // height stays at the tallest ad height.
        if (builder.placeholderSize != null) {
            width = builder.placeholderSize.getWidthInPixels(context);
            placeholderHeight = builder.placeholderSize.getHeightInPixels(context);
        }

        // The fixed height of the tallest ad keeps the layout from jumping when the ad arrives;
        // the same margin goes above and below.
        MarginLayoutParams myParams = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        myParams.bottomMargin = margin;
        myParams.topMargin = margin;
        this.setLayoutParams(myParams);

        // Placeholder
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, placeholderHeight);
        params.gravity = Gravity.CENTER;
        placeholder = new View(getContext());
        placeholder.setLayoutParams(params);
        // placeholderColor is a color resource id resolved here, whereas setPlaceholderColor later
        // takes a ready color value.
        placeholder.setBackgroundColor(ContextCompat.getColor(context, builder.placeholderColor));
        // Added first, so the ad view added after it draws on top once loaded.
        addView(placeholder);

        // AdMob view
        adView = new AdManagerAdView(context);
        adView.setAdSizes(builder.adSizes);
        adView.setAdUnitId(builder.adUnitId);
        adView.setAdListener(new AdMobViewListener());
        // Keeps the ad and its children out of accessibility services, alongside the blocked focus
        // above.
        adView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        addView(adView);

        // Goes through requestReload, so no request is sent while a load is already running.
        if (builder.initialLoad)
            requestReload();
    }

    /**
     * All four conditions must hold: not yet reported, loaded, attached to a window and not
     * paused. The refresh countdown therefore starts at the impression, not at the load.
     */
    private void reportImpression() {
        if (!impressionSent && isLoaded && isVisibleOnDisplay && !isPaused) {
            impressionSent = true;
            if (eventListener != null)
                eventListener.onAdImpression(adView.getAdUnitId(), adView.getAdSize());
            scheduleRefresh();
        }
    }

    private void scheduleRefresh() {
        // Nothing is scheduled when refresh is off or after onDestroy has cleared the timer.
        if (isRefreshable && refreshTimer != null) {
            // At most one refresh is pending; an earlier task is cancelled before the new one is
            // created.
            if (refreshTask != null) {
                refreshTask.cancel();
                refreshTask = null;
            }
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's background thread, so the reload is posted to
                    // the main thread where the ad view is used.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // A failed load between scheduling and firing clears impressionSent, which
                        // skips this reload.
                        if (impressionSent) {
                            reload();
                        }
                    });
                }
            };
            // A one-shot delay; the next refresh is scheduled only after the reloaded ad is loaded
            // and reported again.
            refreshTimer.schedule(refreshTask, refreshDuration);
        }
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attachment counts as being on display, so an ad that loaded while detached is reported
        // now.
        isVisibleOnDisplay = true;
        reportImpression();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        adView.destroy();
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        // After this the timer is gone; scheduleRefresh checks for the null and schedules nothing
        // further.
        refreshTimer.cancel();
        refreshTimer.purge();
        refreshTimer = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only blocks future reports; an already scheduled refresh still fires.
        isVisibleOnDisplay = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        adView.pause();
        // While paused, reportImpression does nothing; onResume reports any impression that was
        // held back.
        isPaused = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        adView.resume();
        isPaused = false;
        reportImpression();
    }

    /**
     * Force reload ads
     */
    public void reload() {
        loadStartTime = System.currentTimeMillis();
        // A fresh request each time applies the current customParams, each map entry becoming one
        // custom targeting pair.
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        if (customParams != null)
            for (Map.Entry<String, String> entry : customParams.entrySet())
                builder.addCustomTargeting(entry.getKey(), entry.getValue());
        AdManagerAdRequest adRequest = builder.build();
        adView.loadAd(adRequest);
        // The listener hears of the request at once, before any load result.
        if (eventListener != null)
            eventListener.onAdLoadRequested(adView.getAdUnitId());
    }

    /**
     * Load ads if not loaded previously or not in loading stage
     */
    public void requestReload() {
        // Skips when an ad is already loaded or a load is in progress; after reset() clears
        // isLoaded a new load is allowed.
        if (!isLoaded && !adView.isLoading())
            reload();
    }

    /**
     * Reset state. Return placeholder visibility.
     */
    public void reset() {
        // Does not stop the ad view or the refresh task; it only shows the placeholder again and
        // lets requestReload load.
        placeholder.setVisibility(View.VISIBLE);
        isLoaded = false;
    }

    public void setCustomParams(Map<String, String> customParams) {
        this.customParams = customParams;
    }

    public void setMargin(int margin) {
        // Relies on the layout params still being MarginLayoutParams, as the constructor set them.
        ViewGroup.MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
        params.bottomMargin = margin;
        params.topMargin = margin;
        setLayoutParams(params);
    }

    public void setPlaceholderColor(@ColorInt int color) {
        placeholder.setBackgroundColor(color);
    }

    /**
     * Every callback carries the ad unit id, so one listener can serve several views.
     */
    public interface EventListener {
        void onAdFailedToLoad(String adUnitId, LoadAdError error);

        void onAdImpression(String adUnitId, AdSize adSize);

        void onAdLoaded(String adUnitId, AdSize adSize);

        void onAdLoadRequested(String adUnitId);
    }

    /**
     * Collects settings for AdMobView; an ad unit id and either setAdSize or setAdSizes are
     * required before build().
     */
    public static class Builder {
        private final Context context;
        private AdSize adSize;
        private AdSize[] adSizes;
        private AdSize placeholderSize;
        private String adUnitId;
        /**
         * A color resource id, not a color value; it defaults to the platform's transparent color.
         */
        private @ColorRes
        int placeholderColor = android.R.color.transparent;
        private boolean refreshable = false;
        private long refreshDuration = DEFAULT_REFRESH_DURATION;
        private boolean initialLoad = false;
        private EventListener eventListener;
        private Map<String, String> customParams;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Reports a missing required setting as a NullPointerException carrying the given message.
         */
        private void failError(String error) {
            throw new NullPointerException(error);
        }

        public AdMobView build() {
            if (context == null)
                failError("AdMobView.Builder error: context not defined!");
            // Either one size or a non-empty array passes; when both are given, the constructor
            // uses the array.
            if (adSize == null && (adSizes == null || adSizes.length == 0))
                failError("AdMobView.Builder error: ad size not defined!");
            // Rejects both a null and an empty id.
            if (TextUtils.isEmpty(adUnitId))
                failError("AdMobView.Builder error: ad unit id not defined!");
            return new AdMobView(this);
        }

        /**
         * @deprecated Use {@link #build()} instead.
         **/
        @Deprecated
        public AdMobView create() {
            return build();
        }

        public Builder setAdSize(AdSize adSize) {
            this.adSize = adSize;
            return this;
        }

        public Builder setAdSizes(AdSize[] adSizes) {
            this.adSizes = adSizes;
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder setCustomParams(Map<String, String> customParams) {
            this.customParams = customParams;
            return this;
        }

        public Builder setEventListener(EventListener eventListener) {
            this.eventListener = eventListener;
            return this;
        }

        /**
         * When set, the ad is requested as soon as the view is built.
         */
        public Builder setInitialLoad(boolean initialLoad) {
            this.initialLoad = initialLoad;
            return this;
        }

        public Builder setPlaceHolderColor(@ColorRes int color) {
            this.placeholderColor = color;
            return this;
        }

        public Builder setPlaceholderSize(final AdSize size) {
            this.placeholderSize = size;
            return this;
        }

        /**
         * Setting a duration also turns refresh on; a later setRefreshable(false) turns it off
         * again and keeps the duration.
         */
        public Builder setRefreshDuration(long millis) {
            this.refreshDuration = millis;
            this.refreshable = true;
            return this;
        }

        public Builder setRefreshable(boolean refreshable) {
            this.refreshable = refreshable;
            return this;
        }
    }
}

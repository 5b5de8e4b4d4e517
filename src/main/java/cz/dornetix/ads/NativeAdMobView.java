/*
 * Wraps a caller-supplied or inflated layout around a Google Mobile Ads NativeAdView and shows
 * native ads in it. Builder collects the layout, view ids, ad unit id, optional custom targeting
 * and an optional listener, checks them in build(), and then hands itself to the constructor. The
 * constructor finds the NativeAdView and the title, image, media and image-container views once.
 * Each reload() call starts an AdLoader request, and its callbacks feed setNativeAd, which
 * destroys the previously held ad, fills the views and registers them with the NativeAdView.
 * EventListener hears of each request, load and failure, and onDestroy releases the NativeAdView
 * and the held ad.
 */
package cz.dornetix.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import cz.dornetix.tools.Tools;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Hosts a layout that contains a NativeAdView and fills its title and image from each loaded
 * NativeAd. Create it through Builder; the constructor throws if the layout holds no NativeAdView.
 */
public class NativeAdMobView extends FrameLayout {

    /**
     * Each callback receives the ad unit id given to the Builder. onNativeAdLoadRequested is
     * called by reload() right after the request is handed to the loader. The other two are called
     * later from the loader's callbacks, when a result arrives.
     */
    public interface EventListener {
        void onNativeAdFailedToLoad(String adUnitId, LoadAdError error);
        void onNativeAdLoadRequested(String adUnitId);
        void onNativeAdLoaded(String adUnitId);
    }

    /**
     * Builder for NativeAdMobView.
     * Create view by calling build() method.
     */
    public static class Builder {
        /**
         * Required; build() rejects a null or empty value.
         */
        private String adUnitId;
        /**
         * Optional key/value pairs sent as custom targeting on every reload(); null sends none.
         */
        private Map<String, String> customParams;
        private final Context context;
        private EventListener eventListener;
        /**
         * Optional id of a view whose height setNativeAd scales to the ad image's aspect ratio.
         */
        private int imageContainerId;
        /**
         * imageId and mediaId both default to 0, and build() requires at least one of them to be
         * set.
         */
        private int imageId;
        /**
         * Used only when layoutView is null, because a supplied view takes precedence.
         */
        private int layoutId;
        private View layoutView;
        private int mediaId;
        /**
         * Optional; without a title view the headline text is not written anywhere.
         */
        private int titleId;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Always throws, so no code after a call to it runs on failure. The constructor relies on
         * this to know that nativeAdView is non-null afterwards.
         */
        private void failError(String message) {
            throw new NullPointerException(message);
        }

        /**
         * Build and return NativeAdMobView.
         * @return NativeAdMobView
         */
        public NativeAdMobView build() {
            // The checks run in this order and stop at the first failure, and each one throws a
            // NullPointerException with its own message.
            if (context == null) {
                failError("NativeAdMobView.Builder error: context not defined!");
            }
            if ((layoutView == null) && (layoutId == 0)) {
                failError("NativeAdMobView.Builder error: layout not defined!");
            }
            if ((imageId == 0) && (mediaId == 0)) {
                failError("NativeAdMobView.Builder error: image id and media id not defined!");
            }
            if (TextUtils.isEmpty(adUnitId)) {
                failError("NativeAdMobView.Builder error: ad unit id not defined!");
            }
            return new NativeAdMobView(this);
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

        public Builder setImageContainerId(int imageContainerId) {
            this.imageContainerId = imageContainerId;
            return this;
        }

        public Builder setImageViewId(int imageId) {
            this.imageId = imageId;
            return this;
        }

        public Builder setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setLayoutView(View layoutView) {
            this.layoutView = layoutView;
            return this;
        }

        public Builder setMediaViewId(int mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder setTitleViewId(int titleId) {
            this.titleId = titleId;
            return this;
        }
    }

    private final String adUnitId;
    private final NativeAdView adView;
    private final View layoutView;

    private final ImageView imageView;
    private final MediaView mediaView;
    private NativeAd nativeAd = null;
    private final TextView titleView;
    private final View imageContainer;
    private final Map<String, String> customParams;
    private final EventListener eventListener;

    protected NativeAdMobView(Builder builder) {
        super(builder.context);

        NativeAdView nativeAdView = null;

        this.adUnitId = builder.adUnitId;
        this.customParams = builder.customParams;

        this.eventListener = builder.eventListener;

        View layoutView;

        if (builder.layoutView != null) {
            layoutView = builder.layoutView;
        } else {
            LayoutInflater inflater = LayoutInflater.from(builder.context);
            // Inflating with this as the parent but attachToRoot false gives the root FrameLayout
            // layout params without attaching it; the addView below attaches it.
            layoutView = inflater.inflate(builder.layoutId, this, false);
        }

        // A supplied layoutView that already has a parent is used where it is and not added to
        // this FrameLayout, since an Android view can have only one parent.
        if (layoutView.getParent() == null) {
            addView(layoutView);
        }

        // The NativeAdView may be the layout root or the first one Tools.getViewsByType finds inside
        // it; any further ones are ignored.
        if (layoutView instanceof  NativeAdView) {
            nativeAdView = (NativeAdView) layoutView;
        } else if (layoutView instanceof ViewGroup) {
            ArrayList<NativeAdView> nativeViews = Tools.getViewsByType((ViewGroup) layoutView, NativeAdView.class);
            if (nativeViews.size() > 0) {
                nativeAdView = nativeViews.get(0);
            }
        }

        // failError throws, so past this check nativeAdView is non-null.
        if (nativeAdView == null) {
            builder.failError("NativeAdMobView: NativeAdView is null!");
        }

        this.layoutView = layoutView;

        // Any of these lookups may yield null. Later code checks each one before use, except that
        // the NativeAdView setters receive the values as they are.
        titleView = this.layoutView.findViewById(builder.titleId);
        imageView = this.layoutView.findViewById(builder.imageId);
        mediaView = this.layoutView.findViewById(builder.mediaId);
        imageContainer = this.layoutView.findViewById(builder.imageContainerId);

        if (mediaView != null) {
            // The media view is registered now, before any ad has loaded, and registered again in
            // setNativeAd after each load.
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            nativeAdView.setMediaView(mediaView);
        }

        this.adView = nativeAdView;

    }

    /**
     * Called with null on load failure. The previous ad is destroyed and the reference cleared, but
     * the views keep whatever the previous ad showed, and no listener call is made.
     */
    private void setNativeAd(NativeAd nativeAd) {
        // The old ad is destroyed before the new value replaces it, even when the new value is
        // null, so this view holds at most one ad.
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }
        this.nativeAd = nativeAd;

        if (nativeAd != null) {

            if (titleView != null) {
                titleView.setText(nativeAd.getHeadline());
            }

            // Only the first image is used. With no images, drawable stays null and a present
            // image view is cleared.
            List<NativeAd.Image> images = nativeAd.getImages();
            Drawable drawable = null;
            if (images.size() > 0) {
                drawable = images.get(0).getDrawable();
            }

            if ((imageContainer != null) && (drawable != null)) {
                // The height is scaled to keep the image's aspect ratio at the container's
                // measured width. For example, width 1080 with a 1200x628 image gives
                // 1080*628/1200 = 565 after integer division. Before the container is measured its
                // width is 0, and the height is left as it was.
                int width = imageContainer.getMeasuredWidth();
                if ((width>0) && (drawable.getIntrinsicHeight()>0)) {
                    imageContainer.getLayoutParams().height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
                }
            }

            if (imageView != null) {
                imageView.setImageDrawable(drawable);
            }

            adView.setNativeAd(nativeAd);
            adView.setImageView(imageView);
            adView.setHeadlineView(titleView);
            adView.setMediaView(mediaView);

            // Called only for a non-null ad, after the views are filled and registered.
            if (this.eventListener != null) {
                this.eventListener.onNativeAdLoaded(adUnitId);
            }
        }

    }

    /**
     * Null when the image id was left unset or is not found in the layout.
     */
    public ImageView getImageView() {
        return this.imageView;
    }

    public View getLayoutView() {
        return this.layoutView;
    }

    /**
     * Null when the media id was left unset or is not found in the layout.
     */
    public MediaView getMediaView() {
        return this.mediaView;
    }

    /**
     * Null when the title id was left unset or is not found in the layout.
     */
    public TextView getTitleView() {
        return this.titleView;
    }

    /**
     * Releases the NativeAdView and the current NativeAd, then drops the reference so a repeated
     * call skips the NativeAd.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        this.adView.destroy();
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }
        this.nativeAd = null;
    }

    public void reload() {
        // Video assets start muted and the AdChoices icon goes at the bottom right. A new loader
        // and new options are built on every call.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT).setVideoOptions(videoOptions).build();

        AdLoader adLoader = new AdLoader.Builder(this.getContext(), this.adUnitId)
                .forNativeAd(loadedAd -> setNativeAd(loadedAd))
                .withNativeAdOptions(adOptions)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // A failure clears and destroys the held ad before the listener is told.
                        setNativeAd(null);
                        if (eventListener != null) {
                            eventListener.onNativeAdFailedToLoad(adUnitId, error);
                        }
                    }
                })
                .build();

        AdManagerAdRequest.Builder requestBuilder = new AdManagerAdRequest.Builder();
        // Each map entry becomes one custom targeting key with a single value.
        if (this.customParams != null) {
            for (Map.Entry<String, String> entry : customParams.entrySet()) {
                requestBuilder.addCustomTargeting(entry.getKey(), entry.getValue());
            }
        }

        adLoader.loadAd(requestBuilder.build());
        // Called as soon as loadAd returns, not when a result arrives.
        if (this.eventListener != null) {
            this.eventListener.onNativeAdLoadRequested(adUnitId);
        }
    }

}

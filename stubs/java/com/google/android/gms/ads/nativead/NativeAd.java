// Stand-in for Google Mobile Ads (com.google.android.gms.ads.nativead.NativeAd): a loaded native ad.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * The real NativeAd also has body, icon and call-to-action getters.
 */
public abstract class NativeAd {
    public abstract String getHeadline();

    public abstract List<Image> getImages();

    public abstract void destroy();

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}

// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdLoader): loads native ads. Every
// request loads a plain placeholder ad (no headline, one grey image) and hands it to the listener
// given to forNativeAd, on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.Collections;
import java.util.List;

public final class AdLoader {
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;

    private AdLoader(Builder builder) {
        nativeAdListener = builder.nativeAdListener;
    }

    public void loadAd(AdManagerAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (nativeAdListener != null)
                nativeAdListener.onNativeAdLoaded(new PlaceholderAd());
        });
    }

    private static class PlaceholderAd extends NativeAd {
        private final List<Image> images = Collections.singletonList(new Image() {
            private final Drawable drawable = new ColorDrawable(Color.LTGRAY);

            @Override
            public Drawable getDrawable() {
                return drawable;
            }
        });

        @Override
        public String getHeadline() {
            return null;
        }

        @Override
        public List<Image> getImages() {
            return images;
        }

        @Override
        public void destroy() {
        }
    }

    public static final class Builder {
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;

        /**
         * The context and ad unit id are ignored; every loader hands out the same kind of
         * placeholder.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        /**
         * The AdListener is not kept, so unlike Google Mobile Ads no load failure, impression or
         * click is ever reported.
         */
        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}

// Stand-in for Google Mobile Ads (com.google.android.gms.ads.nativead.NativeAdView): the layout
// that holds a native ad's views. The real one tracks clicks and impressions on them; this one
// takes them and does nothing more, as the app fills the views itself.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
    }

    public void setMediaView(MediaView mediaView) {
    }

    public void setImageView(View imageView) {
    }

    public void setHeadlineView(View headlineView) {
    }

    public void destroy() {
    }
}

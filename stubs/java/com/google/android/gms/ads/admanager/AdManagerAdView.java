// Stand-in for Google Mobile Ads (com.google.android.gms.ads.admanager.AdManagerAdView): a banner
// view. Each load shows a plain grey placeholder of the first ad size and, on the main thread,
// tells the ad listener that the ad loaded.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public final class AdManagerAdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdSize[] adSizes;
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;
    private boolean loaded;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public AdSize getAdSize() {
        return loaded ? adSizes[0] : null;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdManagerAdRequest request) {
        loading = true;
        handler.post(() -> {
            loading = false;
            loaded = true;
            removeAllViews();
            View placeholder = new View(getContext());
            placeholder.setBackgroundColor(Color.LTGRAY);
            LayoutParams params = new LayoutParams(adSizes[0].getWidthInPixels(getContext()),
                    adSizes[0].getHeightInPixels(getContext()), Gravity.CENTER);
            addView(placeholder, params);
            if (adListener != null)
                adListener.onAdLoaded();
        });
    }

    /**
     * pause and resume do nothing here, while the library's banner pauses and resumes its own
     * work.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        // Drops a load still waiting on the handler, so onAdLoaded does not arrive after destroy.
        handler.removeCallbacksAndMessages(null);
        loading = false;
        removeAllViews();
    }
}

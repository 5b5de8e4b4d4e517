/*
 * Turns ad view callbacks into analytics events: each handled callback builds a Bundle keyed by
 * the ad id and passes it to Analytics.logEvent under its own event name. Load requests are
 * ignored, load and impression events add the size when one is given, and failures carry the
 * error's code, message and domain.
 */
package app.ui;

import android.os.Bundle;

import app.article2.Analytics;

import cz.dornetix.ads.AdMobView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

public class AdEventListener implements AdMobView.EventListener {

    /**
     * No event is logged for a load request; only the outcome callbacks below report.
     */
    @Override
    public void onAdLoadRequested(String adId) {

    }

    @Override
    public void onAdLoaded(String adId, AdSize adSize) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_id", adId);
        // The size is optional: a null AdSize leaves ad_size out, otherwise it is written as width
        // x height, e.g. 320 by 50 gives "320x50".
        if (adSize != null)
            bundle.putString("ad_size", adSize.getWidth() + "x" + adSize.getHeight());
        Analytics.logEvent("ad_load", bundle);
    }

    @Override
    public void onAdFailedToLoad(String adId, LoadAdError adLoadError) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_id", adId);
        // The numeric code is turned into a string so every value in this bundle is a string.
        bundle.putString("error_code", Integer.toString(adLoadError.getCode()));
        bundle.putString("error_message", adLoadError.getMessage());
        bundle.putString("error_domain", adLoadError.getDomain());
        Analytics.logEvent("ad_error", bundle);
    }

    @Override
    public void onAdImpression(String adId, AdSize adSize) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_id", adId);
        if (adSize != null)
            bundle.putString("ad_size", adSize.getWidth() + "x" + adSize.getHeight());
        Analytics.logEvent("ad_visible_impression", bundle);
    }

}

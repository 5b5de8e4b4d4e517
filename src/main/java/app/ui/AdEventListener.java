package app.ui;

import android.os.Bundle;

import app.article2.Analytics;

import cz.dornetix.ads.AdMobView;

import g5.g_2;
import g5.m_2;

/**
 * Load requests are not logged; only load, failure and impression events reach Analytics.
 */
public class AdEventListener implements AdMobView.EventListener {

    @Override
    public void onAdLoadRequested(String adId) {

    }

    @Override
    public void onAdLoaded(String adId, g_2 adSize) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_id", adId);
        // A null size is skipped, so the event then carries only ad_id.
        if (adSize != null)
            bundle.putString("ad_size", adSize.c() + "x" + adSize.a());
        Analytics.logEvent("ad_load", bundle);
    }

    @Override
    public void onAdFailedToLoad(String adId, m_2 adLoadError) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_id", adId);
        // The code is sent as a decimal string, like every other parameter in these bundles.
        bundle.putString("error_code", Integer.toString(adLoadError.a()));
        bundle.putString("error_message", adLoadError.c());
        bundle.putString("error_domain", adLoadError.b());
        Analytics.logEvent("ad_error", bundle);
    }

    @Override
    public void onAdImpression(String adId, g_2 adSize) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_id", adId);
        if (adSize != null)
            bundle.putString("ad_size", adSize.c() + "x" + adSize.a());
        Analytics.logEvent("ad_visible_impression", bundle);
    }

}

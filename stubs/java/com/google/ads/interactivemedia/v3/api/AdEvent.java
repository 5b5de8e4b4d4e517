// Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3.api.AdEvent), as ImaAdsLoader's
// Builder takes its listener. The ImaAdsLoader stand-in plays no ads, so none is ever sent.
package com.google.ads.interactivemedia.v3.api;

/**
 * IMA's AdEvent has accessors such as getType and getAd; this stub declares none.
 */
public interface AdEvent {

    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }
}

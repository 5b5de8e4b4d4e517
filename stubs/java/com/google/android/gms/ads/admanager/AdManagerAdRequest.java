// Stand-in for Google Mobile Ads (com.google.android.gms.ads.admanager.AdManagerAdRequest): an ad
// request. The placeholder ads do not depend on targeting, so it is taken and not kept.
package com.google.android.gms.ads.admanager;

public final class AdManagerAdRequest {

    public static final class Builder {
        public Builder addCustomTargeting(String key, String value) {
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}

// Stand-in for Play Billing (com.android.billingclient.api.AcknowledgePurchaseParams): the purchase
// to acknowledge. The stand-in acknowledges every purchase alike, so the token is not kept.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        /**
         * No purchase token is checked here; Play Billing's build throws when none was set.
         */
        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}

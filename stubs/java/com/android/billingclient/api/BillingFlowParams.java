// Stand-in for Play Billing (com.android.billingclient.api.BillingFlowParams): what a billing flow
// is for.
package com.android.billingclient.api;

public final class BillingFlowParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}

// Stand-in for Play Billing 4.x (com.android.billingclient.api.BillingClient). It connects at once
// and answers OK, on the main thread. The user has bought nothing: queryPurchases answers with no
// purchases, and a billing flow ends with USER_CANCELED. Only a test's own call to
// addTestPurchase adds a purchase (clearTestPurchases takes them away). SKU details answer each
// SKU asked for with its id and type alone. launchedFlows tells a test which SKUs a billing flow
// was launched for.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    private static final List<Purchase> testSubscriptions = new ArrayList<>();
    private static final List<Purchase> testProducts = new ArrayList<>();
    private static final List<String> launchedFlows = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * Test hook: adds a purchase of the given SKU type that queryPurchases then answers with.
     */
    public static void addTestPurchase(String skuType, Purchase purchase) {
        (SkuType.SUBS.equals(skuType) ? testSubscriptions : testProducts).add(purchase);
    }

    /**
     * Test hook: takes away every purchase that addTestPurchase added, and forgets the flows
     * launched.
     */
    public static void clearTestPurchases() {
        testSubscriptions.clear();
        testProducts.clear();
        launchedFlows.clear();
    }

    /**
     * Test hook: the SKU of each billing flow launched since the start or clearTestPurchases.
     */
    public static List<String> launchedFlows() {
        return new ArrayList<>(launchedFlows);
    }

    /**
     * The context is ignored here; Play Billing's BillingClient keeps it to bind to the billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void startConnection(BillingClientStateListener listener) {
        post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>(SkuType.SUBS.equals(skuType) ? testSubscriptions : testProducts);
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> skuDetailsList = new ArrayList<>();
        try {
            for (String sku : params.getSkusList())
                skuDetailsList.add(new SkuDetails(new JSONObject().put("productId", sku)
                        .put("type", params.getSkuType()).toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), skuDetailsList));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        launchedFlows.add(params.skuDetails.getSku());
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * No check happens here; Play Billing 4.x build throws when no listener was set or
         * enablePendingPurchases was never called, but here both may be missing.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}

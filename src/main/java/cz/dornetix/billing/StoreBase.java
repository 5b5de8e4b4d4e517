/*
 * Manages the Google Play BillingClient connection and turns Play purchases into calls to
 * overridable hooks that BillingManager implements. connect builds a fresh client with this object
 * as purchase listener, and every public entry point first checks isConnected, otherwise
 * connecting and continuing in the connection callback. Purchases reported by onPurchasesUpdated
 * or queried by updatePurchasesSafe both go through handlePurchase. It activates each SKU,
 * acknowledges the purchase once activation completes, and counts completions so callers hear
 * onPurchaseFinished once. Receipts and SKU details are cached in two private shared preference
 * files.
 */
package cz.dornetix.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

class StoreBase implements PurchasesUpdatedListener {

    /**
     * Holds raw SKU details JSON keyed by SKU, written by getProductsInfoSafe.
     */
    protected static final String PREFERENCES_INFO_FILE = "cncb_i_gp";
    /**
     * Holds receipt JSON keyed by product ID plus 'sending_'-prefixed upload flags; pruned in
     * updatePurchasesSafe.
     */
    protected static final String PREFERENCES_RECEIPT_FILE = "cncb_r_gp";

    /**
     * The application context, so this long-lived object keeps no activity alive.
     */
    protected final Context context;

    /**
     * Null after release; replaced by a new client on each connect attempt.
     */
    private BillingClient billingClient;
    /**
     * True while a connection is starting, so entry points do not start a second one; cleared in
     * both connection callbacks.
     */
    private boolean isConnecting = false;

    public StoreBase(Application application) {
        context = application.getApplicationContext();
        connect();
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Already acknowledged purchases need no call; when disconnected, a new connection is
        // started and the acknowledgement sent from its callback.
        if (!purchase.isAcknowledged()) {
            if (isConnected()) {
                acknowledgePurchaseSafe(purchase);
            } else if (!isConnecting) {
                connect(connected -> {
                    if (connected) {
                        acknowledgePurchaseSafe(purchase);
                    }
                });
            }
        }
    }

    private void acknowledgePurchaseSafe(Purchase purchase) {
        // Rechecks both conditions because it may run later from a connect callback, after release
        // has set the client to null.
        if (!purchase.isAcknowledged() && billingClient != null) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, (billingResult) -> billingResult.getResponseCode());
        }
    }

    private void getProductsInfoSafe(List<String> skus, BillingManager.ProductInfoListener listener) {

        // Without a client nothing is queried or cached, but the listener is still called so
        // callers can continue.
        if (billingClient == null) {
            if (listener != null) {
                listener.onProductsInfoReceived();
            }
            return;
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Always queries the subscription type, whatever SKUs are passed.
        params.setSkusList(skus).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (skuDetailsList != null) {

                            SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_INFO_FILE, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            for (SkuDetails skuDetail : skuDetailsList) {
                                String sku = skuDetail.getSku();
                                skuDetail.getPrice();
                                skuDetail.getTitle();

                                // The full JSON is cached so getStoredProductInfo can return it
                                // later without a query.
                                editor.putString(sku, skuDetail.getOriginalJson());
                            }
                            editor.apply();
                        }
                        // Aktualizuje o informace o produktech a volá callback
                        if (listener != null) {
                            // Called only on an OK response, also when the list is null; other
                            // response codes leave the listener uncalled.
                            listener.onProductsInfoReceived();
                        }
                    }
                });
    }

    /**
     * Načte předplatné i jednorázové koupě a zpracuje je.
     */
    private void updatePurchasesSafe(boolean onPurchaseIntent) {
        if (billingClient == null) {
            // Without a client the refresh still reports finished, matching the started call made
            // in updatePurchases.
            onPurchaseFinished(onPurchaseIntent);
            return;
        }

        // queryPurchases answers synchronously; subscriptions and one-time products need separate
        // queries.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        int responseCode = purchasesResult.getResponseCode();
        List<Purchase> purchasesSubs = null;
        // A list is used only when both the outer and the nested billing result are OK; otherwise
        // it stays null.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchasesResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
            purchasesSubs = purchasesResult.getPurchasesList();
        }

        purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        responseCode = purchasesResult.getResponseCode();
        List<Purchase> purchasesProducts = null;
        if (responseCode == BillingClient.BillingResponseCode.OK && purchasesResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
            purchasesProducts = purchasesResult.getPurchasesList();
        }

        List<Purchase> purchases = new ArrayList<>();
        if (purchasesSubs != null) {
            purchases.addAll(purchasesSubs);
        }
        if (purchasesProducts != null) {
            purchases.addAll(purchasesProducts);
        }
        // Když Google Play odpoví na oba dotazy, smaže potvrzení produktů, které už neuvádí
        // (skončené nebo vrácené předplatné)
        if (purchasesSubs != null && purchasesProducts != null) {
            // Example: stored keys 'gold', 'sending_gold' and 'silver' with Google Play listing
            // only 'gold' keep 'gold' and its flag and remove 'silver'.
            SharedPreferences receipts = context.getSharedPreferences(PREFERENCES_RECEIPT_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = receipts.edit();
            Set<String> listed = new HashSet<>();
            for (Purchase purchase : purchases) {
                listed.addAll(purchase.getSkus());
            }
            for (String key : receipts.getAll().keySet()) {
                // The prefix is stripped so a 'sending_' flag is kept exactly as long as its
                // product is listed.
                if (!listed.contains(key.replaceFirst("^sending_", ""))) {
                    editor.remove(key);
                }
            }
            editor.apply();
        }

        if (purchases.size() > 0) {
            // Atomic because completions may arrive on other threads, e.g. from ReceiptSendTask.
            AtomicInteger processedPurchaseCounter = new AtomicInteger();
            for (final Purchase purchase : purchases) {
                handlePurchase(purchase, () -> {
                    // Po zpracování posledního nákupu ohlásí dokončení
                    if (processedPurchaseCounter.incrementAndGet() >= purchases.size()) {
                        onPurchaseFinished(onPurchaseIntent);
                    }
                });
            }
        } else {
            onPurchaseFinished(onPurchaseIntent);
        }
    }

    private void purchaseProduct(String productId, String skuType, Activity activity) {
        if (billingClient != null) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            // Queries only this ID with the given type and launches the flow only if Google Play
            // returns details for it; otherwise nothing happens.
            params.setSkusList(Collections.singletonList(productId));
            params.setType(skuType);
            billingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        if (skuDetailsList != null) {
                            SkuDetails skuDetails = null;
                            for (SkuDetails details : skuDetailsList) {
                                if (details.getSku().equals(productId)) {
                                    skuDetails = details;
                                    break;
                                }
                            }
                            if (skuDetails != null) {
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetails)
                                        .build();
                                // Runs inside the query callback, with the activity captured when
                                // purchase or subscribe was called.
                                billingClient.launchBillingFlow(activity, flowParams).getResponseCode();
                            }
                        }

                    });
        }
    }

    public void connect() {
        connect(null);
    }

    public void getProductsInfo(List<String> skus, BillingManager.ProductInfoListener listener) {
        getProductsInfo(skus, 0, listener);
    }

    public void handlePurchase(Purchase purchase, BillingManager.CompletionListener listener) {
        // Only completed payments are activated.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // The split decides whether BillingManager uploads the receipt first (subscriptions)
            // or records it at once (products).
            if (isSubscription(purchase)) {
                ArrayList<String> subscriptions = purchase.getSkus();
                // Potvrzuje každé předplatné zvlášť
                AtomicInteger counter = new AtomicInteger();
                for (String productId : subscriptions) {
                    activateSubscription(productId, purchase.getOriginalJson(), () -> {
                        acknowledgePurchase(purchase);
                        // A purchase can cover several SKUs; the listener fires on the last
                        // activation, e.g. the second of two.
                        if (counter.incrementAndGet() >= subscriptions.size()) {
                            if (listener != null) {
                                listener.onCompleted();
                            }
                        }
                    });
                }
            } else {
                // Potvrzuje zakoupení
                ArrayList<String> skus = purchase.getSkus();
                // Potvrzuje každý produkt zvlášť
                AtomicInteger counter = new AtomicInteger();
                for (String productId : skus) {
                    activateProduct(productId, purchase.getOriginalJson(), () -> {
                        // Acknowledging inside the completion keeps the purchase unacknowledged
                        // until its receipt has been recorded.
                        acknowledgePurchase(purchase);
                        if (counter.incrementAndGet() >= skus.size()) {
                            if (listener != null) {
                                listener.onCompleted();
                            }
                        }
                    });
                }
            }
        } else if (listener != null) {
            // A pending or unknown purchase activates nothing, yet counts as handled
            listener.onCompleted();
        }
    }

    public boolean isConnected() {
        // isReady turns false when Google Play disconnects, even while the client object still
        // exists.
        return billingClient != null && billingClient.isReady();
    }

    protected void activateProduct(String productId, String receipt, BillingManager.CompletionListener listener) {
    }

    protected void activateSubscription(String productId, String receipt, BillingManager.CompletionListener listener) {
    }

    /**
     * Classifies by whether the purchase JSON has an 'autoRenewing' key, whatever its value;
     * unparsable JSON counts as a product.
     */
    protected boolean isSubscription(Purchase purchase) {
        try {
            JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
            if (jsonObject.has("autoRenewing")) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    protected void onPurchaseFinished(boolean wasStarted) {
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        int responseCode = billingResult.getResponseCode();
        // Only OK with a non-empty list starts handling; cancellations and errors produce no
        // started or finished callbacks.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {

            if (purchases.size() > 0) {
                // true tells listeners this came from a purchase flow.
                onPurchaseStarted(true);

                AtomicInteger counter = new AtomicInteger();
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase, () -> {
                        if (counter.incrementAndGet() >= purchases.size()) {
                            onPurchaseFinished(true);
                        }
                    });
                }
            }
        }
    }

    protected void onPurchased(String productId, String receipt, BillingManager.CompletionListener listener) {
    }

    protected void onPurchaseStarted(boolean wasStarted) {
    }

    protected void purchase(String productId, Activity activity) {
        // Connects first if needed; when a connection is already starting, this call has no
        // effect.
        if (isConnected()) {
            purchaseProduct(productId, BillingClient.SkuType.INAPP, activity);
        } else if (!isConnecting) {
            connect(connected -> {
                if (connected) {
                    purchaseProduct(productId, BillingClient.SkuType.INAPP, activity);
                }
            });
        }
    }

    /**
     * Uvolní instanci BillingClient a ukončí spojení s GooglePlay.
     * Volat při ukončení poslední aktivity.
     */
    public void release() {
        // Errors from endConnection are ignored so the client is dropped in every case.
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Exception ignored) {
        }
        // Null makes isConnected false, so the next connect builds a new client.
        billingClient = null;
    }

    protected void subscribe(String productId, Activity activity) {
        if (isConnected()) {
            purchaseProduct(productId, BillingClient.SkuType.SUBS, activity);
        } else if (!isConnecting) {
            connect(connected -> {
                if (connected) {
                    purchaseProduct(productId, BillingClient.SkuType.SUBS, activity);
                }
            });
        }
    }

    /**
     * Aktualizuje zakoupení; pokud není připojeno, nejprve se připojí.
     *
     * @param onPurchaseIntent Předává se do onPurchaseStarted a onPurchaseFinished.
     */
    protected void updatePurchases(boolean onPurchaseIntent) {
        // Reported before the connection check, so listeners see started even when a reconnect
        // comes first.
        onPurchaseStarted(onPurchaseIntent);
        if (isConnected()) {
            updatePurchasesSafe(onPurchaseIntent);
        } else {
            // No isConnecting check here; connect itself returns at once if a connection is
            // already starting, and the callback is then not called.
            connect(connected -> {
                if (connected) {
                    updatePurchasesSafe(onPurchaseIntent);
                }
            });
        }
    }

    private void getProductsInfo(List<String> skus, int attempt, BillingManager.ProductInfoListener listener) {
        if (isConnected()) {
            getProductsInfoSafe(skus, listener);
        } else if (!isConnecting) {
            connect(connected -> {
                if (connected) {
                    getProductsInfoSafe(skus, listener);
                }
            });
        } else { // Already connecting, need to wait
            // attempt counts from 0, so at most 10 retries 500 ms apart, 5 s in all; after that
            // the call ends without querying.
            if (attempt < 10) { // Max wait is 5 sec
                // new Handler() binds to the calling thread's Looper, so this path must run on a
                // thread that has one, such as the main thread.
                new Handler().postDelayed(() -> getProductsInfo(skus, attempt + 1, listener), 500);
            }
        }
    }

    /**
     * Naváže spojení s Google Play.
     */
    public void connect(BillingManager.OnConnectedListener listener) {
        // Does nothing when already connected or while a connection is starting; the listener is
        // then never called.
        if (!isConnected() && !isConnecting) {
            isConnecting = true;
            // The old, disconnected client is ended first so only one client delivers purchase
            // updates.
            if (billingClient != null) {
                release();
            }
            // This object is the purchase listener, so results of launchBillingFlow arrive in
            // onPurchasesUpdated; the library requires enablePendingPurchases before build.
            billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Cleared first so entry points called from the listener can connect again.
                    isConnecting = false;
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        // The BillingClient is ready. You can query purchases here.
                        if (billingClient.isReady()) {
                            // Every successful connection refreshes purchases with false, before
                            // the listener runs.
                            StoreBase.this.updatePurchasesSafe(false);
                        }

                        // Posted to the current thread's Looper, so the listener runs after this
                        // callback returns; on any other setup result only isConnecting is
                        // cleared.
                        new Handler().post(() -> {
                            if (listener != null) {
                                listener.onConnected(StoreBase.this.isConnected());
                            }
                        });
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Reports false to a waiting caller; the client is kept, and the next entry
                    // point finds isConnected false and reconnects.
                    isConnecting = false;

                    new Handler().post(() -> {
                        if (listener != null) {
                            listener.onConnected(false);
                        }
                    });
                }
            });
        }
    }
}

/*
 * Wraps StoreBase as a process-wide singleton that connects to Google Play Billing, stores
 * receipts in shared preferences and reports purchases to the app and to a publisher server.
 * initApp creates the single instance and keeps appId and the listeners in static fields. An
 * activity lifecycle callback reconnects when activities are created and releases the client once
 * all are destroyed. It also remembers the last resumed activity, so purchase and subscribe can
 * launch the billing flow without one being passed. Products are recorded locally at once, while a
 * changed subscription receipt is first posted by ReceiptSendTask, up to three tries, and recorded
 * in onPurchased afterwards.
 */
package cz.dornetix.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.DataManager;
import cz.dornetix.tools.Tools;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

public class BillingManager extends StoreBase {

    private static final int SDK_VERSION = 1;
    /**
     * Static so that getInstance and the shorter initApp overloads reuse the values given at the
     * last initApp call; each full initApp call overwrites them, null included.
     */
    private static String appId;
    private static UpdateListener updateListener;
    private static HeaderListener headerListener;
    /**
     * Volatile because initApp reads it outside the lock; it is set once and never cleared, so
     * release only drops the billing client, not this object.
     */
    private static volatile BillingManager instance = null;
    /**
     * Held weakly so a registered screen can be collected without unregistering; callbacks are
     * silently dropped once it is gone.
     */
    private WeakReference<PurchaseListener> purchaseListenerRef;
    /**
     * Set on every resume; purchase and subscribe use it and do nothing if it is unset, collected
     * or no longer running.
     */
    private WeakReference<Activity> lastDisplayedActivity;

    /**
     * The superclass constructor has already started connecting; the callbacks registered here
     * only receive lifecycle events that happen after registration.
     */
    private BillingManager(Application application) {
        super(application);
        application.registerActivityLifecycleCallbacks(new LifeCycleListener());
    }

    /**
     * Uses the appId and update listener stored by an earlier initApp call, and keeps the stored
     * header listener.
     */
    public static BillingManager getInstance(Activity activity) {
        return initApp(activity.getApplication(), appId, updateListener);
    }

    /**
     * Keeps the previously stored update and header listeners; only appId is replaced.
     */
    public static BillingManager initApp(Application application, String appId) {
        return initApp(application, appId, updateListener, headerListener);
    }

    /**
     * Odešle potvrzení o zakoupení a ID zařízení na server.
     * Vrací 0 pokud vše proběhne v pořádku.
     */
    private int sendPurchaseData(String receipt) {
        // Stays -2 when the request cannot be built or sent, since every exception is caught; 0
        // means a 2xx reply, and any other value is the HTTP status, e.g. 404.
        int result = -2;
        try {
            // Device ID and appId are path segments, so each upload tells the server which device
            // and app the receipt belongs to.
            String url = "https://www.publisher.example/app_export/mobile_app_purchased/" + Tools.getDeviceId(context) + "/" + appId + "/store";
            // The receipt JSON travels as Base64 of its UTF-8 bytes, without line breaks, in a
            // single form field.
            String infoString = Base64.encodeToString(receipt.getBytes("UTF-8"), Base64.NO_WRAP);
            MultipartBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("receipt_arr", infoString)
                    .build();
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .addHeader("CNC-Device-ID", Tools.getDeviceId(context));
            // Extra headers are asked for on every send; entries with a null name or value are
            // skipped rather than passed to addHeader.
            if (headerListener != null) {
                Map<String, String> headers = headerListener.getHeaderParams();
                Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> header = it.next();
                    String headerName = header.getKey();
                    String headerValue = header.getValue();
                    if (headerName != null && headerValue != null) {
                        requestBuilder.addHeader(headerName, headerValue);
                    }
                }
            }
            Request request = requestBuilder.build();

            // A blocking call, so this method must run off the main thread; ReceiptSendTask calls
            // it from doInBackground.
            Response response = FirebasePerfOkHttpClient.execute(DataManager.getHttpClient().newCall(request));
            ResponseBody body = response.body();
            // The body is read to the end before closing; its content is not used.
            if (body != null) {
                body.string();
            }
            response.close();
            // The status code stays readable after close, since only the body is released.
            if (response.isSuccessful()) {
                result = 0;
            } else {
                result = response.code();
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    @Override
    protected void activateProduct(String productId, String receipt, CompletionListener listener) {
        super.activateProduct(productId, receipt, listener);

        // Products skip the server upload and are recorded straight away through onPurchased,
        // which also completes the listener.
        onPurchased(productId, receipt, listener);
    }

    @Override
    protected void activateSubscription(String productId, String receipt, CompletionListener listener) {
        super.activateSubscription(productId, receipt, listener);

        // Receipts are keyed by product ID; a 'sending_' flag marks an upload for that product
        // still in flight.
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_RECEIPT_FILE, Context.MODE_PRIVATE);
        String storedReceipt = sharedPref.getString(productId, "");
        boolean sendingReceipt = sharedPref.getBoolean("sending_" + productId, false);
        // Uploads only when the receipt differs from the stored one and no upload is pending; e.g.
        // a renewal with new order JSON triggers one upload, while refreshes during that upload,
        // or with the same receipt, complete at once without calling onPurchased.
        if (!storedReceipt.equals(receipt) && !sendingReceipt) {
            // Pokud se změnilo potvrzení o zakoupení, odešle nové potvrzení serveru
            SharedPreferences.Editor editor = sharedPref.edit();
            // Written before the task starts so refreshes arriving meanwhile see it; onPurchased
            // removes it.
            editor.putBoolean("sending_" + productId, true);
            editor.apply();
            new ReceiptSendTask(productId, receipt, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (listener != null) {
                listener.onCompleted();
            }
        }
    }

    /**
     * Returns the raw SKU details JSON cached by getProductsInfo, or null if that product was
     * never fetched.
     */
    public String getStoredProductInfo(String productId) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_INFO_FILE, Context.MODE_PRIVATE);
        return sharedPref.getString(productId, null);
    }

    @Override
    protected void onPurchaseFinished(boolean isSuccess) {
        super.onPurchaseFinished(isSuccess);

        // Forwards only while the registered listener is still reachable.
        if (purchaseListenerRef != null) {
            PurchaseListener listener = purchaseListenerRef.get();
            if (listener != null) {
                listener.onPurchaseFinished(isSuccess);
            }
        }
    }

    @Override
    protected void onPurchaseStarted(boolean isSuccess) {
        super.onPurchaseStarted(isSuccess);

        if (purchaseListenerRef != null) {
            PurchaseListener listener = purchaseListenerRef.get();
            if (listener != null) {
                listener.onPurchaseStarted(isSuccess);
            }
        }
    }

    @Override
    protected void onPurchased(String productId, String receipt, CompletionListener listener) {
        super.onPurchased(productId, receipt, listener);

        // Storing the receipt here is what makes activateSubscription later treat the same receipt
        // as already sent.
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_RECEIPT_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(productId, receipt);
        // Clears the flag set by activateSubscription; products never set it, so removing it there
        // has no effect.
        editor.remove("sending_" + productId);
        editor.apply();

        // Po zakoupení aktualizuje seznam a zavolá callback
        if (updateListener != null) {
            updateListener.onPurchaseUpdated();
        }
        if (purchaseListenerRef != null) {
            PurchaseListener listener2 = purchaseListenerRef.get();
            if (listener2 != null) {
                listener2.onPurchased(productId, receipt);
            }
        }
        // Completing last means handlePurchase acknowledges the purchase only after the receipt is
        // stored and the listeners notified.
        if (listener != null) {
            listener.onCompleted();
        }
    }

    public void purchase(String productId) {
        // An activity is needed to launch the billing flow.
        if (lastDisplayedActivity != null) {
            Activity activity = lastDisplayedActivity.get();
            if (Tools.isActivityRunning(activity)) {
                this.purchase(productId, activity);
            }
        }
    }

    /**
     * Smaže z paměti potvrzení o zakoupení.
     */
    public void removePurchaseData() {
        // Drops every receipt and every 'sending_' flag, so the next refresh treats all current
        // subscriptions as changed and uploads their receipts again.
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_RECEIPT_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.apply();
    }

    public void setPurchaseListener(PurchaseListener purchaseListener) {
        // Replaces any earlier listener; only one is held.
        this.purchaseListenerRef = new WeakReference<>(purchaseListener);
    }

    public void subscribe(String productId) {
        if (lastDisplayedActivity != null) {
            Activity activity = lastDisplayedActivity.get();
            if (Tools.isActivityRunning(activity)) {
                this.subscribe(productId, activity);
            }
        }
    }

    public void updatePurchases() {
        // true marks a refresh the user asked for; it reaches onPurchaseStarted and
        // onPurchaseFinished, so the listener can tell it from the automatic refresh on every
        // resume.
        updatePurchases(true);
    }

    /**
     * Aktualizuje seznam zakoupení pouze na pozadí.
     */
    public void updatePurchasesInBackground() {
        updatePurchases(false);
    }

    public static BillingManager initApp(Application application, String appId, UpdateListener listener) {
        return initApp(application, appId, listener, headerListener);
    }

    /**
     * Vrací instanci Billing: Statická metoda pro první inicializaci knihovny. Při ukončení poslední aktivity, volá také ukončení spojení s GooglePlay.
     */
    public static BillingManager initApp(Application application, String appId, UpdateListener listener, HeaderListener headerListener) {
        // Assigned before the instance check, so a later call also changes appId and listeners of
        // the existing instance.
        BillingManager.appId = appId;
        BillingManager.updateListener = listener;
        BillingManager.headerListener = headerListener;
        // Double-checked locking: the outer check avoids the lock on later calls, the inner one
        // stops two threads from creating two instances.
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager(application);
                }
            }
        }
        // connect returns at once if already connected or connecting, so repeated initApp calls
        // start at most one connection.
        instance.connect();
        return instance;
    }

    public interface HeaderListener {

        /**
         * Supplies extra HTTP headers for each receipt upload.
         */
        Map<String, String> getHeaderParams();
    }

    public interface ActivationListener {

        boolean onActivatePurchase(String skuId, String purchaseToken);
    }

    protected interface CompletionListener {

        /**
         * Called once an asynchronous purchase step is done; handlePurchase counts these calls to
         * know when every SKU is processed.
         */
        void onCompleted();
    }

    public interface OnConnectedListener {

        void onConnected(boolean status);
    }

    public interface ProductInfoListener {

        void onProductsInfoReceived();
    }

    public interface PurchaseListener {

        void onPurchaseFinished(boolean wasStarted);

        void onPurchased(String productId, String receipt);

        void onPurchaseStarted(boolean success);
    }

    /**
     * Interface, pro informování o aktualizaci zakoupení (např. po dokončení zakoupení).
     */
    public interface UpdateListener {

        void onPurchaseUpdated();
    }

    private class LifeCycleListener implements Application.ActivityLifecycleCallbacks {

        /**
         * Counts activities between create and destroy to decide when the billing connection can
         * end.
         */
        private int activitiesAlive = 0;
        private int activitiesRunning = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            activitiesAlive++;
            // Reconnects in case an earlier release ended the connection; connect does nothing
            // when already connected.
            connect();
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activitiesAlive--;
            // At zero, release drops the billing client; the next created activity or initApp call
            // builds a new one.
            if (activitiesAlive <= 0) {
                // Po ukončení všech aktivit, ukončí spojení s GooglePlay
                release();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Kept weakly so a finished activity can still be collected.
            lastDisplayedActivity = new WeakReference<>(activity);
            // false marks this as an automatic refresh, not a user request.
            updatePurchasesInBackground();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            activitiesRunning++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            activitiesRunning--;
        }
    }

    /**
     * Task pro odeslání potvrzení o zakoupení a ID zařízení na server. Při nezdaru se 2krát opakuje.
     */
    private class ReceiptSendTask extends AsyncTask<Void, Integer, Integer> {

        private final String sku;
        private final String receipt;
        private final CompletionListener listener;

        public ReceiptSendTask(String sku, String receipt, CompletionListener listener) {
            this.sku = sku;
            this.receipt = receipt;
            this.listener = listener;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Starts at -2, the value sendPurchaseData returns on failure, so the loop runs at
            // least once.
            int result = -2;
            // Pokus o odeslání potvrzení 3 krát
            int attempt = 0;
            // Stops at the first 0; e.g. replies 500, then -2, then success take three calls and
            // return 0, while three failures return the last code.
            while (result != 0 && attempt < 3) {
                result = sendPurchaseData(receipt);
                attempt++;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Runs whatever the result, so the receipt is stored and the 'sending_' flag cleared
            // even after three failed sends.
            BillingManager.this.onPurchased(sku, receipt, listener);
        }
    }
}

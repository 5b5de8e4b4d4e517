/*
 * Answers premium questions by combining two stores: the billing library's receipt file and this
 * class's own preferences, written from the server's last answer. isPremiumActive is the single
 * check behind hasArchive and isSubscriptionUsable, and it reads both stores on every call. status
 * and type are cached in static fields that readState loads once from preferences and refresh
 * overwrites. Until one of those has run, getStatus gives 0 and getType gives null. The network
 * methods all go through DataUtil with the user headers and return or store their results without
 * retrying.
 */
package app.article2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import cz.dornetix.login.CNCLogin;
import cz.dornetix.tools.CNCData;
import cz.dornetix.tools.DataResponse;
import cz.dornetix.tools.DataUtil;
import cz.dornetix.tools.Tools;

import java.util.Map;

import org.json.JSONObject;

/**
 * The premium state of this device. It has two sources only: a purchase receipt that the billing
 * library (cz.dornetix.billing) stored after Google Play reported the purchase, and the last answer
 * of the publisher's server about this device and its logged-in user (a promo code or voucher the
 * server accepted). Neither a start nor a setting turns it on.
 *
 * The server calls are blocking, so callers run them off the main thread. Each sends the user
 * headers of CNCData.getUserParams and reads a JSON answer:
 * mobile_app_subscription/ gives {"premium", "status", "type"}; mobile_app_code/activate and
 * mobile_app_code/redeem give {"result"} with the codes PromoCodeManager shows; the push and user
 * addresses answer with their HTTP status alone.
 */
public class SubscriptionManager {

    /**
     * Every request address is this base followed by a path.
     */
    private static final String SERVER_URL = "https://www.publisher.example/app_export/";

    /**
     * The billing library keeps one receipt per product id in this file (StoreBase's
     * PREFERENCES_RECEIPT_FILE); BillingManager.removePurchaseData empties it.
     */
    private static final String BILLING_RECEIPT_FILE = "cncb_r_gp";
    /**
     * Keys that start with this prefix in the receipt file are skipped by hasBillingPurchase.
     */
    private static final String BILLING_SENDING_PREFIX = "sending_";

    private static final String PREFERENCES_FILE = "subscription";
    private static final String KEY_PREMIUM = "p";
    private static final String KEY_STATUS = "s";
    private static final String KEY_TYPE = "t";

    /**
     * Once this is true, readState no longer reads preferences. refresh sets it too, because its
     * answer is newer than anything stored.
     */
    private static volatile boolean stateRead = false;
    private static volatile int status = 0;
    private static volatile String type = null;

    private static Map<String, String> userParams(Context context) {
        return CNCData.getUserParams(context);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Status and type are kept in memory for the callers that have no context at hand.
     */
    private static void readState(Context context) {
        // Preferences are read once per process; later calls return at once.
        if (!stateRead) {
            SharedPreferences preferences = getPreferences(context);
            status = preferences.getInt(KEY_STATUS, 0);
            type = preferences.getString(KEY_TYPE, null);
            stateRead = true;
        }
    }

    /**
     * True when the billing library holds a receipt for any product. The "sending_" flags in the
     * same file are not receipts.
     */
    private static boolean hasBillingPurchase(Context context) {
        Map<String, ?> receipts = context.getSharedPreferences(BILLING_RECEIPT_FILE, Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : receipts.entrySet()) {
            // A key counts only if it lacks the prefix and holds a non-empty string. An entry
            // keyed by a product id with a receipt text counts; a key beginning "sending_" does
            // not, and neither does an empty string.
            if (!entry.getKey().startsWith(BILLING_SENDING_PREFIX)
                    && entry.getValue() instanceof String
                    && !TextUtils.isEmpty((String) entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPremiumActive(Context context) {
        // readState runs here only to fill status and type for the getters that take no context.
        // The premium answer comes from the two reads below.
        readState(context);
        // The receipt is checked first, so a stored purchase gives true without reading the server
        // flag.
        return hasBillingPurchase(context) || getPreferences(context).getBoolean(KEY_PREMIUM, false);
    }

    /**
     * The printed issues' archive comes with every premium subscription.
     */
    public static boolean hasArchive(Context context) {
        return isPremiumActive(context);
    }

    /**
     * True when the ad rows are shown, that is while premium is not active.
     */
    public static boolean isSubscriptionUsable(Context context) {
        return !isPremiumActive(context);
    }

    /**
     * The subscription status from the server's last answer; 4 and 5 mean the Google Play
     * subscription is on hold or paused. 0 until the server has answered.
     */
    public static int getStatus() {
        return status;
    }

    /**
     * The product id of the subscription from the server's last answer, or null.
     */
    public static String getType() {
        return type;
    }

    /**
     * Asks the server for the state of this device and user. Only an answer changes the stored
     * state: without a connection or on a server error the last answer stays.
     */
    public static void refresh(Context context) {
        // A blocking network call; on the main thread Android raises NetworkOnMainThreadException.
        DataResponse response = DataUtil.download(SERVER_URL + "mobile_app_subscription/").withHeadParams(userParams(context)).asJSONObject();
        JSONObject root = response.getJSONObject();
        // A null root means there was no usable answer, and the stored premium flag, status and
        // type stay as they were.
        if (root != null) {
            status = root.optInt("status", 0);
            // A missing or JSON-null type is kept as null rather than as the text "null".
            type = root.isNull("type") ? null : root.optString("type");
            // Marks the cache as filled, so a later readState does not replace these values with
            // the older stored ones.
            stateRead = true;

            SharedPreferences.Editor editor = getPreferences(context).edit();
            editor.putBoolean(KEY_PREMIUM, root.optBoolean("premium", false));
            editor.putInt(KEY_STATUS, status);
            editor.putString(KEY_TYPE, type);
            // apply writes to disk in the background, but SharedPreferences updates its in-memory
            // values at once, so the next isPremiumActive already sees the new flag.
            editor.apply();
        }
    }

    /**
     * Sends a code to the server: -2 without a connection, -100 when the server gives no result,
     * otherwise the server's result (2 accepted, -1 invalid, 1 used, 3 needs a login, 4 no login,
     * 5 already active, 6 system error, 7 too many attempts).
     */
    private static int sendCode(String action, String code, Context context) {
        // Checked first, so an offline call returns -2 without touching the network.
        if (!Tools.isConnected(context)) {
            return -2;
        }

        // Uri.encode escapes the code, so characters such as & or spaces cannot split the query.
        String link = SERVER_URL + "mobile_app_code/" + action + "?code=" + Uri.encode(code);
        JSONObject root = DataUtil.download(link).withHeadParams(userParams(context)).asJSONObject().getJSONObject();
        if (root == null) {
            return -100;
        }
        // An answer without a result field also gives -100.
        return root.optInt("result", -100);
    }

    /**
     * A promo code for the logged-in user's account.
     */
    public static int activateCode(String code, Context context) {
        return sendCode("activate", code, context);
    }

    /**
     * A voucher for this device. Result 3 means the code belongs to an account, and it goes on to
     * activateCode once the user is logged in.
     */
    public static int redeemVoucher(String code, Context context) {
        return sendCode("redeem", code, context);
    }

    private static boolean sendRequest(String link, Context context) {
        DataResponse response = DataUtil.download(link).withHeadParams(userParams(context)).asString();
        // Only whether the request succeeded matters; the body text is not used.
        return response.isSuccessful();
    }

    /**
     * Registers the push token. The token-registered flag is set only when the server takes the
     * token.
     */
    public static void registerToken(String token, Context context) {
        // A failed request leaves the flag as it was.
        if (sendRequest(SERVER_URL + "mobile_app_push/register?token=" + Uri.encode(token), context)) {
            PrefsStore.setTokenRegistered(true, context);
        }
    }

    public static void unregisterToken(String token, Context context) {
        if (sendRequest(SERVER_URL + "mobile_app_push/unregister?token=" + Uri.encode(token), context)) {
            PrefsStore.setTokenRegistered(false, context);
        }
    }

    /**
     * Tells the server that the logged-in user now uses this device under the given token.
     */
    public static void requestLogin(String token, Context context) {
        // The outcome is not reported, and the request is made once.
        sendRequest(SERVER_URL + "mobile_app_user/login?token=" + Uri.encode(token), context);
    }

    /**
     * Tells the server that the given token no longer belongs to a logged-in user.
     */
    public static void requestLogout(String token, Context context) {
        sendRequest(SERVER_URL + "mobile_app_user/logout?token=" + Uri.encode(token), context);
    }

    /**
     * Starts the login; premium bought on the account reaches this device by the next refresh.
     */
    public static void openLogin(Activity activity) {
        CNCLogin.login(activity);
    }
}

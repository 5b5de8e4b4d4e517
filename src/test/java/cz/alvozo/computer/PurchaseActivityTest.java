/*
 * Exercises PurchaseActivity opened the way MainActivity opens it, against the billing library's
 * test hooks (BillingClient.addTestPurchase, launchedFlows) and StubServer. Before each test the
 * BillingManager singleton is rebuilt for the fresh App, the device id and page index are set, and
 * the test purchases are wiped afterwards. The tests cover accepting the terms, restoring a paid
 * purchase, restoring a pending one, and syncing around login and logout. The assertions rely on
 * TestSupport.waitFor, because restores and server calls finish asynchronously on the main looper.
 */
package cz.alvozo.computer;

import static cz.alvozo.computer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.article2.PrefsStore;
import app.article2.SubscriptionManager;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import cz.dornetix.billing.BillingManager;
import cz.dornetix.login.CNCLogin;
import cz.dornetix.login.LoginActivity;
import cz.dornetix.login.LoginLogoutTest;
import cz.dornetix.login.LogoutActivity;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StubServer;

/**
 * The subscription screen opened as the app opens it shows the offer; its terms dialog leads
 * to the billing flow, which the stand-in ends unpaid; a purchase that a test adds is restored,
 * its receipt sent (and refused by the stand-in server), and the screen closes with premium on,
 * which ends once Play no longer lists the purchase; a login and a logout sync the subscription.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    @Before
    public void newBillingManager() throws Exception {
        // The old singleton has to be dropped before initApp, otherwise the manager stays tied to
        // the App of an earlier test.
        TestSupport.dropBillingManager();
        Application app = RuntimeEnvironment.getApplication();
        BillingManager.initApp(app, app.getPackageName());
        // A device has an id; Robolectric's has none until one is set.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c3a9b2d4e67");
        PrefsStore.setPageIndex(2, app);
    }

    @After
    public void clearPurchases() {
        // Test purchases are held statically by BillingClient, so a purchase that one test adds
        // would otherwise be restored in the next one.
        BillingClient.clearTestPurchases();
    }

    /**
     * Takes the intent that PurchaseActivity.start queued for a result on MainActivity, so the
     * screen gets exactly the extras the app gives it; the final idle lets the product rows be
     * filled.
     */
    private static PurchaseActivity openFromHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PurchaseActivity.start(main);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return purchase;
    }

    @Test
    public void termsLeadToBillingFlowThatEndsUnpaid() {
        PurchaseActivity purchase = openFromHome();

        LinearLayout products = purchase.findViewById(R.id.product_panel);
        // Two offer rows are expected, and the first one is the monthly offer whose button the
        // test presses.
        assertEquals(2, products.getChildCount());
        assertEquals("Měsíční předplatné", ((TextView) products.getChildAt(0).findViewById(R.id.title)).getText().toString());

        products.getChildAt(0).findViewById(R.id.button).performClick();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        ((AlertDialog) terms).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // launchedFlows records the product id of every flow, so exactly one flow, for
        // premium_month, proves that only the first row's offer was started.
        assertEquals(Collections.singletonList("premium_month"), BillingClient.launchedFlows());
        assertFalse(purchase.isFinishing());
        // The flow ends without a purchase, so the screen stays open without RESULT_OK and premium
        // stays off.
        assertNotEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        assertFalse(SubscriptionManager.isPremiumActive(purchase));
    }

    @Test
    public void restoredPurchaseClosesScreenWithPremium() throws Exception {
        PurchaseActivity purchase = openFromHome();
        // Clears the requests made while opening the screen, so the anyMatch below can only find a
        // receipt sent by the restore.
        StubServer.clearRequests();
        // This purchase JSON has no purchaseState field, unlike the pending test below, which sets
        // 2 and is not restored.
        BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, new Purchase(
                "{\"productId\":\"premium_month\",\"purchaseToken\":\"test-token\",\"autoRenewing\":true}", ""));

        purchase.findViewById(R.id.restore_purchases).performClick();
        // The screen finishes only after the restore has handled the purchase, so waiting for
        // isFinishing orders the checks below after it.
        waitFor(purchase::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        assertTrue(SubscriptionManager.isPremiumActive(purchase));
        assertTrue(StubServer.requests().stream().anyMatch(url -> url.startsWith("https://www.publisher.example/app_export/mobile_app_purchased/")));

        // The subscription ends: once Play no longer lists it, a restore ends premium.
        BillingClient.clearTestPurchases();
        // updatePurchases queries Play again; with the test list now empty, premium has to switch
        // off asynchronously.
        BillingManager.getInstance(purchase).updatePurchases();
        waitFor(() -> !SubscriptionManager.isPremiumActive(purchase));
    }

    @Test
    public void loginAndLogoutSyncTheSubscription() throws Exception {
        // A browser activity is installed so that the login and logout pages have something to
        // open.
        LoginLogoutTest.installBrowser();
        PurchaseActivity purchase = openFromHome();
        // The screen fetches a user token in the background; the login and logout URLs checked
        // below embed it, so it is read only once it exists.
        waitFor(() -> PrefsStore.getUserToken(purchase) != null);
        String server = "https://www.publisher.example/app_export/";
        String token = PrefsStore.getUserToken(purchase);

        purchase.findViewById(R.id.button_login).performClick();
        LoginLogoutTest.playBrowser(shadowOf(purchase).getNextStartedActivity(), LoginActivity.class, "/connect/authorize");
        // the login sync, then the subscription asked again
        waitFor(() -> {
            List<String> requests = StubServer.requests();
            // lastIndexOf takes the latest login request, and the sublist that starts there
            // demands a subscription request after it, not before.
            int login = requests.lastIndexOf(server + "mobile_app_user/login?token=" + token);
            return login >= 0 && requests.subList(login, requests.size()).contains(server + "mobile_app_subscription/");
        });

        // Logout is started directly through CNCLogin, and its browser step is then played like
        // the login's.
        CNCLogin.logout(purchase);
        LoginLogoutTest.playBrowser(shadowOf(purchase).getNextStartedActivity(), LogoutActivity.class, "/connect/endsession");
        waitFor(() -> StubServer.requests().contains(server + "mobile_app_user/logout?token=" + token));
        // No premium purchase exists, so after the logout sync premium must be off.
        assertFalse(SubscriptionManager.isPremiumActive(purchase));
    }

    @Test
    public void pendingPurchaseEndsRestoreWithScreenOpen() throws Exception {
        PurchaseActivity purchase = openFromHome();
        // purchase state 2: pending, not paid yet
        BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, new Purchase(
                "{\"productId\":\"premium_month\",\"purchaseToken\":\"test-token\",\"purchaseState\":2,\"autoRenewing\":true}", ""));

        purchase.findViewById(R.id.restore_purchases).performClick();
        // The condition is null-safe because no dialog may exist yet while the restore runs.
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            TextView message = latest != null ? latest.findViewById(android.R.id.message) : null;
            return message != null && purchase.getString(R.string.purchase_restore_not_found).equals(message.getText().toString());
        });

        // A pending purchase is not restored, so the screen stays open and premium stays off.
        assertFalse(purchase.isFinishing());
        assertFalse(SubscriptionManager.isPremiumActive(purchase));
    }
}

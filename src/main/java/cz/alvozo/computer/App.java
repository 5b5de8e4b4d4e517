package cz.alvozo.computer;

import android.app.Application;

import cz.dornetix.ads.VideoAdManager;
import cz.dornetix.billing.BillingManager;
import cz.dornetix.login.CNCLogin;
import cz.dornetix.login.CNCUser;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.CNCData;
import cz.dornetix.tools.ConsentManager;
import cz.dornetix.tools.Image;
import cz.dornetix.tools.Log;
import cz.dornetix.tools.Tools;

import java.util.Map;

import app.article2.ArticleManager;
import app.article2.PrefsStore;
import app.article2.PromoCodeManager;
import app.article2.RemoteConfig;
import app.article2.SubscriptionManager;

/**
 * The application: sets up the libraries once per process and holds the one ArticleManager that
 * every screen loads its data through.
 */
public class App extends Application implements CNCLogin.Listener {
    private static final String LOG_TAG = "Computer";
    /**
     * VAST definition of the video pre-roll ads. %%RANDOM%% is replaced on every download.
     */
    private static final String VIDEO_AD_URL = "https://adserver.example/vast/preroll.xml?r=%%RANDOM%%";

    private static ArticleManager syncManager;
    private static boolean compactDevice = true;
    /**
     * Height of the system navigation bar in pixels, taken by the first screen that opens. Lists
     * keep their last row clear of it.
     */
    private static int navigationBarHeight = 0;
    private static String currentActivityName;

    public static ArticleManager getSyncManager() {
        return syncManager;
    }

    /**
     * True on a phone: lists then ask for the smaller images.
     */
    public static boolean isCompactDevice() {
        return compactDevice;
    }

    public static int getNavigationBarHeight() {
        return navigationBarHeight;
    }

    public static void setNavigationBarHeight(int height) {
        navigationBarHeight = height;
    }

    /**
     * Records the screen in front, so that the log tells where the user was.
     */
    public static void setCurrentActivityName(String name) {
        currentActivityName = name;
        Log.d("Activity: " + currentActivityName);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The log goes to a file too while the developer mode is on.
        Log.init(LOG_TAG, true, PrefsStore.isDeveloperMode(this), false, this);
        compactDevice = Tools.isPhoneDevice(this);

        Image.initApp(this);
        CNCLogin.initApp(this);
        CNCLogin.setListener(this);
        // A purchase that the billing library reports is checked with the server again; the
        // receipt goes out with the user's sign-in token.
        BillingManager.initApp(this, getPackageName(), this::onPurchaseUpdated, this::getBillingHeaders);
        ConsentManager.initApp(this);
        RemoteConfig.initApp(this);
        VideoAdManager.initApp(this, VIDEO_AD_URL);
        // The first pre-roll is there before the first video opens.
        VideoAdManager.getInstance().updateData();

        syncManager = new ArticleManager(this);

        // Downloaded issues older than three months go when the user has asked for it.
        if (PrefsStore.isDeleteOldIssues(this))
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> syncManager.cleanOldFiles(this));

        FCM.refreshToken(this);
        // The server's answer about this device and user is asked at every start.
        PromoCodeManager.syncPending(this);
    }

    /**
     * A login links this device's push token to the user on the server, a logout unlinks it; then
     * the subscription is asked again and the promo listener (the purchase screen) is told.
     */
    @Override
    public void onUserUpdated(CNCUser user, CNCLogin.UserAction action) {
        if (action == CNCLogin.UserAction.Login)
            PromoCodeManager.syncCode(PrefsStore.getUserToken(this), this);
        else if (action == CNCLogin.UserAction.Logout)
            PromoCodeManager.syncCodeAndSave(PrefsStore.getUserToken(this), this);
    }

    private void onPurchaseUpdated() {
        // Called on the main thread; the server is asked in the background.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> SubscriptionManager.refresh(this));
    }

    private Map<String, String> getBillingHeaders() {
        return CNCData.getUserParams(this);
    }
}

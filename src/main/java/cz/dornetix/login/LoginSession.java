/*
 * Keeps the signed-in user and a logged-in flag as one lazily created instance that init must
 * enable first. init reads the service ID from manifest metadata, settles the redirect package,
 * checks an activity in it handles the redirect URI, and registers the instance for activity
 * lifecycle callbacks. Login and logout launch LoginActivity or LogoutActivity with a fresh nonce,
 * then act on a local broadcast only when it echoes that nonce. When the app comes to the
 * foreground the token is refreshed and the user info fetched again, and the listener hears of
 * each change on the main thread.
 */
package cz.dornetix.login;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.alvozo.computer.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

class LoginSession implements Application.ActivityLifecycleCallbacks {
    private static volatile LoginSession instance;
    /**
     * Set only at the end of init, after every check passed; until then getInstance throws.
     */
    private static boolean initialized;
    /**
     * Stored by init; the static preference helpers isLoggedIn and setLoggedIn need it set first.
     */
    private static Context appContext;

    private final LoginManager loginManager;
    private CNCUser currentUser;
    /**
     * Held weakly so the session does not keep the listener alive; once it is collected, updates
     * simply go nowhere.
     */
    private WeakReference<CNCLogin.Listener> listenerRef;
    /**
     * Nonce of the latest login or logout launch; a new launch replaces it, so a result carrying
     * an older nonce is ignored.
     */
    private String pendingNonce = null;

    private int createdCount = 0;
    /**
     * Started minus stopped activities; it goes from 0 to 1 when the app returns to the
     * foreground.
     */
    private int startedCount = 0;

    /**
     * Client ID for the authorization request, trimmed from the manifest metadata by init.
     */
    protected static String serviceId;
    /**
     * Host of the redirect URI; init falls back to the app's own package when none is given.
     */
    protected static String redirectPackage;

    private LoginSession() {
        // The LoginManager starts fetching the service configuration as soon as it is built, and
        // the user is restored from preferences so it survives restarts.
        loginManager = new LoginManager(appContext);
        currentUser = loadUser();
    }

    protected static synchronized LoginSession getInstance() {
        if (instance == null) {
            // Throws until init has finished, so the constructor always finds appContext set.
            checkInitialized();
            instance = new LoginSession();
        }
        return instance;
    }

    static synchronized boolean isInitialized() {
        return initialized;
    }

    private CNCUser loadUser() {
        // The user lives as JSON under cncud in the cncid preferences; before any save the stored
        // value is null.
        return CNCUser.fromJson(appContext.getSharedPreferences("cncid", Context.MODE_PRIVATE).getString("cncud", null));
    }

    private void saveUser() {
        // Putting a null string removes the key, so clearing the user also clears its stored JSON.
        String json = currentUser != null ? currentUser.toJson() : null;
        SharedPreferences.Editor editor = appContext.getSharedPreferences("cncid", Context.MODE_PRIVATE).edit();
        editor.putString("cncud", json);
        editor.apply();
    }

    public static boolean isLoggedIn() {
        // Kept apart from the stored user and token; in this class only setLoggedIn writes it.
        return appContext.getSharedPreferences("cncid", Context.MODE_PRIVATE).getBoolean("cnclu", false);
    }

    protected LoginManager getAuthManager() {
        return loginManager;
    }

    protected String getAccessToken() {
        return loginManager.getAccessToken();
    }

    protected long getTokenExpiry() {
        return loginManager.getExpiresAt();
    }

    protected CNCUser getUser() {
        return currentUser;
    }

    // Activity lifecycle events

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        createdCount++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // Only the 0 to 1 step refreshes. Example: going from activity A to B starts B before A
        // stops, so the count goes 1, 2, 1 and no refresh runs.
        if (startedCount == 1) {
            String className = activity.getClass().getName();
            // No refresh when the app comes up on the login or logout screen.
            if (!className.equals(LoginActivity.class.getName()) && !className.equals(LogoutActivity.class.getName())) {
                refreshIfNeeded();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        createdCount--;
    }

    protected static void logout(Activity activity) {
        getInstance().startLogoutActivity(activity, false);
    }

    private void startLogoutActivity(Activity activity, boolean forResult) {
        // Each launch gets a new nonce, sent to LogoutActivity as pld, which must come back in the
        // result bundle.
        pendingNonce = UUID.randomUUID().toString();

        IntentFilter intentFilter = new IntentFilter(appContext.getString(R.string.broadcast_event_logout));
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
        // The receiver unregisters on the first broadcast, whatever its nonce, so each launch
        // handles at most one result.
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastManager.unregisterReceiver(this);
                Bundle resultData = intent.getParcelableExtra("cnd");
                handleLogoutResult(resultData);
            }
        }, intentFilter);

        Intent intent = new Intent(activity, LogoutActivity.class);
        // cid carries the device's Android ID.
        intent.putExtra("cid", Utils.getAndroidId(activity));
        intent.putExtra("pld", pendingNonce);

        if (forResult)
            activity.startActivityForResult(intent, 9002);
        else
            activity.startActivity(intent);
    }

    protected static synchronized void init(Application app, String redirectPackageName, boolean debug) {
        //init logger instances
        Logger.setDebug(debug);

        Context context = app.getApplicationContext();

        String id = null;

        PackageManager pm = context.getPackageManager();
        try {
            // A missing metadata bundle throws inside the try and a missing key returns null; both
            // leave id null for the check below.
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            id = metaData.getString("cz.dornetix.login.ServiceId");
        } catch (Exception ignore) {
        }

        // Service ID problems surface as NullPointerException; a value of only spaces counts as
        // empty.
        if (id == null)
            throw new NullPointerException("Service ID is null!");
        if (TextUtils.isEmpty(id.trim()))
            throw new NullPointerException("Service ID is empty!");

        serviceId = id.trim();

        // Example: passing "  " trims to an empty string, so the app's own package name is used.
        if (redirectPackageName != null)
            redirectPackage = redirectPackageName.trim();
        if (TextUtils.isEmpty(redirectPackage))
            redirectPackage = context.getPackageName();

        //check redirect
        Intent intent = new Intent(Intent.ACTION_VIEW, ApiClient.getRedirectUri());
        // Lists each activity able to view the redirect URI; one must belong to redirectPackage or
        // init throws before marking itself initialized.
        List<ResolveInfo> results = pm.queryIntentActivities(intent, 0);
        boolean hasHandler = false;
        for (ResolveInfo result : results) {
            if (result.activityInfo.packageName.equals(redirectPackage))
                hasHandler = true;
        }

        if (!hasHandler)
            throw new NullPointerException("Couldn't found Activity to handle custom scheme "+ApiClient.getRedirectUri().toString());

        // appContext and initialized are set only after all checks pass, so a failed init leaves
        // getInstance throwing.
        appContext = context;
        Logger.setDebug(debug);
        initialized = true;

        app.registerActivityLifecycleCallbacks(getInstance());
    }

    private void handleLogoutResult(Bundle result) {
        String nonce = result.getString("pld");
        // Drops a result when no launch is pending or its pld differs, for example one from an
        // older launch.
        if (TextUtils.isEmpty(pendingNonce) || !TextUtils.equals(nonce, pendingNonce))
            return;

        boolean success = result.getBoolean("rsl");
        // A failed logout leaves the user and the flag as they were.
        if (success) {
            CNCUser user = currentUser;
            currentUser = null;
            saveUser();
            setLoggedIn(false);
            // The listener gets the user that was just removed, not null.
            notifyListener(user, CNCLogin.UserAction.Logout);
        }
    }

    private void refreshIfNeeded() {
        String accessToken = getAccessToken();
        // Refreshes when either a user or an access token is known; with neither, nothing happens
        // and no listener is called.
        if (currentUser != null || accessToken != null)
            loginManager.refreshToken((valid, token) -> applyToken(valid, token));
    }

    static void checkInitialized() {
        if (!LoginSession.isInitialized())
            throw new NullPointerException("CNCLogin not initialized, make sure to call CNCLogin.initApp first!");
    }

    protected void setListener(CNCLogin.Listener listener) {
        if (listener != null)
            listenerRef = new WeakReference<>(listener);
        else
            listenerRef = null;
    }

    protected static void login(Activity activity) {
        getInstance().startLoginActivity(activity, false);
    }

    private void startLoginActivity(Activity activity, boolean forResult) {
        pendingNonce = UUID.randomUUID().toString();

        IntentFilter intentFilter = new IntentFilter(appContext.getString(R.string.broadcast_event_login));
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastManager.unregisterReceiver(this);
                Bundle resultData = intent.getParcelableExtra("cnd");
                handleLoginResult(resultData);
            }
        }, intentFilter);

        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("cid", Utils.getAndroidId(activity));
        intent.putExtra("pld", pendingNonce);

        if (forResult)
            activity.startActivityForResult(intent, 9001);
        else
            activity.startActivity(intent);
    }

    private void handleLoginResult(Bundle result) {
        String nonce = result.getString("pld");
        if (TextUtils.isEmpty(pendingNonce) || !TextUtils.equals(nonce, pendingNonce))
            return;

        boolean success = result.getBoolean("rsl");
        if (success) {
            // The user JSON arrives under cnd; if fromJson returns null, nothing changes even
            // though rsl is true.
            String userJson = result.getString("cnd");
            CNCUser user = CNCUser.fromJson(userJson);
            if (user != null) {
                currentUser = user;
                saveUser();
                setLoggedIn(true);
                notifyListener(user, CNCLogin.UserAction.Login);
            }
        }
    }

    private void applyToken(boolean valid, String token) {
        // A null token counts as logged out: user and flag are cleared and the listener gets
        // Logout with a null user. Otherwise the work moves to a new thread because
        // requestUserInfo blocks on the network.
        if (token != null) {
            Thread th = new Thread() {
                @Override
                public void run() {
                    // An invalid refresh still notifies, with action None and the user left
                    // unchanged.
                    if (valid) {
                        updateUserFromJson(token);
                        notifyListener(currentUser, CNCLogin.UserAction.Validated);
                    } else {
                        notifyListener(currentUser, CNCLogin.UserAction.None);
                    }
                }
            };
            th.start();
        } else {
            currentUser = null;
            saveUser();
            setLoggedIn(false);
            notifyListener(currentUser, CNCLogin.UserAction.Logout);
        }
    }

    private void updateUserFromJson(String accessToken) {
        try {
            // Any failure, in the request, the JSON parsing or the update, leaves the user as it
            // was and skips saving.
            String json = ApiClient.requestUserInfo(accessToken);
            if (json != null) {
                JSONObject result = new JSONObject(json);
                // An existing user is updated from the reply; only when none exists is one built
                // from it.
                if (currentUser != null)
                    currentUser.update(result);
                else
                    currentUser = CNCUser.fromJson(result);
                saveUser();
            }
        } catch (Exception e) {
        }
    }

    private void notifyListener(CNCUser user, CNCLogin.UserAction action) {
        CNCLogin.Listener listener = null;
        if (listenerRef != null) {
            listener = listenerRef.get();
        }

        // Posts to the main looper so the listener runs on the UI thread, even when called from
        // applyToken's worker thread.
        if (listener != null) {
            final CNCLogin.Listener finalListener = listener;
            final Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(() -> finalListener.onUserUpdated(user, action));
        }
    }

    public static void setLoggedIn(boolean loggedIn) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences("cncid", Context.MODE_PRIVATE).edit();
        editor.putBoolean("cnclu", loggedIn);
        editor.apply();
    }
}

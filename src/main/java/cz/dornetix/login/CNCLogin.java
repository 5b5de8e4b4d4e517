/*
 * Static entry points that pass each call on to LoginSession. initApp sets it up. login and logout
 * only start an activity; their outcome arrives later through the Listener given to setListener.
 */
package cz.dornetix.login;

import android.app.Activity;
import android.app.Application;

/**
 * Public face of the login library. initApp must run first, from the Application; every other
 * call throws before it.
 */
public class CNCLogin {

    public enum UserAction {
        None,
        Login,
        Logout,
        Validated
    }

    /**
     * Told on the main thread. LoginSession holds it weakly, so the caller keeps its own reference.
     */
    public interface Listener {
        void onUserUpdated(CNCUser user, UserAction action);
    }

    public static void initApp(Application application) {
        initApp(application, false);
    }

    /**
     * The redirect goes to the app's own package (cnclogin://package). Throws when the manifest
     * lacks the service ID or the redirect activity.
     */
    public static void initApp(Application application, boolean debug) {
        LoginSession.init(application, null, debug);
    }

    public static boolean isLoggedIn() {
        // isLoggedIn checks initialization itself, while the other calls go through
        // LoginSession.getInstance.
        LoginSession.checkInitialized();
        return LoginSession.isLoggedIn();
    }

    public static CNCUser getUser() {
        return LoginSession.getInstance().getUser();
    }

    /**
     * Null when no user is signed in.
     */
    public static String getUserName() {
        CNCUser user = getUser();
        // Example: with no signed-in user, getUser gives null and so does this. A user without a
        // name claim also gives null.
        return user != null ? user.getName() : null;
    }

    public static void setListener(Listener listener) {
        LoginSession.getInstance().setListener(listener);
    }

    /**
     * Starts LoginActivity; the result reaches the listener as UserAction.Login.
     */
    public static void login(Activity activity) {
        LoginSession.login(activity);
    }

    /**
     * Starts LogoutActivity; the result reaches the listener as UserAction.Logout.
     */
    public static void logout(Activity activity) {
        LoginSession.logout(activity);
    }
}

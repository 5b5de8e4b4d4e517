/*
 * Writes debug messages to logcat under the tag CNCLogin, only while the static debug flag, shared
 * by all callers, is on.
 */
package cz.dornetix.login;

import android.util.Log;

/**
 * Debug log of the login library. Nothing is written until setDebug(true), which init passes on
 * from CNCLogin.initApp.
 */
class Logger {
    private static final String TAG = "CNCLogin";
    private static boolean debug = false;

    static void setDebug(boolean debug) {
        Logger.debug = debug;
    }

    static void log(String message) {
        if (debug)
            Log.d(TAG, message);
    }
}

/*
 * Keeps the app's small settings in one private shared-preferences file, under short keys read and
 * written through typed public methods. Writes go through private put helpers that open an editor,
 * store or remove one key and call apply. The value is therefore visible to later reads at once,
 * while the disk write happens in the background. The bs key holds an integer bitmask that
 * updateBitmask changes and isFlagClear tests.
 */
package app.article2;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    /**
     * The setter and getter must use the same key literal, here 4 for the retry step; changing
     * only one side would leave stored values unread.
     */
    public static void setRetryStep(int retryCount, Context ctx) {
        putIntValue("4", retryCount, ctx);
    }

    private static void putLongValue(String tag, long value, Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
        SharedPreferences.Editor editor = context.getSharedPreferences("zive", 0).edit();
        editor.putLong(tag, value);
        editor.apply();
    }

    public static void setNotificationsEnabled(boolean enabled, Context ctx) {
        putBooleanValue("02", enabled, ctx);
    }

    public static void setEnabled(boolean enabled, Context ctx) {
        putBooleanValue("d", enabled, ctx);
    }

    public static void setUserToken(String token, Context ctx) {
        putOrRemoveString("0", token, ctx);
    }

    public static void setTokenRegistered(boolean registered, Context ctx) {
        putBooleanValue("01", registered, ctx);
    }

    public static void setAttempts(int attempts, Context ctx) {
        putIntValue("a", attempts, ctx);
    }

    public static void setTimestamp(long time, Context ctx) {
        putLongValue("b", time, ctx);
    }

    public static void setDuration(long duration, Context ctx) {
        putLongValue("6", duration, ctx);
    }

    public static void setSoftkeysHidden(boolean hidden, Context ctx) {
        putBooleanValue("c", hidden, ctx);
    }

    /**
     * A null payload removes the key instead of storing null, so the matching getter falls back to
     * its null default.
     */
    private static void putOrRemoveString(String tag, String payload, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("zive", 0).edit();
        if (payload == null)
            editor.remove(tag);
        else
            editor.putString(tag, payload);

        editor.apply();
    }

    public static void setSessionId(String sessionId, Context ctx) {
        putOrRemoveString("3", sessionId, ctx);
    }

    public static void setFontSize(int fontSize, Context ctx) {
        putIntValue("5", fontSize, ctx);
    }

    public static void setTheme(int theme, Context ctx) {
        putIntValue("8", theme, ctx);
    }

    public static void setVideoQuality(int quality, Context ctx) {
        putIntValue("7", quality, ctx);
    }

    public static boolean isEnabled(Context ctx) {
        return getBooleanValue("d", false, ctx);
    }

    public static boolean isTokenRegistered(Context ctx) {
        return getBooleanValue("01", false, ctx);
    }

    public static boolean isNotificationsEnabled(Context ctx) {
        // Notifications count as enabled until set otherwise, unlike the other boolean flags here,
        // which default to false.
        return getBooleanValue("02", true, ctx);
    }

    /**
     * A theme of 1 becomes 2, and any other value is stored back unchanged. The attempt count is
     * always reset to 0.
     */
    public static void upgradeTheme(Context ctx) {
        int theme = getIntValue("8", 0, ctx);
        if (theme == 0)
            theme = 0;
        else if (theme == 1)
            theme = 2;
        setTheme(theme, ctx);
        setAttempts(0, ctx);
    }

    private static boolean getBooleanValue(String tag, boolean defaultValue, Context ctx) {
        return ctx.getSharedPreferences("zive", 0).getBoolean(tag, defaultValue);
    }

    public static boolean isDeleteOldIssues(Context ctx) {
        return getBooleanValue("9", false, ctx);
    }

    private static int getIntValue(String tag, int defaultValue, Context ctx) {
        return ctx.getSharedPreferences("zive", 0).getInt(tag, defaultValue);
    }

    public static int getRetryStep(Context ctx) {
        return getIntValue("4", 0, ctx);
    }

    private static long getLongValue(String tag, long defaultValue, Context ctx) {
        return ctx.getSharedPreferences("zive", 0).getLong(tag, defaultValue);
    }

    public static String getUserToken(Context ctx) {
        // Returns null when no token is stored or after setUserToken was given null.
        return getStringValue("0", null, ctx);
    }

    public static int getAttempts(Context ctx) {
        return getIntValue("a", 0, ctx);
    }

    public static long getTimestamp(Context ctx) {
        // Zero is also the never-stored value for timestamp and duration, so a stored 0 cannot be
        // told apart from a missing one.
        return getLongValue("b", 0, ctx);
    }

    public static long getDuration(Context ctx) {
        return getLongValue("6", 0, ctx);
    }

    private static String getStringValue(String tag, String defaultValue, Context ctx) {
        return ctx.getSharedPreferences("zive", 0).getString(tag, defaultValue);
    }

    public static String getSessionId(Context ctx) {
        return getStringValue("3", null, ctx);
    }

    public static int getFontSize(Context ctx) {
        // The font size defaults to 2 when never stored.
        return getIntValue("5", 2, ctx);
    }

    public static int getTheme(Context ctx) {
        return getIntValue("8", 0, ctx);
    }

    public static int getVideoQuality(Context ctx) {
        return getIntValue("7", 0, ctx);
    }

    /**
     * True when none of the given bits are set in the bs mask. With a stored 0b0110, flag 0b0001
     * gives true and flag 0b0100 gives false; a flag of 0 is always true.
     */
    public static boolean isFlagClear(int flag, Context ctx) {
        int flags = getIntValue("bs", 0, ctx);
        return (flags & flag) == 0;
    }

    public static boolean isDeveloperMode(Context ctx) {
        return getBooleanValue("00", false, ctx);
    }

    public static boolean isSoftkeysHidden(Context ctx) {
        return getBooleanValue("c", false, ctx);
    }

    public static void clearStoredKeys(Context ctx) {
        // All seven keys are removed through one editor and one apply, so they disappear together.
        SharedPreferences.Editor edit = ctx.getSharedPreferences("zive", 0).edit();
        edit.remove("1");
        edit.remove("2");
        edit.remove("1f");
        edit.remove("1g");
        edit.remove("1i");
        edit.remove("1n");
        edit.remove("1a");
        edit.apply();
    }

    /**
     * With clear true the given bits are cleared, and with false they are set. For example,
     * 0b0110 with bits = 2 and clear = true becomes 0b0100.
     */
    public static void updateBitmask(int bits, boolean clear, Context ctx) {
        int bitmask = getIntValue("bs", 0, ctx);
        bitmask = clear ? bitmask & ~bits : bitmask | bits;
        putIntValue("bs", bitmask, ctx);
    }

    private static void putBooleanValue(String tag, boolean flag, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("zive", 0).edit();
        // Each boolean write opens its own editor, so several calls in a row make separate apply
        // calls rather than one batch.
        editor.putBoolean(tag, flag);
        editor.apply();
    }

    public static void setDeleteOldIssues(boolean enabled, Context ctx) {
        putBooleanValue("9", enabled, ctx);
    }

    public static void setDeveloperMode(boolean enabled, Context ctx) {
        putBooleanValue("00", enabled, ctx);
    }

    private static void putIntValue(String tag, int value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("zive", 0).edit();
        editor.putInt(tag, value);
        editor.apply();
    }

    public static void setPageIndex(int pageIndex, Context ctx) {
        // The page index is only written in this class; no method here reads it back.
        putIntValue("e", pageIndex, ctx);
    }
}

/*
 * Static helpers for the rest of the app, grouped by section. They read device and screen facts
 * from resources and system services, check connectivity, open links, and build dialogs and
 * pending intents. They also format file sizes, copy and delete files, and search a view tree. No
 * method keeps state; each reads what it needs from the context it is given.
 */
package cz.dornetix.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class Tools {

    /**
     * Ordered so that a larger value stands for a better connection class, and 0 means none.
     */
    public static final int CONNECTION_NONE = 0;
    public static final int CONNECTION_2G = 2;
    public static final int CONNECTION_3G = 3;
    public static final int CONNECTION_4G = 4;
    public static final int CONNECTION_WIFI = 128;

    // -------------------- ZARIZENI A OBRAZOVKA ----------------------

    /**
     * False for null, and for an activity that is finishing or destroyed.
     */
    public static boolean isActivityRunning(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidthDp(Context context) {
        // For example 1080 px at density 2.625 gives 411 dp; the cast cuts off the fraction.
        return (int) (getScreenWidth(context) / context.getResources().getDisplayMetrics().density);
    }

    /**
     * The width in pixels the configuration gives the app's window (screenWidthDp), which is less
     * than the screen where split screen or a system bar takes a part of it.
     */
    public static int getFixedScreenWidth(Context context) {
        Resources resources = context.getResources();
        // For example 411 dp at density 2.625 gives 1078 px, so rounding can make it differ by a
        // pixel from the screen width.
        return (int) (resources.getConfiguration().screenWidthDp * resources.getDisplayMetrics().density);
    }

    /**
     * A phone is a device whose shorter side is under 600 dp.
     */
    public static boolean isPhoneDevice(Context context) {
        // smallestScreenWidthDp does not change with rotation, so the answer is the same in both
        // orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static boolean isOrientationLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 for a resource it does not find, which gives a height of 0.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * 0 on a device that shows no navigation bar (hardware keys).
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // The height alone is not used, since the system flag decides whether the bar is shown at
        // all.
        int shown = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (shown > 0 && resources.getBoolean(shown)) {
            int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            return id > 0 ? resources.getDimensionPixelSize(id) : 0;
        }
        return 0;
    }

    /**
     * True while a screen reader with touch exploration (TalkBack) is on.
     */
    public static boolean isTalkbackEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Touch exploration narrows the check to screen readers; accessibility being on alone
        // could mean any service.
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isMemoryCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // -------------------- PRIPOJENI ----------------------

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // NetworkInfo is null when no network is active.
        return info != null && info.isConnected();
    }

    /**
     * 0 without a connection; on a mobile network 2 (2G), 3 (3G or not known) or 4 (4G, 5G);
     * 128 on wifi, ethernet or any other network. Video quality reads 2, 3, 4 and 128 as 360p,
     * 540p, 720p and 1080p.
     */
    public static int getConnectionType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return CONNECTION_NONE;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return CONNECTION_WIFI;
        }
        // Subtypes not listed, such as UMTS or HSPA, fall to the default and count as 3G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return CONNECTION_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                return CONNECTION_4G;
            default:
                return CONNECTION_3G;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service gives null, which the callers read as no connection.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    // -------------------- ODKAZY A NOTIFIKACE ----------------------

    public static void openUrl(String url, Context context) {
        openUri(Uri.parse(url), context);
    }

    /**
     * Opens the address in the app that handles it (the browser); nothing happens when none does.
     */
    public static void openUri(Uri uri, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.print(e);
        }
    }

    /**
     * Google Play's page of the subscription, or of all subscriptions when no product is given.
     */
    public static void openGooglePlaySubscription(String packageName, String productId, Context context) {
        String url = "https://play.google.com/store/account/subscriptions";
        if (!TextUtils.isEmpty(productId)) {
            // Both values are URL-encoded, so characters such as & or spaces in them cannot break
            // the query.
            url += "?sku=" + Uri.encode(productId) + "&package=" + Uri.encode(packageName);
        }
        openUrl(url, context);
    }

    /**
     * A PendingIntent that starts an activity; FLAG_IMMUTABLE is always added, as Android 12 and
     * later require a mutability flag.
     */
    public static PendingIntent createPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        // The caller's flags are kept and only FLAG_IMMUTABLE is added, so the receiver cannot
        // change the intent.
        return PendingIntent.getActivity(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A dialog with a title, a message and one button; the button closes it and calls the
     * listener.
     */
    public static void showMessage(String title, String message, String button, View.OnClickListener listener, Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .create();
        // getButton gives the button only after the dialog is shown, so the click listener is set
        // in the show listener. It replaces the default handling, hence the explicit dismiss
        // before the listener runs.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            dialog.dismiss();
            listener.onClick(view);
        }));
        dialog.show();
    }

    // -------------------- SOUBORY ----------------------

    /**
     * For example 2 kB, 3,4 MB (decimal separator of the device's language), 1,25 GB.
     */
    public static String formatSize(long size) {
        // Units step by 1024, with integer division for kB: 2048 gives 2 kB, anything under 1024
        // bytes gives 0 kB, and 1342177280 bytes gives 1.25 GB.
        if (size < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%d kB", size / 1024);
        }
        if (size < 1024 * 1024 * 1024) {
            // For example 3565158 bytes gives 3.4 MB.
            return String.format(Locale.getDefault(), "%.1f MB", size / (1024f * 1024f));
        }
        return String.format(Locale.getDefault(), "%.2f GB", size / (1024f * 1024f * 1024f));
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteRecursive(File file) {
        // listFiles gives null for a plain file or a folder that cannot be read, so the recursion
        // stops there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first, since a folder is deleted only when it is empty.
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    public static void copyFile(File source, File target) throws IOException {
        // Both streams are closed even when reading or writing fails; an existing target is
        // overwritten.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    // -------------------- VIEW ----------------------

    /**
     * The views of this type inside the group, at any depth, in layout order; the group itself is
     * not included.
     */
    public static <T> ArrayList<T> getViewsByType(ViewGroup group, Class<T> type) {
        ArrayList<T> views = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Depth-first: a matching group is added before any of its matching descendants.
            if (type.isInstance(child)) {
                views.add(type.cast(child));
            }
            if (child instanceof ViewGroup) {
                views.addAll(getViewsByType((ViewGroup) child, type));
            }
        }
        return views;
    }
}

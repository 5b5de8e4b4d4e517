/*
 * Collects static helpers that screens call directly. The only state is the set of scaled views
 * and the flag for the first WebView. Layout preparation walks a view tree and scales text on
 * tablets once per view. The checks before a screen opens wrap Tools and SubscriptionManager, and
 * checkOnline reports a failure through showMessage. Messages go through DialogHelper, so a new
 * message closes the last one. The theme methods map the stored setting to an AppCompat night mode
 * and apply it, and the formatters produce timestamp text and analytics text.
 */
package app.article2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import cz.dornetix.tools.Tools;
import cz.alvozo.computer.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Static helpers the screens share: preparing inflated layouts, the checks before a screen opens,
 * messages and dialogs, the theme setting, and date and text formatting.
 */
public class AppActions {

    /**
     * Text in the app's own layouts is larger on tablets by the same ratio as the related-article
     * titles in the article HTML (11 pt on a phone, 13 pt on a tablet).
     */
    private static final float TABLET_TEXT_SCALE = 13f / 11f;

    /**
     * Views already scaled, so preparing a layout again does not scale them twice.
     */
    private static final Set<View> scaledViews = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Set once per process by nightModeWebViewFix, so the throwaway WebView is created only on the
     * first call.
     */
    private static boolean webViewCreated = false;

    //----------------------------------------------------------------------------------------------
    // Layouts
    //----------------------------------------------------------------------------------------------

    /**
     * Prepares an inflated layout: on a tablet every text view in it gets the larger text. Call it
     * before the layout is measured and again after views are added to it.
     */
    public static void setupView(View view) {
        // Phones keep their layout sizes, and none of their views are recorded in scaledViews.
        if (Tools.isPhoneDevice(view.getContext())) {
            return;
        }

        scaleText(view);
    }

    private static void scaleText(View view) {
        if (view instanceof TextView) {
            // add returns false for a view already in the set, so a second setupView leaves the
            // text at 13/11 of its original size instead of compounding. For example, 22 px
            // becomes 26 px once and stays 26 px. The weak keys let views leave the set once
            // nothing else holds them.
            if (scaledViews.add(view)) {
                TextView textView = (TextView) view;
                // getTextSize is in pixels, so the new size is set in pixels too, whatever unit
                // the layout used.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * TABLET_TEXT_SCALE);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Groups are walked to any depth, and only TextViews and their subclasses are scaled.
            // Views added later are caught only by a fresh call.
            for (int i = 0; i < group.getChildCount(); i++) {
                scaleText(group.getChildAt(i));
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Checks before a screen opens
    //----------------------------------------------------------------------------------------------

    /**
     * An activity that is finishing or gone opens nothing.
     */
    public static boolean canStart(Activity activity) {
        return Tools.isActivityRunning(activity);
    }

    /**
     * Downloaded issues open only with the archive that premium brings.
     */
    public static boolean canOpenIssue(Activity activity) {
        return SubscriptionManager.hasArchive(activity);
    }

    /**
     * Without a connection the user is told so, and false is returned.
     */
    public static boolean checkOnline(Activity activity) {
        if (Tools.isConnected(activity)) {
            return true;
        }

        // The text comes from ArticleManager.getErrorMessage. Because the message goes through
        // DialogHelper, any message still open from before is closed first.
        showMessage(ArticleManager.getErrorMessage(-3, activity), activity);
        return false;
    }

    //----------------------------------------------------------------------------------------------
    // Messages and dialogs
    //----------------------------------------------------------------------------------------------

    public static Dialog createProgressDialog(Activity activity) {
        return DialogHelper.createProgressDialog(activity);
    }

    public static void showMessage(String message, Activity activity) {
        // A null title shows the message alone, and with no listener the OK button only closes the
        // dialog.
        DialogHelper.showMessage(null, message, null, activity);
    }

    public static void showMessage(int messageId, Activity activity) {
        showMessage(activity.getString(messageId), activity);
    }

    public static void showMessage(String title, String message, Activity activity) {
        DialogHelper.showMessage(title, message, null, activity);
    }

    /**
     * The dialog cannot be dismissed by touching outside it. A null label leaves that button out,
     * and a callback receives null instead of a View.
     */
    public static void showDialog(String title, String message, String positiveLabel, View.OnClickListener positiveCallback,
                                  String negativeLabel, View.OnClickListener negativeCallback, Context context) {
        // Unlike DialogHelper.showMessage, this dialog is not remembered, so dismissMessage does
        // not close it and a later message can appear on top of it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setTitle(title);
        builder.setMessage(message);
        if (positiveLabel != null)
            builder.setPositiveButton(positiveLabel, (dialog, which) -> notifyButton(positiveCallback, dialog));
        if (negativeLabel != null)
            builder.setNegativeButton(negativeLabel, (dialog, which) -> notifyButton(negativeCallback, dialog));

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Every id is resolved, so both buttons always appear. To leave a button out, use the String
     * overload with a null label.
     */
    public static void showDialog(int titleId, int messageId, int positiveLabelId, View.OnClickListener positiveCallback,
                                  int negativeLabelId, View.OnClickListener negativeCallback, Context context) {
        showDialog(context.getString(titleId), context.getString(messageId), context.getString(positiveLabelId), positiveCallback,
                context.getString(negativeLabelId), negativeCallback, context);
    }

    private static void notifyButton(View.OnClickListener callback, DialogInterface dialog) {
        // The dialog is closed before the callback runs. The callback receives null, so it must
        // not read its view argument.
        dialog.dismiss();
        if (callback != null)
            callback.onClick(null);
    }

    public static void showSnackbar(String message, View view) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Shows the error of a load over the fragment's content. Returns whether a message was shown:
     * code 0 is no error, and a fragment without a view shows nothing.
     */
    public static boolean showErrorMessage(int errorCode, Fragment fragment) {
        View view = fragment.getView();
        if (errorCode == 0 || view == null) {
            return false;
        }

        // The snackbar is attached to the fragment's root view and uses the long duration.
        showSnackbar(ArticleManager.getErrorMessage(errorCode, view.getContext()), view);
        return true;
    }

    /**
     * Shows the app's version, the Android version and the device id.
     */
    public static void showVersionInfo(Context context) {
        // These defaults are shown if the package lookup fails: an empty name and code 0.
        String versionName = "";
        long versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            // PackageInfoCompat gives the full long version code on every Android version.
            versionCode = PackageInfoCompat.getLongVersionCode(info);
        } catch (Exception ignored) {
        }

        // The format string takes, in this order, the version name, the version code, the Android
        // release and the device id.
        String text = context.getString(R.string.actions_version_info, versionName, versionCode,
                Build.VERSION.RELEASE, Tools.getDeviceId(context));
        DialogHelper.showMessage(context.getString(R.string.app_name), text, null, context);
    }

    public static void openUrl(String url, Context context) {
        Tools.openUrl(url, context);
    }

    //----------------------------------------------------------------------------------------------
    // Theme
    //----------------------------------------------------------------------------------------------

    /**
     * The theme setting (PrefsStore theme, an index into the settings' theme list): 0 light, 1 as
     * the system, 2 dark. upgradeTheme moves an old dark value 1 to 2 and keeps light at 0.
     */
    private static int getNightMode(Context context) {
        // Any stored value other than 1 or 2 gives light mode.
        switch (PrefsStore.getTheme(context)) {
            case 1:
                return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
            case 2:
                return AppCompatDelegate.MODE_NIGHT_YES;
            default:
                return AppCompatDelegate.MODE_NIGHT_NO;
        }
    }

    public static boolean isDarkMode(Context context) {
        switch (getNightMode(context)) {
            case AppCompatDelegate.MODE_NIGHT_YES:
                return true;
            case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
                // The system's own configuration, which the app's night mode does not override.
                return (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            // MODE_NIGHT_NO counts as light.
            default:
                return false;
        }
    }

    /**
     * Applies the stored theme. AppCompat recreates each started activity whose look changes, so
     * the calling screen comes back in the new theme.
     */
    public static void recreateActivity(Activity activity) {
        // When the stored mode equals the current default, AppCompat changes nothing and no
        // activity is recreated.
        AppCompatDelegate.setDefaultNightMode(getNightMode(activity));
    }

    /**
     * The first WebView created in a process resets the night mode of the resources it is created
     * with. One is created and dropped here, before the feed's web banners, and the stored theme is
     * applied after it.
     */
    public static void nightModeWebViewFix(Context context) {
        // The flag is set before the WebView is constructed, so the construction is attempted at
        // most once per process.
        if (!webViewCreated) {
            webViewCreated = true;
            new WebView(context).destroy();
        }

        int nightMode = getNightMode(context);
        // When the default differs, setting it makes AppCompat apply the new mode. When it already
        // matches, setting it again would do nothing, so the activity's delegate applies the mode
        // itself to undo what the WebView reset.
        if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
            AppCompatDelegate.setDefaultNightMode(nightMode);
        } else if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).getDelegate().applyDayNight();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Formatting
    //----------------------------------------------------------------------------------------------

    /**
     * For example "5. 3. 2024 14:05", followed by the time of the last update when lastDate is
     * later than date. A lastDate of 0 gives the date alone.
     */
    public static String formatTimestamp(long date, long lastDate, Context context) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. The
        // pattern gives day and month without leading zeros and a 24-hour time.
        DateFormat formatter = new SimpleDateFormat("d. M. yyyy H:mm", Locale.getDefault());
        String text = formatter.format(new Date(date));
        // A lastDate of 0, or any value not after date, leaves the text alone. For date at 14:05
        // and lastDate at 16:30 on the same day, both formatted values go into
        // actions_date_updated.
        if (lastDate > date) {
            text = context.getString(R.string.actions_date_updated, text, formatter.format(new Date(lastDate)));
        }
        return text;
    }

    /**
     * Text for an analytics parameter: trimmed, line breaks as spaces, at most 100 characters.
     * Null gives "".
     */
    public static String sanitize(String text) {
        if (text == null) {
            return "";
        }

        // Line breaks become spaces before trimming, so a text that ends in a newline loses it.
        String clean = text.replace('\n', ' ').replace('\r', ' ').trim();
        // The cut counts chars, so a 150-char title keeps its first 100.
        return clean.length() > 100 ? clean.substring(0, 100) : clean;
    }
}

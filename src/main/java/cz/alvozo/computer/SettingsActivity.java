/*
 * Runs the settings screen around SettingsFragment, which calls the public methods here when the
 * user acts on an entry. SizeTask measures the cache and the downloaded issues on a worker thread
 * at each creation. ClearTask deletes one of the two and measures again. Both tasks hand their
 * numbers to the fragment's summaries, and negative values stand in for a size until then. Account
 * deletion passes through a confirmation dialog, an online check and DeleteAccountTask, which
 * signs the user out on success.
 */
package cz.alvozo.computer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;

import cz.dornetix.login.CNCLogin;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.CNCData;
import cz.dornetix.tools.DataResponse;
import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;

import java.io.File;
import java.lang.ref.WeakReference;

import app.article2.Analytics;
import app.article2.AppActions;
import app.article2.ArticleManager;
import app.article2.PrefsStore;

import news.SettingsFragment;

/**
 * Hosts SettingsFragment and does what its entries ask of the screen: soft keys, notifications,
 * deleting the cache or the downloaded issues (with the sizes shown in their summaries) and
 * deleting the account.
 */
public class SettingsActivity extends BaseEdgeActivity {
    /**
     * Set in onCreate, either found again after a recreation or newly added, before loadSizes
     * runs. Every size update and the notification and inset handling go through it.
     */
    private SettingsFragment fragment;

    /**
     * The cache is everything in the cache folders: images, the feed and the articles read. The
     * downloaded issues are the "iss" folders, as ArticleManager keeps them.
     */
    private static long getCacheSize(Context context) {
        // Either folder may be null, since getExternalCacheDir gives null while shared storage is
        // unavailable; getFolderSize counts a null folder as 0.
        return getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
    }

    /**
     * Adds the internal and external iss folders. getExternalFilesDir gives null while shared
     * storage is unavailable, and the external part is then skipped.
     */
    private static long getIssuesSize(Context context) {
        long size = getFolderSize(new File(context.getFilesDir(), "iss"));
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null)
            size += getFolderSize(new File(externalFilesDir, "iss"));
        return size;
    }

    /**
     * A missing folder counts as empty.
     */
    private static long getFolderSize(File folder) {
        // Walks the tree depth first: a folder holding a 100-byte file and a subfolder with a
        // 50-byte file gives 100 + 50 = 150. listFiles gives null for a plain file or an
        // unreadable folder, so these count as 0 and the result is never negative.
        long size = 0;
        File[] files = folder != null ? folder.listFiles() : null;
        if (files != null) {
            for (File file : files)
                size += file.isDirectory() ? getFolderSize(file) : file.length();
        }
        return size;
    }

    /**
     * Empties a folder but never deletes the folder itself. A null or unlistable folder is left as
     * it is.
     */
    private static void deleteContent(File folder) {
        File[] files = folder != null ? folder.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                Tools.deleteRecursive(file);
                file.delete();
            }
        }
    }

    /**
     * Both summaries show "loading" until the sizes arrive.
     */
    private void loadSizes() {
        fragment.setDeleteCacheSize(-1);
        fragment.setDeleteIssuesSize(-1);
        // The measurement walks whole folder trees, so it runs on the thread pool instead of the
        // main thread. SizeTask replaces both markers when it ends.
        new SizeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void deleteAccount() {
        // Nothing starts when AppActions.checkOnline reports no connection, since the request
        // needs the server.
        if (AppActions.checkOnline(this))
            new DeleteAccountTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        // After a recreation (a theme change) the fragment manager has brought the fragment back.
        fragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // Only a first start adds a fragment; adding one again after a recreation would put a
        // second copy into the container.
        if (fragment == null) {
            fragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.settings_container, fragment).commit();
        }
        setupEdgeToEdge(findViewById(R.id.activity_settings));
        // Runs after the fragment field is set, because loadSizes writes its markers into the
        // fragment at once. Every creation measures again, a recreation after a theme change
        // included.
        loadSizes();
    }

    /**
     * The notification switch follows the system setting too, which may have changed meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateSoftkeysVisibility();
        fragment.setupNotifications();
        // Called on every resume as well as after each change in setNotificationsEnabled.
        FCM.syncNotificationState(this);
        Analytics.logScreenView("Settings", this);
    }

    @Override
    protected void applyInsets(int top, int bottom) {
        super.applyInsets(top, bottom);
        View root = findViewById(R.id.activity_settings);
        // The top inset becomes the root's top padding, and the root's bottom padding is set to 0.
        // The bottom inset goes to the fragment, which applies it inside its own content.
        root.setPadding(root.getPaddingLeft(), top, root.getPaddingRight(), 0);
        fragment.setBottomPadding(bottom);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts exactly like the back key; returning true marks the event as
        // handled.
        onBackPressed();
        return true;
    }

    public void refreshSoftkeys() {
        // Public entry to the inherited updateSoftkeysVisibility, which onResume also calls.
        updateSoftkeysVisibility();
    }

    /**
     * While the system blocks the app's notifications, switching them on opens the system page
     * for them instead, and the switch stays off until they are allowed there. Otherwise the
     * choice is stored and the server registration follows it.
     */
    public boolean setNotificationsEnabled(boolean enabled) {
        // Example: the user turns the switch on while the system blocks notifications. The
        // settings page opens, false is returned and nothing is stored. Turning the switch off is
        // always stored, whatever the system state.
        if (enabled && !NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // The package extra makes the system page show this app's notification settings.
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
            return false;
        }

        PrefsStore.setNotificationsEnabled(enabled, this);
        FCM.syncNotificationState(this);
        return true;
    }

    public void clearCache() {
        // -2 stands in the cache summary until ClearTask reports what is left; clearFiles does the
        // same for the issues.
        fragment.setDeleteCacheSize(-2);
        // true selects the cache branch of ClearTask.
        new ClearTask(this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void clearFiles() {
        fragment.setDeleteIssuesSize(-2);
        new ClearTask(this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void showDeleteAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(R.string.settings_account_delete_title);
        builder.setMessage(R.string.settings_account_delete_text);
        // Only the confirm button deletes; the cancel button has no listener and only closes the
        // dialog.
        builder.setPositiveButton(R.string.settings_account_delete_confirm, (dialog, which) -> deleteAccount());
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Tasks hold the activity weakly and drop their result once it has stopped running.
     */
    private static class SizeTask extends AsyncTask<Void, Void, long[]> {
        /**
         * Weak, so a pending task does not keep a closed activity in memory. The worker thread
         * uses the application context instead.
         */
        private final WeakReference<SettingsActivity> activityRef;
        private final Context context;

        SizeTask(SettingsActivity activity) {
            activityRef = new WeakReference<>(activity);
            context = activity.getApplicationContext();
        }

        @Override
        protected long[] doInBackground(Void... voids) {
            // Index 0 holds the cache and index 1 the issues; onPostExecute reads them in the same
            // order.
            return new long[] { getCacheSize(context), getIssuesSize(context) };
        }

        @Override
        protected void onPostExecute(long[] sizes) {
            super.onPostExecute(sizes);
            SettingsActivity activity = activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                activity.fragment.setDeleteCacheSize(sizes[0]);
                activity.fragment.setDeleteIssuesSize(sizes[1]);
            }
        }
    }

    /**
     * Deletes the cache (with the image cache's index) or the downloaded issues, then measures
     * what is left.
     */
    private static class ClearTask extends AsyncTask<Void, Void, Long> {
        private final WeakReference<SettingsActivity> activityRef;
        private final Context context;
        /**
         * true for the cache folders, false for the downloaded issues.
         */
        private final boolean cache;

        ClearTask(SettingsActivity activity, boolean cache) {
            activityRef = new WeakReference<>(activity);
            context = activity.getApplicationContext();
            this.cache = cache;
        }

        @Override
        protected Long doInBackground(Void... voids) {
            if (cache) {
                // The image disk cache is removed through Image before the folders themselves are
                // emptied.
                Image.getInstance().deleteDiskCache(context);
                deleteContent(context.getCacheDir());
                deleteContent(context.getExternalCacheDir());
                // The summary gets the size measured afterwards, not an assumed 0, so anything
                // still left in the folders still shows.
                return getCacheSize(context);
            } else {
                ArticleManager.clearCache(context);
                // Measured by the same rule that SizeTask uses, so the summary stays comparable.
                return getIssuesSize(context);
            }
        }

        @Override
        protected void onPostExecute(Long size) {
            super.onPostExecute(size);
            SettingsActivity activity = activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                // The flag selects the summary that was given the -2 marker when the task began.
                if (cache)
                    activity.fragment.setDeleteCacheSize(size);
                else
                    activity.fragment.setDeleteIssuesSize(size);
            }
        }
    }

    /**
     * Asks the server to delete the account of the signed-in user; once it is gone the user is
     * signed out.
     */
    private static class DeleteAccountTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<SettingsActivity> activityRef;
        private final Context context;

        DeleteAccountTask(SettingsActivity activity) {
            activityRef = new WeakReference<>(activity);
            context = activity.getApplicationContext();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Sent for the user CNCLogin holds at that moment; the task's result is only whether
            // the response reports success.
            DataResponse response = CNCData.deleteAccountRequest(CNCLogin.getUser(), context);
            return response.isSuccessful();
        }

        @Override
        protected void onPostExecute(Boolean deleted) {
            super.onPostExecute(deleted);
            Activity activity = activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                if (deleted) {
                    // The user may have signed out meanwhile, so a logout starts only for a user
                    // who is still signed in. The message below is shown either way.
                    if (CNCLogin.isLoggedIn())
                        CNCLogin.logout(activity);
                    AppActions.showMessage(R.string.settings_account_deleted, activity);
                } else {
                    AppActions.showMessage(R.string.settings_account_delete_failed, activity);
                }
            }
        }
    }
}

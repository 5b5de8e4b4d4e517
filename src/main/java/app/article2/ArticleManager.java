/*
 * Fetches the front-page catalog, categories, article bodies, galleries and issue lists over HTTP
 * and caches them on disk. It also turns cached article bodies into styled HTML. Each cached
 * article has a Link record in an ArticleCache: loadArticle checks that record, calls
 * downloadArticle when the copy is missing or stale, and then reads the article file back.
 * Downloaded issues live in "iss" folders under the internal and external files dirs, each with a
 * gzip header file "a" and a page file "b"; saveIssueInfo writes the header fields in the same
 * order that verifyCache, readCachedIssue and deleteOldCaches read them. The nested
 * OfflineDownloadTask loads the catalog and categories in the background, then runs one
 * ArticleImageTask per unique article on its own pool and counts completions to drive a progress
 * bar and a notification.
 */
package app.article2;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.CNCData;
import cz.dornetix.tools.DataManager;
import cz.dornetix.tools.DataResponse;
import cz.dornetix.tools.DataUtil;
import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;
import cz.alvozo.computer.App;
import cz.alvozo.computer.MainActivity;
import cz.alvozo.computer.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import app.article.Article;
import app.article.Article2;
import app.article.DownloadTask;
import app.article.Gallery;
import app.article.IssueCatalog;
import app.article.Link;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the stylesheet built once in the constructor, the article cache database, the front-page
 * catalog and the application context. It also holds the latest offline download task and a list
 * of archive downloaders. Failures come back as negative integer codes, which getErrorMessage
 * turns into text.
 */
public class ArticleManager extends DataManager {

    /**
     * Runs in two phases. doInBackground loads the catalog and the categories and builds a list of
     * articles without duplicates. onPostExecute then submits one ArticleImageTask per article to
     * the private pool. Each finished article calls onArticleFinished, which advances the 0–100
     * progress. The first failure stops the rest of the run.
     */
    public static class OfflineDownloadTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Created in onPreExecute, so it exists before onPostExecute submits the article tasks to
         * it.
         */
        private ThreadPoolExecutor executor;
        /**
         * Set at the end of doInBackground. Its size is the denominator of the article share of
         * progress and the count that marks completion.
         */
        private ArrayList<Article> articles;
        /**
         * The part of the 0–100 progress kept for the catalog and category phase: 2 plus 2 per
         * visible category. With 5 visible categories it is 12, leaving 88 points for the
         * articles.
         */
        private int totalCount;
        /**
         * Cleared by cancelDownload or by the first article failure. The background phase and
         * every ArticleImageTask check it between steps and return -1 once it is false.
         */
        private boolean running = true;
        /**
         * The last value given to setProgress, even while stopped. setShowNotification uses it to
         * start a notification at the current position.
         */
        private int progress = 0;
        /**
         * Maps an article id to the image URL of a later duplicate entry when it differs from the
         * kept entry's image, so that image is fetched too.
         */
        private final SparseArray<String> imageUrls = new SparseArray<>();
        /**
         * Holds only the application context, so the task does not keep an activity alive through
         * its context.
         */
        private final WeakReference<Context> contextRef;

        /**
         * Not final because attachActivity swaps in a new activity, so a recreated screen keeps
         * receiving progress updates.
         */
        private WeakReference<MainActivity> activityRef;

        /**
         * Counts only articles that finished with result 0. Completion is detected when it equals
         * articles.size().
         */
        private int finishedCount = 0;
        private final long startTime;
        /**
         * Starts false, so no progress notification is posted until setShowNotification turns it
         * on.
         */
        private boolean showNotification = false;
        private NotificationManager notificationManager;
        private NotificationCompat.Builder notificationBuilder;

        /**
         * Makes sure one article is available offline, first from the cache and then by a forced
         * download. It then fetches the article's list image, its article image and any alternate
         * image from imageUrls that are not on disk yet. It returns 0 on success, -1 when the run
         * has stopped, or the code from loadArticle.
         */
        private class ArticleImageTask extends AsyncTask<Void, Void, Integer> {

            private final Article article;
            /**
             * Null when no duplicate entry carried a different image.
             */
            private final String previousImageUrl;

            ArticleImageTask(Article article, String previousImageUrl) {
                this.article = article;
                this.previousImageUrl = previousImageUrl;
            }

            @Override
            protected Integer doInBackground(Void... voids) {
                // Without a context, or after a stop, nothing is loaded. Once running is false,
                // onArticleFinished ignores the -1.
                Context context = contextRef.get();
                if (context == null || !running) {
                    return -1;
                }

                int result;
                // Articles with a non-empty link skip body loading and count as loaded, so only
                // their images are fetched. Others are read with forceLoad false, which reuses a
                // valid cache entry.
                if (TextUtils.isEmpty(article.getLink())) {
                    result = App.getSyncManager().loadArticle(article, false, context);
                    article.clearCache();
                } else {
                    result = 0;
                }

                // A -3 is passed on without a retry, because a forced load also needs a connection
                // and would report -3 again.
                if (result != 0 && result != -3 && running) {
                    //If for some reason article was not found in cache, we try download it.
                    result = App.getSyncManager().loadArticle(article, true, context);
                    article.clearCache();
                }

                // Read after loading, so images named in freshly downloaded metadata are included.
                String imageUrl = article.getImageUrl();
                String artImage = article.getArtImage();

                // Any load failure goes to onArticleFinished, which ends the whole run.
                if (result != 0) {
                    return result;
                }

                // Checked between every image download, so a cancel takes effect after at most the
                // image in progress.
                if (!running) {
                    return -1;
                }

                if (!TextUtils.isEmpty(imageUrl) && !Image.isDownloaded(imageUrl)) {
                    Image.download(imageUrl);
                }

                if (!running) {
                    return -1;
                }

                if (!TextUtils.isEmpty(artImage) && !Image.isDownloaded(artImage)) {
                    Image.download(artImage);
                }

                if (!running) {
                    return -1;
                }

                if (!TextUtils.isEmpty(previousImageUrl) && !Image.isDownloaded(previousImageUrl)) {
                    Image.download(previousImageUrl);
                }

                if (!running) {
                    return -1;
                }

                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // Hands the article and its code to the outer task, which keeps all the counting
                // and error reporting.
                OfflineDownloadTask.this.onArticleFinished(article, result);
            }
        }

        /**
         * Marks the sync manager as downloading and resets the activity's progress display to 0
         * before the task is executed.
         */
        OfflineDownloadTask(MainActivity activity) {
            contextRef = new WeakReference<>(activity.getApplicationContext());
            activityRef = new WeakReference<>(activity);
            startTime = System.currentTimeMillis();

            App.getSyncManager().setDownloading(true);

            activity.updateOfflineProgress();
            activity.setProgressAnimated(0, false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Without a context neither the notification objects nor the pool are created.
            final Context context = contextRef.get();
            if (context == null) {
                return;
            }

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android O a notification must name an existing channel. Creating the "low"
            // channel here lets the builder below use that id. Low importance keeps the progress
            // updates silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "low";
                CharSequence name = context.getString(R.string.channel_low_name);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                notificationManager.createNotificationChannel(mChannel);
            }

            // Tapping the notification opens MainActivity.
            Intent notificationIntent = new Intent(context, MainActivity.class);
            PendingIntent intent = Tools.createPendingIntent(context, 0, notificationIntent, 0);

            // Starts as an ongoing notification with a determinate bar at 0 of 100. setProgress
            // keeps updating this same builder.
            notificationBuilder = new NotificationCompat.Builder(context, "low")
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.downloading_offline))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentIntent(intent)
                    .setOngoing(true)
                    .setProgress(100, 0, false);

            // Before Android N the launcher bitmap is set as the large icon. From N on only the
            // small icon is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                notificationBuilder.setLargeIcon(bm);
            }

            // Posted now only if setShowNotification already turned notifications on before the
            // task started.
            if (showNotification) {
                notificationManager.notify(1, notificationBuilder.build());
            }

            int cores = Runtime.getRuntime().availableProcessors();
            // Core and maximum sizes are equal and the queue has no bound, so exactly cores * 2
            // articles load at once (8 on a 4-core device) and the rest wait. Idle threads end
            // after the 60 s keep-alive, whether the run completed, failed or was cancelled.
            executor = new ThreadPoolExecutor(cores * 2, cores * 2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            executor.allowCoreThreadTimeOut(true);
        }

        /**
         * Returns 0 once the article list is ready, the loadCatalog code when the catalog cannot
         * be fetched, or -1 when stopped.
         */
        @Override
        protected Integer doInBackground(final Void... voids) {
            //INDEX CATALOG
            IssueCatalog catalog = App.getSyncManager().getArticleSource();
            // A forced download, so it returns -3 without a connection and nothing else runs.
            int result = App.getSyncManager().loadCatalog(catalog, true);
            if (result != 0) {
                return result;
            }

            // The home screen is reset and refreshed on the UI thread as soon as the new catalog
            // is loaded.
            final MainActivity activity = activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                activity.runOnUiThread(() -> updateStartState(activity));
            }

            // 2 points for the catalog, matching the base of the totalCount formula.
            setProgress(2);
            if (!running) {
                return -1;
            }
            //DOWNLOAD CATEGORIES
            ArrayList<app.article.Category> categories = App.getSyncManager().getArticleSource().getCategories();
            ArrayList<Article> historyArticles = new ArrayList<>();
            // Hidden categories are part of the loop, so i is the category's position in the full
            // list and is used as the tab position. With 5 categories the loop reports progress 2,
            // 4, 6, 8 and 10.
            for (int i = 0; i < categories.size(); i++) {
                app.article.Category category = categories.get(i);
                // The shown categories are fetched here, and their articles join the download.
                if (!category.isHidden()) {
                    ArrayList<Article> articles = new ArrayList<>();
                    // The return code is not checked. A category that fails adds whatever its
                    // cached file yields.
                    App.getSyncManager().loadCategory(category, true, articles);
                    historyArticles.addAll(articles);

                    // The list handed to the UI is the same object whose entries were just copied
                    // into historyArticles.
                    final MainActivity currentActivity = activityRef.get();
                    final int finalI = i;
                    if (currentActivity != null) {
                        currentActivity.runOnUiThread(() -> updateCategory(category, articles, currentActivity, finalI));
                    }
                }

                setProgress(i * 2 + 2);
                if (!running) {
                    return -1;
                }
            }

            //REORGANIZE ALL ARTICLES INTO ONE ARRAYLIST
            ArrayList<Article> articles = new ArrayList<>();
            if (catalog.getPromobox() != null) {
                articles.addAll(catalog.getPromobox());
            }
            if (catalog.getTopnews() != null) {
                articles.addAll(catalog.getTopnews());
            }

            // Articles already attached to each category object come before the newly fetched
            // ones, so the merged order decides which duplicate is kept.
            for (app.article.Category category : categories) {
                if (category.getArticles() != null) {
                    articles.addAll(category.getArticles());
                }
            }
            articles.addAll(historyArticles);

            // Deduplication compares every article with each kept one. For ids 5, 7, 5 where the
            // second 5 has image "y", the list becomes 5, 7 and imageUrls maps 5 to "y". A third
            // differing duplicate would overwrite that entry.
            this.articles = new ArrayList<>();
            for (Article article : articles) {
                boolean add = true;
                for (Article storedArticle : this.articles) {
                    // The first occurrence wins, in this order: promobox, top news, categories,
                    // then the categories fetched above.
                    if (article.getArticleId() == storedArticle.getArticleId()) {
                        add = false;

                        String imageUrl = article.getImageUrl();
                        if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equals(storedArticle.getImageUrl())) {
                            imageUrls.put(article.getArticleId(), imageUrl);
                        }

                        break;
                    }
                }

                if (add) {
                    this.articles.add(article);
                }
            }

            // Uses the visible count, while the loop above reported i * 2 + 2 over all categories,
            // so the two agree only when no category is hidden.
            totalCount = 2 + 2 * catalog.countVisibleCategories();
            return 0;
        }

        /**
         * On success each article gets its own task on the private pool. At most cores * 2 run at
         * once and the rest wait in the queue.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // A non-zero result is either the catalog code or -1 from a stop.
            if (result == 0) {
                for (int i = 0; i < articles.size(); i++) {
                    Article article = articles.get(i);
                    String imageUrl = imageUrls.get(article.getArticleId());
                    new ArticleImageTask(article, imageUrl).executeOnExecutor(executor);
                }
            } else {
                // A cancellation has already cleared running, so only a failed catalog is reported,
                // as a failed article is.
                notificationManager.cancel(1);
                onArticleFinished(null, result);
            }
        }

        /**
         * Static and called on the UI thread with the activity captured when the catalog finished.
         */
        private static void updateStartState(MainActivity activity) {
            activity.resetOfflineState();
            activity.refreshHomeFragment();
        }

        /**
         * Attaches the fetched articles to the category and redraws the matching tab. It runs on
         * the UI thread, so the category object is changed there.
         */
        private static void updateCategory(app.article.Category category, ArrayList<Article> articles, MainActivity activity, int position) {
            category.setFeatured(articles);
            activity.refreshTabFragment(position);
        }

        /**
         * Runs 1.25 s after progress reaches 100, so the full bar is visible before the screen is
         * reset. The sync manager is released before the completion notice is posted, so that
         * notice is the last update for notification id 1.
         */
        private void showCompletion(final Context context) {
            App.getSyncManager().release();

            final MainActivity activity = activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                activity.updateOfflineProgress();
                activity.resetPagerAdapter();
            }

            if (showNotification) {
                Intent notificationIntent = new Intent(context, MainActivity.class);
                PendingIntent intent = Tools.createPendingIntent(context, 0, notificationIntent, 0);

                // The bar is removed with setProgress(0, 0, false), the notification is no longer
                // ongoing, and a tap dismisses it.
                notificationBuilder.setContentText(context.getString(R.string.offline_complete))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(intent).setProgress(0, 0, false)
                        .setOngoing(false)
                        .setAutoCancel(true);
                // From Android N the small icon is tinted with the accent color. Earlier versions
                // get the launcher bitmap as the large icon instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    notificationBuilder.setColor(ContextCompat.getColor(context, R.color.red));
                } else {
                    Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                    notificationBuilder.setLargeIcon(bm);
                }
                notificationManager.notify(1, notificationBuilder.build());
            }
        }

        /**
         * The success path multiplies before dividing so integer division keeps precision. With
         * totalCount 12 and 44 articles, 11 finished gives 88 * 11 / 44 + 12 = 34, and the 44th
         * gives exactly 100.
         */
        private void onArticleFinished(Article article, int result) {
            if (result == 0) {
                finishedCount++;
                setProgress((100 - totalCount) * finishedCount / articles.size() + totalCount);
                if (finishedCount == articles.size()) {
                    setProgress(100);
                    final Context context = contextRef.get();
                    if (context != null) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> showCompletion(context), 1250L);
                    }
                }
            } else if (running) {
                running = false;
                // shutdown refuses new work, but queued tasks still run. Each of them returns -1
                // at once because running is now false.
                executor.shutdown();

                final Context context = contextRef.get();
                if (context == null) {
                    return;
                }

                App.getSyncManager().release();

                // The text includes both the readable message and the numeric code.
                String errorMessage = ArticleManager.getErrorMessage(result, context);
                String title = context.getString(R.string.offline_error);
                String contentText = context.getString(R.string.offline_article_error, errorMessage, result);

                // -3 means no connection and gets its own message instead of the generic error
                // text.
                if (result == -3) {
                    contentText = context.getString(R.string.offline_not_available);
                }

                if (showNotification) {
                    Intent notificationIntent = new Intent(context, MainActivity.class);
                    PendingIntent intent = Tools.createPendingIntent(context, 0, notificationIntent, 0);
                    // The running notification becomes a dismissible warning whose expanded view
                    // shows the full text.
                    notificationBuilder.setContentTitle(title)
                            .setContentText(contentText)
                            .setSmallIcon(android.R.drawable.stat_sys_warning)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                            .setContentIntent(intent).setProgress(0, 0, false)
                            .setOngoing(false)
                            .setAutoCancel(true);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                        notificationBuilder.setLargeIcon(bm);
                    }
                    notificationManager.notify(1, notificationBuilder.build());
                }

                final MainActivity activity = activityRef.get();
                // The activity is told to stop the sync. When notifications are off, the message
                // is shown as an in-app dialog and the notification id is cleared.
                if (Tools.isActivityRunning(activity)) {
                    activity.stopOfflineSync();

                    if (!showNotification) {
                        notificationManager.cancel(1);
                        AppActions.showMessage(title, contentText, activity);
                    }
                }
            }
        }

        /**
         * Static, so the lambda that calls it captures only the activity and the value.
         */
        private static void updateActivityProgress(MainActivity activity, int progress) {
            activity.setProgressAnimated(progress, true);
        }

        /**
         * Called from the background phase and from onArticleFinished. The value is always stored,
         * but the notification and the activity are updated only while running.
         */
        private void setProgress(int progress) {
            this.progress = progress;
            if (running) {
                if (showNotification) {
                    notificationBuilder.setProgress(100, progress, false);
                    notificationManager.notify(1, notificationBuilder.build());
                }

                final MainActivity activity = activityRef.get();
                if (Tools.isActivityRunning(activity)) {
                    // The activity's progress bar is changed on the UI thread, whichever thread
                    // called this.
                    activity.runOnUiThread(() -> updateActivityProgress(activity, progress));
                }
            }
        }

        /**
         * Cancels the outer task with interruption and clears running, so article tasks stop at
         * their next check. The private pool is not shut down here. Notification id 1 is removed.
         */
        public void cancelDownload() {
            super.cancel(true);
            running = false;

            notificationManager.cancel(1);
        }

        int getProgress() {
            return progress;
        }

        /**
         * Does nothing after a cancel. Turning it on posts the notification at once at the current
         * progress. Turning it off only stops later updates; a notification already shown stays.
         */
        public void setShowNotification(Activity activity, boolean showNotification) {
            if (isCancelled()) {
                return;
            }

            this.showNotification = showNotification;

            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && showNotification) {
                notificationBuilder.setProgress(100, getProgress(), false);
                notificationManager.notify(1, notificationBuilder.build());
            }
        }

        /**
         * Only the reference changes. The new activity receives the next progress update, not the
         * current value.
         */
        public void attachActivity(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
    }

    /**
     * Built once in the constructor from screen width and colors. buildHtml puts it before the
     * per-call color rules.
     */
    private final String styleSheet;
    /**
     * Holds one Link per cached article. Its label is the file path and isActive marks a saved
     * article.
     */
    private final ArticleCache cacheDatabase;
    /**
     * Front-page catalog whose downloaded data is cached in the "hp" file in the cache dir.
     */
    private final IssueCatalog articleSource;
    private final Context appContext;

    /**
     * The most recently started offline task. release cancels it and sets the field back to null.
     */
    private OfflineDownloadTask downloadTask;

    /**
     * Replaces the field without cancelling an earlier task. The outer task runs on the shared
     * pool, while article work uses the task's own pool.
     */
    public void startDownload(MainActivity activity) {
        downloadTask = new OfflineDownloadTask(activity);
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds an Article for each active Link and fills it from the cache without forcing a
     * download. The load result is not checked and 0 is always returned. The id comes from
     * Integer.decode, so "12345" gives 12345.
     */
    public int loadSavedArticles(ArrayList<Article> articles) {
        ArrayList<Link> links = cacheDatabase.getAllArticles();
        for (int i = 0; i < links.size(); i++) {
            Link link = links.get(i);
            if (link.isActive()) {
                Article article = new Article(Integer.decode(link.getTargetUrl()), link.getType());
                article.setLastDate(link.getEndTime());
                loadArticle(article, false, appContext);
                article.clearCache();
                // Saved articles without a list image fall back to their article image, so a
                // thumbnail can still be shown.
                if (TextUtils.isEmpty(article.getImageUrl())) {
                    article.setImageUrl(article.getArtImage());
                }

                articles.add(article);
            }
        }

        return 0;
    }

    /**
     * Moves the cached article file into a "sav" folder and updates the Link to the new path.
     * renameTo does not copy, so a move across storage volumes returns false and leaves the record
     * unchanged.
     */
    public boolean moveToSaved(Article article, Context context) {
        final Link link = cacheDatabase.getArticleFor(article);
        if (link == null) {
            return false;
        }

        File folder;
        // The files dir, unlike the cache dir, is not cleared by the system when storage is low.
        if (Tools.isMemoryCard()) {
            folder = new File(context.getExternalFilesDir(null) + File.separator + "sav");
        } else {
            folder = new File(context.getFilesDir() + File.separator + "sav");
        }

        if (!folder.exists()) {
            // mkdir creates only the last level, which is enough because the files dir already
            // exists.
            if (!folder.mkdir()) {
                return false;
            }
        }

        try {
            File target = new File(folder, link.getTarget());
            File source = new File(link.getLabel());
            if (source.renameTo(target)) {
                link.setLabel(target.getAbsolutePath());
                // A start time of 1 is stored instead of a real timestamp for saved entries.
                link.setStartTime(1);
                cacheDatabase.saveArticle(link);
                return true;
            } else {
                return false;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The reverse of moveToSaved: moves the file back to the cache dir and sets the start time to
     * now. A failed rename or any exception leaves the record unchanged, and nothing is reported.
     */
    public void moveToCache(Article article, Context context) {
        final Link link = cacheDatabase.getArticleFor(article);
        if (link == null) {
            return;
        }

        File folder = Tools.isMemoryCard() ? context.getExternalCacheDir() : context.getCacheDir();

        try {
            File target = new File(folder, link.getTarget());
            File source = new File(link.getLabel());
            if (source.renameTo(target)) {
                link.setLabel(target.toString());
                link.setStartTime(System.currentTimeMillis());
                cacheDatabase.saveArticle(link);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * ArchiveDownloader objects registered with addListener. parseIssueList reuses their hosts, so
     * an issue that is downloading keeps its task object.
     */
    private final ArrayList<ArchiveDownloader> listeners = new ArrayList<>();

    /**
     * Screen width in dp, minus 16 dp on each side, minus the article margin converted from pixels
     * to dp. A 360 dp screen with a 24 px margin at density 3 gives 360 - 32 - 8 = 320.
     */
    private int getContentWidth(Context context) {
        return Tools.getScreenWidthDp(context) - 16 * 2 - (int) (context.getResources().getDimension(R.dimen.article_margin) / context.getResources().getDisplayMetrics().density);
    }

    /**
     * The catalog's cache file is placed in the cache dir, so the system may remove it. The three
     * colors are turned into six-digit hex for the stylesheet.
     */
    public ArticleManager(Context context) {
        super(context);

        appContext = context.getApplicationContext();

        File cacheFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + "hp");
        articleSource = new IssueCatalog("https://news.portal.example/app_export/ArticleList.ashx", cacheFile);

        cacheDatabase = new ArticleCache(context);

        String redColor = colorHex(R.color.premium, context);
        String grayColor = colorHex(R.color.gray, context);
        String accentColor = colorHex(R.color.red, context);
        //@formatter:off
        int contentWidth = getContentWidth(context);
        // Two thumbnails share a row with a 16 dp gap. A content width of 320 gives (320 - 16) / 2
        // = 152 wide and (int) 91.2 = 91 high.
        int thumbWidth = contentWidth - 16;
        thumbWidth /= 2;
        int thumbHeight = (int) (thumbWidth * 0.6);
        // Phones use 11 pt link text and other devices 13 pt, in both the related titles and the
        // universal article links.
        int fontSize = Tools.isPhoneDevice(context) ? 11 : 13;
        styleSheet =
                "@font-face {font-family:'NotoSans';src:url('file:///android_asset/notosans_regular.ttf');}"
                + "iframe, object, embed {width:" + contentWidth + "!important;min-width:" + contentWidth + "!important;max-width:" + contentWidth + "!important;margin-left:" + 16 + "!important;border:0}"
                + "p iframe, .embed-mall-tv__frame {width:100%!important;min-width:100%!important;max-width:100%!important;margin-left:0!important;margin-right:0!important;}"
                + "table {width:" + contentWidth + " !important;margin-left:16px!important}"
                + "h1, h2, h3, h4, h5 {line-height:140%}"
                + "h2 {font-size:115%!important; line-height:150%}"
                + "h6 {margin-top:8px;font-family:'NotoSans';font-size:10pt;line-height:150%;display:block;color:#bbb}"
                + "p, h1, h2, h3, h4, h5, h6, hr, pre {margin-left:16px!important;margin-right:16px!important}"
                + "ul {list-style-image: url(\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAkAAAAJCAYAAADgkQYQAAAAJklEQVQoU2NkIAIwEqGGAazoAgPDf3TFBgwQORAYtIoI+ZCoIAAA7gQKCoCQxzMAAAAASUVORK5CYII=\");}"
                + "li {margin-left:8px!important;margin-right:16px}"
                + "a {color:#" + accentColor + ";}"
                + "hr {border:0;border-top:2px solid #" + accentColor + "}"
                + "pre {background-color:#F4F4F4;white-space:pre-wrap;word-break:keep-all;font-size:75%;padding:16px}"
                + "h6 img {width:100%!important;height:auto!important;margin:0px!important}"
                + "p a img {max-width:" + contentWidth + "px}"
                + "body {margin:0;font-family:'NotoSans';font-size:11.5pt;line-height:160%;word-wrap:break-word;}"
                + ".related-title {overflow:hidden;text-overflow:ellipsis;display: -webkit-box;-webkit-line-clamp:5;-webkit-box-orient:vertical;font-family:'sans-serif';font-size:" + fontSize + "pt;line-height:136%;}"
                + ".premium-tag {font-family:'sans-serif';font-size:" + (Tools.isPhoneDevice(context) ? 10.5f : 12f) + "pt;padding: 3 5 2 5;line-height:120%;font-style:normal;font-weight:500;color:#fff;overflow: hidden;background-color:#" + redColor + "}"
                + ".universal-article img {float:left;margin-right:16px;width:" + thumbWidth + "px;height:" + thumbHeight + "px}"
                + ".universal-article a {overflow:hidden;text-overflow:ellipsis;font-family:'sans-serif';font-size:" + fontSize + "pt;line-height:136%;text-decoration:none;font-weight:bold;font-weight:700;display:block;padding-left:16px;padding-right:16px;padding-top:8px;padding-bottom:8px}"
                + ".gallery {padding-left:8px;padding-right:8px;display:inline-block;}"
                + ".gallery .placeholder {width:" + thumbWidth + "px;height:" + thumbHeight + "px;margin:8px;overflow:hidden;float:left;}"
                + ".gallery .placeholder img {width:" + thumbWidth + "px;height:" + thumbHeight + "px;object-fit:cover;}"
                + ".infobox {width:" + contentWidth + "!important;margin-left:16px!important}"
                + ".infobox-data {font-size:90%;padding-top:1px;padding-bottom:1px;background:#f4f4f4;border-left:4px solid #" + accentColor + ";}"
                + ".article-macro-table,"
                + ".article-macro-table-1,"
                + ".article-macro-table-2,"
                + ".article-macro-table-3,"
                + ".article-macro-table-4 {border: 1px solid #" + grayColor + ";border-collapse: collapse;margin-bottom:20px!important;clear:both;float:none;}"
                + ".article-macro-table tr th,"
                + ".article-macro-table-1 tr th,"
                + ".article-macro-table-2 tr th,"
                + ".article-macro-table-3 tr th,"
                + ".article-macro-table-4 tr th {background:#" + accentColor + ";color: #fff;font-weight:bold;font-weight:700;line-height:130%;}"
                + ".article-macro-table tr td,"
                + ".article-macro-table-1 tr td,"
                + ".article-macro-table-2 tr td,"
                + ".article-macro-table-3 tr td,"
                + ".article-macro-table-4 tr td {font-weight: bold;font-weight: 400;line-height: 130%;}"
                + ".article-macro-table tr td,"
                + ".article-macro-table tr th,"
                + ".article-macro-table-1 tr td,"
                + ".article-macro-table-1 tr th,"
                + ".article-macro-table-2 tr td,"
                + ".article-macro-table-2 tr th,"
                + ".article-macro-table-3 tr td,"
                + ".article-macro-table-3 tr th,"
                + ".article-macro-table-4 tr td,"
                + ".article-macro-table-4 tr th {border:1px solid #" + grayColor + ";padding:2px 4px!important;font-size:70%!important;}";
        //@formatter:on
    }

    /**
     * Counts the folder's regular files other than "a" and "b", sums their sizes and compares both
     * with the header. For a header of 3 files and 1000 bytes, the check passes only if exactly
     * three such files total 1000 bytes. A missing or corrupt header, or any other exception,
     * returns false and leaves the host unchanged.
     */
    private static boolean verifyCache(DownloadTask host, File folder) {
        try {
            if (folder.exists() && folder.isDirectory()) {
                long size = 0;
                int count;
                File[] files = folder.listFiles();
                int fileCount = 0;
                if (files != null) {
                    count = 0;
                    for (File file : files) {
                        // "a" is the archive header and "b" the current page. Neither counts
                        // toward the issue's files.
                        if (!file.isDirectory() && !file.getName().equals("a") && !file.getName().equals("b")) {
                            size += file.length();
                            count++;
                        }
                    }
                } else {
                    count = 0;
                }

                // The archive file "a" starts with the expected file count, total size and page count
                File archivFile = new File(folder, "a");
                long archiveSize;
                int pageCount;
                try (FileInputStream fileStream = new FileInputStream(archivFile);
                     DataInputStream stream = new DataInputStream(new GZIPInputStream(fileStream))) {
                    fileCount = stream.readInt();
                    archiveSize = stream.readLong();
                    pageCount = stream.readInt();
                }

                // A partly downloaded or partly deleted issue fails here, because its count or
                // size differs from what the header recorded.
                if (count != fileCount || size != archiveSize) {
                    return false;
                }

                host.setDownloaded(size);
                host.setPageCount(pageCount);
                // After a successful check, the task holds the issue folder path.
                // loadCurrentPage, saveCurrentPage and reloadIssue build their paths from it.
                host.setFolderPath(folder.getAbsolutePath());
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Checks the external files dir first and the internal one only if that fails. The issue's key
     * names its folder. A successful check also sets the host's size, page count and folder path.
     */
    private static boolean loadFromStorage(DownloadTask host, Context context) {
        boolean downloaded = false;
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            File issuesFolder = new File(externalFilesDir.getAbsolutePath() + File.separator + "iss");
            downloaded = verifyCache(host, new File(issuesFolder.getAbsolutePath() + File.separator + host.getKey()));
        }

        if (!downloaded) {
            File filesDir = context.getFilesDir();
            File issuesFolder = new File(filesDir.getAbsolutePath() + File.separator + "iss");
            downloaded = verifyCache(host, new File(issuesFolder.getAbsolutePath() + File.separator + host.getKey()));
        }

        return downloaded;
    }

    /**
     * Deletes issue folders whose header date is more than 93 days old. Regular files in the
     * issues folder are kept. A folder whose header cannot be read is deleted, because remove
     * stays true when an exception is caught. An issue dated 100 days ago is removed and one dated
     * 30 days ago is kept.
     */
    private static void deleteOldCaches(File issuesFolder) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, -93);
        Date youngestFile = calendar.getTime();

        File[] files = issuesFolder.listFiles();
        if (files != null) {
            for (File issueFolder : files) {
                // Folders without a readable archive file are removed as well
                boolean remove = true;
                if (issueFolder.isDirectory()) {
                    File archivFile = new File(issueFolder, "a");
                    if (archivFile.exists()) {
                        try (FileInputStream fileStream = new FileInputStream(archivFile)) {
                            GZIPInputStream zipStream = new GZIPInputStream(fileStream);
                            DataInputStream stream = new DataInputStream(zipStream);
                            int total = stream.readInt();
                            long bytes = stream.readLong();
                            int pageCount = stream.readInt();
                            // The fourth field is the issue date written from host.getSize(), not
                            // the save time written in the fifth field. Folders are therefore aged
                            // by issue date.
                            long ts = stream.readLong();
                            // The remaining fields are read only to walk the same layout. Only the
                            // date decides.
                            long packageSize = stream.readLong();
                            String filename = stream.readUTF();
                            String folderId = stream.readUTF();
                            String url = stream.readUTF();
                            stream.close();
                            zipStream.close();

                            remove = new Date(ts).before(youngestFile);
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    remove = false;
                }

                if (remove) {
                    Tools.deleteRecursive(issueFolder);
                }
            }
        }
    }

    /**
     * Rebuilds a task from the header and keeps it only when verifyCache confirms the files. That
     * check also fills in size, page count and folder path. It returns null on a failed check or
     * any exception.
     */
    private static DownloadTask readCachedIssue(File folder) {
        File archivFile = new File(folder, "a");
        try (FileInputStream fileStream = new FileInputStream(archivFile)) {
            GZIPInputStream zipStream = new GZIPInputStream(fileStream);
            DataInputStream stream = new DataInputStream(zipStream);
            int total = stream.readInt();
            long bytes = stream.readLong();
            int pageCount = stream.readInt();
            // Field order matches saveIssueInfo: count, size, page count, issue date, save time,
            // year, number, image URL. The locals here are named differently, but the constructor
            // receives them as (key, number, year, image URL, date), the same order parseIssueList
            // uses.
            long size = stream.readLong();
            long packageSize = stream.readLong();
            String fileName = stream.readUTF();
            String title = stream.readUTF();
            String url = stream.readUTF();
            stream.close();
            zipStream.close();

            DownloadTask task = new DownloadTask(folder.getName(), title, fileName, url, size);
            boolean f = verifyCache(task, folder);
            task.setFinished(f);

            if (task.isFinished()) {
                return task;
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Removes every entry in both issues folders, in progress or not. folder.delete() returns
     * false without throwing if the entry is already gone.
     */
    public static void clearCache(Context context) {
        File filesDir = context.getFilesDir();
        File issuesFolder = new File(filesDir.getAbsolutePath() + File.separator + "iss");
        File[] folders = issuesFolder.listFiles();
        if (folders != null) {
            for (File folder : folders) {
                Tools.deleteRecursive(folder);
                folder.delete();
            }
        }

        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            issuesFolder = new File(externalFilesDir.getAbsolutePath() + File.separator + "iss");
            folders = issuesFolder.listFiles();
            if (folders != null) {
                for (File folder : folders) {
                    Tools.deleteRecursive(folder);
                    folder.delete();
                }
            }
        }
    }

    /**
     * Collects the verified issues from the internal folder first, then the external one. Entries
     * that are not directories, and issues that fail the check, are skipped. The result is sorted
     * with DescendingComparator.
     */
    public ArrayList<DownloadTask> loadStoredIssues(Context context) {
        ArrayList<DownloadTask> storedFiles = new ArrayList<>();

        File filesDir = context.getFilesDir();
        File issuesFolder = new File(filesDir.getAbsolutePath() + File.separator + "iss");
        if (issuesFolder.exists()) {
            File[] folders = issuesFolder.listFiles();
            if (folders != null) {
                for (File folder : folders) {
                    if (folder.isDirectory()) {
                        DownloadTask task = readCachedIssue(folder);
                        if (task != null) {
                            storedFiles.add(task);
                        }
                    }
                }
            }
        }

        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            issuesFolder = new File(externalFilesDir.getAbsolutePath() + File.separator + "iss");
            if (issuesFolder.exists()) {
                File[] folders = issuesFolder.listFiles();
                if (folders != null) {
                    for (File folder : folders) {
                        if (folder.isDirectory()) {
                            DownloadTask task = readCachedIssue(folder);
                            if (task != null) {
                                storedFiles.add(task);
                            }
                        }
                    }
                }
            }
        }

        Collections.sort(storedFiles, new DownloadTask.DescendingComparator());
        return storedFiles;
    }

    /**
     * Reads the page as a two-byte unsigned value from "b". The host's folder path must already be
     * set by a successful verifyCache.
     */
    public static void loadCurrentPage(DownloadTask host) {
        try {
            File file = new File(host.getFolderPath() + File.separator + "b");
            DataInputStream stream = new DataInputStream(new FileInputStream(file));
            int page = stream.readUnsignedShort();
            stream.close();

            // If the file is missing or short, the current page stays unchanged.
            host.setCurrentPage(page);
        } catch (Exception ignored) {
        }
    }

    /**
     * Overwrites "b" with the current page. Like loadCurrentPage, it needs the folder path set by
     * a successful verifyCache.
     */
    public static void saveCurrentPage(DownloadTask host) {
        try {
            File file = new File(host.getFolderPath() + File.separator + "b");
            DataOutputStream stream = new DataOutputStream(new FileOutputStream(file));
            // Only the low 16 bits are written, and loadCurrentPage reads them back unsigned
            // (0–65535). A page of -1, for example, comes back as 65535.
            stream.writeShort(host.getCurrentPage());
            stream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the header, in the layout the readers expect: file count, total size, page count, the
     * host's size value, the current time, then file name, title and URL as UTF strings. It then
     * sets finished through loadFromStorage, which looks the issue up by key under the "iss"
     * folders. It returns 0, even when the folder cannot be listed, and -101 if writing throws.
     */
    public static int saveIssueInfo(DownloadTask host, File folder, int pageCount, Context context) {
        try {
            File[] files = folder.listFiles();
            if (files != null) {
                long size = 0L;
                int count = 0;
                // Counted before "a" is written, so a new header is not part of its own totals.
                for (File file : files) {
                    if (!file.isDirectory()) {
                        size += file.length();
                        count++;
                    }
                }

                File archivFile = new File(folder, "a");
                OutputStream zipStream = new GZIPOutputStream(new FileOutputStream(archivFile));
                DataOutputStream stream = new DataOutputStream(zipStream);
                stream.writeInt(count);
                stream.writeLong(size);
                stream.writeInt(pageCount);
                stream.writeLong(host.getSize());
                stream.writeLong(System.currentTimeMillis());
                stream.writeUTF(host.getFileName());
                stream.writeUTF(host.getTitle());
                stream.writeUTF(host.getUrl());
                // Closing the data stream closes the gzip stream too. The second close has no
                // further effect.
                stream.close();
                zipStream.close();

                host.setFinished(loadFromStorage(host, context));
            }

            return 0;
        } catch (Exception e) {
            return -101;
        }
    }

    /**
     * Deletes the issue folder and checks again. The issue ends up finished only if a valid copy
     * still exists in the other storage location.
     */
    public static void reloadIssue(DownloadTask host, Context context) {
        File folder = new File(host.getFolderPath());
        Tools.deleteRecursive(folder);

        host.setFinished(loadFromStorage(host, context));
    }

    public IssueCatalog getArticleSource() {
        return articleSource;
    }

    public ArticleCache getDatabase() {
        return cacheDatabase;
    }

    /**
     * Fetches one page of a category straight from the network, with no file cache, and appends
     * its articles at level 1. It returns 0 when the reply has no JSON and -2 on an exception.
     */
    public int loadCategoryPage(app.article.Category category, ArrayList<Article> articles2, int page) {
        try {
            String link = "https://news.portal.example/app_export/ArticleList.ashx?cat=" + category.getCategoryId() + "&page=" + page;
            DataResponse response = DataUtil.download(link).withHeadParams(requestHeaders()).asJSONObject();
            JSONObject root = response.getJSONObject();
            if (root != null) {
                //HEADLINE ARTICLES
                JSONArray articles = root.optJSONArray("articles");
                if (articles != null) {
                    for (int i = 0; i < articles.length(); i++) {
                        Article article = Article.fromJson(articles.getJSONObject(i));
                        if (article != null) {
                            article.setLevel(1);
                            // Articles that arrive without a category name get the category's name
                            // in upper case, using the device locale.
                            if (TextUtils.isEmpty(article.getCategoryName())) {
                                article.setCategoryName(category.getName().toUpperCase(Locale.getDefault()));
                            }

                            articles2.add(article);
                        }
                    }
                }
            }

            return 0;
        } catch (Exception ignored) {
        }

        return -2;
    }

    /**
     * A forced call downloads the category into the "c<id>" file in the cache dir. Every call then
     * parses that file. With force and a successful parse, the download's code is returned. If the
     * download succeeded but the file cannot be read, that read's code is returned instead.
     * Without force, the code of the response made by DataResponse.create(-1) is returned. A JSON
     * error gives -4.
     */
    public int loadCategory(app.article.Category category, boolean force, ArrayList<Article> articles2) {
        DataResponse finalResponse = DataResponse.create(-1);

        String link = "https://news.portal.example/app_export/ArticleList.ashx?cat=" + category.getCategoryId();
        File featuredFile = new File(appContext.getCacheDir().getAbsolutePath() + File.separator + "c" + category.getCategoryId());
        DataResponse response;
        if (force) {
            response = DataUtil.download(link).withHeadParams(requestHeaders()).toZipFile(featuredFile);
            finalResponse = response;
        }

        try {
            response = DataUtil.readZipFile(featuredFile).asJSONObject();
            JSONObject root = response.getJSONObject();
            if (response.isSuccessful() && root != null) {
                //HEADLINE ARTICLES
                JSONArray articles = root.optJSONArray("articles");
                if (articles != null) {
                    for (int i = 0; i < articles.length(); i++) {
                        Article article = Article.fromJson(articles.getJSONObject(i));
                        if (article != null) {
                            article.setLevel(1);
                            if (TextUtils.isEmpty(article.getCategoryName())) {
                                article.setCategoryName(category.getName().toUpperCase(Locale.getDefault()));
                            }
                            articles2.add(article);
                        }
                    }
                }
            } else if (finalResponse.isSuccessful()) {
                finalResponse = response;
            }
        } catch (Exception ex) {
            return -4;
        }

        return finalResponse.getResultCode();
    }

    /**
     * The front page is the articleSource catalog, so this is loadCatalog on that catalog.
     */
    public int loadFeed(boolean clearCache) {
        return loadCatalog(articleSource, clearCache);
    }

    /**
     * With clearCache it needs a connection (-3 otherwise), downloads the catalog into its file
     * and then loads that file. Without it, only the existing file is loaded. A download failure
     * returns its code, and an exception returns -2.
     */
    public int loadCatalog(IssueCatalog catalog, boolean clearCache) {
        if (clearCache && !Tools.isConnected(appContext)) {
            return -3;
        }

        int result = 0;
        try {
            File file = catalog.getFile();
            if (clearCache) {
                result = DataUtil.download(catalog.getKey()).withHeadParams(requestHeaders()).toZipFile(file).getResultCode();
            }

            if (result == 0) {
                return catalog.load(file);
            } else {
                return result;
            }
        } catch (Exception ex) {
            return -2;
        }
    }

    /**
     * Fetched from CNCData on each request, so header changes apply to the next call.
     */
    private Map<String, String> requestHeaders() {
        return CNCData.getUserParams(appContext);
    }

    /**
     * Needs a connection (-3). It returns gallery.update's result, or -2 when there is no JSON or
     * an exception occurs.
     */
    public int loadGallery(Gallery gallery) {
        if (!Tools.isConnected(appContext)) {
            return -3;
        }

        try {
            DataResponse response = DataUtil.download("https://news.portal.example/app_export/difflayout/mobilapp5/galerie/" + gallery.getId()).withHeadParams(requestHeaders()).asJSONObject();
            JSONObject root = response.getJSONObject();
            if (root != null) {
                return gallery.update(root);
            }
        } catch (Exception ignored) {
        }

        return -2;
    }

    /**
     * The page number is sent as the offset. The download's result is not checked; parsing the
     * "il2" file decides the outcome. Unlike loadIssues, this method leaves the file in place.
     */
    public int loadIssuePage(int page, int limit, ArrayList<DownloadTask> list) {
        if (!Tools.isConnected(appContext)) {
            return -3;
        }

        String link = "https://api.publisher.example/kategorie/4915/?mode=list&idtitul=46&offset=" + page + "&limit=" + limit;
        File newFile = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + "il2");
        DataUtil.download(link).withHeadParams(requestHeaders()).toZipFile(newFile);

        return parseIssueList(newFile, list);
    }

    /**
     * A forced online call fetches the first 8 issues into "il2". If they parse, they are copied
     * over "il". Otherwise, or when not forced or offline (-100), the last good "il" is parsed.
     * parseIssueList clears the list first, so a failed new list never mixes with the fallback.
     * The temporary file is deleted in every case.
     */
    public int loadIssues(boolean clearCache, ArrayList<DownloadTask> list) {
        File oldFile = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + "il");
        File newFile = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + "il2");

        int result = 0;
        if (clearCache && Tools.isConnected(appContext)) {
            DataUtil.download("https://api.publisher.example/kategorie/4915/?mode=list&idtitul=46&limit=8").withHeadParams(requestHeaders()).toZipFile(newFile);
            result = parseIssueList(newFile, list);
        } else {
            result = -100;
        }

        if (result != 0) {
            result = parseIssueList(oldFile, list);
        } else {
            //Call is successful, we copy newFile over oldFile
            try (FileInputStream in = new FileInputStream(newFile);
                 FileOutputStream out = new FileOutputStream(oldFile)) {
                FileChannel inChannel = in.getChannel();
                FileChannel outChannel = out.getChannel();
                inChannel.transferTo(0, inChannel.size(),
                        outChannel);
            } catch (Exception ignored) {
            }
        }

        newFile.delete();
        return result;
    }

    /**
     * Clears the list, then adds one task per entry. Each task is either the host of an active
     * downloader with the same key, or a new task whose finished flag comes from the local storage
     * check. The image key depends on App.isCompactDevice(). A missing field or a date that does
     * not match the pattern throws and gives -4, leaving the entries added so far. No JSON gives
     * -2.
     */
    private int parseIssueList(File file, ArrayList<DownloadTask> list) {
        try {
            list.clear();
            int result = 0;

            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            DataResponse response = DataUtil.readZipFile(file).asJSONObject();
            JSONObject rss = response.getJSONObject();

            if (rss != null) {
                //ARTICLES
                JSONArray list2 = rss.getJSONArray("titularchiv");
                for (int i = 0; i < list2.length(); i++) {
                    JSONObject object = list2.getJSONObject(i);
                    String articleId = object.getString("id");
                    String date = object.getString("date_unix");
                    String issueId = object.getString("vydani_rok");
                    String issueName = object.getString("vydani_cislo");
                    String imageUrl = object.getString(App.isCompactDevice() ? "image_small" : "image");

                    // The text is parsed with the fixed pattern in the device's default time zone.
                    Date articleDate = formatter.parse(date);
                    DownloadTask task = new DownloadTask(articleId, issueName, issueId, imageUrl, articleDate.getTime());
                    ArchiveDownloader listener = findListener(task);
                    if (listener != null) {
                        list.add(listener.getHost());
                    } else {
                        boolean stored = loadFromStorage(task, appContext);
                        task.setFinished(stored);
                        list.add(task);
                    }
                }
            } else {
                result = -2;
            }

            return result;
        } catch (Exception ex) {
            return -4;
        }
    }

    /**
     * Scans from the most recently added listener backwards and compares by key. With two
     * listeners on the same key, the later one is returned.
     */
    public ArchiveDownloader findListener(DownloadTask host) {
        for (int i = listeners.size(); --i >= 0; ) {
            ArchiveDownloader downloader = listeners.get(i);
            if (downloader.getHost().getKey().equals(host.getKey())) {
                return downloader;
            }
        }

        return null;
    }

    /**
     * A body already in memory is reused unless forceLoad is set. A stored copy is discarded when
     * the article's last date is newer and the device is online; offline, the older copy is still
     * used. A pinned article whose stored premium state differs from the current one is reloaded.
     * A missing file forces a reload. The method returns 0, -3 when a needed download is
     * impossible offline, -2 on a read failure, -103 when a re-save fails, or the code from
     * downloadArticle.
     */
    public int loadArticle(Article article, boolean forceLoad, Context context) {
        article.setSelected(false);
        if (article.getBody() != null && !forceLoad) {
            return 0;
        }

        Link link = cacheDatabase.getArticleFor(article);
        Link activeLink = null;

        boolean firstCache = false;
        boolean obsoleteCache = false;

        if (link != null) {
            firstCache = link.isActive();
            Date lastArticleDate = new Date(link.getEndTime());
            Date newestArticleDate = new Date(article.getLastDate());

            // With a stored end time of 10:00 and a last date of 10:05, the cache is obsolete.
            // Equal times keep it.
            obsoleteCache = newestArticleDate.after(lastArticleDate);
            if (article.isPinned()) {
                if (!link.isEnabled() && SubscriptionManager.isPremiumActive(context)) {
                    forceLoad = true;
                }
                if (link.isEnabled() && !SubscriptionManager.isPremiumActive(context)) {
                    forceLoad = true;
                }
            }

            File cacheFile = new File(link.getLabel());
            if (!cacheFile.exists()) {
                forceLoad = true;
            }
        }

        // Removed here only when online, so an offline reader still gets the older copy.
        if (obsoleteCache && Tools.isConnected(context)) {
            cacheDatabase.removeArticle(link);
            link = null;
        }

        // Any stored record is dropped before downloading, so getArticleFor afterwards finds only
        // the new one.
        if (forceLoad) {
            if (!Tools.isConnected(context)) {
                return -3;
            }

            if (link != null) {
                cacheDatabase.removeArticle(link);
            }
        } else {
            activeLink = link;
        }

        if (activeLink == null) {
            int result = downloadArticle(article, context);
            // Looked up again because downloadArticle saves a fresh Link. No record means the
            // download failed, and its code is returned.
            activeLink = cacheDatabase.getArticleFor(article);

            if (activeLink == null) {
                return result;
            } else if (firstCache) {

                // The article was saved before, so keep it saved
                moveToSaved(article, context);
                activeLink = cacheDatabase.getArticleFor(article);

                if (activeLink == null) {
                    return -103;
                }
            }
        }

        final File file = new File(activeLink.getLabel());
        if (Article.readFromFile(article, file)) {
            // Flagged only when the article is pinned and premium is active.
            boolean error = !article.isPinned() || !SubscriptionManager.isPremiumActive(context);
            article.setFlagged(!error);
            return 0;
        } else {
            return -2;
        }
    }

    /**
     * Makes two requests, metadata JSON first and then the body. Metadata fields keep their
     * current values when missing. The body goes through the iframe and tag conversions before the
     * article is saved to a file in the cache dir and recorded as a Link. It returns 0, -3
     * offline, the body request's code, -101 when the file cannot be written, or -2 on an
     * exception.
     */
    private int downloadArticle(Article article, Context context) {
        String link = "https://news.portal.example/app_export/Article.ashx?article=" + article.getArticleId();
        String linkBody = "https://news.portal.example/app_export/ArticleBody.ashx?article=" + article.getArticleId();

        if (!Tools.isConnected(context)) {
            return -3;
        }

        try {
            //Parse article info
            DataResponse response = DataUtil.download(link).withHeadParams(requestHeaders()).asJSONObject();
            JSONObject root = response.getJSONObject();
            if (root != null) {
                article.setTitle(root.optString("title", article.getTitle()));
                article.setPerex(root.optString("perex", article.getPerex()));
                article.setAuthor(root.optString("author", article.getAuthor()));
                article.setCategoryName(root.optString("catname", article.getCategoryName()));
                article.setFlags(root.optInt("flag", article.getFlags()));
                article.setTopVideoId(root.optInt("topvideo", 0));

                article.setArtImage(root.optString("image"));
                article.setWebUrl(root.optString("url"));

                // Converted from seconds to milliseconds. A missing field gives 0, which leaves
                // the current value untouched.
                long date = root.optLong("date") * 1000;
                long lastdate = root.optLong("lastdate") * 1000;
                if (date != 0) {
                    article.setDate(date);
                }
                if (lastdate != 0) {
                    article.setLastDate(lastdate);
                }

                //Gallery
                JSONArray galleryJSON = root.optJSONArray("gallery");
                // The gallery comes either as a plain item array, counted directly, or as an
                // object handed to Gallery.parse.
                if (galleryJSON != null) {
                    Gallery gallery = new Gallery(article.getArticleId(), article.getTitle(), galleryJSON.length(), 0);
                    gallery.parseItems(galleryJSON);
                    article.setGallery(gallery);
                } else {
                    article.setGallery(Gallery.parse(root.optJSONObject("gallery"), article.getTitle()));
                }

                //Videos
                JSONArray jsonVideos = root.optJSONArray("video");
                if (jsonVideos != null) {
                    ArrayList<Article2> videoList = new ArrayList<>();
                    for (int i = 0; i < jsonVideos.length(); i++) {
                        Article2 video = Article2.parse(jsonVideos.getJSONObject(i));
                        if (video != null) {
                            videoList.add(video);
                        }
                    }
                    article.setVideos(videoList);
                }

                //Related
                JSONArray jsonRelated = root.optJSONArray("related");
                if (jsonRelated != null) {
                    ArrayList<Article> relatedList = new ArrayList<>();
                    for (int i = 0; i < jsonRelated.length(); i++) {
                        Article related = Article.fromJson(jsonRelated.getJSONObject(i));
                        if (related != null) {
                            relatedList.add(related);
                        }
                    }
                    article.setChildren(relatedList);
                }

                //Articles
                JSONArray jsonArticleRelated = root.optJSONArray("articles");
                if (jsonArticleRelated != null) {
                    ArrayList<Article> relatedList = new ArrayList<>();
                    for (int i = 0; i < jsonArticleRelated.length(); i++) {
                        Article related = Article.fromJson(jsonArticleRelated.getJSONObject(i));
                        if (related != null) {
                            relatedList.add(related);
                        }
                    }
                    article.setRelated(relatedList);
                }
            }

            //Download article text
            DataResponse htmlResponse = DataUtil.download(linkBody).withHeadParams(requestHeaders()).asString();
            if (htmlResponse.failed()) {

                return htmlResponse.getResultCode();
            }

            // A body with no text becomes an empty string, so the conversions below can run on it.
            String data = htmlResponse.getString();
            if (data == null) {
                data = "";
            }

            boolean isLocked = data.contains("<!--cnc-lock-->");

            data = replaceYoutubeFrames(data, context);
            // Bracket tags become HTML comments here. buildHtml later turns those comments into
            // related-article and video blocks.
            data = convertArticleTags(data);
            data = convertVideoTags(data);
            article.setBody(data);

            // Request the URLs of paid videos that have none yet when premium is active
            StringBuilder ids = new StringBuilder();
            ArrayList<Article2> videos = article.getVideos();
            if (videos != null) {
                for (Article2 article2 : videos) {
                    if (article2.isPaid() && !article2.hasVideos()) {
                        ids.append(article2.getId());
                        ids.append(",");
                    }
                }
            }
            // The ids are joined with a trailing comma, for example "12,15,", and sent in a single
            // request.
            String idString = ids.toString();
            if (!TextUtils.isEmpty(idString) && SubscriptionManager.isPremiumActive(context)) {
                String itemLink = "https://api.publisher.example/embed/0/getVideoUrl?format=json&ids=" + (idString);
                DataResponse videoResponse = DataUtil.download(itemLink).withHeadParams(requestHeaders()).asJSONObject();
                JSONObject videoObject = videoResponse.getJSONObject();
                if (videoObject != null) {
                    Article.applyJson(article, videoObject);
                }
            }

            File cacheFolder = context.getCacheDir();
            // The external cache dir is used when a memory card is present, which matches the
            // choice in moveToCache.
            if (Tools.isMemoryCard()) {
                cacheFolder = context.getExternalCacheDir();
            }
            File articleFile = new File(cacheFolder, article.getIdString());
            if (!Article.saveToFile(article, articleFile)) {
                return -101;
            }

            // Cleared once the file is written. loadArticle then reads the body back from that
            // file.
            article.setBody(null);
            boolean f = article.isPinned() && SubscriptionManager.isPremiumActive(context);

            // The last argument stores whether this copy was made for a pinned article under
            // active premium. loadArticle compares it with isEnabled to decide on a reload.
            Link link2 = new Link(article.getIdString(), article.getLevel(), articleFile.toString(), System.currentTimeMillis(), article.getLastDate(), f);
            cacheDatabase.saveArticle(link2);
            return 0;
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * YouTube iframes become a tappable "youtube:<id>" thumbnail with a play icon. Other iframes
     * keep their markup but get their width capped to the screen and their height scaled to match.
     * The scan stops at an iframe with neither a closing tag nor "/>".
     */
    private String replaceYoutubeFrames(String data, Context context) {
        int startIndex = 0;

        int w = Tools.getScreenWidthDp(context);
        // A 16:9 box across the screen width. On 360 dp, h = 360 * 180 / 320 = 202.
        int h = w * 180 / 320;
        // Percent offsets that center the 61 px play icon. On 360 dp, playX = (100 - 16) / 2 = 42.
        // With h = 202, playY = (100 - 21) / 2 = 39.
        int playX = (100 - 6100 / w) / 2;
        int playY = (100 - 4300 / h) / 2;

        while (startIndex < data.length()) {
            int start = data.indexOf("<iframe", startIndex);
            if (start < 0) {
                break;
            }

            int end = data.indexOf("</iframe>", start);
            if (end > 0) {
                end += 9;
            } else {
                end = data.indexOf("/>", start);
                if (end > 0) {
                    end += 2;
                } else {
                    break;
                }
            }

            String frame = data.substring(start, end);
            String before = data.substring(0, start);
            String after = data.substring(end);

            int videoStart = frame.indexOf("www.youtube.com/embed/");
            if (videoStart >= 0) {
                // YouTube frame
                int videoEnd = frame.indexOf("\"", videoStart);
                videoStart += 22;
                String videoId = frame.substring(videoStart, videoEnd);
                if (videoId.length() > 11) {
                    videoId = videoId.substring(0, 11);
                }

                data = before
                        + "<p>"
                        + "<a href=\"youtube:" + videoId + "\" style=\"position:relative;display:block\">"
                        + "<div class=\"placeholder\" style=\"width:" + w + "px;height:" + h + "px\">"
                        + "<img src=\"https://img.youtube.com/vi/" + videoId + "/mqdefault.jpg\" style=\"position:relative;z-index:1;width:" + w + "!important;height:" + h + "!important\" onerror=\"this.style.visibility='hidden'\"/>"
                        + "<img src=\"file:///android_asset/play_yt.png\" width=\"61\" style=\"position:absolute;z-index:2;left:" + (playX) + "%;top:" + (playY) + "%;\"/></div></a>"
                        + "<p>"
                        + after;
            } else {
                //Other iframe
                int width = w;
                // A width of 640 on a 360 dp screen is shown as 360. A width that is zero or not a
                // number falls back to the screen width.
                int widthStart = frame.indexOf(" width=\"");
                if (widthStart > 0) {
                    widthStart += 8;
                    int widthEnd = frame.indexOf('"', widthStart);
                    String widthString = frame.substring(widthStart, widthEnd);

                    try {
                        width = Integer.decode(widthString);
                    } catch (Exception e) {
                        width = w;
                    }

                    if (width == 0) {
                        width = w;
                    }
                    int shownWidth = width > w ? w : width;
                    frame = frame.substring(0, widthStart) + shownWidth + frame.substring(widthEnd);
                }

                int height = h;
                int heightStart = frame.indexOf(" height=\"");
                if (heightStart > 0) {
                    heightStart += 9;
                    int heightEnd = frame.indexOf('"', heightStart);
                    String heightString = frame.substring(heightStart, heightEnd);

                    try {
                        height = Integer.decode(heightString);
                    } catch (Exception e) {
                        height = 0;
                    }

                    if (height > 0) {
                        // The height keeps the original proportions. 640 × 480 on a 360 dp screen
                        // gives 480 * 360 / 640 = 270. A height that is zero or not a number is
                        // left as written.
                        height = height * w / width;
                        frame = frame.substring(0, heightStart) + height + frame.substring(heightEnd);
                    }
                }

                data = before + frame + after;
            }

            startIndex = end;
        }

        return data;
    }

    /**
     * Clears the downloading flag and cancels the current offline task, if one exists. Later
     * progress callbacks from that task stop updating the UI.
     */
    public void release() {
        setDownloading(false);
        if (downloadTask != null) {
            downloadTask.cancelDownload();
            downloadTask = null;
        }
    }

    /**
     * Runs deleteOldCaches on the internal issues folder, and on the external one when external
     * storage is available.
     */
    public void cleanOldFiles(Context context) {
        File filesDir = context.getFilesDir();
        File issuesFolder = new File(filesDir.getAbsolutePath() + File.separator + "iss");
        if (issuesFolder.exists()) {
            deleteOldCaches(issuesFolder);
        }

        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            issuesFolder = new File(externalFilesDir.getAbsolutePath() + File.separator + "iss");
            if (issuesFolder.exists()) {
                deleteOldCaches(issuesFolder);
            }
        }
    }

    /**
     * Turns "[cnc-article:123]" into "<!--cnc-article:123-->". 13 is the length of
     * "[cnc-article:".
     */
    @Deprecated
    public String convertArticleTags(String pData) {
        int index = 0;
        while (index < pData.length()) {
            int start = pData.indexOf("[cnc-article:", index);
            if (start < 0) {
                break;
            }

            int end = pData.indexOf("]", start) + 1;
            index = end;
            String articleTag = pData.substring(start, end);
            String before = pData.substring(0, start);
            String after = pData.substring(end);
            String htmlTag = "<!--cnc-article:" + articleTag.substring(13, articleTag.length() - 1) + "-->";
            pData = before + htmlTag + after;
        }

        return pData;
    }

    /**
     * Same as convertArticleTags for video tags. 11 is the length of "[cnc-video:".
     */
    @Deprecated
    public String convertVideoTags(String pData) {
        int index = 0;
        while (index < pData.length()) {
            int start = pData.indexOf("[cnc-video:", index);
            if (start < 0) {
                break;
            }

            int end = pData.indexOf("]", start) + 1;
            index = end;
            String articleTag = pData.substring(start, end);
            String before = pData.substring(0, start);
            String after = pData.substring(end);
            String htmlTag = "<!--cnc-video:" + articleTag.substring(11, articleTag.length() - 1) + "-->";
            pData = before + htmlTag + after;
        }

        return pData;
    }

    /**
     * Replaces each related-article comment with a card holding a thumbnail, an optional premium
     * badge and the title. A phone content width of 320 gives a 152 × 91 thumbnail. A tablet width
     * of 700 gives (int) (684 / 3.025) = 226 × 113. The title starts 32 dp after the thumbnail and
     * fills the width left over.
     */
    private void replaceRelatedArticles(Article article, Context context) {
        String data = article.getBody();
        if (TextUtils.isEmpty(data)) {
            return;
        }

        int index = 0;
        int screenWidth = getContentWidth(context);
        float aspectRatio = Tools.isPhoneDevice(context) ? 0.60f : 0.50f;
        int thumbWidth = screenWidth - 16;
        // The compound division is done in float and truncated back to int, so the tablet divisor
        // 3.025 still works.
        thumbWidth /= Tools.isPhoneDevice(context) ? 2 : 3.025f;
        int thumbHeight = (int) (thumbWidth * aspectRatio);
        int paddingLeft = thumbWidth + 16 * 2;
        int screenWidth2 = screenWidth - thumbWidth - 16;
        while (index < data.length()) {
            int start = data.indexOf("<!--cnc-article:", index);
            if (start < 0) {
                break;
            }

            int end = data.indexOf("-->", start) + 3;
            String related = data.substring(start, end);
            String before = data.substring(0, start);
            String after = data.substring(end);
            String content = "";
            // An unknown article is removed, so the search continues at the same place
            index = start;

            // 16 is the length of "<!--cnc-article:". The remaining text up to "-->" is the id
            // used to find the related article.
            String id = related.substring(16, related.length() - 3);
            Article relatedArticle = article.findRelated(id);
            if (relatedArticle != null) {
                content = "<a href=\"cnc-article:" + id + "\" style=\"position:relative;display:block;text-decoration:none;\">"
                        + "<div class=\"related-article\" style=\"width:100%;height:" + (thumbHeight + 16) + "px;overflow:hidden\">"
                        + "<img src=\"" + relatedArticle.getImageUrl() + "\" "
                        + "width=\"" + thumbWidth + "\" height=\"" + thumbHeight + "\" style=\"margin-left:16px;padding-top:8px;padding-bottom:8px;"
                        + "object-fit:cover;\" onerror=\"this.style.visibility='hidden'\"/>";
                if (relatedArticle.isPinned()) {
                    content += "<img src=\"file:///android_asset/premium.png\" width=\"92\" style=\"position:absolute;top:" + (8) + ";left:" + (16) + ";height:auto\"/>";
                }

                content += "<div class=\"related-title\" style=\"position:absolute;top:" + 8 + "px;left:" + paddingLeft + "px;width:" + screenWidth2 + "px;\">"
                        + "<strong>" + relatedArticle.getTitle() + "</strong>"
                        + "</div>";

                content += "<div class=\"placeholder\" style=\"position:absolute;z-index:-1;top:" + 8 + "px;left:" + 16 + "px;width:" + thumbWidth + "px;height:" + thumbHeight + "px\"></div>";
                content += "</div>";
                content += "</a>";
                index = end;
            }

            data = before + content + after;
        }

        article.setBody(data);
    }

    /**
     * Replaces the related-article and video markers, applies the dark tweet theme, then wraps the
     * body in the stylesheet and color rules. The replace steps write the body back, so a second
     * call finds no markers left. A null body becomes the error text, and selected is then true
     * only for pinned articles.
     */
    public String buildHtml(Article article, Context context) {
        replaceRelatedArticles(article, context);
        replaceVideoPlaceholders(article, context);
        String data = article.getBody();
        data = applyTwitterTheme(data, context);

        String colorBackground = colorHex(R.color.background, context);
        String colorHead = colorHex(R.color.text, context);
        String colorText = colorHex(R.color.text_body, context);
        String colorGrey = colorHex(R.color.placeholder, context);
        String colorGrey2 = colorHex(R.color.text_secondary, context);
        String colorAccent = colorHex(R.color.text_red, context);
        String colorInfoBox = colorHex(R.color.infobox_bg, context);
        // "48" adds an alpha byte, giving an eight-digit #RRGGBBAA color for the tap highlight.
        String colorRipple = colorHex(R.color.selector_web, context) + "48";
        if (data == null) {
            data = context.getString(R.string.article_data_error);
            article.setSelected(article.isPinned());
        } else {
            article.setSelected(true);
        }

        int width = getContentWidth(context);
        //@formatter:off
        return "<html><head><style type=\"text/css\">"
                + styleSheet

                + "* {-webkit-tap-highlight-color:#" + colorRipple + "}"

                + "a {color:#" + colorAccent + "}"

                + "body, .related-title, .universal-article a {color:#" + colorText + "}"
                + "h1, h2, h3, h4, h5 {color:#" + colorHead + "}"

                + ".placeholder, .placeholder-gallery {background-color:#" + colorGrey + ";}"
                + ".description {color:#" + colorGrey2 + ";background-color:#" + colorInfoBox + ";padding: 5px 5px 5px 5px;width:" + (width - 10) + "px;font-size:80%;line-height:140%}"

                + ".infobox-data, pre {background:#" + colorInfoBox + "}"

                + "html {background-color:#" + colorBackground + "}"
                + "</style></head><body>"
                + data
                + "</body></html>";
        //@formatter:on
    }

    /**
     * Replaces each video marker with a tappable thumbnail using a 620:400 frame, a centered play
     * icon, a premium badge on paid videos and an optional caption below. On 360 dp the frame is
     * 360 × 232, and the icon sits at (100 - 16) / 2 = 42% and (100 - 25) / 2 = 37%.
     */
    private void replaceVideoPlaceholders(Article article, Context context) {
        String data = article.getBody();
        if (TextUtils.isEmpty(data)) {
            return;
        }

        int screenWidth = Tools.getScreenWidthDp(context);
        int screenHeight = screenWidth * 400 / 620;

        int playX = (100 - (58 * 100) / screenWidth) / 2;
        int playY = (100 - (58 * 100) / screenHeight) / 2;

        int index = 0;
        while (index < data.length()) {
            int start = data.indexOf("<!--cnc-video:", index);
            if (start < 0) {
                break;
            }

            int end = data.indexOf("-->", start) + 3;
            String video = data.substring(start, end);
            String before = data.substring(0, start);
            String after = data.substring(end);
            String content = "";
            // An unknown video is removed, so the search continues at the same place
            index = start;
            // 14 is the length of "<!--cnc-video:". The rest up to "-->" is the key passed to
            // findVideoByKey.
            String id = video.substring(14, video.length() - 3);
            Article2 videoArticle = article.findVideoByKey(id);
            if (videoArticle != null) {
                boolean hasText = !TextUtils.isEmpty(videoArticle.getText());

                content = "<a href=\"cnc-video:" + id + "\" style=\"position:relative;display:block\">"
                        + "<div class=\"" + (hasText ? "related-placeholder" : "placeholder") + "\" style=\"width:" + screenWidth + "px;height:" + screenHeight + "px\">";
                content += "<img src=\"" + videoArticle.getImage() + "\" style=\"position:relative;z-index:1;width:" + screenWidth + "!important;height:" + screenHeight + "!important;object-fit:cover\" onerror=\"this.style.visibility='hidden'\"/>";

                if (videoArticle.isPaid()) {
                    content += "<img src=\"file:///android_asset/premium.png\" width=\"92\" style=\"position:absolute;top:" + (0) + ";left:" + (0) + ";z-index:1;height:auto\"/>";
                }

                content += "<img src=\"file:///android_asset/play.png\" style=\"position:absolute;z-index:2;left:" + (playX) + "%;top:" + (playY) + "%;width:" + (58) + ";height:" + (58) + "\"/>";
                content += "</div>";
                content += "</a>";
                if (hasText) {
                    content += "<div class=\"description\">";
                    content += videoArticle.getText();
                    content += "</div>";
                }
                index = end;
            }

            data = before + content + after;
        }

        article.setBody(data);
    }

    /**
     * Drops the alpha byte and formats the rest as six lower-case hex digits. 0xFF102030 gives
     * "102030".
     */
    public static String colorHex(int color, Context context) {
        return String.format("%06x", ContextCompat.getColor(context, color) & 0x00FFFFFF);
    }

    /**
     * True only when a Link exists and is marked active, which is how moved-to-saved articles are
     * marked.
     */
    public boolean isArticleSaved(Article article) {
        Link link = cacheDatabase.getArticleFor(article);
        return link != null && link.isActive();
    }

    /**
     * Only in dark mode, adds data-theme="dark" right after the 33-character opening `<blockquote
     * class="twitter-tweet"`. The search then continues from the inserted text, so each tweet
     * block is changed once.
     */
    public static String applyTwitterTheme(String data, Context context) {
        if (data == null || !AppActions.isDarkMode(context)) {
            return data;
        }

        int start = 0;
        StringBuilder temp = new StringBuilder(data);
        while (start < temp.length()) {
            start = temp.indexOf("<blockquote class=\"twitter-tweet\"", start);
            if (start < 0) {
                break;
            }

            start += 33;
            temp.insert(start, " data-theme=\"dark\"");
        }

        data = temp.toString();

        return data;
    }

    /**
     * Codes -100 to -104 are defined by this class. All other codes go to DataManager's messages.
     */
    public static String getErrorMessage(int result, Context context) {
        switch (result) {
            case -100:
                return context.getString(R.string.error_unknown);
            case -101:
                return context.getString(R.string.error_write_file);
            case -102:
                return context.getString(R.string.error_authorization);
            case -103:
                return context.getString(R.string.error_file_not_found);
            case -104:
                return context.getString(R.string.error_data_corrupted);
        }

        return DataManager.getErrorMessage(result, context);
    }

    public OfflineDownloadTask getDownloadTask() {
        return downloadTask;
    }

    /**
     * Listeners are compared in findListener by their host's key, so the same issue can be
     * registered more than once.
     */
    public void addListener(ArchiveDownloader downloader) {
        listeners.add(downloader);
    }

    public void removeListener(ArchiveDownloader downloader) {
        listeners.remove(downloader);
    }

    /**
     * Set to true by the OfflineDownloadTask constructor and back to false by release.
     */
    private boolean downloading = false;

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }
}

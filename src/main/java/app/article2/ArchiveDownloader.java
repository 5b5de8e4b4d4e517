/*
 * Downloads an archived issue page by page into a per-issue cache folder, then hands that folder
 * to the issue saver. start resets the shared counters and runs a manifest task. That task checks
 * the connection and storage, fetches a JSON list of page URLs and, on success, queues one page
 * task per URL on the same pool. Page tasks share the cancelled flag, donePages and pageCount with
 * the outer object: the first failing page cancels the rest, and the last successful one starts
 * the extract task. Every outcome reaches finish, which reports the result to the host and
 * unregisters from the sync manager.
 */
package app.article2;

import android.content.Context;

import app.article.DownloadTask;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.CNCData;
import cz.dornetix.tools.DataResponse;
import cz.dornetix.tools.DataUtil;
import cz.dornetix.tools.Tools;
import cz.alvozo.computer.App;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchiveDownloader {
    /**
     * Runs the manifest task, all page tasks and the extract task, so page downloads proceed in
     * parallel up to the pool size.
     */
    final ThreadPoolExecutor executor;
    final DownloadTask host;
    File cacheDir;
    /**
     * Set by the first failing page, so page tasks still queued skip their download and late
     * successes are not counted.
     */
    boolean cancelled = false;
    /**
     * Page total from the manifest and the divisor in the progress formula; it is only used as a
     * divisor after at least one page was reported.
     */
    int pageCount = 0;
    int donePages = 0;
    private long startTime = 0;

    public ArchiveDownloader(DownloadTask host) {
        this.host = host;
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        // Core and maximum size are both three threads per processor. The queue is unbounded, so
        // extra page tasks wait instead of being rejected. Idle threads end after 60 s.
        this.executor = new ThreadPoolExecutor(availableProcessors * 3, availableProcessors * 3, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>());
        this.executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Tells the host it stopped with the given result code and removes the listener added in
     * start, so the registration lasts for one run.
     */
    final void finish(int result, Context context) {
        host.setRunning(false, result, context);
        App.getSyncManager().removeListener(this);
    }

    public void start(Context context) {
        App.getSyncManager().addListener(this);
        this.startTime = System.currentTimeMillis();
        host.updateProgress(0, false);
        host.start(true, context);
        // Counters are reset here because start is public and the same instance can be started
        // again; pageCount is overwritten later by the manifest task.
        cancelled = false;
        donePages = 0;
        new ManifestTask(context).executeOnExecutor(executor);
    }

    public DownloadTask getHost() {
        return host;
    }

    class ManifestTask extends AsyncTask<Void, Integer, Integer> {
        final Context context;
        final ArrayList<String> pageUrls = new ArrayList<>();

        ManifestTask(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Error codes used here: -3 no connection, -101 storage folder unusable, -102 no
            // access, -2 no body or no pages, -4 any exception while downloading or parsing.
            if (!Tools.isConnected(context))
                return -3;

            File filesDir = Tools.isMemoryCard() ? context.getExternalFilesDir(null) : context.getFilesDir();
            if (filesDir == null)
                return -101;

            File dir = new File(filesDir.getAbsolutePath() + File.separator + "iss");
            if (!dir.exists()) {
                if (!dir.mkdir())
                    return -101;
            }

            // Each issue gets its own folder under iss, named by the host key. An existing folder
            // is deleted first, so pages from an earlier attempt never mix with this one.
            cacheDir = new File(dir.getAbsolutePath() + File.separator + host.getKey());
            if (cacheDir.exists())
                Tools.deleteRecursive(cacheDir);

            if (!cacheDir.mkdir())
                return -101;

            host.updateProgress(3, true);
            try {
                String manifestUrl = "https://app-computer.dornetix.cz/archiv-vydani/fpf/46/%y/%n/0?content&json"
                        .replace("%y", host.getFileName()).replace("%n", host.getTitle());
                DataUtil.download(manifestUrl)
                        .withHeadParams(CNCData.getUserParams(context))
                        .asString();

                DataResponse r = DataUtil.download(manifestUrl)
                        .withHeadParams(CNCData.getUserParams(context))
                        .asByteArray();
                byte[] ba = r.getByteArray();
                host.updateProgress(5, true);
                if (!r.isSuccessful() || ba == null)
                    return r.isSuccessful() ? -2 : r.getResultCode();
                byte[] head = new byte[9];
                System.arraycopy(ba, 0, head, 0, 9);
                // The first nine bytes are decoded as UTF-8 and compared with the No access text,
                // giving -102 before any JSON parsing is tried.
                if (new String(head, StandardCharsets.UTF_8).startsWith("No access"))
                    return -102;

                JSONObject json = new JSONObject(new String(ba));
                // The pages array is read from under content; a missing key or a non-string entry
                // throws, and the catch reports it as -4.
                JSONArray array = json.getJSONObject("content").getJSONArray("pages");
                pageCount = array.length();
                for (int i = 0; i < pageCount; i++)
                    pageUrls.add(array.getString(i));

                return pageCount > 0 ? 0 : -2;
            } catch (Exception e) {
                return -4;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Only code 0 starts the page downloads; each task gets its list index, which becomes
            // its file name in the cache folder.
            if (result == 0) {
                pageCount = pageUrls.size();
                for (int i = 0; i < pageCount; i++) {
                    String url = pageUrls.get(i);
                    PageDownloadTask task = new PageDownloadTask(url, i);
                    task.executeOnExecutor(executor);
                }
            } else {
                finish(result, context);
            }
        }

        class PageDownloadTask extends AsyncTask<Void, Integer, Integer> {
            final String url;
            final int index;

            PageDownloadTask(String url, int i) {
                this.url = url;
                this.index = i;
            }

            @Override
            protected Integer doInBackground(Void... voids) {
                // Tasks still waiting in the queue when another page fails return -1 without
                // touching the network.
                if (cancelled)
                    return -1;

                File file = new File(cacheDir, Integer.toString(index));
                return DataUtil.download(url)
                        .withHeadParams(CNCData.getUserParams(context))
                        .toZipFile(file)
                        .getResultCode();
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (result == -1) {
                    // we didn't download it, don't continue
                } else if (result != 0) {
                    // The first failure sets cancelled and finishes the run; the isRunning check
                    // keeps later failures from finishing it again.
                    cancelled = true;
                    if (host.isRunning()) {
                        finish(result, context);
                    }
                } else if (!cancelled) {
                    donePages++;
                    // Multiplying before dividing keeps integer precision: with 10 pages, after 3
                    // are done this gives 5 + 285 / 10 = 33, and after the last it gives 100.
                    int progress = 5 + 95 * donePages / pageCount;
                    host.updateProgress(progress, true);
                    if (donePages == pageCount) {
                        // Progress is held at 99 while the issue is saved; 100 is set only by the
                        // extract task.
                        host.updateProgress(99, true);
                        new ArchiveExtractTask(context).executeOnExecutor(executor);
                    }
                }
            }
        }
    }

    class ArchiveExtractTask extends AsyncTask<Void, Integer, Integer> {
        private final Context context;

        ArchiveExtractTask(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Runs the issue saver on the cache folder and page count; its return value becomes
            // the result passed to finish.
            return ArticleManager.saveIssueInfo(host, cacheDir, pageCount, context);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            host.updateProgress(100, false);
            finish(result, context);
        }
    }
}

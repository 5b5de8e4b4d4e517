/*
 * Runs work off the main thread and hands its result back to the main thread, in the shape of the
 * platform class. executeOnExecutor calls onPreExecute on the caller and wraps doInBackground in a
 * FutureTask on the given executor. That task's done() posts the result to the main looper, where
 * onPostExecute runs unless the task was cancelled by then. The cancelled flag and the future are
 * the state that cancel shares with this path.
 */
package cz.dornetix.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The platform AsyncTask's contract, for the steps the app uses: onPreExecute runs at once on the
 * calling (main) thread, doInBackground on the executor, onPostExecute on the main thread with its
 * result. A cancelled task never gets onPostExecute.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * As the platform's pool: 2 to 4 threads kept, up to 2 per core + 1, idle ones end after 30 s.
     * The threads are daemons, so a pending task does not keep the process alive.
     */
    public static final Executor THREAD_POOL_EXECUTOR;

    static {
        AtomicInteger count = new AtomicInteger(1);
        // With 8 cores, for example, 4 threads are kept (max(2, min(7, 4))) and up to 17 run. When
        // all of them are busy and 128 tasks wait in the queue, execute throws
        // RejectedExecutionException.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(Math.max(2, Math.min(CPU_COUNT - 1, 4)),
                CPU_COUNT * 2 + 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(128),
                runnable -> {
                    Thread thread = new Thread(runnable, "AsyncTask #" + count.getAndIncrement());
                    thread.setDaemon(true);
                    return thread;
                });
        // Lets the kept threads end too, so an idle pool shrinks to no thread at all.
        executor.allowCoreThreadTimeOut(true);
        THREAD_POOL_EXECUTOR = executor;
    }

    private final AtomicBoolean cancelled = new AtomicBoolean();
    private FutureTask<Result> future;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    /**
     * Call on the main thread.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        onPreExecute();
        future = new FutureTask<Result>(() -> doInBackground(params)) {
            @Override
            protected void done() {
                try {
                    postResult(get());
                } catch (InterruptedException | CancellationException e) {
                    // cancelled: onPostExecute is skipped
                } catch (ExecutionException e) {
                    // An exception from doInBackground is thrown again from done(), so it leaves
                    // on the executor's thread instead of being lost.
                    throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
                }
            }
        };
        executor.execute(future);
        return this;
    }

    /**
     * Marks the task cancelled, so onPostExecute is skipped, and stops doInBackground if it has
     * not started yet (or interrupts it, if asked). False when the task had already finished.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        // Before executeOnExecutor there is no future and true is returned; the flag alone then
        // keeps onPostExecute from running once the task is started.
        return future == null || future.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    private void postResult(Result result) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Checked on the main thread at delivery, so a cancel that comes after done() but
            // before this runs still skips onPostExecute.
            if (!isCancelled()) {
                onPostExecute(result);
            }
        });
    }
}

package cz.dornetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The platform AsyncTask contract the screens' load tasks rest on. */
@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTest {

    @Test
    public void runsInBackgroundAndPostsTheResultOnTheMainThread() throws InterruptedException {
        Thread main = Thread.currentThread();
        AtomicReference<Thread> background = new AtomicReference<>();
        AtomicReference<Thread> posted = new AtomicReference<>();
        AtomicReference<Integer> result = new AtomicReference<>();

        new AsyncTask<Integer, Void, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {
                background.set(Thread.currentThread());
                return params[0] + 1;
            }

            @Override
            protected void onPostExecute(Integer value) {
                posted.set(Thread.currentThread());
                result.set(value);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 41);

        idleMainLooperUntil(() -> posted.get() != null, 5000);
        assertNotSame(main, background.get());
        assertSame(main, posted.get());
        assertEquals(Integer.valueOf(42), result.get());
    }

    @Test
    public void cancelSkipsOnPostExecute() throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean posted = new AtomicBoolean();

        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                started.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return 1;
            }

            @Override
            protected void onPostExecute(Integer value) {
                posted.set(true);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(started.await(5, TimeUnit.SECONDS));

        assertTrue(task.cancel(false));
        assertTrue(task.isCancelled());
        release.countDown();

        idleMainLooperUntil(posted::get, 500);
        assertFalse(posted.get());
    }

    private static void idleMainLooperUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

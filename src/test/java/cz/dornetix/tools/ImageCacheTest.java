/*
 * Follows one image URL through three loads into new ImageViews: a download over the network, a
 * repeat with no network, and a repeat after Image.initApp runs again. The server's request log is
 * cleared before the offline steps, so the URL not appearing in it proves those loads came from a
 * cache. The steps depend on each other, since both later loads rely on what the first download
 * stored. await drives the main looper until a view shows a bitmap, and bitmapOf reads that bitmap
 * back.
 */
package cz.dornetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

/**
 * Image.set(url).to(view) downloads an image from the stand-in server into the disk cache
 * and memory; without a network it is served again from memory, and after a new start (an empty
 * memory) from disk.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    @Test
    public void keepsADownloadedImageOnDiskAndInMemory() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The image at this URL is 480 pixels wide, which is what the loads are checked against.
        String url = "https://img.news.example/foto/1001.png";
        Image.initApp(context);
        StubServer.clearRequests();
        ImageView downloaded = new ImageView(context);
        Image.set(url).to(downloaded);
        // The load is asynchronous, so the bitmap is only there after await has idled the main
        // looper.
        Bitmap bitmap = await(downloaded);
        assertEquals(480, bitmap.getWidth());
        assertTrue(StubServer.requests().contains(url));
        // getImagePath names the disk cache file for the URL, and that file must exist once the
        // download is done.
        assertTrue(new File(Image.getInstance().getImagePath(url)).isFile());

        // A null active network reports no connection, so any load after this point cannot use the
        // server.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        StubServer.clearRequests();
        ImageView fromMemory = new ImageView(context);
        Image.set(url).to(fromMemory);
        // There is no await here: a memory hit must show on the view at once, and assertSame
        // requires the very Bitmap object, not an equal copy.
        assertSame(bitmap, bitmapOf(fromMemory));

        // The second initApp counts as a new start, yet isDownloaded must still find the file on
        // disk.
        Image.initApp(context);
        assertTrue(Image.isDownloaded(url));
        ImageView fromDisk = new ImageView(context);
        Image.set(url).to(fromDisk);
        assertEquals(480, await(fromDisk).getWidth());
        // Image.load returns the same object the view shows, so the disk load put the bitmap back
        // in memory.
        assertSame(bitmapOf(fromDisk), Image.load(url));
        assertFalse(StubServer.requests().contains(url));
    }

    /** Idles the main looper while the load runs on the cache's executor. */
    private static Bitmap await(ImageView view) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds; if nothing shows by then, assertNotNull fails
        // the test.
        long end = System.currentTimeMillis() + 10000;
        while (bitmapOf(view) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(bitmapOf(view));
        return bitmapOf(view);
    }

    /** The view shows an empty BitmapDrawable while a load is pending. */
    private static Bitmap bitmapOf(ImageView view) {
        // No drawable gives null; otherwise the cast assumes a BitmapDrawable, whose bitmap is
        // null while the load is pending.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}

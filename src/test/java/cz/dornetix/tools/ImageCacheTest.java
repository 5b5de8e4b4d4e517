package cz.dornetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J20: an image in the disk cache is shown through Image.set(url).to(view) and kept in memory,
 * so it is served again after its file is gone; all without a network.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    @Test
    public void servesAnImageFromDiskThenFromMemory() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // placed as a download leaves it: a file in diskcache and its record "<path> <time>" in the index
        String url = "https://img.news.example/photo.png";
        File dir = new File(context.getCacheDir(), "diskcache");
        assertTrue(dir.mkdirs());
        File file = new File(dir, "placed");
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", file);
        context.getSharedPreferences("diskindex", Context.MODE_PRIVATE).edit()
                .putString(url, file.getAbsolutePath() + " " + System.currentTimeMillis()).commit();

        Image.initApp(context);
        assertTrue(Image.isDownloaded(url));
        ImageView fromDisk = new ImageView(context);
        Image.set(url).to(fromDisk);
        long end = System.currentTimeMillis() + 5000;
        while (bitmapOf(fromDisk) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Bitmap bitmap = bitmapOf(fromDisk);
        assertEquals(8, bitmap.getWidth());

        assertTrue(file.delete());
        ImageView fromMemory = new ImageView(context);
        Image.set(url).to(fromMemory);
        assertSame(bitmap, bitmapOf(fromMemory));
        assertSame(bitmap, Image.load(url));
        // an image it has nowhere would need the network
        assertNull(Image.load("https://img.news.example/other.png"));
    }

    /** The view shows an empty BitmapDrawable while a load is pending. */
    private static Bitmap bitmapOf(ImageView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}

/*
 * Holds one ImageCache and the application context in static fields for the whole process. The
 * static methods pass url and context to that cache, and set creates a small holder of the URL
 * whose to passes it on with the target view.
 */
package cz.dornetix.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Static face of the one ImageCache of the app: Image.set(url).to(imageView). initApp must run
 * first, once, with any context (its application context is kept).
 */
public class Image {
    /**
     * Null until initApp; every call below uses it.
     */
    private static ImageCache imageCache;
    private static Context appContext;

    private final String url;

    private Image(String url) {
        this.url = url;
    }

    public static void initApp(Context context) {
        // The application context lives as long as the process, so keeping it statically holds no
        // activity.
        appContext = context.getApplicationContext();
        imageCache = new ImageCache(appContext);
    }

    public static ImageCache getInstance() {
        return imageCache;
    }

    public static Image set(String url) {
        // A new holder for each call; it keeps only the URL.
        return new Image(url);
    }

    /**
     * From memory at once, else from disk or the network in the background.
     */
    public void to(ImageView imageView) {
        imageCache.setImageToImageView(url, imageView);
    }

    /**
     * Blocks: from memory, from disk or downloaded; null when none of them has it.
     */
    public static Bitmap load(String url) {
        return imageCache.getImage(url, appContext);
    }

    /**
     * Blocks while the image is downloaded into the disk cache (and memory), even if it is there
     * already.
     */
    public static void download(String url) {
        imageCache.downloadImage(url, appContext);
    }

    /**
     * True when the disk cache has the image.
     */
    public static boolean isDownloaded(String url) {
        return imageCache.isImageStored(url);
    }

    /**
     * True when memory or the disk cache has the image.
     */
    public static boolean isCached(String url) {
        return imageCache.isImageCached(url);
    }
}

/*
 * Loads images by URL into ImageViews or for direct callers, trying three tiers in turn: an
 * in-memory LRU of bitmaps, files under a "diskcache" directory, then a download. The disk index
 * is a SharedPreferences file that maps each URL to a "<path> <time>" record, which CachedImage
 * parses and writes back. setImageToImageView tags the view with its URL and hands disk loads and
 * downloads to tasks on a thread pool. Each task checks the tag before and after its work, so a
 * view rebound to another URL never gets the older bitmap. cleanDiskCache expires records by last
 * use and deletes files no record points to; deleteDiskCache removes all records and files.
 */
package cz.dornetix.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.collection.LruCache;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@Deprecated
public class ImageCache {
    /**
     * ANIMATION_DEFAULT fades in like ANIMATION_YES when the bitmap comes from a task, but a
     * memory hit fades only with ANIMATION_YES.
     */
    public final static int ANIMATION_NO = 0;
    public final static int ANIMATION_YES = 1;
    public final static int ANIMATION_DEFAULT = 2;

    /**
     * Values stored in a record's time field instead of a timestamp; cleanDiskCache never expires
     * such records and loadCachedImage never overwrites their time.
     */
    public final static int LIFE_SAVED = -1;
    public final static int LIFE_OFFLINE = 0;

    /**
     * 5 × 24 × 3600 × 1000 = 432,000,000 ms, the default age since last use after which
     * cleanDiskCache drops an image.
     */
    private final static long DISK_CACHE_DURATION_DEFAULT = 5 * 24 * 3600 * 1000L; // pet dni
    private final static String DISK_CACHE_DIR = "diskcache";
    private final static String DISK_CACHE_FILE = "diskindex";

    /**
     * Keyed by image URL; sized in bytes through sizeOf.
     */
    private LruCache<String, Bitmap> memoryCache;
    private ThreadPoolExecutor executor;
    /**
     * URL-to-record index; the only place a URL is linked to its file on disk.
     */
    private SharedPreferences diskCache;

    private long diskCacheDuration = DISK_CACHE_DURATION_DEFAULT;
    private boolean useImageExpiration = true;
    /**
     * Chooses the cache directory (true) or the files directory (false), both internal and
     * external.
     */
    private boolean useCacheDir = true;
    /**
     * Downloads go to external storage when this is set and Tools.isMemoryCard() is true.
     */
    private boolean prefferExternalStorage = true;
    /**
     * Passed to BitmapFactory: 1 decodes at full size, 2 halves each side and so quarters the
     * pixel count.
     */
    private int inSampleSize = 1;

    /**
     * Both callbacks are called from setImageToImageView or from a task's onPostExecute; neither
     * is called when a view was rebound to another URL before its load finished.
     */
    public interface ImageLoadListener {
        void onImageLoaded(Bitmap bitmap, ImageView imageView);
        void onImageLoadFailed(ImageView imageView);
    }

    public ImageCache(Context context) {
        init(true, true, true, DISK_CACHE_DURATION_DEFAULT, context);
    }

    public ImageCache(boolean useCacheDir, boolean prefferExternalStorage, boolean useImageExpiration, long diskCacheDuration, Context context) {
        init(useCacheDir, prefferExternalStorage, useImageExpiration, diskCacheDuration, context);
    }

    private void init(boolean useCacheDir, boolean prefferExternalStorage, boolean useImageExpiration, long diskCacheDuration, Context context) {
        this.useCacheDir = useCacheDir;
        this.prefferExternalStorage = prefferExternalStorage;
        this.useImageExpiration = useImageExpiration;
        this.diskCacheDuration = diskCacheDuration;

        // The memory class is in megabytes, so 128 gives 1024 × 1024 × 128 / 8 = 16,777,216 bytes;
        // sizeOf counts each bitmap's bytes so the limit applies to bytes, not to the number of
        // entries.
        int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        int cacheSize = 1024 * 1024 * memClass / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };

        int processors = Runtime.getRuntime().availableProcessors();
        // Core and maximum sizes are both twice the processor count, and the unbounded queue holds
        // any further tasks until a thread is free.
        executor = new ThreadPoolExecutor(processors * 2, processors * 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        diskCache = context.getSharedPreferences(DISK_CACHE_FILE, Context.MODE_PRIVATE);
    }


    // -------------------- NASE METODY ----------------------

    /*
        vycisteni diskcache
     */
    public void cleanDiskCache(Context context) {
        // Any exception ends the cleanup silently, leaving later passes undone.
        try {

            String fileName;

            // vycistim soubor diskcache a vymazu neexistujici obrazky

            long timeNow = System.currentTimeMillis();

            // First pass over the index: a record whose file is gone is removed. With expiration
            // on, a record unused for longer than diskCacheDuration loses both its file and its
            // entry; under the five-day default, a record last used six days ago goes.
            SharedPreferences.Editor editor = diskCache.edit();
            Map<String, ?> allEntries = diskCache.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                CachedImage image = new CachedImage(entry.getKey(), entry.getValue().toString());
                File cached = new File(image.getFile());
                if (!cached.exists()) {
                    editor.remove(entry.getKey());
                } else if(useImageExpiration){
                    if(image.getLastUsedTime() == ImageCache.LIFE_SAVED || image.getLastUsedTime() == ImageCache.LIFE_OFFLINE){
                        // ponecham
                    } else if((timeNow - image.getLastUsedTime()) > diskCacheDuration){
                        if(cached.exists()){
                            if(!cached.delete()){
                                Log.e("nelze smazat obrazek: " + image.getFile() + " => " + image.getUrl());
                            }
                        }
                        editor.remove(entry.getKey());
                    }
                }
            }
            // apply() updates the in-memory preferences at once, so the getAll() calls in the
            // passes below already see the removals.
            editor.apply();

            // pokud je nastaveno ukladat soubory do externi pametove karty, tak vycistim i tam

            if(prefferExternalStorage && Tools.isMemoryCard()) {
                File internalCardDir;
                if (useCacheDir) {
                    internalCardDir = context.getExternalCacheDir();
                } else {
                    internalCardDir = context.getExternalFilesDir(null);
                }
                if(internalCardDir != null){
                    File internalCardDiskCacheDir = new File(internalCardDir.getAbsolutePath() + File.separator + DISK_CACHE_DIR);
                    if (!internalCardDiskCacheDir.exists()) {
                        internalCardDiskCacheDir.mkdir();
                    }
                    String[] children = internalCardDiskCacheDir.list();
                    if (children != null) {
                        for (String filename : children) {
                            fileName = internalCardDiskCacheDir.getAbsolutePath() + File.separator + filename;
                            File toDelete = new File(fileName);
                            boolean needKeep = false;
                            // overim, zda soubor je v ulozenych obrazcich
                            for (Map.Entry<String, ?> entry : diskCache.getAll().entrySet()) {
                                CachedImage image = new CachedImage(entry.getKey(), entry.getValue().toString());
                                if (fileName.equals(image.getFile())) {
                                    needKeep = true;
                                    break;
                                }
                            }
                            if(!needKeep){
                                toDelete.delete();
                            }
                        }
                    }
                }
            }

            // vycistim diskcache v interni pameti

            File diskCacheDir = null;
            if (useCacheDir) {
                diskCacheDir = context.getCacheDir();
            } else {
                diskCacheDir = context.getFilesDir();
            }
            File cacheDir = new File(diskCacheDir.getAbsolutePath() + File.separator + DISK_CACHE_DIR);
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
            String[] children = cacheDir.list();
            if (children != null) {
                for (String filename : children) {
                    fileName = cacheDir.getAbsolutePath() + File.separator + filename;
                    File toDelete = new File(fileName);
                    boolean needKeep = false;
                    // overim, zda soubor je v ulozenych obrazcich
                    for (Map.Entry<String, ?> entry : diskCache.getAll().entrySet()) {
                        CachedImage image = new CachedImage(entry.getKey(), entry.getValue().toString());
                        if (fileName.equals(image.getFile())) {
                            needKeep = true;
                            break;
                        }
                    }
                    if(!needKeep){
                        toDelete.delete();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /*
        smazani diskcache
     */
    public void deleteDiskCache(Context context) {
        // Any exception is swallowed. Bitmaps already in memoryCache stay there, so isImageCached
        // can still be true after this.
        try {
            // vymazu vsechny zaznamy v diskcache a slozky s obrazky

            SharedPreferences.Editor editor = diskCache.edit();
            Map<String, ?> allEntries = diskCache.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                editor.remove(entry.getKey());
            }
            editor.apply();

            File internalCardDir;
            if(useCacheDir){
                internalCardDir = context.getCacheDir();
            } else {
                internalCardDir = context.getFilesDir();
            }
            File internalCardDiskCacheDir = new File(internalCardDir + File.separator + DISK_CACHE_DIR);
            Tools.deleteRecursive(internalCardDiskCacheDir);

            // Unlike cleanDiskCache, the external directory is wiped whenever Tools.isMemoryCard()
            // is true, whatever prefferExternalStorage says.
            if(Tools.isMemoryCard()){
                if(useCacheDir){
                    internalCardDir = context.getExternalCacheDir();
                } else {
                    internalCardDir = context.getExternalFilesDir(null);
                }
                internalCardDiskCacheDir = new File(internalCardDir + File.separator + DISK_CACHE_DIR);
                Tools.deleteRecursive(internalCardDiskCacheDir);
            }

        } catch (Exception e) {
        }
    }

    /*
        uvolneni cache v pameti
     */
    @SuppressWarnings("unused")
    public void releaseMemoryCache() {
        if (memoryCache != null) memoryCache.evictAll();
    }

    /*
        nastavi obrazek do imageView
        - pokud je uložen v pameti, tak ihned
        - pokud je uložen na disku, tak bude načten ze SD karty
        - pokud není nikde uložen, tak se stáhne

        (jednoducha verze, kde se nepracuje s animaci ani listenerem)
     */
    public void setImageToImageView(String imageUrl, ImageView imageView) {
        setImageToImageView(imageUrl, imageView, ANIMATION_DEFAULT, null);
    }

    public void setImageToImageView(String imageUrl, ImageView imageView, ImageLoadListener listener) {
        setImageToImageView(imageUrl, imageView, ANIMATION_DEFAULT, listener);
    }

    public void setImageToImageView(String imageUrl, ImageView imageView, int animationMode, ImageLoadListener listener) {

        // An empty or null URL clears the view and reports failure straight away.
        if (imageUrl == null || imageUrl.length() == 0) {
            imageView.setImageBitmap(null);
            onImageLoadFailed(imageView, listener);
            return;
        }

        // The tag is set when a load starts and cleared when it succeeds or fails, so a matching
        // tag means this URL is still loading and a second request is dropped.
        Object tag = imageView.getTag();
        if (tag != null && tag.toString().equals(imageUrl)) {
            return; // nejspise volana 2x metoda
        }

        // The tag records the URL the view currently wants; both tasks compare against it.
        imageView.setTag(imageUrl);

        // A memory hit is set on the calling thread without starting a task.
        Bitmap bitmap = getBitmapFromMemoryCache(imageUrl);
        if (bitmap != null) {
            setBitmap(imageView, bitmap, animationMode == ANIMATION_YES, listener);
            return;
        }

        // A disk record leads to ImageLoadTask; otherwise the download gets a new file name, a
        // random UUID with its dashes removed.
        CachedImage cachedImage = getCachedImage(imageUrl);
        try {
            if (cachedImage != null) {
                ImageLoadTask task = new ImageLoadTask(imageView, cachedImage, animationMode, listener);
                task.executeOnExecutor(executor);
            } else {
                String cacheIndex = UUID.randomUUID().toString().replace("-", "");
                ImageDownloadTask task = new ImageDownloadTask(imageView, imageUrl, cacheIndex, animationMode, listener);
                task.executeOnExecutor(executor);
            }
        } catch (RejectedExecutionException e) {
        }
    }

    /*
        smazani obrazku z diskcache
     */
    public void deleteImage(String url) {
        // Removes the file, the index record and the memory bitmap, but only when a disk record
        // exists; a bitmap held only in memory stays.
        CachedImage cachedImage = getCachedImage(url);
        if (cachedImage != null) {
            File cacheFile = new File(cachedImage.getFile());
            if (cacheFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                cacheFile.delete();
            }
            SharedPreferences.Editor editor = diskCache.edit();
            editor.remove(url);
            editor.apply();

            memoryCache.remove(url);
        }
    }

    public boolean isImageStored(String url) {
        // Checks the index only, not whether the recorded file still exists.
        return !TextUtils.isEmpty(url) && getCachedImage(url) != null;
    }

    public boolean isImageCached(String url) {
        return !TextUtils.isEmpty(url) && (getBitmapFromMemoryCache(url) != null || getCachedImage(url) != null);
    }

    /*
        nastavi obrazek do imageView
        - pokud je uložen v pameti, tak ihned
        - pokud je uložen na disku, tak bude načten ze SD karty
        - pokud není nikde uložen, tak se stáhne

        (jednoducha verze, kde se nepracuje s animaci ani listenerem)
     */
    @Deprecated
    public void setImageToImageView(String imageUrl, ImageView imageView, Context context) {
        // The Context argument is ignored; the overload without it does the work.
        setImageToImageView(imageUrl, imageView, ANIMATION_DEFAULT, null);
    }

    @Deprecated
    public void setImageToImageView(String imageUrl, ImageView imageView, ImageLoadListener listener, Context context) {
        setImageToImageView(imageUrl, imageView, ANIMATION_DEFAULT, listener);
    }

    @Deprecated
    public void setImageToImageView(String imageUrl, ImageView imageView, int animationMode, ImageLoadListener listener, Context context) {
        setImageToImageView(imageUrl, imageView, animationMode, listener);
    }

    /*
        vrati obrazek primo (z pameti, z disku nebo stazeny)
     */
    public Bitmap getImage(String imageUrl, Context context) {
        // Decoding and any download run on the calling thread. If a record exists but its file no
        // longer decodes, the image is downloaded again under a new name and the new record
        // replaces the old; the old file becomes unreferenced and cleanDiskCache deletes it.
        if (!TextUtils.isEmpty(imageUrl)) {

            Bitmap bitmap = getBitmapFromMemoryCache(imageUrl);
            if (bitmap == null) {

                CachedImage cachedImage = getCachedImage(imageUrl);
                if (cachedImage != null) {
                    bitmap = loadCachedImage(cachedImage);
                }

                // obrazek jeste nemame nacteny
                if (bitmap == null) {
                    String cacheIndex = UUID.randomUUID().toString().replace("-", "");
                    bitmap = downloadImage(imageUrl, cacheIndex, context);
                }

            }

            return bitmap;
        }
        return null;
    }

    public Bitmap getBitmapFromMemoryCache(String key) {
        if(memoryCache != null){
            return memoryCache.get(key);
        } else {
            return null;
        }
    }


    // -------------------- POMOCNE SOUKROMNE METODY ----------------------


    private void setBitmap(ImageView imageView, Bitmap bmp, boolean animation, ImageLoadListener listener){
        // Clearing the tag lets a later request for the same URL run instead of being taken for a
        // duplicate.
        imageView.setImageBitmap(bmp);
        imageView.setTag(null);

        if (animation) {
            // Fades from fully transparent to opaque over 500 ms.
            AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
            fadeInAnimation.setInterpolator(new DecelerateInterpolator());
            fadeInAnimation.setDuration(500);
            imageView.startAnimation(fadeInAnimation);
        }

        if (listener != null) {
            listener.onImageLoaded(bmp, imageView);
        }
    }

    /**
     * Decodes in RGB_565 at 2 bytes per pixel, so a 4000×3000 file at inSampleSize 2 becomes
     * 2000×1500 and uses 6,000,000 bytes of memoryCache. Only the 90, 180 and 270 degree EXIF
     * orientations are applied; mirrored orientations are decoded unrotated.
     */
    private Bitmap decodeBitmap(String file) throws IOException {
        ExifInterface exif = new ExifInterface(file);
        int rotate = 0;
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = inSampleSize;
        options.inScaled = false;
        Bitmap bmp = BitmapFactory.decodeFile(file, options);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: {
                rotate = 90;
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                rotate = 180;
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                rotate = 270;
                break;
            }
        }
        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);

            return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }
        return bmp;
    }

    private void onImageLoadFailed(ImageView imageView, ImageLoadListener listener){
        // Clears the tag so the same URL can be tried again.
        imageView.setTag(null);
        if (listener != null) {
            listener.onImageLoadFailed(imageView);
        }
    }

    private CachedImage getCachedImage(String url){
        // The URL itself is the preferences key.
        String record = diskCache.getString(url, null);
        if (record != null) {
            return new CachedImage(url, record);
        }
        return null;
    }

    /**
     * Returns null on any exception or OutOfMemoryError, and the caller then falls back to
     * downloading.
     */
    private Bitmap loadCachedImage(CachedImage cachedImage){
        try {
            Bitmap bitmap = decodeBitmap(cachedImage.getFile());
            if (bitmap != null) {
                // The stored record gets the new time too, so cleanDiskCache expires an image by its
                // last use. Records with LIFE_SAVED or LIFE_OFFLINE keep their time.
                if (cachedImage.getLastUsedTime() != LIFE_SAVED && cachedImage.getLastUsedTime() != LIFE_OFFLINE) {
                    cachedImage.setLastUsedTime(System.currentTimeMillis());
                    SharedPreferences.Editor editor = diskCache.edit();
                    editor.putString(cachedImage.getUrl(), cachedImage.toString());
                    editor.apply();
                }
                addBitmapToMemoryCache(cachedImage.getUrl(), bitmap);
            }
            return bitmap;
        } catch (Exception | OutOfMemoryError e) {
        }

        return null;
    }

    /**
     * Each call downloads to a new file, even when the URL already has a record.
     */
    public Bitmap downloadImage(String url, Context context){
        String cacheIndex = UUID.randomUUID().toString().replace("-", "");
        return downloadImage(url, cacheIndex, context);
    }


    /**
     * Writes to internal storage unless external storage is preferred, present and returns a
     * directory. An index record is written only after the file decodes; a failed download deletes
     * its file. A file that downloads but doesn't decode stays without a record until
     * cleanDiskCache removes it.
     */
    private Bitmap downloadImage(String imageUrl, String cacheIndex, Context context) {
        try {

            File diskCacheDir;
            if(useCacheDir){
                diskCacheDir = context.getCacheDir();
            } else {
                diskCacheDir = context.getFilesDir();
            }

            if(prefferExternalStorage && Tools.isMemoryCard()){
                File internalCardDir;
                if(useCacheDir){
                    internalCardDir = context.getExternalCacheDir();
                } else {
                    internalCardDir = context.getExternalFilesDir(null);
                }
                if(internalCardDir != null){
                    diskCacheDir = internalCardDir;
                }
            }

            File cacheDir = new File(diskCacheDir + File.separator + DISK_CACHE_DIR);
            if (cacheDir.exists() || cacheDir.mkdirs()) {
                File cacheFile = new File(cacheDir, cacheIndex);
                int ret = DataManager.downloadUrlToFile(imageUrl, cacheFile, context);
                // Only DataResponse.RESULT_OK counts as success; any other code deletes the
                // partial file.
                if (ret == DataResponse.RESULT_OK) {

                    Bitmap bmp = decodeBitmap(cacheFile.getAbsolutePath());

                    if (bmp != null) {
                        addBitmapToMemoryCache(imageUrl, bmp);
                        CachedImage cachedImage = new CachedImage(imageUrl, cacheFile.getAbsolutePath(), System.currentTimeMillis());
                        SharedPreferences.Editor editor = diskCache.edit();
                        editor.putString(imageUrl, cachedImage.toString());
                        editor.apply();
                    }

                    return bmp;
                } else {
                    if(cacheFile.exists()){
                        cacheFile.delete();
                    }

                }
            }
        } catch (Exception | OutOfMemoryError e) {
        }

        return null;
    }

    public boolean addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry is never replaced, and false tells the caller it was kept.
        if (memoryCache != null && getBitmapFromMemoryCache(key) == null) {
            memoryCache.put(key, bitmap);
            return true;
        }
        return false;
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    public String getImagePath(String url) {
        // Returns the recorded path without checking that the file exists.
        CachedImage cachedImage = getCachedImage(url);
        if(cachedImage != null){
            return cachedImage.getFile();
        }
        return null;
    }

    public void setInSampleSize(int inSampleSize) {
        // Affects later decodes only; bitmaps already in memory keep their size.
        this.inSampleSize = inSampleSize;
    }

    // -------------------- POMOCNE SOUKROMNE TRIDY ----------------------

    private static class CachedImage {
        private String file;
        private final String url;
        private long time;

        // zaznam ve formatu "<soubor> <cas>"
        public CachedImage(String url, String record) {
            int i;

            this.url = url;

            // Splits at the first space: "/x/diskcache/ab 5000" gives path "/x/diskcache/ab" and
            // time 5000. With no space, or one at index 0, the path stays null and the time 0; a
            // time that doesn't parse becomes the current time.
            i = record.indexOf(" ");
            if (i > 0) {
                file = record.substring(0, i);
                String t = record.substring(i + 1);
                try {
                    time = Long.parseLong(t);
                } catch (Exception e) {
                    time = System.currentTimeMillis();
                }
            }

        }

        public CachedImage(String url, String file, long time) {
            this.url = url;
            this.file = file;
            this.time = time;
        }

        public String getFile() {
            return file;
        }

        public long getLastUsedTime() {
            return time;
        }

        public String getUrl() {
            return url;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public void setLastUsedTime(long time) {
            this.time = time;
        }

        @Override
        public String toString() {
            // Gives the same "<path> <time>" form the parsing constructor reads.
            return file + " " + time;
        }
    }


    // -------------------- ASYNCHRONNI TRIDA ----------------------

    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * A weak reference, so a queued task doesn't keep a discarded view in memory.
         */
        private final WeakReference<ImageView> imageViewReference;
        private final String cacheIndex, url;
        private final boolean animated;
        private final ImageLoadListener listener;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the view so the previous image isn't shown while the download runs.
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(null);
            }
        }

        private ImageDownloadTask(ImageView imageView, String url, String cacheIndex, int animation, ImageLoadListener listener) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.url = url;
            this.cacheIndex = cacheIndex;
            // ANIMATION_DEFAULT fades in here, as ANIMATION_YES does.
            animated = animation == ANIMATION_YES || animation == ANIMATION_DEFAULT;
            this.listener = listener;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Downloads only if the view still exists and still carries this URL; otherwise the
            // task cancels itself and returns null.
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                Object tag = imageView.getTag();
                if (tag != null && url.equals(tag.toString())) {
                    return downloadImage(url, cacheIndex, imageView.getContext());
                }
            }

            cancel(true);
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // A cancelled task's result counts as a failure.
            if (isCancelled()) {
                bitmap = null;
            }

            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                Object tag = imageView.getTag();
                // The view may have been rebound during the download; a result for another URL
                // leaves the view and listener untouched, though the bitmap is already in both
                // caches.
                if (tag != null && url.equals(tag.toString())) {

                    if (bitmap == null) {
                        onImageLoadFailed(imageView, listener);
                    } else {
                        setBitmap(imageView, bitmap, animated, listener);
                    }

                }
            }

        }
    }


    /**
     * Reads an image from its disk record; if the file won't decode, it downloads the image again
     * under a new file name.
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewReference;
        private final CachedImage cachedImage;
        private final boolean animated;
        private final ImageLoadListener listener;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(null);
            }
        }

        public ImageLoadTask(ImageView imageView, CachedImage cachedImage, int animation, ImageLoadListener listener) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.cachedImage = cachedImage;
            animated = animation == ANIMATION_YES || animation == ANIMATION_DEFAULT;
            this.listener = listener;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            // Cancels itself when the view is gone or now wants another URL, so no disk read or
            // download happens for a stale request.
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                Object tag = imageView.getTag();
                String url = cachedImage.getUrl();
                if (tag != null && tag.toString().equals(url)) {
                    bitmap = loadCachedImage(cachedImage);
                    if(bitmap == null){
                        bitmap = downloadImage(url,imageView.getContext());
                    }
                } else {
                    cancel(true);
                }
            } else {
                cancel(true);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                Object tag = imageView.getTag();
                String url = cachedImage.getUrl();
                // As in ImageDownloadTask, a result is shown or reported only when the view still
                // carries this URL.
                if (tag != null && url.equals(tag.toString())) {
                    if (bitmap == null) {
                        onImageLoadFailed(imageView, listener);
                    } else {
                        setBitmap(imageView, bitmap, animated, listener);
                    }
                }
            }
        }
    }
}

/*
 * Holds two config values in static fields that readValues fills from a raw JSON resource. initApp
 * must run first because it stores the application context that readValues needs. A
 * fetchRemoteConfig call made before that skips the read but still calls its listener. The fields
 * are volatile, so values read on one thread are seen by the getters on others.
 */
package app.article2;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cz.dornetix.tools.Log;
import cz.alvozo.computer.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * The values the app reads as remote config. No config service is called: they come from
 * res/raw/remote_config.json, shipped with the app, and a fetch reads that file again. Until
 * initApp has run no value is set, so the purchase screen is empty and galleries get no ad pages.
 */
public class RemoteConfig {

    public interface FetchListener {
        void onFetched();
    }

    private static Context appContext;
    private static volatile String purchaseScreen = "";
    private static volatile int galleryAdPosition = 0;

    public static void initApp(Application application) {
        appContext = application.getApplicationContext();
        readValues();
    }

    /**
     * A file that cannot be read or parsed leaves the values from the last good read.
     */
    private static void readValues() {
        // Try-with-resources closes the resource stream whether or not the read succeeds.
        try (InputStream in = appContext.getResources().openRawResource(R.raw.remote_config)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            // The bytes are collected first and decoded as UTF-8 once, so a multi-byte character
            // split across two buffer reads still decodes correctly.
            JSONObject root = new JSONObject(out.toString("UTF-8"));
            // getJSONObject throws when purchase_screen is missing or is not an object. That skips
            // the next line too, so galleryAdPosition also keeps its last value. The object is
            // stored as its serialized text.
            purchaseScreen = root.getJSONObject("purchase_screen").toString();
            // A missing or non-numeric value gives 0, which means no ad pages.
            galleryAdPosition = root.optInt("gallery_ad_position", 0);
        } catch (Exception e) {
            Log.print("RemoteConfig: ", e);
        }
    }

    /**
     * The listener is called on the main thread after the values are read, as a fetch would call
     * it. A null listener only reads them.
     */
    public static void fetchRemoteConfig(FetchListener listener) {
        if (appContext != null) {
            readValues();
        }

        if (listener != null) {
            // Posted even when the caller is on the main thread, so the listener always runs after
            // the caller returns.
            new Handler(Looper.getMainLooper()).post(listener::onFetched);
        }
    }

    /**
     * The purchase-screen JSON: label, title, promo groups, products, and the texts of the article
     * and gallery lock boxes. Empty until the values are read.
     */
    public static String getPurchaseScreenValue() {
        return purchaseScreen;
    }

    /**
     * The position of the ad page in each run of gallery pages: every n-th page is an ad; 0 shows
     * none.
     */
    public static int getGalleryAdPosition() {
        return galleryAdPosition;
    }
}

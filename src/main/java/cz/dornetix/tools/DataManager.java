/*
 * Gives callers one place to reach the shared HTTP client, DataUtil downloads and DataResponse
 * error texts. Each method is a one-line delegation except downloadUrlToFile, which checks the
 * connection, downloads the body into memory and then writes it to the file.
 */
package cz.dornetix.tools;

import android.content.Context;

import okhttp3.OkHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Base of the app's data managers, with the download helpers they and the other classes share.
 * Result codes are those of DataResponse.
 */
public class DataManager {

    /**
     * Subclasses keep what they need of the context themselves.
     */
    public DataManager(Context context) {
    }

    public static OkHttpClient getHttpClient() {
        return HttpClient.getInstance().getHttpClient();
    }

    /**
     * Writes the body unchanged (not gzipped). Gives 0 on success, -3 without a connection, the
     * HTTP status of a failed response, -4 when the file cannot be written.
     */
    public static int downloadUrlToFile(String url, File file, Context context) {
        // Checked first, so an offline device gets -3 at once rather than after a failed request.
        if (!Tools.isConnected(context)) {
            return DataResponse.ERROR_NO_CONNECTION;
        }

        DataResponse response = DataUtil.download(url).asByteArray();
        if (response.failed()) {
            return response.getResultCode();
        }

        // FileOutputStream replaces any earlier content of the file, and the stream is closed even
        // when the write fails.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(response.getByteArray());
        } catch (IOException e) {
            return DataResponse.ERROR_PROCESSING;
        }
        return DataResponse.RESULT_OK;
    }

    /**
     * Null when the download fails or the body is not a JSON object.
     */
    public static JSONObject parseJSONObject(String url) {
        // Unlike downloadUrlToFile there is no connection check: an offline request fails inside
        // DataUtil and also ends in null.
        return DataUtil.download(url).asJSONObject().getJSONObject();
    }

    public static String getErrorMessage(int result, Context context) {
        return DataResponse.getErrorMessage(result, context);
    }

    /**
     * Reads a file written by DataUtil.toZipFile; null when it cannot be read.
     */
    public static String getStringFromZipFile(File file) {
        return DataUtil.readZipFile(file).asString().getString();
    }
}

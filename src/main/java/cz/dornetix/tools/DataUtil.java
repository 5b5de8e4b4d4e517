/*
 * Loads data once from a URL or from a gzipped file and converts it step by step. asByteArray gets
 * the raw bytes, asString decodes them, asJSONObject parses the text and toZipFile stores the
 * bytes compressed. Each later step calls the earlier one and adds its result to the same
 * DataResponse. Every terminal call starts a fresh load, so calling two of them on one object
 * downloads twice.
 */
package cz.dornetix.tools;

import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One download through the shared HttpClient, or one read of a file written by toZipFile, ended
 * by the form the data is wanted in:
 * DataUtil.download(url).withHeadParams(params).asJSONObject(), .toZipFile(file) to keep the body
 * gzipped on disk, and later DataUtil.readZipFile(file).asJSONObject().
 */
public class DataUtil {
    /**
     * Exactly one of url and zipFile is set, chosen by the factory method.
     */
    private final String url;
    private final File zipFile;
    private Map<String, String> headParams;

    private DataUtil(String url, File zipFile) {
        this.url = url;
        this.zipFile = zipFile;
    }

    public static DataUtil download(String url) {
        return new DataUtil(url, null);
    }

    public static DataUtil readZipFile(File file) {
        return new DataUtil(null, file);
    }

    /**
     * Headers for this request only; they go out beside the HttpClient defaults.
     */
    public DataUtil withHeadParams(Map<String, String> headParams) {
        this.headParams = headParams;
        return this;
    }

    /**
     * The body is kept also when the HTTP status is an error. A request that does not get through
     * gives -3, a zip file that cannot be read -4.
     */
    public DataResponse asByteArray() {
        // A file source wins and the URL is not used then; a readable file always gives result
        // code 0.
        if (zipFile != null) {
            try (InputStream in = new GZIPInputStream(new FileInputStream(zipFile))) {
                DataResponse response = DataResponse.create(DataResponse.RESULT_OK);
                response.setByteArray(readBytes(in));
                return response;
            } catch (IOException e) {
                return DataResponse.create(DataResponse.ERROR_PROCESSING, e.toString(), null);
            }
        }

        HttpClient httpClient = HttpClient.getInstance();
        // try-with-resources closes the response and its body, also when reading the body fails.
        try (Response httpResponse = httpClient.execute(httpClient.createRequest(url, headParams))) {
            // DataResponse.create maps the status: a 2xx becomes 0, and anything else stays as the
            // code.
            DataResponse response = DataResponse.create(httpResponse.code(), httpResponse.message(), null);
            ResponseBody body = httpResponse.body();
            if (body != null) {
                // The whole body is read into memory here; an IOException while it is read also
                // ends as -3.
                response.setByteArray(body.bytes());
            }
            return response;
        } catch (IOException e) {
            return DataResponse.create(DataResponse.ERROR_NO_CONNECTION, e.toString(), null);
        }
    }

    /**
     * The bytes are read as UTF-8.
     */
    public DataResponse asString() {
        DataResponse response = asByteArray();
        byte[] bytes = response.getByteArray();
        if (bytes != null) {
            response.setString(new String(bytes, StandardCharsets.UTF_8));
        }
        return response;
    }

    /**
     * A body that is not a JSON object keeps the result code and gives a null getJSONObject().
     */
    public DataResponse asJSONObject() {
        DataResponse response = asString();
        // An error body is left as text only and is not parsed.
        if (response.isSuccessful() && response.getString() != null) {
            try {
                response.setJSONObject(new JSONObject(response.getString()));
            } catch (JSONException e) {
            }
        }
        return response;
    }

    /**
     * Only a successful body is written, so a failed download leaves an older file in place. A
     * failed write gives -4.
     */
    public DataResponse toZipFile(File file) {
        DataResponse response = asByteArray();
        // A successful response without a body writes nothing and still returns 0.
        if (response.isSuccessful() && response.getByteArray() != null) {
            // FileOutputStream truncates the file first; closing the GZIPOutputStream writes the
            // gzip trailer that readZipFile needs.
            try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
                out.write(response.getByteArray());
            } catch (IOException e) {
                return DataResponse.create(DataResponse.ERROR_PROCESSING, e.toString(), null);
            }
        }
        return response;
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at the end of the stream, so the loop copies everything in chunks
        // of up to 8192 bytes.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}

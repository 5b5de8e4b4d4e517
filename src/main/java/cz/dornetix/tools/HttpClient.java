/*
 * Shares one OkHttp client, built once on first use, for GET and POST requests that go through
 * Firebase Performance monitoring so each call is timed. Every createRequest overload passes to
 * the private three-argument builder, which merges default headers with per-call ones. The
 * doRequest overloads build a request, run it and read the whole body into a DataResponse, while
 * the execute overloads hand back the open Response. One accept-all CookieManager backs the cookie
 * jar, so cookies from any response are sent on later calls.
 */
package cz.dornetix.tools;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.JavaNetCookieJar;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpClient {
    /**
     * Backs the client's cookie jar, so a cookie received in one response is sent on later
     * matching requests; getCookieManager exposes it for reading or clearing.
     */
    private final CookieManager cookieManager;
    /**
     * Default headers copied into every request built here; changed only through setHeadParam.
     */
    private final Map<String, String> headParams = new HashMap<>();

    private final OkHttpClient httpClient;
    private static volatile HttpClient instance;

    private HttpClient() {
        instance = this;
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        // A connection or write gives up after 10 seconds, a read after 30.
        httpClient = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(cookieManager))
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Synchronized, so two threads making the first call together still get one client and one
     * cookie store.
     */
    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }

        return instance;
    }

    public Request createRequest(String url) {
        return createRequest(url, null, null);
    }

    public DataResponse doRequest(String url) throws IOException {
        return doRequest(createRequest(url));
    }

    /**
     * The caller gets an open Response and must close it; doRequest(Request) closes it itself.
     */
    public Response execute(Request request) throws IOException {
        return FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Passing null removes the default header instead of storing a null value.
     */
    public void setHeadParam(String key, String value) {
        if (value == null) {
            headParams.remove(key);
        } else {
            headParams.put(key, value);
        }
    }

    public Request createRequest(String url, Map<String, String> headParams) {
        return createRequest(url, null, headParams);
    }

    public DataResponse doRequest(String url, RequestBody requestParams) throws IOException {
        return doRequest(createRequest(url, requestParams));
    }

    public Response execute(String url) throws IOException {
        return execute(createRequest(url));
    }

    public Request createRequest(String url, RequestBody requestParams) {
        return createRequest(url, requestParams, null);
    }

    public DataResponse doRequest(String url, RequestBody requestParams, Map<String, String> headParams) throws IOException {
        return doRequest(createRequest(url, requestParams, headParams));
    }

    /**
     * The merge starts from a copy of the defaults, so per-call headers never change the shared
     * map. A per-call value replaces a default with the same key: default Accept=a plus per-call
     * Accept=b sends only b. Entries with a null key or value are skipped in both loops.
     */
    private Request createRequest(String url, RequestBody requestParams, Map<String, String> headParams) {
        Request.Builder request = new Request.Builder().url(url);

        Map<String, String> mergedHeadParams = new HashMap<>(this.headParams);
        if (headParams != null) {
            for (Map.Entry<String, String> entry : headParams.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                if (key != null && value != null) {
                    mergedHeadParams.put(key, value);
                }
            }
        }

        for (Map.Entry<String, String> entry :mergedHeadParams.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (key != null && value != null) {
                request.addHeader(key, value);
            }
        }

        // A non-null body makes the request a POST; without one the builder's default method, GET,
        // is used.
        if (requestParams != null) {
            request.post(requestParams);
        }

        return request.build();
    }

    /**
     * The body text is read before close(). A response without a body gives null data.
     */
    public DataResponse doRequest(Request request) throws IOException {
        Response httpResponse = execute(request);
        ResponseBody httpResponseBody = httpResponse.body();
        String data = httpResponseBody != null ? httpResponseBody.string() : null;
        httpResponse.close();
        // The status code is held on the Response object, so it can still be read after close().
        return DataResponse.create(httpResponse.code(),null, data);
    }

    /**
     * POST form of execute; like the other execute overloads, it leaves closing the Response to
     * the caller.
     */
    public Response execute(String url, RequestBody requestParams) throws IOException {
        return execute(createRequest(url, requestParams));
    }
}

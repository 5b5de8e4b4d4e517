package cz.dornetix.tools;

import ce.b0_2;
import ce.d0_2;
import ce.e0_2;
import ce.f0_2;
import ce.g0_2;
import ce.y_2;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holds one shared client and one cookie store, so cookies set by one response go out with later
 * requests from any caller.
 */
public class HttpClient {
    private final CookieManager cookieManager;
    private final Map<String, String> headParams = new HashMap<>();

    private final b0_2 httpClient;
    private static volatile HttpClient instance;

    private HttpClient() {
        instance = this;
        cookieManager = new CookieManager();
        // ACCEPT_ALL keeps cookies from every host, not only from the host that was requested.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        httpClient = new b0_2.a_2()
                .c(new y_2(cookieManager))
                .b(10, TimeUnit.SECONDS)
                .I(10, TimeUnit.SECONDS)
                .H(30, TimeUnit.SECONDS)
                .a();
    }

    /**
     * Synchronized so that concurrent first calls still build only one client.
     */
    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }

        return instance;
    }

    public d0_2 createRequest(String url) {
        return createRequest(url, null, null);
    }

    public DataResponse doRequest(String url) {
        return doRequest(createRequest(url));
    }

    /**
     * Every request goes through FirebasePerfOkHttpClient, so it is also recorded by Firebase
     * Performance Monitoring.
     */
    public f0_2 execute(d0_2 request) {
        return FirebasePerfOkHttpClient.execute(httpClient.z(request));
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }

    public b0_2 getHttpClient() {
        return httpClient;
    }

    /**
     * These defaults go on every request built after this call. A null value removes the key.
     */
    public void setHeadParam(String key, String value) {
        if (value == null) {
            headParams.remove(key);
        } else {
            headParams.put(key, value);
        }
    }

    public d0_2 createRequest(String url, Map<String, String> headParams) {
        return createRequest(url, null, headParams);
    }

    public DataResponse doRequest(String url, e0_2 requestParams) {
        return doRequest(createRequest(url, requestParams));
    }

    public f0_2 execute(String url) {
        return execute(createRequest(url));
    }

    public d0_2 createRequest(String url, e0_2 requestParams) {
        return createRequest(url, requestParams, null);
    }

    public DataResponse doRequest(String url, e0_2 requestParams, Map<String, String> headParams) {
        return doRequest(createRequest(url, requestParams, headParams));
    }

    /**
     * Per-call headers override the defaults for the same key. Null keys or values are skipped, so
     * a per-call null cannot remove a default. The defaults are copied first, so per-call values
     * never stay in this.headParams.
     */
    private d0_2 createRequest(String url, e0_2 requestParams, Map<String, String> headParams) {
        d0_2.a_2 request = new d0_2.a_2().i(url);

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
                request.a(key, value);
            }
        }

        if (requestParams != null) {
            request.f(requestParams);
        }

        return request.b();
    }

    /**
     * The body text is read before close(). A response without a body gives a null message.
     */
    public DataResponse doRequest(d0_2 request) {
        f0_2 httpResponse = execute(request);
        g0_2 httpResponseBody = httpResponse.a();
        String errorMessage = httpResponseBody != null ? httpResponseBody.q() : null;
        httpResponse.close();
        return DataResponse.create(httpResponse.o(),null, errorMessage);
    }

    public f0_2 execute(String url, e0_2 requestParams) {
        return execute(createRequest(url, requestParams));
    }
}

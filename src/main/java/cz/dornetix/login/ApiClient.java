/*
 * Fetches user info over HTTP with a bearer token, through one shared OkHttp client whose cookie
 * jar is backed by one shared CookieManager that accepts every cookie. requestUserInfo picks the
 * endpoint, buildRequest adds the Authorization header, and execute runs the call synchronously
 * and wraps status and body text in a DataResponse. Both shared objects are created lazily on
 * first use under the class lock.
 */
package cz.dornetix.login;

import android.net.Uri;

import cz.dornetix.tools.DataResponse;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

class ApiClient {

    private static OkHttpClient httpClient;
    private static CookieManager cookieManager;

    private static final int[] checkpoints = {0,4,9};

    /**
     * The host of the cnclogin URI is LoginSession.redirectPackage, which init sets and then
     * checks has an activity handling this URI.
     */
    static Uri getRedirectUri() {
        return Uri.parse("cnclogin://" + LoginSession.redirectPackage);
    }

    static synchronized CookieManager getCookieManager() {
        if (cookieManager == null) {
            cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        }
        return cookieManager;
    }

    static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            // The cookie jar reads and writes through getCookieManager, so cookies stored by one
            // call are sent on later calls.
            OkHttpClient.Builder builder = new OkHttpClient.Builder().cookieJar(new JavaNetCookieJar(getCookieManager()));

            httpClient = builder
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    static String requestUserInfo(String token) {
        Uri uri = LoginSession.getInstance().getAuthManager().getUserInfoEndpoint();
        // Uses the discovery document's userinfo endpoint once the service configuration is known,
        // otherwise a fixed URL.
        String endpoint = uri != null ? uri.toString() : "https://login.example/connect/userinfo";
        DataResponse response = execute(buildGetRequest(endpoint, token));
        // Any status code, errors included, yields the body text; null comes only when execute
        // failed.
        if (response != null) {
            return response.getString();
        }
        return null;
    }

    private static Request buildGetRequest(String url, String token) {
        return buildRequest(url, null, token);
    }

    private static Request buildRequest(String url, RequestBody body, String token) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + token);
        // With a body the request becomes a POST, without one it stays a GET.
        if (body != null)
            builder.post(body);
        return builder.build();
    }

    private static DataResponse execute(Request request) {
        Logger.log("Do API Request: "+request.url());

        try {
            // Blocks the calling thread until the response arrives; LoginSession calls this from a
            // worker thread.
            Response response = getHttpClient().newCall(request).execute();
            String data = null;
            ResponseBody body = response.body();
            if (body != null) {
                data = body.string();
            }
            int code = response.code();
            response.close();
            return DataResponse.create(code, null, data);
        } catch (Exception ex) {
             return null;
        }
    }
}

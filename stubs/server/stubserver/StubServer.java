/*
 * Stand-in for the https servers that the app's fixed addresses name (news.portal.example,
 * news.example, www.news.example, img.news.example, video.news.example, api.publisher.example,
 * api.example, www.publisher.example, app-computer.dornetix.cz, login.example, adserver.example).
 * One JDK HttpsServer on 127.0.0.1:443 answers them all from stubs/data; the JVM reaches it through
 * -Djdk.net.hosts.file=stubs/hosts and trusts its certificate through javax.net.ssl.trustStore
 * (surefire's argLine in the pom; the key store is made by build/stub-keystore.xml).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Every request is first appended to a log kept in a system property. It is then routed by its
 * Host header, with the port dropped and the name lower-cased, to a computed answer. When that
 * gives null, a file under files/HOST is tried next, and a JSON 404 comes last; any exception
 * becomes a 500 carrying its text. The running flag and the request log live in system properties,
 * and all changes to them happen while holding the Properties object's lock. This is why start
 * returns at once for every class loader after the first. The server field belongs only to the
 * class loader that started it, so only that copy's stop shuts the server down.
 */
public final class StubServer {

    /**
     * The state lives in system properties, the one place shared by this class as the surefire
     * listener loads it and by the copy that each Robolectric sandbox loads for the tests.
     */
    private static final String KEY_RUNNING = "stubserver.running";
    private static final String KEY_REQUESTS = "stubserver.requests";

    private static HttpsServer server;

    private final File dataDir;
    private final NewsData news;
    private final LoginService login;

    private StubServer(File dataDir) {
        this.dataDir = dataDir;
        news = new NewsData(dataDir);
        login = new LoginService(dataDir);
    }

    /**
     * Starts the server once per JVM; later calls, from any class loader, return at once. Another
     * JVM holding port 443 (a second test run on this machine) is waited for up to five minutes.
     */
    public static void start() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            if (properties.getProperty(KEY_RUNNING) != null)
                return;

            try {
                String keyStore = System.getProperty("javax.net.ssl.trustStore");
                String password = System.getProperty("javax.net.ssl.trustStorePassword");
                if (keyStore == null || password == null)
                    throw new IllegalStateException("javax.net.ssl.trustStore and its password are not set: run through Maven (surefire's argLine)");

                KeyStore store = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(keyStore)) {
                    store.load(in, password.toCharArray());
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
                keyManagers.init(store, password.toCharArray());
                SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
                context.init(keyManagers.getKeyManagers(), null, null);

                StubServer handler = new StubServer(new File(System.getProperty("basedir", "."), "stubs/data"));
                HttpsServer https = bind();
                https.setHttpsConfigurator(new HttpsConfigurator(context));
                https.createContext("/", handler::handle);
                https.setExecutor(Executors.newCachedThreadPool(runnable -> {
                    Thread thread = new Thread(runnable, "stubserver");
                    thread.setDaemon(true);
                    return thread;
                }));
                https.start();
                server = https;
                properties.setProperty(KEY_REQUESTS, "");
                properties.setProperty(KEY_RUNNING, https.getAddress().toString());
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
    }

    private static HttpsServer bind() throws IOException, InterruptedException {
        // the address stubs/hosts gives (127.0.0.1; another loopback address lets two runs work side by side)
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("localhost"), 443);
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpsServer.create(address, 0);
            } catch (BindException e) {
                if (attempt == 300)
                    throw new BindException(address + " stayed busy for five minutes (another test run's stand-in server?)");
                if (attempt == 0)
                    System.err.println("stand-in server: " + address + " is busy (another test run?), waiting for it");
                Thread.sleep(1000);
            }
        }
    }

    /** Stops the server that this class loader started (the surefire listener's, at the end). */
    public static void stop() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            if (server != null) {
                server.stop(0);
                server = null;
                properties.remove(KEY_RUNNING);
            }
        }
    }

    /**
     * Every request served since the start or the last clearRequests, in order, as its https
     * address ("https://adserver.example/track/start?ad=preroll-1").
     */
    public static List<String> requests() {
        String log = System.getProperty(KEY_REQUESTS, "");
        if (log.isEmpty())
            return Collections.emptyList();
        return new ArrayList<>(Arrays.asList(log.substring(1).split("\n")));
    }

    public static void clearRequests() {
        System.setProperty(KEY_REQUESTS, "");
    }

    private static void record(String url) {
        Properties properties = System.getProperties();
        synchronized (properties) {
            properties.setProperty(KEY_REQUESTS, properties.getProperty(KEY_REQUESTS, "") + "\n" + url);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        String path = exchange.getRequestURI().getPath();
        record("https://" + host + exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : ""));

        try {
            Answer answer = answer(host, path, query(exchange.getRequestURI().getRawQuery()), exchange);
            if (answer == null)
                answer = file(host, path);
            if (answer == null)
                answer = Answer.json(404, new JSONObject().put("error", "not found"));
            answer.send(exchange);
        } catch (Exception e) {
            Answer.text(500, "text/plain; charset=utf-8", e.toString()).send(exchange);
        } finally {
            exchange.close();
        }
    }

    /** The computed answers; null sends the request on to the data's files. */
    private Answer answer(String host, String path, Map<String, String> query, HttpExchange exchange) throws Exception {
        switch (host) {
            case "news.portal.example":
            case "news.example":
                if (path.equals("/app_export/ArticleList.ashx"))
                    return query.containsKey("cat")
                            ? Answer.json(200, news.categoryPage(Integer.parseInt(query.get("cat")), Integer.parseInt(query.getOrDefault("page", "1"))))
                            : Answer.json(200, news.feed());
                if (path.equals("/app_export/Article.ashx"))
                    return Answer.json(news.article(Integer.parseInt(query.get("article"))));
                if (path.equals("/app_export/ArticleBody.ashx")) {
                    String body = news.body(Integer.parseInt(query.get("article")));
                    return body != null ? Answer.text(200, "text/html; charset=utf-8", body) : null;
                }
                if (path.startsWith("/app_export/difflayout/mobilapp5/galerie/"))
                    return Answer.json(news.gallery(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1))));
                return null;
            case "api.publisher.example":
            case "api.example":
                if (path.equals("/embed/0/getVideoUrl"))
                    return Answer.json(200, news.videoUrls(query.getOrDefault("ids", "")));
                if (host.equals("api.publisher.example") && path.equals("/kategorie/4915/") && "list".equals(query.get("mode")))
                    return Answer.json(200, news.issueList(query.getOrDefault("idtitul", ""),
                            Integer.parseInt(query.getOrDefault("offset", "0")), Integer.parseInt(query.getOrDefault("limit", "8"))));
                return null;
            case "app-computer.dornetix.cz":
                if (query.containsKey("content") && query.containsKey("json"))
                    return Answer.json(news.issueManifest(path));
                return null;
            case "login.example":
                return login.answer(path, query, exchange);
            case "www.publisher.example":
                // The push and user addresses take the device's push token: refused without one.
                if (path.matches("/app_export/mobile_app_(push/(un)?register|user/log(in|out))"))
                    return query.getOrDefault("token", "").isEmpty()
                            ? Answer.json(400, new JSONObject().put("status", "error").put("message", "no token"))
                            : Answer.json(200, new JSONObject().put("status", "ok"));
                // Stand-ins of licence servers: no device or user has a subscription, and every
                // receipt and every promo code is refused.
                if (path.equals("/app_export/mobile_app_subscription/"))
                    return Answer.json(200, new JSONObject().put("premium", false).put("status", 0).put("type", JSONObject.NULL));
                if (path.startsWith("/app_export/mobile_app_purchased/"))
                    return Answer.json(403, new JSONObject().put("result", -1).put("status", "refused"));
                if (path.startsWith("/app_export/mobile_app_code/"))
                    return Answer.json(200, new JSONObject().put("result", -1).put("status", "invalid"));
                return null;
            case "www.news.example":
                if (path.equals("/userdelete/")) {
                    JSONObject claims = jwtClaims(exchange.getRequestHeaders().getFirst("CNC-Auth-Token"));
                    if (claims == null || claims.optString("sid").isEmpty())
                        return Answer.json(401, new JSONObject().put("status", "error").put("message", "not logged in"));
                    return Answer.json(200, new JSONObject().put("status", "ok").put("sid", claims.optString("sid")));
                }
                // Test address of HttpClient: echoes the request's headers, sets the cookie that ?cookie= gives.
                if (path.equals("/echo")) {
                    JSONObject headers = new JSONObject();
                    for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
                        headers.put(header.getKey().toLowerCase(), String.join(", ", header.getValue()));
                    Answer echo = Answer.json(200, headers);
                    return query.containsKey("cookie") ? echo.header("Set-Cookie", query.get("cookie")) : echo;
                }
                return null;
            case "adserver.example":
                // Tracking addresses of the VAST ad: the hit is in requests().
                if (path.startsWith("/track/"))
                    return Answer.text(204, "text/plain", "");
                return null;
            default:
                return null;
        }
    }

    /** A file of stubs/data/files/HOST/PATH, any query ignored. */
    private Answer file(String host, String path) throws IOException {
        File root = new File(dataDir, "files/" + host).getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator))
            return null;
        String name = file.getName();
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".xml") ? "text/xml; charset=utf-8"
                : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".ts") ? "video/mp2t"
                : "application/octet-stream";
        return new Answer(200, type, Files.readAllBytes(file.toPath()));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                if (part.isEmpty())
                    continue;
                int equals = part.indexOf('=');
                String key = equals < 0 ? part : part.substring(0, equals);
                String value = equals < 0 ? "" : part.substring(equals + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** The claims of a JWT, its signature unchecked; null when it is missing or unreadable. */
    static JSONObject jwtClaims(String token) {
        try {
            String[] parts = token.split("\\.");
            return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    static final class Answer {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Answer(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Answer text(int code, String type, String text) {
            return new Answer(code, type, text.getBytes(StandardCharsets.UTF_8));
        }

        static Answer json(int code, JSONObject json) {
            return text(code, "application/json; charset=utf-8", json.toString());
        }

        /** 200 with the object, or null (not found) for a missing one. */
        static Answer json(JSONObject json) {
            return json != null ? json(200, json) : null;
        }

        Answer header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        void send(HttpExchange exchange) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            for (Map.Entry<String, String> header : headers.entrySet())
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            boolean empty = body.length == 0 || code == 204 || exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(code, empty ? -1 : body.length);
            if (!empty) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }
}

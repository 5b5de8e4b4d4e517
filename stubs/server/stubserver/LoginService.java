/*
 * Stand-in for the OpenID sign-in service at https://login.example that cz.dornetix.login's
 * LoginManager and ApiClient use through AppAuth: the discovery document, an authorization step
 * that approves the one test user of stubs/data/login/user.json and redirects to the redirect_uri
 * given, the token endpoint (authorization code with PKCE, refresh token), userinfo and
 * end-session. The browser's part is played by the caller.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LoginService {

    private static final String ISSUER = "https://login.example";
    private static final int TOKEN_LIFETIME = 3600;

    /** What an authorization code was issued for. */
    private static final class Grant {
        String clientId;
        String redirectUri;
        String challenge;
        String challengeMethod;
        String nonce;
        String scope;
    }

    private final File dir;
    private final SecureRandom random = new SecureRandom();
    /**
     * These maps live only in memory, so every code and token is gone when the server restarts.
     */
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    /** Access and refresh tokens, each to the client it was issued to. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();

    LoginService(File dataDir) {
        dir = dataDir;
    }

    StubServer.Answer answer(String path, Map<String, String> query, HttpExchange exchange) throws Exception {
        switch (path) {
            case "/.well-known/openid-configuration":
                return StubServer.Answer.json(200, discovery());
            case "/.well-known/jwks":
                return StubServer.Answer.json(200, new JSONObject().put("keys", new JSONArray()));
            case "/connect/authorize":
                return authorize(query);
            case "/connect/token":
                return token(StubServer.query(readBody(exchange)));
            case "/connect/userinfo":
                return userInfo(exchange.getRequestHeaders().getFirst("Authorization"));
            case "/connect/endsession":
                return endSession(query);
            default:
                return null;
        }
    }

    private JSONObject discovery() throws JSONException {
        return new JSONObject()
                .put("issuer", ISSUER)
                .put("authorization_endpoint", ISSUER + "/connect/authorize")
                .put("token_endpoint", ISSUER + "/connect/token")
                .put("userinfo_endpoint", ISSUER + "/connect/userinfo")
                .put("end_session_endpoint", ISSUER + "/connect/endsession")
                .put("jwks_uri", ISSUER + "/.well-known/jwks")
                .put("response_types_supported", new JSONArray().put("code"))
                .put("subject_types_supported", new JSONArray().put("public"))
                .put("id_token_signing_alg_values_supported", new JSONArray().put("none"))
                .put("scopes_supported", new JSONArray().put("openid").put("profile").put("email").put("cnc.myaccount").put("offline_access"))
                .put("grant_types_supported", new JSONArray().put("authorization_code").put("refresh_token"))
                .put("code_challenge_methods_supported", new JSONArray().put("S256").put("plain"))
                .put("token_endpoint_auth_methods_supported", new JSONArray().put("none"));
    }

    /** Approves the test user at once: 302 to redirect_uri with code and state. */
    private StubServer.Answer authorize(Map<String, String> query) {
        String redirectUri = query.get("redirect_uri");
        if (redirectUri == null || redirectUri.isEmpty() || query.getOrDefault("client_id", "").isEmpty())
            return StubServer.Answer.text(400, "text/plain; charset=utf-8", "client_id and redirect_uri are required");
        if (!"code".equals(query.get("response_type")))
            return redirect(redirectUri, "error", "unsupported_response_type", "state", query.get("state"));

        Grant grant = new Grant();
        grant.clientId = query.get("client_id");
        grant.redirectUri = redirectUri;
        grant.challenge = query.get("code_challenge");
        grant.challengeMethod = query.getOrDefault("code_challenge_method", "plain");
        grant.nonce = query.get("nonce");
        grant.scope = query.getOrDefault("scope", "openid");
        String code = newToken();
        codes.put(code, grant);
        return redirect(redirectUri, "code", code, "state", query.get("state"));
    }

    private StubServer.Answer token(Map<String, String> form) throws Exception {
        String grantType = form.getOrDefault("grant_type", "");
        Grant grant;
        if (grantType.equals("authorization_code")) {
            grant = codes.remove(form.getOrDefault("code", ""));
            if (grant == null)
                return error("invalid_grant", "unknown or used authorization code");
            if (!grant.clientId.equals(form.get("client_id")) || !grant.redirectUri.equals(form.get("redirect_uri")))
                return error("invalid_grant", "client_id or redirect_uri differ from the authorization request");
            if (grant.challenge != null && !grant.challenge.equals(challenge(form.get("code_verifier"), grant.challengeMethod)))
                return error("invalid_grant", "code_verifier does not match the code_challenge");
        } else if (grantType.equals("refresh_token")) {
            grant = refreshTokens.get(form.getOrDefault("refresh_token", ""));
            if (grant == null)
                return error("invalid_grant", "unknown refresh token");
        } else {
            return error("unsupported_grant_type", grantType);
        }

        // Every grant is for the one user read from login/user.json, whatever scope was asked for.
        JSONObject user = user();
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject()
                .put("iss", ISSUER)
                .put("sub", user.getString("sub"))
                .put("aud", grant.clientId)
                .put("iat", now)
                .put("exp", now + TOKEN_LIFETIME)
                .put("email", user.optString("email"))
                .put("name", user.optString("name"));
        if (grantType.equals("authorization_code") && grant.nonce != null)
            claims.put("nonce", grant.nonce);

        String accessToken = newToken();
        accessTokens.put(accessToken, grant.clientId);
        // A refresh answer hands back the refresh token it was given, so one refresh token serves
        // every later refresh.
        String refreshToken = form.get("refresh_token");
        if (refreshToken == null) {
            refreshToken = newToken();
            refreshTokens.put(refreshToken, grant);
        }
        return StubServer.Answer.json(200, new JSONObject()
                .put("access_token", accessToken)
                .put("token_type", "Bearer")
                .put("expires_in", TOKEN_LIFETIME)
                .put("refresh_token", refreshToken)
                .put("id_token", idToken(claims))
                .put("scope", grant.scope))
                .header("Cache-Control", "no-store");
    }

    private StubServer.Answer userInfo(String authorization) throws Exception {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        if (!accessTokens.containsKey(token))
            return StubServer.Answer.json(401, new JSONObject().put("error", "invalid_token"))
                    .header("WWW-Authenticate", "Bearer error=\"invalid_token\"");
        return StubServer.Answer.json(200, user());
    }

    /** Ends the session: the tokens issued to the id_token_hint's client stop working. */
    private StubServer.Answer endSession(Map<String, String> query) {
        JSONObject hint = StubServer.jwtClaims(query.get("id_token_hint"));
        if (hint != null) {
            String clientId = hint.optString("aud");
            // Removes the tokens of every session of that client, not only the one the hint came
            // from. A missing or unreadable hint ends nothing but still redirects.
            accessTokens.values().removeIf(clientId::equals);
            refreshTokens.values().removeIf(grant -> grant.clientId.equals(clientId));
        }
        String redirectUri = query.get("post_logout_redirect_uri");
        if (redirectUri == null || redirectUri.isEmpty())
            return StubServer.Answer.text(200, "text/plain; charset=utf-8", "signed out");
        return redirect(redirectUri, "state", query.get("state"));
    }

    private JSONObject user() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, "login/user.json").toPath()), StandardCharsets.UTF_8));
    }

    private static StubServer.Answer error(String error, String description) throws JSONException {
        return StubServer.Answer.json(400, new JSONObject().put("error", error).put("error_description", description))
                .header("Cache-Control", "no-store");
    }

    /** 302 to uri with the parameters given as name, value pairs; a null value is left out. */
    private static StubServer.Answer redirect(String uri, String... parameters) {
        StringBuilder location = new StringBuilder(uri);
        char separator = uri.contains("?") ? '&' : '?';
        for (int i = 0; i < parameters.length; i += 2) {
            if (parameters[i + 1] == null)
                continue;
            location.append(separator).append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
            separator = '&';
        }
        return StubServer.Answer.text(302, "text/plain; charset=utf-8", "").header("Location", location.toString());
    }

    /** The code_challenge that a code_verifier gives (RFC 7636). */
    private static String challenge(String verifier, String method) throws NoSuchAlgorithmException {
        if (verifier == null)
            return null;
        if (method.equals("plain"))
            return verifier;
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    }

    /** An unsigned ID token ("alg": "none", as the discovery document says). */
    private static String idToken(JSONObject claims) throws JSONException {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String header = new JSONObject().put("alg", "none").put("typ", "JWT").toString();
        return encoder.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

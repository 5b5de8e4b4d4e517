package cz.dornetix.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceDiscovery;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.EndSessionResponse;

/**
 * Drives the AppAuth sign-in, token refresh and end-session flows. The service configuration is
 * cached in the field serviceConfiguration. Every flow needs it and fetches it first when it is
 * missing. Each AuthorizationService is disposed once its request has started; the request runs on
 * without it.
 */
class LoginManager {

    protected interface LoginCallback {
        void onComplete(boolean valid, String data);
    }

    private AuthorizationServiceConfiguration serviceConfiguration;
    private final Context appContext;

    /**
     * Keeps only the application context, so the manager, held by the session singleton, holds on
     * to no Activity. The configuration fetch starts right away, with no callback.
     */
    protected LoginManager(Context context) {
        appContext = context.getApplicationContext();
        fetchConfig(null);
    }

    private void fetchConfig(final ConfigCallback callback) {
        final long start = System.currentTimeMillis();
        AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse("https://login.example"), (config, ex) -> onConfigFetched(start, callback, config, ex));
    }

    /**
     * A request triggers at most two fetches. If this fetch also leaves serviceConfiguration null,
     * authorizeIfConfiguredOnce stops instead of fetching again.
     */
    private void authorizeWhenConfigured(final Activity activity, final int requestCode, final boolean configured) {
        if (serviceConfiguration != null) {
            startAuthorization(activity, requestCode);
        } else {
            fetchConfig(c -> authorizeIfConfiguredOnce(activity, requestCode, c));
        }
    }

    private void authorizeIfConfiguredOnce(final Activity activity, final int requestCode, final boolean configured) {
        if (serviceConfiguration != null) {
            startAuthorization(activity, requestCode);
        }
    }

    private void endSessionIfConfigured(final Activity activity, final int requestCode, final boolean configured) {
        if (serviceConfiguration != null) {
            startEndSession(activity, requestCode);
        }
    }

    private void endSessionWhenConfiguredRetry(final Activity activity, final int requestCode, final boolean configured) {
        if (serviceConfiguration != null) {
            startEndSession(activity, requestCode);
        } else {
            fetchConfig(c -> endSessionIfConfigured(activity, requestCode, c));
        }
    }

    private void onConfigFetched(long startTime, ConfigCallback callback, AuthorizationServiceConfiguration config, AuthorizationException ex) {
        // On failure, falls back to the configuration cached in preferences. A missing or
        // unreadable cache makes fromJson throw, which leaves serviceConfiguration as it was.
        if (config == null || ex != null) {
            try {
                String json = appContext.getSharedPreferences("AuthConfig", Context.MODE_PRIVATE).getString("config", null);
                serviceConfiguration = AuthorizationServiceConfiguration.fromJson(json);
            } catch (Exception e) {  }
        } else {
            // A fresh configuration is cached so a later start without network still has one.
            serviceConfiguration = config;
            appContext.getSharedPreferences("AuthConfig", Context.MODE_PRIVATE)
                    .edit()
                    .putString("config", serviceConfiguration.toJsonString())
                    .apply();
        }

        // The callback learns only whether some configuration is now available.
        if (callback != null) {
            callback.onResult(serviceConfiguration != null);
        }
    }

    protected long getExpiresAt() {
        AuthState state = AuthStateStore.getInstance(appContext).getAuthState();
        Long expiresAt = state.getAccessTokenExpirationTime();
        // Null is mapped to 0 so the primitive return never unboxes null.
        return expiresAt != null ? expiresAt : 0;
    }

    protected void startEndSession(final Activity activity, final int requestCode) {
        if (serviceConfiguration == null) {
            fetchConfig(c -> endSessionWhenConfiguredRetry(activity, requestCode, c));
        } else {
            // The end-session request is built from the stored AuthState and returns to the same
            // redirect URI as sign-in.
            AuthState state = AuthStateStore.getInstance(appContext).getAuthState();
            EndSessionRequest endSessionRequest = new EndSessionRequest.Builder(serviceConfiguration)
                    .setIdTokenHint(state.getIdToken())
                    .setPostLogoutRedirectUri(ApiClient.getRedirectUri())
                    .build();

            AuthorizationService authorizationService = new AuthorizationService(activity.getApplicationContext());
            Intent endSessionIntent = authorizationService.getEndSessionRequestIntent(endSessionRequest);
            authorizationService.dispose();
            activity.startActivityForResult(endSessionIntent, requestCode);
        }
    }

    /**
     * Null when no configuration or discovery document is loaded; requestUserInfo then uses its
     * fixed URL.
     */
    protected Uri getUserInfoEndpoint() {
        AuthorizationServiceDiscovery discoveryDoc = serviceConfiguration != null ? serviceConfiguration.discoveryDoc : null;
        return discoveryDoc != null ? discoveryDoc.getUserinfoEndpoint() : null;
    }

    protected void startAuthorization(final Activity activity, final int requestCode) {
        // Without a configuration, fetches it and continues through authorizeWhenConfigured.
        if (serviceConfiguration == null) {
            fetchConfig(c -> authorizeWhenConfigured(activity, requestCode, c));
        } else {
            AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(serviceConfiguration, LoginSession.serviceId, "code", ApiClient.getRedirectUri());
            if (LoginSession.isLoggedIn())
                builder.setPrompt("login");
            // offline_access is the OpenID Connect scope that asks for a refresh token, so tokens
            // can be renewed later.
            builder.setScope("openid profile email cnc.myaccount offline_access");

            AuthorizationService authorizationService = new AuthorizationService(activity);
            Intent authIntent = authorizationService.getAuthorizationRequestIntent(builder.build());
            authorizationService.dispose();
            activity.startActivityForResult(authIntent, requestCode);
        }
    }

    /**
     * On success the stored AuthState is replaced by a new one that carries over only a non-null
     * registration response. On error the store is left alone. The callback's flag is true only when no
     * exception came back.
     */
    protected void handleLogoutResponse(Intent data, LoginCallback callback) {
        EndSessionResponse.fromIntent(data);
        AuthorizationException ex = AuthorizationException.fromIntent(data);
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        if (ex == null) {
            AuthState state = store.getAuthState();
            AuthState newState = new AuthState();
            if (state.getLastRegistrationResponse() != null)
                newState.update(state.getLastRegistrationResponse());
            store.save(newState);
        }

        if (callback != null)
            callback.onComplete(ex == null, null);
    }

    protected void handleAuthResponse(Intent data, LoginCallback callback) {
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
        AuthorizationException ex = AuthorizationException.fromIntent(data);

        // The store records the authorization result before the code exchange. The exchange runs
        // asynchronously and reports through handleTokenResponse. With no response in the intent,
        // nothing is stored and the callback gets false.
        if (response != null) {
            store.updateAfterAuthorization(response, ex);
            AuthorizationService authService = new AuthorizationService(appContext);
            authService.performTokenRequest(response.createTokenExchangeRequest(), (t, e) -> handleTokenResponse(store, callback, t, e));
            authService.dispose();
        } else {
            if (callback != null)
                callback.onComplete(false, null);
        }
    }

    protected String getAccessToken() {
        AuthState state = AuthStateStore.getInstance(appContext).getAuthState();
        return state.getAccessToken();
    }

    private static void handleTokenResponse(AuthStateStore store, LoginCallback callback, TokenResponse response, AuthorizationException ex) {
        // Merges the token result into the store and passes on the same value getAccessToken
        // reads. The flag is true only when the exchange came back without an exception.
        AuthState state = store.updateAfterTokenResponse(response, ex);
        if (callback != null)
            callback.onComplete(ex == null, state.getAccessToken());
    }

    protected void clearAuthState() {
        AuthStateStore.getInstance(appContext).save(new AuthState());
    }

    protected void refreshToken(LoginCallback callback) {
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        AuthState state = store.getAuthState();
        // Completes asynchronously; onTokenRefreshed receives the same state object that ran the
        // refresh.
        AuthorizationService authService = new AuthorizationService(appContext);
        state.performActionWithFreshTokens(authService, (at, it, ex) -> onTokenRefreshed(store, state, callback, at, it, ex));
        authService.dispose();
    }

    private static void onTokenRefreshed(AuthStateStore store, AuthState state, LoginCallback callback, String accessToken, String idToken, AuthorizationException ex) {
        boolean valid = true;
        // When ex.code equals 3, the result is reported as invalid, the refreshed state is discarded
        // and the token already in the store is passed on. Any other outcome, errors included,
        // saves the state that ran the refresh.
        if (ex != null && ex.code == 3) {
            valid = false;
            accessToken = store.getAuthState().getAccessToken();
        }
        else {
            store.save(state);
        }

        if (callback != null)
            callback.onComplete(valid, accessToken);
    }
}

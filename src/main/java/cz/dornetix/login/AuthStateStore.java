/*
 * Keeps the AppAuth AuthState in one process-wide object and in the private preferences file
 * AuthState, under the key state. The state is read lazily on first use. The two update methods
 * apply an AppAuth response to it and write it back at once. All access is synchronized on the
 * single instance, so an update's read, change and write happen as one step.
 */
package cz.dornetix.login;

import android.content.Context;
import android.content.SharedPreferences;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Holds the one AuthState of the app and writes it to preferences, as AuthState's own JSON, on
 * every change.
 */
class AuthStateStore {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AuthStateStore instance;

    private final SharedPreferences prefs;
    /**
     * Null until the first getAuthState or save; after that, the one object that all callers
     * share.
     */
    private AuthState authState;

    private AuthStateStore(Context context) {
        prefs = context.getSharedPreferences("AuthState", Context.MODE_PRIVATE);
    }

    /**
     * Keeps only the application context.
     */
    static synchronized AuthStateStore getInstance(Context context) {
        if (instance == null)
            instance = new AuthStateStore(context.getApplicationContext());
        return instance;
    }

    /**
     * Read from preferences on the first call. A missing or unreadable value gives an empty
     * AuthState, so the result is never null.
     */
    synchronized AuthState getAuthState() {
        if (authState == null) {
            String json = prefs.getString("state", null);
            try {
                authState = json != null ? AuthState.jsonDeserialize(json) : new AuthState();
            } catch (JSONException e) {
                authState = new AuthState();
            }
        }
        return authState;
    }

    synchronized void save(AuthState state) {
        authState = state;
        // apply writes to disk in the background. The field is already current, so later reads see
        // the new state at once.
        prefs.edit().putString("state", state.jsonSerializeString()).apply();
    }

    synchronized AuthState updateAfterAuthorization(AuthorizationResponse response, AuthorizationException ex) {
        AuthState state = getAuthState();
        state.update(response, ex);
        save(state);
        return state;
    }

    synchronized AuthState updateAfterTokenResponse(TokenResponse response, AuthorizationException ex) {
        AuthState state = getAuthState();
        state.update(response, ex);
        save(state);
        return state;
    }
}

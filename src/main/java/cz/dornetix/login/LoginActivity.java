/*
 * Drives one sign-in from start to answer. It starts the authorization page, hands the result to
 * LoginManager, fetches the user with the access token on a worker thread and reports back. Every
 * path ends in answer, which the answered flag lets through once, so LoginSession gets exactly one
 * broadcast even when finish and onDestroy both follow. The nonce read at creation is sent back
 * unchanged with the answer.
 */
package cz.dornetix.login;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.alvozo.computer.R;

/**
 * Started by LoginSession with the extras cid (the Android ID) and pld (the flow's nonce). Opens
 * the sign-in page through AppAuth, exchanges the returned code for tokens, reads the user from
 * userinfo and answers once, through a local broadcast of broadcast_event_login. Its extra cnd is
 * a Bundle of pld (the nonce, unchanged), rsl (success), cnd (the user's JSON) and msg (an error
 * text).
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Matched in onActivityResult; LogoutActivity uses 9102.
     */
    private static final int REQUEST_AUTHORIZATION = 9101;

    private LoginManager loginManager;
    private String nonce;
    /**
     * Set by the first answer; any later call to answer does nothing.
     */
    private boolean answered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cnclogin_progress);

        // Read from the same intent again after a recreation, so the answer still carries the
        // flow's nonce.
        nonce = getIntent().getStringExtra("pld");
        loginManager = LoginSession.getInstance().getAuthManager();

        // A recreated activity only waits for the result of the flow its first instance started.
        if (savedInstanceState == null) {
            // Without a network, the dialog's button fails the flow with the no-network text as
            // msg.
            if (Utils.isNetworkAvailable(this))
                loginManager.startAuthorization(this, REQUEST_AUTHORIZATION);
            else
                Utils.showSimpleDialog(getString(R.string.cnclogin_login_title), getString(R.string.cnclogin_no_network), v -> onFailed(getString(R.string.cnclogin_no_network)), this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other requests are left to the superclass.
        if (requestCode != REQUEST_AUTHORIZATION)
            return;

        // A cancelled or refused sign-in comes back with an AuthorizationException in data, which
        // handleAuthResponse reports as invalid.
        if (data != null)
            loginManager.handleAuthResponse(data, (valid, token) -> onTokenResult(valid, token));
        else
            onFailed(getString(R.string.cnclogin_login_failed));
    }

    /**
     * userinfo is a blocking call, so it runs on a worker thread and the answer comes back on the
     * main thread.
     */
    private void onTokenResult(boolean valid, String accessToken) {
        if (!valid) {
            onFailed(getString(R.string.cnclogin_login_failed));
            return;
        }

        Thread th = new Thread() {
            @Override
            public void run() {
                // The userinfo text goes straight to CNCUser.fromJson. A null, unreadable or
                // sub-less text gives null there and ends in the failure branch of onUserInfo.
                CNCUser user = CNCUser.fromJson(ApiClient.requestUserInfo(accessToken));
                runOnUiThread(() -> onUserInfo(user));
            }
        };
        th.start();
    }

    /**
     * Without a user the new tokens are dropped, so no later refresh brings back a user that was
     * never logged in.
     */
    private void onUserInfo(CNCUser user) {
        if (user != null) {
            // Success carries the user's JSON as written by toJson.
            answer(true, user.toJson(), null);
            finish();
        } else {
            loginManager.clearAuthState();
            onFailed(getString(R.string.cnclogin_login_failed));
        }
    }

    private void onFailed(String message) {
        answer(false, null, message);
        finish();
    }

    private void answer(boolean success, String userJson, String message) {
        if (answered)
            return;
        answered = true;
        sendAnswer(this, R.string.broadcast_event_login, nonce, success, userJson, message);
    }

    /**
     * The one answer of LoginActivity and LogoutActivity: the cnd Bundle, broadcast locally under
     * the given action, and the activity's result.
     */
    static void sendAnswer(AppCompatActivity activity, int action, String nonce, boolean success, String userJson, String message) {
        Bundle result = new Bundle();
        result.putString("pld", nonce);
        result.putBoolean("rsl", success);
        if (userJson != null)
            result.putString("cnd", userJson);
        // msg is always put, and is null on success; cnd is put only when there is a user.
        result.putString("msg", message);

        Intent intent = new Intent(activity.getString(action));
        intent.putExtra("cnd", result);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

        // The activity's result mirrors rsl, for a caller that started it for a result.
        activity.setResult(success ? RESULT_OK : RESULT_CANCELED);
    }

    @Override
    protected void onDestroy() {
        // Left with the back key before any result: LoginSession still gets its one answer, which
        // also unregisters its receiver.
        if (isFinishing())
            answer(false, null, null);
        // After finish on a result, answered is already set and the answer in onDestroy does
        // nothing. On a configuration change isFinishing is false, so no answer is sent.
        super.onDestroy();
    }
}

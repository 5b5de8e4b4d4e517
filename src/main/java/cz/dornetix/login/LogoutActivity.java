/*
 * Runs one sign-out the same way LoginActivity runs a sign-in. It starts the end-session page,
 * passes the result to LoginManager and answers once through LoginActivity.sendAnswer, with no
 * user JSON. onResult is the exit on every path, and the answered flag keeps onDestroy from
 * sending a second answer.
 */
package cz.dornetix.login;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cz.alvozo.computer.R;

/**
 * Started by LoginSession with the extras cid (the Android ID) and pld (the flow's nonce). Ends the
 * session at the sign-in service through AppAuth, drops the stored tokens and answers once,
 * through a local broadcast of broadcast_event_logout. Its extra cnd is a Bundle of pld (the
 * nonce, unchanged), rsl (success) and msg (an error text).
 */
public class LogoutActivity extends AppCompatActivity {

    /**
     * Differs from LoginActivity's 9101.
     */
    private static final int REQUEST_END_SESSION = 9102;

    private LoginManager loginManager;
    private String nonce;
    private boolean answered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cnclogin_progress);

        nonce = getIntent().getStringExtra("pld");
        loginManager = LoginSession.getInstance().getAuthManager();

        // A recreated activity only waits for the result of the flow its first instance started.
        if (savedInstanceState == null) {
            if (Utils.isNetworkAvailable(this))
                loginManager.startEndSession(this, REQUEST_END_SESSION);
            else
                Utils.showSimpleDialog(getString(R.string.cnclogin_logout_title), getString(R.string.cnclogin_no_network), v -> onResult(false), this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_END_SESSION)
            return;

        // A cancelled end-session page comes back with an AuthorizationException in data, which
        // handleLogoutResponse reports as invalid and which leaves the tokens in place.
        if (data != null)
            loginManager.handleLogoutResponse(data, (valid, d) -> onResult(valid));
        else
            onResult(false);
    }

    private void onResult(boolean success) {
        // Success sends msg as null; failure sends the logout-failed text.
        answer(success, success ? null : getString(R.string.cnclogin_logout_failed));
        finish();
    }

    private void answer(boolean success, String message) {
        if (answered)
            return;
        answered = true;
        LoginActivity.sendAnswer(this, R.string.broadcast_event_logout, nonce, success, null, message);
    }

    @Override
    protected void onDestroy() {
        // Left with the back key before any result: LoginSession still gets its one answer, which
        // also unregisters its receiver.
        if (isFinishing())
            answer(false, null);
        // As in LoginActivity: after onResult the flag is already set, and a recreation sends
        // nothing.
        super.onDestroy();
    }
}

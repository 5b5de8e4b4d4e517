/*
 * Drives the promo-code entry of MainActivity's menu in two login states. Logged out, the prompt's
 * positive button must start LoginActivity. Logged in, the code typed into the input dialog must
 * reach StubServer trimmed, and the dialog shown afterwards must carry the invalid-code message.
 * setUp gives every test the same page index and device id before any activity is built. The
 * logged-in test writes its preference before building MainActivity, because the activity reads
 * the login state when it handles the menu click.
 */
package cz.alvozo.computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.article2.PrefsStore;
import cz.dornetix.login.LoginActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StubServer;

/**
 * The promo code from the home screen's menu asks a logged-out user to log in, and sends a
 * logged-in user's code to the server, which refuses it as invalid.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoCodeTest {

    private Application app;

    @Before
    public void setUp() {
        // Kept in a field because the logged-in test writes its login preference through the same
        // Application that setUp configures.
        app = RuntimeEnvironment.getApplication();
        PrefsStore.setPageIndex(2, app);
        // The device id must exist before MainActivity is built, since screens started from it can
        // read it; Robolectric's default device has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c3a9b2d4e67");
    }

    /**
     * Reads the standard message view of an AlertDialog; it returns null when the dialog has no
     * such view, so the polling loop below keeps waiting instead of throwing.
     */
    private static String messageOf(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null ? message.getText().toString() : null;
    }

    @Test
    public void loggedOutUserIsAskedToLogIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.menu_promo_code);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.promocode_login_text), messageOf(prompt));

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect is posted to the main looper, so it is idled before the
        // started-activity queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedInUsersCodeIsInvalid() throws Exception {
        // the flag LoginSession.setLoggedIn keeps after a sign-in
        app.getSharedPreferences("cncid", Context.MODE_PRIVATE).edit().putBoolean("cnclu", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the requests that MainActivity's startup made, so the later check can only match a
        // request sent by the redeem flow.
        StubServer.clearRequests();

        shadowOf(main).clickMenuItem(R.id.menu_promo_code);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_promocode)).setText(" JARO2025 ");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String invalid = main.getString(R.string.promocode_invalid);
        // This is an inline form of TestSupport.waitFor: it idles the looper every 20 ms for up to
        // 10 s until the server's refusal has produced the invalid-code dialog.
        long deadline = System.currentTimeMillis() + 10000;
        while (!invalid.equals(messageOf(ShadowDialog.getLatestDialog())) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // When the wait ran out, this assertion reports the message that was actually shown
        // instead of a bare timeout.
        assertEquals(invalid, messageOf(ShadowDialog.getLatestDialog()));
        assertTrue(StubServer.requests().contains("https://www.publisher.example/app_export/mobile_app_code/redeem?code=JARO2025"));
    }
}

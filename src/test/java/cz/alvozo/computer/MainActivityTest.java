/*
 * Exercises MainActivity's start-up choices under Robolectric: whether it starts the intro for a
 * result, what it does with each result code, and which version dialog it shows for a given
 * versionCode. Robolectric does not run activities started for a result, so the tests build the
 * intro themselves or hand a result back with receiveResult. The version test changes the shadow
 * package info in place before each launch, and the helpers wait for a new dialog, then read its
 * texts or click its positive button.
 */
package cz.alvozo.computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cz.alvozo.computer.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import app.article2.PrefsStore;
import news.HomeFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StubServer;

/**
 * The launcher opens the intro on the first run and the home feed after it; the start
 * shows the answer of the stand-in's version rules for the app's package and version.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Within one test the intro's completion persists, so the second launch at the end skips the
     * intro.
     */
    @Test
    public void firstRunShowsIntroThenHome() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult intro = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IntroActivity.class.getName(), intro.intent.getComponent().getClassName());

        // The five pages, then finish; the notification permission is there already.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro.intent).setup().get();
        Button next = introActivity.findViewById(R.id.button_next);
        // Exactly five clicks; the assertions after the loop check that the fifth one finishes the
        // intro with RESULT_OK.
        for (int i = 0; i < 5; i++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(introActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(introActivity).getResultCode());

        // A null result intent is enough; main only reacts to the result code here.
        shadowOf(main).receiveResult(intro.intent, Activity.RESULT_OK, null);
        assertFalse(main.isFinishing());
        // The home feed must be both attached to home_container and resumed after an OK result.
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.home_container);
        assertTrue(home instanceof HomeFragment);
        assertTrue(home.isResumed());

        // The next start goes straight to the feed.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // null means the second launch started nothing for a result, i.e. no intro.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void introLeftWithBackClosesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intro = shadowOf(main).getNextStartedActivityForResult().intent;

        // A canceled intro must take main down with it.
        shadowOf(main).receiveResult(intro, Activity.RESULT_CANCELED, null);

        assertTrue(main.isFinishing());
    }

    @Test
    public void startShowsTheVersionRulesAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Page index 2 is what the other tests set to mark the intro as seen, so no intro
        // interferes with the dialogs.
        PrefsStore.setPageIndex(2, app);
        TestSupport.useWifi(app);
        // The mutable package info is changed in place below, and each following launch reads the
        // versionCode set just before it.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        assertEquals("2.1.5 (39)", info.versionName + " (" + info.versionCode + ")");

        // on wifi, _ver2.json for the package: below 5 required, from 5 recommended, from 8 fine, 9 terminated
        info.versionCode = 3;
        // versionCode 3 is below 5: the required-update dialog, whose positive button opens the
        // store page and finishes main.
        MainActivity main = startWithDialog();
        assertEquals(app.getString(R.string.update_required), dialogText(android.R.id.message));
        assertEquals("https://play.google.com/store/apps/details?id=cz.alvozo.computer", clickUpdate(main));
        assertTrue(main.isFinishing());

        // 6 lies between 5 and 8: the recommended-update dialog.
        info.versionCode = 6;
        startWithDialog();
        assertEquals(app.getString(R.string.update_recommended), dialogText(android.R.id.message));

        // 9 is the terminated version: its message and button text come from the rules file, not
        // from string resources.
        info.versionCode = 9;
        main = startWithDialog();
        assertEquals("Tato verze aplikace už není podporována.", dialogText(android.R.id.message));
        assertEquals("Otevřít web", dialogText(android.R.id.button1));
        assertEquals("https://www.news.example/", clickUpdate(main));
        assertTrue(main.isFinishing());

        // 39 is above 8, so no dialog should appear; as there is nothing to wait for, the test
        // waits for the rules file's request, then 500 ms more and an idle, and checks that the
        // dialog count did not grow.
        info.versionCode = 39;
        StubServer.clearRequests();
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> StubServer.requests().contains("https://img.news.example/static/data/sport/app-branding/_ver2.json"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /**
     * The count is taken before the build, so any dialog shown by this launch counts as new.
     */
    private static MainActivity startWithDialog() {
        int shown = ShadowDialog.getShownDialogs().size();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getShownDialogs().size() > shown);
        return main;
    }

    private static String dialogText(int id) {
        // The ids are those of the latest AlertDialog's message view and positive button.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Clicks the positive button and returns the data of the activity it started; it needs that
     * click to have started one.
     */
    private static String clickUpdate(MainActivity main) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity().getDataString();
    }
}

package cz.alvozo.computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import androidx.fragment.app.Fragment;
import news.HomeFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** J1: the launcher opens the intro on the first run and the home feed after it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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
        for (int i = 0; i < 5; i++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(introActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(introActivity).getResultCode());

        shadowOf(main).receiveResult(intro.intent, Activity.RESULT_OK, null);
        assertFalse(main.isFinishing());
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.home_container);
        assertTrue(home instanceof HomeFragment);
        assertTrue(home.isResumed());

        // The next start goes straight to the feed.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void introLeftWithBackClosesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intro = shadowOf(main).getNextStartedActivityForResult().intent;

        shadowOf(main).receiveResult(intro, Activity.RESULT_CANCELED, null);

        assertTrue(main.isFinishing());
    }
}

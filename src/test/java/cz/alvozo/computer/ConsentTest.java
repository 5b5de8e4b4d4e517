/*
 * Walks MainActivity and SettingsActivity through the UMP consent flow under Robolectric and reads
 * the consent status after each step. A start while consent isn't required leaves the status at 1.
 * A start that finishes before the update answers doesn't stop the next start from showing the
 * form. The Settings entry shows the form again, including after a second screen opened and closed
 * over it. Each shown form sets status 3, so required is set again before every click.
 */
package cz.alvozo.computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import androidx.preference.Preference;
import app.article2.PrefsStore;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import news.SettingsFragment;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Once consent is required, the next start shows the consent form (the stand-in's form marks
 * consent obtained, status 3), also after a start whose screen closed before the update answered;
 * Settings offers the form again, also after a second screen over it closed.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    @After
    public void notRequired() {
        // Consent required is a static setting, so it is cleared after the test to keep it from
        // reaching other tests.
        UserMessagingPlatform.setConsentRequired(false);
    }

    @Test
    public void formShowsOnStartAndFromSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // Page index 2 marks the intro as already seen, as FCMTest does.
        PrefsStore.setPageIndex(2, app);
        ConsentInformation consent = UserMessagingPlatform.getConsentInformation(app);

        // A start while no consent is needed: the update finds no form.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The update ran, found no form, and left the status at 1.
        assertEquals(1, consent.getConsentStatus());

        // A start whose screen closes before the update answers: the next start asks again.
        UserMessagingPlatform.setConsentRequired(true);
        // The activity is created but finished before the looper runs, so the update answers after
        // its screen is gone.
        Robolectric.buildActivity(MainActivity.class).create().get().finish();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The second start showed the form, which set the status to 3.
        assertEquals(3, consent.getConsentStatus());

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        SettingsActivity settings = controller.get();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        Preference entry = fragment.findPreference("pref_consent");
        assertTrue(entry.isVisible());

        // Asked again (status back to unknown): the entry shows the form.
        UserMessagingPlatform.setConsentRequired(true);
        // Setting required again returns the status to unknown, so a 3 afterwards can only come
        // from this click.
        entry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, consent.getConsentStatus());

        // After a second screen over Settings closes, the entry still shows the form.
        controller.pause();
        // The calls follow the system's order when a screen opens over Settings and then closes:
        // Settings pauses, the second screen starts, Settings stops, and on close the second
        // screen pauses, Settings restarts and resumes, and the second screen is destroyed.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        controller.stop();
        second.pause();
        controller.restart().resume();
        second.stop().destroy();
        // The form shown earlier already set status 3, so required is reset before this click.
        UserMessagingPlatform.setConsentRequired(true);
        entry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, consent.getConsentStatus());
    }
}

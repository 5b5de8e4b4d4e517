/*
 * Walks through SettingsActivity, opened from MainActivity's menu, over its preferences in order:
 * font, theme, deleting downloaded issues, developer mode, and account deletion. setUp clears
 * AppCompatDelegate's static list of open activities, so that a theme change recreates only this
 * test's screens. It also saves the default night mode, which the After method restores because
 * that setting is static. Because a theme change recreates the screen, the activity and fragment
 * are fetched again from the controller before the later steps. touch() builds multi-pointer
 * events for the held-and-tapped version row.
 */
package cz.alvozo.computer;

import static cz.alvozo.computer.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;
import app.article2.PrefsStore;
import cz.dornetix.tools.Tools;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Collection;
import news.SettingsFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StubServer;

/**
 * Settings opened from the home screen's menu; its entries store the font, switch the theme
 * they name (the screen comes back in it), delete the downloaded issues and show the new size,
 * switch the developer mode from the held version row, and send the account-delete request after
 * the confirm.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    /**
     * The default night mode is process-wide and static, so the test's theme choice would leak
     * into later tests unless this value is restored.
     */
    private int nightMode;

    @Before
    public void setUp() throws Exception {
        // A theme change recreates every AppCompat activity still open; Robolectric closes none
        // at the end of a test, so those that earlier tests left open are forgotten here.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        // sActivityDelegates is private, so it is opened by reflection; clearing it only works
        // while the field keeps that name and stays a Collection.
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        PrefsStore.setPageIndex(2, app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c3a9b2d4e67");
        nightMode = AppCompatDelegate.getDefaultNightMode();
    }

    @After
    public void restoreNightMode() {
        AppCompatDelegate.setDefaultNightMode(nightMode);
    }

    private static SettingsFragment fragmentOf(SettingsActivity activity) {
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /**
     * Pointer i gets id i at (10 + 20·i, 10); with two pointers that is id 0 at (10, 10) and id 1
     * at (30, 10), so the taps land beside the held finger.
     */
    private static MotionEvent touch(int action, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 20 * i;
            coords[i].y = 10;
        }
        // The down time and event time are 0, with no meta state or buttons, a precision of 1, and
        // device, edge flags, source and flags all 0; the view only needs the action and the
        // pointer count.
        return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Picks the list entry shown under this name, as the list dialog does. */
    private static void choose(ListPreference preference, String entry) {
        // An entry missing from the list gives index -1, and the lookup below then throws instead
        // of picking anything.
        int index = java.util.Arrays.asList(preference.getEntries()).indexOf(entry);
        // callChangeListener does not store the value itself, so the fragment's listener must
        // apply it and return true for the assertion to pass.
        assertTrue(preference.callChangeListener(preference.getEntryValues()[index].toString()));
    }

    @Test
    public void entriesChangeWhatTheyName() throws Exception {
        // one downloaded issue of 2 MB
        File issue = new File(app.getFilesDir(), "iss/46-2025-5");
        assertTrue(issue.mkdirs());
        try (RandomAccessFile page = new RandomAccessFile(new File(issue, "1.png"), "rw")) {
            // Only the length matters: 2 × 1024 × 1024 = 2,097,152 bytes, which is the size passed
            // to Tools.formatSize for the expected summary below.
            page.setLength(2 * 1024 * 1024);
        }

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(home.get()).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        // the home screen goes behind Settings
        home.pause().stop();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        SettingsActivity settings = controller.get();
        SettingsFragment fragment = fragmentOf(settings);

        ListPreference font = fragment.findPreference("pref_font");
        choose(font, "Největší");
        // The entry Největší must store font size 4 and become the summary shown.
        assertEquals(4, PrefsStore.getFontSize(settings));
        assertEquals("Největší", font.getSummary().toString());

        ListPreference theme = fragment.findPreference("pref_theme");
        assertArrayEquals(new String[] {"0", "1", "2"}, theme.getEntryValues());
        choose(theme, "Tmavý");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The recreation replaces the controller's activity, so the old settings reference is
        // stale from here on, and both it and the fragment are fetched again.
        assertNotSame(settings, controller.get());
        choose(fragmentOf(controller.get()).findPreference("pref_theme"), "Světlý");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        settings = controller.get();
        fragment = fragmentOf(settings);

        Preference issues = fragment.findPreference("pref_delete_issues");
        // The expected text is built with Tools.formatSize, so the test follows the app's size
        // format instead of fixing one.
        String full = settings.getString(R.string.settings_issues_desc, Tools.formatSize(2 * 1024 * 1024));
        waitFor(() -> full.equals(issues.getSummary().toString()));
        issues.performClick();
        String empty = settings.getString(R.string.settings_issues_desc, "0 MB");
        waitFor(() -> empty.equals(issues.getSummary().toString()));
        // The issue directory is removed, and its parent is left with no entries.
        assertEquals(0, issue.getParentFile().listFiles().length);

        // the version row held with one finger and tapped eight times with another
        RecyclerView list = fragment.getListView();
        // The version row is last; scrolling there binds its view so that findViewById can reach
        // it.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        View version = list.findViewById(R.id.empty_view);
        version.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
        for (int i = 0; i < 8; i++) {
            // Pointer index 1 is shifted into the action bits, so each down and up belongs to the
            // second finger while the first stays held.
            version.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));
            version.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));
        }
        version.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1));
        assertTrue(PrefsStore.isDeveloperMode(settings));
        assertTrue(fragment.findPreference("pref_version").getSummary().toString().endsWith(" DEV"));

        StubServer.clearRequests();
        fragment.findPreference("pref_delete_account").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The account deletion is sent in the background after the confirm, so the request list is
        // polled.
        waitFor(() -> StubServer.requests().contains("https://www.news.example/userdelete/"));
    }
}

/*
 * Drives WidgetProvider under Robolectric and checks what the widget's RemoteViews show as a load
 * moves from the progress bar to either the error view or the content. Each test creates a widget
 * through the shadow AppWidgetManager. It then keeps idling the main looper and sleeping until a
 * chosen view turns visible, because the loads finish on other threads and post their results
 * back. ShadowProviderUpdates is installed for the whole class, so updates the provider sends by
 * ComponentName reach the created widget id. The second test also checks the alarm an update
 * schedules, the activity a headline tap starts and the requests a tap on the refresh label makes.
 */
package cz.alvozo.computer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import cz.alvozo.computer.MainActivity;
import cz.alvozo.computer.R;
import cz.dornetix.tools.HttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import stubserver.StubServer;

/** A widget update shows the stand-in's top news, schedules its alarm, and a headline opens its article. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetProviderTest.ShadowProviderUpdates.class)
public class WidgetProviderTest {

    /**
     * Robolectric's AppWidgetManager drops updates addressed to a provider (updateAppWidget with a
     * ComponentName), which the system hands to each of the provider's widgets.
     */
    @Implements(AppWidgetManager.class)
    public static class ShadowProviderUpdates extends ShadowAppWidgetManager {
        /**
         * Resolves the provider's widget ids and forwards the views to the id-based update, which
         * the shadow records, so getViewFor(id) returns what was sent by ComponentName.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** The widget as shown once the view viewId is visible, ten seconds at most. */
    private static View shownWith(ShadowAppWidgetManager widgets, int id, int viewId) throws InterruptedException {
        // The 10000 ms deadline bounds the poll: if the view is still hidden when it passes, the
        // assertion after the loop fails and the test does not hang.
        long end = System.currentTimeMillis() + 10000;
        // The widget view is fetched again on each pass, because every update gives the widget a
        // new view and an older reference would keep showing the old state.
        while (widgets.getViewFor(id).findViewById(viewId).getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            // Runs the callbacks posted to the main looper, where a finished load is applied; the
            // 20 ms sleep gives the worker threads time to get there.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(viewId).getVisibility());
        return widgets.getViewFor(id);
    }

    @Test
    public void failedLoadShowsErrorWhoseRetryLoadsAgain() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id;
        // no network, nothing cached: the list's request, on no kept connection, finds only a
        // proxy that is not there
        HttpClient.getInstance().getHttpClient().connectionPool().evictAll();
        // Port 1 on the loopback address has no listener, so the connection through the proxy is
        // refused; the finally block clears both properties so the retry below and later tests
        // reach the network again, even if the error view never appears.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
        try {
            // The widget is created inside the try because creating it starts the first load,
            // which has to meet the proxy settings.
            id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout_news);
            shownWith(widgets, id, R.id.widget_error);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }

        // back online, and the home screen rotated (the widget made again from the error's views):
        // a tap on the retry button loads the headlines
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        // The view is read again after the rotation, so the click goes through the handler carried
        // by the rebuilt views and not by the discarded ones.
        widgets.getViewFor(id).findViewById(R.id.widget_retry_button).performClick();
        View widget = shownWith(widgets, id, R.id.widget_content);
        assertEquals("Test: pět tichých skříní do tří tisíc korun", ((TextView) widget.findViewById(R.id.widget_textview1)).getText().toString());
    }

    @Test
    public void updateShowsThreeHeadlinesAndTapOpensArticle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget runs the provider's update, which shows the progress bar before any
        // idling, as the next assertion checks.
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout_news);
        View widget = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_progressbar).getVisibility());

        // The same poll as shownWith, kept inline because widget is reassigned on each pass and
        // the lookups below need the latest view.
        long end = System.currentTimeMillis() + 10000;
        while (widget.findViewById(R.id.widget_content).getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            widget = widgets.getViewFor(id);
        }
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_content).getVisibility());
        // feed.json's topnews: 1001, 1007, 1010
        assertEquals("Test: pět tichých skříní do tří tisíc korun", ((TextView) widget.findViewById(R.id.widget_textview1)).getText().toString());
        assertEquals("Deset tipů pro rychlejší Linux", ((TextView) widget.findViewById(R.id.widget_textview2)).getText().toString());
        assertEquals("Recenze: strategická hra z českého studia", ((TextView) widget.findViewById(R.id.widget_textview3)).getText().toString());
        // A BitmapDrawable shows that an image was decoded and set on the first article's image
        // view.
        assertTrue(((ImageView) widget.findViewById(R.id.widget_imageview1)).getDrawable() instanceof BitmapDrawable);
        assertFalse(((TextView) widget.findViewById(R.id.widget_refresh_label)).getText().toString().isEmpty());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The earliest scheduled alarm must exist and its PendingIntent must target
        // WidgetProvider, so the next refresh goes back through the provider.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(WidgetProvider.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The click fires the second article's PendingIntent, and the shadow application records
        // the activity it starts.
        widget.findViewById(R.id.widget_article2).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // "act" arrives as the string "3" and "aid" as the int 1007, the second id in feed.json's
        // topnews; the 0 is only the default for a missing extra.
        assertEquals("3", opened.getStringExtra("act"));
        assertEquals(1007, opened.getIntExtra("aid", 0));

        // A tap on the label loads the list again.
        StubServer.clearRequests();
        widget.findViewById(R.id.widget_refresh_label).performClick();
        end = System.currentTimeMillis() + 10000;
        // The poll ends once this image address shows up among the recorded requests, and the list
        // address is then asserted separately.
        while (!StubServer.requests().contains("https://img.news.example/foto/1002.png") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(StubServer.requests().contains("https://news.example/app_export/ArticleList.ashx"));
        // and shows them again, its load over
        shownWith(widgets, id, R.id.widget_content);
    }
}

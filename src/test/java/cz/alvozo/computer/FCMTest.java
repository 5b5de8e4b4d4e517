/*
 * Feeds FCM a push message on a worker thread and checks the notification it posts. The test then
 * builds MainActivity from the notification's tap Intent and checks that it opens the message's
 * article in ArticleActivity. A second test waits for the app's start to register the token with
 * StubServer, then checks that an empty token is refused. Both tests rely on PrefsStore state for
 * the intro and for token registration.
 */
package cz.alvozo.computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import com.google.firebase.messaging.RemoteMessage;
import java.util.ArrayList;
import java.util.List;
import app.article.Article;
import app.article2.PrefsStore;
import app.article2.SubscriptionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

/** A push message becomes a notification whose tap opens its article; the token is registered, an empty one is not. */
@RunWith(RobolectricTestRunner.class)
public class FCMTest {

    @Test
    public void pushMessageNotificationTapOpensArticle() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the intro was seen already
        PrefsStore.setPageIndex(2, app);

        Bundle data = new Bundle();
        // The message fields are the string extras FCM reads; aid 1002 is the article the tap
        // should open.
        data.putString("act", "3");
        data.putString("ttl", "Nové procesory");
        data.putString("msg", "Zrychlí notebooky o třetinu");
        data.putString("aid", "1002");
        data.putString("img", "https://img.news.example/foto/1002.png");
        data.putString("ico", "https://img.news.example/foto/1001.png");
        FCM service = Robolectric.buildService(FCM.class).create().get();
        // The system delivers messages on a worker thread.
        Thread worker = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        worker.start();
        // Waits at most 10 seconds; if the worker is still running, the count check below fails
        // instead of hanging.
        worker.join(10000);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        // The notification goes to the default channel and carries the message title, plus a
        // picture built from the image URL.
        assertEquals("default", notification.getChannelId());
        assertEquals("Nové procesory", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));

        // The saved Intent is the one the PendingIntent would send when tapped.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // MainActivity starts ArticleActivity right away on setup from the tap Intent.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), opened.getComponent().getClassName());
        ArrayList<Article> articles = opened.getParcelableArrayListExtra("arts");
        // The opened list starts with article 1002, the aid of the message.
        assertEquals(1002, articles.get(0).getArticleId());
    }

    @Test
    public void startRegistersTheTokenWithTheServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Registration runs in the background after start, so the loop polls for up to 5 seconds,
        // idling the main looper each round.
        long end = System.currentTimeMillis() + 5000;
        while (!PrefsStore.isTokenRegistered(app) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(PrefsStore.isTokenRegistered(app));
        String token = PrefsStore.getUserToken(app);
        // The registration request carries the token stored in PrefsStore.
        assertTrue(StubServer.requests().contains(
                "https://www.publisher.example/app_export/mobile_app_push/register?token=" + token));

        // a registration without a token is refused, and no token is marked registered
        PrefsStore.setTokenRegistered(false, app);
        // An empty token makes registerToken leave the flag false.
        SubscriptionManager.registerToken("", app);
        assertFalse(PrefsStore.isTokenRegistered(app));
    }
}

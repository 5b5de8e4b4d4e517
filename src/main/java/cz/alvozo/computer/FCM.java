/*
 * Keeps the device's push token registered with the subscription service to match the notification
 * settings, and turns incoming data messages into notifications. refreshToken asks Firebase for
 * the current token, and handleTokenResult stores it and unregisters any token it replaced.
 * syncNotificationState then compares the app preference and system setting with the stored
 * registered flag on a background thread. onMessageReceived reads the data payload, accepts only a
 * few action codes, and posts a notification whose tap opens MainActivity with the payload copied
 * into extras.
 */
package cz.alvozo.computer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;

import java.util.Map;
import java.util.Random;

import app.article2.Analytics;
import app.article2.PrefsStore;
import app.article2.SubscriptionManager;

public class FCM extends FirebaseMessagingService {
    public static void refreshToken(final Context context) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> FCM.handleTokenResult(context, task));
    }

    private static void handleTokenResult(Context context, Task task) {
        if (task.isSuccessful()) {
            String token = (String) task.getResult();
            String oldToken = PrefsStore.getUserToken(context);
            if (!TextUtils.isEmpty(token)) {
                // A changed token gets the old one unregistered and the registered flag cleared,
                // so the following sync registers the new token if notifications are on.
                if (!TextUtils.isEmpty(oldToken) && !oldToken.equals(token)) {
                    SubscriptionManager.unregisterToken(oldToken, context);
                    PrefsStore.setTokenRegistered(false, context);
                }
                PrefsStore.setUserToken(token, context);
            }
            // Sync runs after every successful fetch, even when the result was empty, using
            // whatever token is stored.
            syncNotificationState(context);
        }
    }

    /**
     * Effective state is the app preference AND the system setting. The token-registered flag
     * records a registered token, so each call registers or unregisters only when the two disagree.
     * This does nothing without a stored token.
     */
    public static void syncNotificationState(final Context context) {
        final String token = PrefsStore.getUserToken(context);
        if (!TextUtils.isEmpty(token)) {
            (new Thread() {
                @Override
                public void run() {
                    boolean appEnabled = PrefsStore.isNotificationsEnabled(context);
                    boolean sysEnabled = NotificationManagerCompat.from(context)
                                                                  .areNotificationsEnabled();
                    boolean isEnabled = (appEnabled && sysEnabled);
                    boolean registered = PrefsStore.isTokenRegistered(context);

                    Analytics.setUserProperty("notification_sys_enabled",
                            Boolean.toString(sysEnabled));
                    Analytics.setUserProperty("notification_app_enabled",
                            Boolean.toString(appEnabled));

                    if (isEnabled && !registered)
                        SubscriptionManager.registerToken(token, context);

                    // The token is read again from preferences here instead of using the captured
                    // one.
                    if (!isEnabled && registered)
                        SubscriptionManager.unregisterToken(PrefsStore.getUserToken(context),
                                                            context);
                }
            }).start();
        }
    }

    @Override
    public void onNewToken(final String token) {}

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Map<String, String> extra = remoteMessage.getData();
            // Messages without a data payload are ignored.
            if (extra.size() <= 0)
                return;

            String act = remoteMessage.getData().get("act");

            if (act == null)
                return;

            // only these action types are handled
            switch (act) {
                // Only action codes 1, 2, 3 and 5 produce a notification; any other or missing
                // code drops the message.
                case "1":
                case "2":
                case "3":
                case "5":
                    break;
                default:
                    return;
            }

            String title = extra.get("ttl");
            if (title == null) {
                title = getString(R.string.app_name);
            }
            String message = extra.get("msg");
            int aid = 0;
            int mid = 1;
            String url = extra.get("url");
            String _aid = extra.get("aid");
            String _mid = extra.get("mid");
            String image = extra.get("img");
            String icon = extra.get("ico");
            String tickerText = extra.get("at");
            // Without its own value, contentText falls back to the image value.
            String contentText = extra.get("ai"); if (TextUtils.isEmpty(contentText)) contentText = image;

            try {
                // Integer.decode also takes hex or octal forms, so an aid of 0x10 becomes 16. If
                // aid parses and mid fails, aid keeps its value and mid stays 1.
                if (_aid != null)
                    aid = Integer.decode(_aid);
                if (_mid != null)
                    mid = Integer.decode(_mid);
            }
            catch (NumberFormatException e) {
                // keep the default values
            }

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                Bitmap largeIcon = null;
                // The large icon is loaded from the icon value. Without one, only releases before
                // Android N get the launcher icon.
                if (!TextUtils.isEmpty(icon)) {
                    largeIcon = Image.load(icon);
                }
                else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                }

                String channelId = "default";

                // On Android O and later every notification needs a channel. Creating the same
                // channel id again on each message leaves the existing channel in place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence name = getString(R.string.channel_gcm_name);
                    NotificationChannel channel = new NotificationChannel(channelId,
                                                                          name,
                                         NotificationManager.IMPORTANCE_HIGH);
                    channel.setShowBadge(true);
                    notificationManager.createNotificationChannel(channel);
                }

                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(FCM.this, channelId);
                builder.setContentTitle(title);
                builder.setTicker(title);
                builder.setContentText(message);
                builder.setSmallIcon(R.drawable.ic_notification);
                builder.setLargeIcon(largeIcon);
                builder.setAutoCancel(true);
                // DEFAULT_ALL turns on sound, vibration and lights.
                builder.setDefaults(NotificationCompat.DEFAULT_ALL);

                // When the image loads, the notification expands to the picture with the message
                // as summary; otherwise it expands to the full message text.
                Bitmap bigPictureImage = null;
                if (!TextUtils.isEmpty(image)) {
                    bigPictureImage = Image.load(image);
                }
                if (bigPictureImage != null) {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(bigPictureImage);
                    bigPictureStyle.setSummaryText(message);
                    builder.setStyle(bigPictureStyle);
                }
                else {
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(message);
                    builder.setStyle(bigTextStyle);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setColor(ContextCompat.getColor(this, R.color.red));
                }

                // The extras copy the payload so MainActivity can act on it. The flags let an
                // existing MainActivity receive the intent instead of stacking a new one.
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("act", act);
                intent.putExtra("src", 1);
                intent.putExtra("msg", message);
                intent.putExtra("ttl", title);
                intent.putExtra("aid", aid);
                intent.putExtra("mid", mid);
                intent.putExtra("url", url);
                intent.putExtra("at", tickerText);
                intent.putExtra("ai", contentText);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // A random request code keeps each notification's PendingIntent separate, so a
                // later notification does not replace the extras of an earlier one.
                PendingIntent pending = Tools.createPendingIntent(this,
                                                                  (new Random()).nextInt(),
                                                                  intent,
                                                                  0);
                builder.setContentIntent(pending);
                Notification notification = builder.build();

                // A random id posts each message as its own notification rather than replacing the
                // last one.
                notificationManager.notify((new Random()).nextInt(), notification);
            }
        }
        catch (Exception e) {
            // a malformed message is ignored
        }
    }
}

// Stand-in for Firebase messaging (com.google.firebase.messaging.FirebaseMessagingService): the
// service that receives push messages and new tokens. Nothing sends it any here; a test calls
// onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}

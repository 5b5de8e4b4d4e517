// Stand-in for Firebase messaging (com.google.firebase.messaging.FirebaseMessaging). There is no
// Firebase project here: getToken's task hands out a token generated once per process, so that the
// app's registration of it with its own server runs; nothing is ever sent to that token.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private static final String token = "stub-" + UUID.randomUUID();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}

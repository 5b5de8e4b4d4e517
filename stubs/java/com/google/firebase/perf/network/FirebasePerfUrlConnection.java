// Stand-in for Firebase performance (com.google.firebase.perf.network.FirebasePerfUrlConnection):
// returns the connection as it is and records nothing.
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}

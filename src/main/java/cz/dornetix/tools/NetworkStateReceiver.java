/*
 * Watches connectivity broadcasts and reports only real changes. register records the state once
 * and subscribes, onReceive compares each new state with the stored one, and unregister drops the
 * listener.
 */
package cz.dornetix.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Tells its listener when the device goes online or offline: each connectivity broadcast is
 * compared with the last state known, kept from the first register on.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public interface Listener {
        void onConnectionChange(boolean connected);
    }

    private Listener listener;
    /**
     * Boxed so that null can mean not yet known; register sets it before subscribing, so onReceive
     * never sees null. It survives unregister, so a change made meanwhile is reported at the first
     * broadcast after the next register.
     */
    private Boolean connected;

    public void register(Context context, Listener listener) {
        this.listener = listener;
        if (connected == null) {
            connected = Tools.isConnected(context);
        }
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isConnected = Tools.isConnected(context);
        if (isConnected != connected) {
            connected = isConnected;
            if (listener != null) {
                listener.onConnectionChange(isConnected);
            }
        }
    }
}

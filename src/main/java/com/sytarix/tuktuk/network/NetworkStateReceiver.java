/*
 * Each connectivity broadcast is checked against ConnectivityManager's active network, and every
 * listener registered through addListener gets onNetworkAvailable or onNetworkUnavailable.
 */
package com.sytarix.tuktuk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Receives the connectivity broadcast and tells each added listener whether the device has a
 * connected network.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public interface NetworkStateReceiverListener {
        void onNetworkAvailable();

        void onNetworkUnavailable();
    }

    /**
     * Because this is a set, adding the same listener twice still gives one callback per
     * broadcast.
     */
    private final Set<NetworkStateReceiverListener> listeners = new HashSet<>();
    private final Context context;

    public NetworkStateReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context passed to the constructor is used here, not the one passed with the
        // broadcast.
        ConnectivityManager manager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network counts as disconnected.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        boolean connected = network != null && network.isConnected();
        // Iterating over a copy lets a listener remove itself during its callback without a
        // ConcurrentModificationException.
        for (NetworkStateReceiverListener listener : new HashSet<>(listeners)) {
            if (connected) {
                listener.onNetworkAvailable();
            } else {
                listener.onNetworkUnavailable();
            }
        }
    }

    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        listeners.remove(listener);
    }
}

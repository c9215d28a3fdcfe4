package com.draratro.drbd.android.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

/**
 * The receiver that receives a broadcast on network activity events.
 * <p>The broadcast receiver listens to connect and disconnect events and keeps a list of
 * listeners.</p>
 */
public class NetworkConnectivityBroadcastReceiver extends BroadcastReceiver {

    /**
     * Guards register so this instance is registered with at most one context.
     */
    private boolean registered = false;
    /**
     * Guarded by this. Entries are compared by identity, and null entries are skipped when
     * notifying.
     */
    private ArrayList<NetworkListener> listeners = new ArrayList<NetworkListener>();

    /**
     * Adds a network listener to the list.
     * 
     * @param listener A network listener.
     * @return A number that represents the size of the listener list.
     */
    public final int addListener(NetworkListener listener) {
        // Duplicates are detected by identity (==), so distinct but equal listeners are all added.
        // The return value counts listeners after the call.
        synchronized (this) {
            // Check if duplicate listener is registered.
            for (int i = 0; i < listeners.size(); i++) {
                NetworkListener l = listeners.get(i);
                if (l == listener) {
                    return listeners.size();
                }
            }
            // Add new listener
            listeners.add(listener);
            return listeners.size();
        }
    }

    /**
     * Registers the BroadcastReceiver to {@link Context}
     * 
     * @param context A context on which this receiver is registered
     */
    public final void register(Context context) {
        synchronized (this) {
            // A later call with another context is ignored once registered.
            if (!registered) {
                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(this, filter);
                registered = true;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // There is no more listeners
        synchronized (this) {
            // Returns early so system services are not queried when nobody listens.
            if (listeners.size() <= 0) {
                return;
            }
        }

        boolean isConnected = false;
        WifiInfo wifiInfo = null;
        NetworkInfo networkInfo = null;
        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the ConnectivityManager is unavailable, no listener is notified at all.
        if (connectivityManager != null) {
            // It is considered that multiple network interfaces are being used,
            // so get the active network info
            networkInfo = connectivityManager.getActiveNetworkInfo();
            // Check if there is an active network
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                // Get Wi-Fi AP information
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wifi != null) {
                        wifiInfo = wifi.getConnectionInfo();
                    }
                }
                isConnected = true;
            }
            // Listeners run while this lock is held, on the thread that delivers the broadcast.
            // wifiInfo is null unless the active network is Wi-Fi. The size is re-read on each
            // pass, so a listener added during the loop is also called.
            synchronized (this) {
                for (int i = 0; i < listeners.size(); i++) {
                    NetworkListener listener = listeners.get(i);
                    if (listener == null) {
                        continue;
                    }
                    if (isConnected) {
                        listener.onNetworkConnected(networkInfo, wifiInfo);
                    } else {
                        listener.onNetworkDisconnected();
                    }
                }
            }
        }
    }
}

package com.draratro.drbd.android.net;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

/**
 * The interface listens to network events and do something.
 *
 * <p>This interface is notified of network connect and disconnect events by
 * {@link NetworkConnectivityBroadcastReceiver}.
 */
public interface NetworkListener {
    
    /**
     * Called when the network is established by your program or the OS.
     * 
     * <p>This method is called from the Broadcast receiver. It MUST NOT do 
     * any heavy processing since it will block the main thread.</p>
     * 
     * @param networkInfo Network information.
     * @param wifiInfo Wi-Fi Network information on Wi-Fi available. Otherwise null.
     */
    public void onNetworkConnected(NetworkInfo networkInfo, WifiInfo wifiInfo);
    
    /**
     * Called when the system notifies that the network is disconnected.
     * 
     * <p>This method is called from the Broadcast receiver. It MUST NOT do 
     * any heavy processing since it will block the main thread.</p>
     */
    public void onNetworkDisconnected();
}

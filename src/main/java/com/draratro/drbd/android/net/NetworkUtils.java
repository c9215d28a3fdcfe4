package com.draratro.drbd.android.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.draratro.drbd.android.settings.AndroidSettingsFactory;

/**
 * Android Network Utilities
 */
public class NetworkUtils {
    /**
     * A single receiver per process, created on first use and guarded by NetworkUtils.class.
     */
    private static NetworkConnectivityBroadcastReceiver mReceiver = null;

    /**
     * Add a listener for listening to the network event.
     *
     * <p>Registers {@link NetworkConnectivityBroadcastReceiver} to {@link Context}. </p>
     *
     * @param context A context on which this receiver is registered
     * @param listener A network listener
     */
    public static void registerListener(Context context, NetworkListener listener) {
        // Only the first caller's application context is registered; later calls only add listeners.
        synchronized (NetworkUtils.class) {
            if (mReceiver == null) {
                mReceiver = new NetworkConnectivityBroadcastReceiver();
                // Register the application context, which outlives any activity or service
                mReceiver.register(context.getApplicationContext());
            }
            // Adding the same listener again has no effect.
            mReceiver.addListener(listener);
        }
    }

    /**
     * Checks if the current network is mobile one on mobile networks.
     *
     * @param context A context
     * @return true if the current network is mobile one on mobile networks,
     * otherwise false
     */
    public static boolean isMobileNetwork(Context context) {
        // With no active network the result is false.
        boolean isMobile = false;
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                isMobile = true;
            }
        }
        return isMobile;
    }

    /**
     * Checks if the active network is connected or connecting.
     *
     * @param context A context
     * @return true if the active network is connected or connecting,
     * otherwise false
     */
    public static boolean isNetworkConnected(Context context) {
        // A network that is only connecting also counts as connected.
        boolean connected = false;
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo != null) {
            connected = networkInfo.isConnectedOrConnecting();
        }
        return connected;
    }

    /**
     * Checks if the airplane mode is turned on without using any networks.
     * 
     * <p>If the airplane mode turned on, the device is unable to use any mobile networks.
     * However some devices can use local wireless networks when it is turned on,
     * such as Wi-Fi LAN, Wi-Fi Direct, Bluetooth and so on.</p>
     * 
     * <p>If this method returns true, no networks are available regardless of Wi-Fi or mobile networks.</p>
     * 
     * @param context A context
     * @return true if the airplane mode is turned on and no networks are available regardless of
     * Wi-Fi or mobile networks, otherwise false.
     */
    public static boolean isAirplaneModeWithoutNetwork(Context context) {
        // Returns true only when airplane mode is on and no network of the listed types is
        // available, active or not. Airplane mode on with Wi-Fi available gives false.
        boolean available = false;
        boolean airplaneModeOn = AndroidSettingsFactory.instance().isAirplaneModeOn(context);
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo != null) {
            int type = networkInfo.getType();

            // Uses availability, not connection state, so a network that could be used counts even
            // before it connects.
            if (networkInfo.isAvailable()) {
               switch (type) {
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_WIMAX:
                        available = true;
                        break;
                    default:
                        // Above HONEYCOMB_MR2 means API level 14 or later.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                            // This is for devices of Android 4.0 and later with "TYPE_ETHERNET" capability
                            switch (type) {
                                case 9:
                                    // TYPE_ETHERNET
                                    available = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                }
            }
        }
        // All networks are scanned only when the active network did not qualify, or there is none.
        if (!available) {
            ConnectivityManager connectivity =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] infos = null;
            if (connectivity != null) {
                infos = connectivity.getAllNetworkInfo();
            }
            if (infos != null) {
                for (int i = 0; i < infos.length; i++) {
                    NetworkInfo n = infos[i];
                    // Each entry from getAllNetworkInfo is assumed non-null.
                    int type = n.getType();
                    if (n.isAvailable()) {
                        switch (type) {
                             case ConnectivityManager.TYPE_MOBILE:
                             case ConnectivityManager.TYPE_WIFI:
                             case ConnectivityManager.TYPE_WIMAX:
                                 available = true;
                                 break;
                             default:
                                 if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                                     // This is for devices of Android 4.0 and later with "TYPE_ETHERNET" capability
                                     switch (type) {
                                         case 9:
                                             // TYPE_ETHERNET
                                             available = true;
                                             break;
                                         default:
                                             break;
                                     }
                                 }
                                 break;
                         }
                    }
                }
            }
        }
        return (airplaneModeOn && !available);
    }

    /**
     * Returns null when the ConnectivityManager is unavailable or no network is active.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        NetworkInfo networkInfo = null;
        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return networkInfo;
    }

}

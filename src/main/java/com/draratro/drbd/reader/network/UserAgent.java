package com.draratro.drbd.reader.network;

import android.content.Context;

import com.draratro.drbd.android.net.NetworkUtils;

/**
 * This class is used to fill in User-Agent header in the HTTP protocol.
 * User-Agent header is composed of deviceName and version.
 */

public class UserAgent {
    private String clientId;
    private static UserAgent instance = null;

    private String deviceName;
    private String region;

    private String version;

    private UserAgent() {
    }

    /**
     * The class lock makes concurrent first calls share one instance instead of each creating its
     * own.
     */
    public static UserAgent getInstance() {
        synchronized (UserAgent.class) {
            if (instance == null) {
                instance = new UserAgent();
            }
        }
        return instance;
    }

    /**
     * This method will return true if network is available.
     *
     * @param context application context
     */
    public static boolean isNetworkAvailable(Context context)
    {
        return NetworkUtils.isNetworkConnected(context);

    }

    /**
     * This method sets the client ID.
     */
    public final void setClientId(String id) {
        clientId = id;
    }

    /**
     * This method returns the User-Agent string which is used in HTTP header.
     */
    public final String getUserAgent() {
        // deviceName appears twice. For example, name "X" and version "1.0" give "PRSHTTP/1.0 (X;
        // U; Linux; en-us) X/1.0". Fields never set print as "null".
        return "PRSHTTP/1.0 (" + deviceName + "; U; Linux; en-us) " + deviceName + "/" + version;
    }

    /**
     * This method sets the version.
     */
    public final void setVersion(String ver) {
        version = ver;
    }

    /**
     * This method returns the client ID.
     */
    public final String getClientId() {
        return clientId;
    }

    /**
     * This method sets the device name.
     */
    public final void setDeviceName(String name) {
        deviceName = name;
    }

    /**
     * This method gets the device name.
     */
    public final String getDeviceName() {
        return deviceName;
    }



    /**
     * This method sets the Region name.
     */
    public final void setRegion(String name) {
        region = name;
    }

    /**
     * This method gets the Region name.
     */
    public final String getRegion() {
        return region;
    }

}

/*
 * Holds the application's credentials and four key names as static final strings, filled once when
 * the class is first initialised. The credentials are copied from ConsumerCredentials, and the key
 * names are built by StringUtils2.
 */
package com.draratro.drbd.reader.activation;

import com.draratro.drbd.java.util.StringUtils2;
import com.draratro.drbd.reader.java.store.ConsumerCredentials;

public final class ApiConstants
{

    public static final String appId;
    public static final String appSecret;
    public static final String firstKeyName;
    public static final String secondKeyName;
    public static final String thirdKeyName;
    public static final String fourthKeyName;

    /**
     * The final fields are assigned here rather than inline, so all six are set in one pass when
     * the class loads.
     */
    static 
    {
        appId = ConsumerCredentials.secretName;
        appSecret = ConsumerCredentials.keyName;
        // Each key name is assembled at load time from a fixed list of code points passed to
        // StringUtils2.fromCodePoints.
        firstKeyName = StringUtils2.fromCodePoints(108, 101, 103, 97, 99, 121, 84, 111, 107, 101, 110);
        secondKeyName = StringUtils2.fromCodePoints(68, 101, 118, 105, 99, 101, 73, 68);
        thirdKeyName = StringUtils2.fromCodePoints(68, 101, 118, 105, 99, 101, 77, 111, 100, 101, 108);
        fourthKeyName = StringUtils2.fromCodePoints(68, 101, 118, 105, 99, 101, 86, 101, 114, 115, 105, 111, 110);
    }
}

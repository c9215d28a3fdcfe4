/*
 * Gives the callers' names to the ApiConstants key names, so code that uses a key here always
 * reads the same value as ApiConstants.
 */
package com.draratro.drbd.reader.activation;

/**
 * Credential and device key names under the names the callers use: the same constants as
 * {@link ApiConstants}.
 */
public final class DeviceKeys
{

    public static final String appId = ApiConstants.appId;
    public static final String appSecret = ApiConstants.appSecret;
    public static final String tokenKey = ApiConstants.firstKeyName;
    /**
     * Same value as tokenKey, so anything stored under one of these names is found under the
     * other.
     */
    public static final String legacyToken = ApiConstants.firstKeyName;
    public static final String deviceIdKey = ApiConstants.secondKeyName;
    public static final String deviceModelKey = ApiConstants.thirdKeyName;
    public static final String deviceVersionKey = ApiConstants.fourthKeyName;
}

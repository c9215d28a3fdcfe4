/*
 * Holds the credential strings for bit.ly and the Twitter API, and the scheme and host that
 * TwitterAuthDialog matches to recognise the authorization callback URL.
 */
package com.draratro.drbd.mobile.reader.librarycode.share.twitter;

public class TwitterConstants {

    // bit.ly API credentials.
    public static final String BitLyApiKey = "YOUR_BITLY_API_KEY";

    public static final String BitLyAccessToken = "YOUR_BITLY_ACCESS_TOKEN";

    // Twitter API credentials.
    public static final String TwitterApiKey = "YOUR_TWITTER_API_KEY";

    public static final String TwitterApiSecret = "YOUR_TWITTER_API_SECRET";

    // Currently used internally.
    public static final String TwitterScheme = "x-reader-for-sony-twitter";

    // Currently used internally.
    public static final String TwitterCallbackHost = "callback";
}

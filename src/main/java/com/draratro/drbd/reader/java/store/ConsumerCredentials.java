package com.draratro.drbd.reader.java.store;

import com.draratro.drbd.java.util.StringUtils2;

/**
 * Names of the consumer credentials, built from code points at runtime.
 */
public final class ConsumerCredentials {

    /**
     * Built from code points at class load. ServerConfig passes these as the credential type to
     * every decrypt call it makes.
     */
    public static final String secretName = StringUtils2.fromCodePoints(67, 111, 110,  115,  117,  109,  101,  114,  
    													                83, 101, 99, 114, 101, 116);
    public static final String keyName    = StringUtils2.fromCodePoints(67, 111, 110,  115,  117,  109,  101,  114,  
    		                                            				75,  101, 121);
}

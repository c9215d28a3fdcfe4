package com.draratro.drbd.reader.java.app;

import com.draratro.drbd.java.crypto.AesCrypto;
import com.draratro.drbd.java.util.log.ErrorLogger;
import com.draratro.drbd.java.util.log.LogManager;

/**
 * Holds the decrypted consumer secret and consumer key.
 */
public class ReaderAppKeys {

    /**
     * The consumer secret, decrypted at class load; empty if decryption fails.
     */
    public static final String secretCipher =
            decrypt(ReaderAppKeys$PrivateKeys.consumerSecretName, 
                    "76E0176F70A67ABB0E687371F0FE8E3351FB58A2220F66E87115D7EAF0E21E475" + 
                    "A489F7CFF35C33B99A222A19E3440DAD668C26D40024A4ECCEBD71EC2B9AE4AA5" + 
                    "E387AAE57F10B58418C2433E3A0ADE");

    /**
     * The consumer key, decrypted at class load; empty if decryption fails.
     */
    public static final String keyCipher =
            decrypt(ReaderAppKeys$PrivateKeys.consumerKeyName, 
                    "EF90EA5C58F43DB98AE196669D62853D5D59ACC26CA6EDBF3ACDAEAFA6DFD29B" + 
                    "A75E304B8F98D4AB116359CF1DA3BE9F");

    /**
     * Runs during static initialization. Any exception becomes "", so class loading never fails
     * and callers get an empty value. The error is logged only if an ErrorLogger is registered.
     */
    private static String decrypt(String credentialType, String cipherText) {
        String decryptedSecret;
        try {
            decryptedSecret = AesCrypto.decrypt(credentialType, cipherText);
        } catch (Exception e) {
            decryptedSecret = "";
            ErrorLogger errLog = LogManager.getInstance().getErrorLogger();
            if (errLog != null) {
                errLog.logError(ReaderAppKeys.class.getSimpleName(),
                        "decrypt: Caught exception", e);
            }
        }
        return decryptedSecret;
    }
}

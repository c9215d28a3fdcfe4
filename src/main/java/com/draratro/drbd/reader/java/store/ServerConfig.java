/*
 * Decrypts the embedded consumer credential pairs with AesCrypto when the class initializes,
 * choosing one of two ciphertexts for each primary and fallback value by Android SDK level. It
 * exposes the mutable activeSecret and activeKey, which DeviceSettings.applyDeviceSettings
 * overwrites with the pair for the device and region. Because every value is a static final
 * computed at class load, a failed decryption does not throw: decrypt logs it and yields an empty
 * string. Until applyDeviceSettings runs, and also on its default device branch, the active pair
 * stays secretPrimary and keyPrimary.
 */
package com.draratro.drbd.reader.java.store;

import android.os.Build;

import com.draratro.drbd.java.crypto.AesCrypto;
import com.draratro.drbd.java.util.log.ErrorLogger;
import com.draratro.drbd.java.util.log.LogManager;

/**
 * This class contains the consumer credentials; activeSecret and activeKey are the ones in use.
 */
public class ServerConfig {
    
    // Used for tablets and Japanese phones; the value depends on the SDK level.
    public static final String secretPrimary =    
            (Build.VERSION.SDK_INT>8 ?
            	decrypt(
                    ConsumerCredentials.secretName, 
                    "76E0176F70A67ABB0E687371F0FE8E3351FB58A2220F66E87115D7EAF0E21E475" + 
                    "A489F7CFF35C33B99A222A19E3440DAD668C26D40024A4ECCEBD71EC2B9AE4AA5" + 
                    "E387AAE57F10B58418C2433E3A0ADE")
            :
            	decrypt(
                		ConsumerCredentials.secretName,
	            		
                    "18A830A47CCECC8B578E5B625C0171E0704A9FD2494197D29C63E2E6A47B62E0" + 
                    "195E23A9F63BE04D7B57FA168F6BAA3C1FEB8473D9101BF1B8A32F9286068E59" + 
                    "B9A892F877FAA30F5F196BC53B9D9C4B")
            );

    /**
     * This uses the same SDK split as secretPrimary: SDK_INT 9 or higher takes the first
     * ciphertext, and 8 or lower takes the second.
     */
    public static final String keyPrimary = 
            (Build.VERSION.SDK_INT>8 ? 
            		decrypt(
		                    ConsumerCredentials.keyName,
		                     "EF90EA5C58F43DB98AE196669D62853D5D59ACC26CA6EDBF3ACDAEAFA6DFD29B" + 
		                     "A75E304B8F98D4AB116359CF1DA3BE9F") 
		                    :
		             decrypt(
		                     ConsumerCredentials.keyName,
		                     "44AB3BA3D5DC9589D7A22C842C8BD6A56083C887052223FD316FA2659B56E1C3" +
		                     "66575B434802537701DEF5ACCBFBC919")
		                     );

    // Used for other phones;
    public static final String secretFallback = 
            (Build.VERSION.SDK_INT>8 ?
                    decrypt(
                            ConsumerCredentials.secretName,
                            "1A343810F652C098D5121B490BD9C6A067B556F2581A23A3E089D9C116A0F9A4F545E58F54" +
                            "BCCB496E9DA2DBF80458D44C9E37BC97BBD329350E18729F47A6929D80DA5C70D6E77AD9894D68822E6322") 
                    :
                    decrypt(
                            ConsumerCredentials.secretName,
                            "936A25F582B7818D345B0DA7CB882BA2722E1E72B8B4B061F1874017454916B0771F233609" + 
                            "F879C3EB5B458AD9201B073B048F45D45BF4270F7D25D58EA20C2CC101626CF52DABFC330B8" + 
                            "282559B498A")
                            );

    /**
     * DeviceSettings selects the fallback pair only for phones that are neither EU nor Japan.
     */
    public static final String keyFallback = 
            (Build.VERSION.SDK_INT>8 ? 
                    decrypt(
                            ConsumerCredentials.keyName, 
                            "FDE7E8B54E95B869C85C516C44D66F3828CE8B57465D93FC0A3A2D9FAD1C3CFFA75E304B8F98D4AB116359CF1DA3BE9F")
                    : 
                    decrypt(
                            ConsumerCredentials.keyName,
                            "C80C01693ED99FB805F22DF989DB2DEE3D8152AA8EA08F0960CD29F7044F541966575B434802537701DEF5ACCBFBC919")
                    
                    );
    	    
    // Consumer secret used for EU readers.
    public static final String secretCipher =
            decrypt(
                    ConsumerCredentials.secretName, 
                    "4380ECA998D62702B5FA0E4F6ADDFDB29961C2A79F15BD1ED3A935DF88702394E" + 
                    "E4909D4813B7C6EF4B3E021A8D4C0641937ECBE8A3622DC789C80F4E2D1A011A5" + 
                    "E387AAE57F10B58418C2433E3A0ADE");

    // Consumer key used for EU readers.
    public static final String keyCipher = 
            decrypt(
                    ConsumerCredentials.keyName, 
                    "F741BEA204EC93E611631E407DB34F7CF0BA72351DAE577778A22921B8224954" + 
                    "A75E304B8F98D4AB116359CF1DA3BE9F");

    /**
     * These aliases copy the primary pair, so the Japan phone branch in DeviceSettings ends with
     * the same values as the tablet branch. Static fields initialize in textual order, so these
     * declarations must stay after the ones they copy.
     */
    public static final String secretName = secretPrimary;  
    public static final String keyName = keyPrimary;
    
    /**
     * The secret currently in use; defaults to secretPrimary.
     */
    public static String activeSecret = secretPrimary;
    
    /**
     * The key currently in use; defaults to keyPrimary.
     */
    public static String activeKey = keyPrimary;
    
    /**
     * Wraps AesCrypto.decrypt so that a failure inside a static initializer returns an empty
     * string instead of failing class initialization. The first argument is a credential name from
     * ConsumerCredentials.
     */
    private static String decrypt(String credentialType, String cipherText) {
        String decryptedSecret;

        try {
            decryptedSecret = AesCrypto.decrypt(credentialType, cipherText);
        } catch (Exception e) {
            decryptedSecret = "";
            // LogManager may return no error logger; the failure is then silent and only the empty
            // result shows it.
            ErrorLogger errLog = LogManager.getInstance().getErrorLogger();
            if (errLog != null) {
                errLog.logError(ServerConfig.class.getSimpleName(),
                        "decrypt: Caught exception", e);
            }
        }
        return decryptedSecret;
    }

}

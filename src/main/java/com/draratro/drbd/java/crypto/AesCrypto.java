/*
 * Encrypts and decrypts strings with AES, turning a password string into a 128-bit key through
 * deriveKey and carrying ciphertext as uppercase hex text. Both directions derive the key again on
 * every call, so a ciphertext decrypts only when deriveKey yields the same bytes for the same
 * password both times.
 */
package com.draratro.drbd.java.crypto;

import com.draratro.drbd.java.security.SecureRandomHolder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/***
*  <p> This class implements utilities for AES encryption and decryption.</p>
*/
public final class AesCrypto {
    public static String encrypt(String key, String input)
        throws
            InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Strings become bytes in the platform default charset, so decrypt needs the same default
        // to restore the text.
        byte[] keyBytes = deriveKey(key.getBytes());
        byte[] input128 = input.getBytes();

        SecretKeySpec ks = new SecretKeySpec(keyBytes, "AES");
        // The bare "AES" name leaves mode and padding to the provider's defaults; decrypt uses the
        // same name so the two sides match.
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, ks);
        byte[] bEncrypted = c.doFinal(input128);
        return toHex(bEncrypted);
    }

    public static byte[] deriveKey(byte[] key)
        throws
            NoSuchAlgorithmException,
            NoSuchProviderException {
        byte[] aesKey = null;

        KeyGenerator kg = KeyGenerator.getInstance("AES");
        // Needs a provider registered through SecureRandomHolder.setProvider, since
        // getSecureRandom returns null without one; kg.init then draws the key from this seeded
        // source.
        SecureRandom sr = SecureRandomHolder.getSecureRandom("SHA1PRNG");
        sr.setSeed(key);
        kg.init(128, sr);
        SecretKey sk = kg.generateKey();
        aesKey = sk.getEncoded();

        return aesKey;
    }

    public static String decrypt(String key, String input)
        throws
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchProviderException,
            NoSuchPaddingException {
        byte[] keyBytes = deriveKey(key.getBytes());

        // Each byte takes two hex digits, so "0AFF" becomes the bytes 0x0A and 0xFF; a trailing
        // odd digit is dropped by the integer division.
        int nInputLength = input.length() / 2;
        byte[] bInput = new byte[nInputLength];
        for (int i = 0; i < bInput.length; i++) {
            // byteValue keeps the low eight bits, so "FF" parses to 255 and is stored as -1.
            bInput[i] = Integer.valueOf(input.substring(i * 2, i * 2 + 2), 16).byteValue();
        }

        SecretKey key2 = new SecretKeySpec(keyBytes, "AES");
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.DECRYPT_MODE, key2);
        byte[] bDecrypted = c.doFinal(bInput);
        return new String(bDecrypted);
    }

    public static String toHex(byte[] bytes) {
        final String HEXCHARS = "0123456789ABCDEF";
        String result = null;

        if (bytes == null) {
            result = "";
        }
        else {
            StringBuffer sb = new StringBuffer(bytes.length * 2);
            for (int i = 0; i < bytes.length; i++) {
                byte b = bytes[i];
                // The shift sign-extends negative bytes, so the mask keeps only the high nibble:
                // -1 (0xFF) gives 15 twice and appends "FF".
                sb.append(HEXCHARS.charAt((b >> 4) & 0x0f)).append(HEXCHARS.charAt(b & 0x0f));
            }
            result = sb.toString();
        }

        return result;
    }
}

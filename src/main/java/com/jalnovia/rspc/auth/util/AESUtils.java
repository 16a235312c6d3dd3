/*
 * Encrypts and decrypts with AES under a key derived from a string, and converts bytes to and from
 * lowercase hex so that cipher text and digests can travel as text.
 */
package com.jalnovia.rspc.auth.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {

    public static byte[] encrypt(String content, String key) {
        // A UTF-8 input shorter than 16 bytes pads to one 16-byte block, so "secret" encrypts to
        // 16 bytes.
        return doFinal(Cipher.ENCRYPT_MODE, content.getBytes(StandardCharsets.UTF_8), key);
    }

    /**
     * The content must be cipher text made with the same key string; with another key the padding
     * check usually fails and an IllegalArgumentException is thrown.
     */
    public static byte[] decrypt(byte[] content, String key) {
        return doFinal(Cipher.DECRYPT_MODE, content, key);
    }

    // AES-128 keyed with the first 16 bytes of the key string's SHA-256, so a key always gives the same cipher text
    private static byte[] doFinal(int mode, byte[] content, String key) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
            return cipher.doFinal(content);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String parseByte2HexStr(byte[] buf) {
        StringBuilder hex = new StringBuilder();
        for (byte b : buf) {
            // Masking with 0xff keeps negative bytes positive, so (byte) -1 becomes "ff"; 16 bytes
            // of cipher text give 32 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static byte[] parseHexStr2Byte(String hexStr) {
        byte[] result = new byte[hexStr.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // An odd-length string loses its last character and a non-hex pair throws
            // NumberFormatException; "ff" parses to 255, which the cast turns back into -1.
            result[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }
}

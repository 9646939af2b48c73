/*
 * Encrypts strings with AES into uppercase hex text and decrypts such hex text back into strings.
 * The String overloads first derive the real key with generateKey, run the byte-level encrypt or
 * decrypt, then convert through byte2hex or hex2byte. Any exception, such as a key under 16
 * characters or malformed hex, is swallowed and the result is null. The single-argument overloads
 * use CRYPT_KEY.
 */
package com.galterix.android.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
    private static final String AES = "AES";
    private static final String CRYPT_KEY = "REPLACE_WITH_KEY";

    /**
     * Each byte is masked to 0..255 and written as two hex digits, so -1 becomes FF and 10 becomes
     * 0A.
     */
    public static String byte2hex(byte[] b) {
        String hs = "";
        for (int n = 0; n < b.length; n++) {
            String stmp = Integer.toHexString(b[n] & 255);
            if (stmp.length() == 1) {
                hs = hs + "0" + stmp;
            } else {
                hs = hs + stmp;
            }
        }
        return hs.toUpperCase();
    }

    public static final String decrypt(String src) {
        return decrypt(src, CRYPT_KEY);
    }

    public static final String decrypt(String data, String key) {
        String result = null;
        try {
            result = new String(decrypt(hex2byte(data.getBytes()), generateKey(key)));
        } catch (Exception e) {
        }
        return result;
    }

    public static byte[] decrypt(byte[] raw, String key) throws Exception {
        // Only the algorithm is named, so the mode and padding are the provider's defaults for
        // "AES".
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), AES));
        return cipher.doFinal(raw);
    }

    public static final String encrypt(String src) {
        return encrypt(src, CRYPT_KEY);
    }

    public static final String encrypt(String data, String key) {
        String result = null;
        try {
            result = byte2hex(encrypt(data.getBytes(), generateKey(key)));
        } catch (Exception e) {
        }
        return result;
    }

    public static byte[] encrypt(byte[] raw, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), AES));
        return cipher.doFinal(raw);
    }

    /**
     * Reverses the key and keeps its first 16 characters, so "abcdefghijklmnopq" yields
     * "qponmlkjihgfedcb". A shorter key makes substring throw, which the String overloads turn
     * into null.
     */
    private static final String generateKey(String key) {
        StringBuilder re = new StringBuilder(key);
        re = re.reverse();
        return re.toString().substring(0, 16);
    }

    /**
     * Reads the hex text two bytes at a time, so "0A1F" gives {10, 31}. An odd length is rejected,
     * and a non-hex digit throws NumberFormatException.
     */
    public static byte[] hex2byte(byte[] b) {
        if (b.length % 2 != 0) {
            throw new IllegalArgumentException("长度不是偶数");
        }
        byte[] b2 = new byte[(b.length / 2)];
        for (int n = 0; n < b.length; n += 2) {
            b2[n / 2] = (byte) Integer.parseInt(new String(b, n, 2), 16);
        }
        return b2;
    }
}

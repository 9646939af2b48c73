package com.galterix.android.utils;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesUtil {
    private static final String CRYPT_KEY = "CHANGEME";
    private static final String DES = "DES/ECB/NoPadding";
    private static final String DESkey = "DES";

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
            // 去掉加密时补的0
            result = new String(decrypt(hex2byte(data.getBytes()), key.getBytes("GBK"))).replaceAll("\\u0000+$", "");
        } catch (Exception e) {
        }
        return result;
    }

    public static final byte[] decrypt(byte[] src) {
        byte[] resualt = null;
        try {
            resualt = decrypt(src, CRYPT_KEY.getBytes("GBK"));
        } catch (Exception e) {
        }
        return resualt;
    }

    public static byte[] decrypt(byte[] src, byte[] key) throws Exception {
        SecureRandom sr = new SecureRandom();
        DESKeySpec dks = new DESKeySpec(key);
        SecretKey secretKey = SecretKeyFactory.getInstance(DESkey).generateSecret(dks);
        Cipher cipher = Cipher.getInstance(DES);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, sr);
        return cipher.doFinal(src);
    }

    public static final String encrypt(String src) {
        return encrypt(src, CRYPT_KEY);
    }

    public static final String encrypt(String data, String key) {
        String result = null;
        try {
            // NoPadding只收整8字节：末尾补0到8的倍数（已是整8字节的不变）
            byte[] src = data.getBytes();
            result = byte2hex(encrypt(Arrays.copyOf(src, (src.length + 7) / 8 * 8), key.getBytes("GBK")));
        } catch (Exception e) {
        }
        return result;
    }

    public static final byte[] encrypt(byte[] src) {
        byte[] resualt = null;
        try {
            resualt = encrypt(src, CRYPT_KEY.getBytes("GBK"));
        } catch (Exception e) {
        }
        return resualt;
    }

    public static byte[] encrypt(byte[] src, byte[] key) throws Exception {
        SecureRandom sr = new SecureRandom();
        DESKeySpec dks = new DESKeySpec(key);
        SecretKey secretKey = SecretKeyFactory.getInstance(DESkey).generateSecret(dks);
        Cipher cipher = Cipher.getInstance(DES);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, sr);
        return cipher.doFinal(src);
    }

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

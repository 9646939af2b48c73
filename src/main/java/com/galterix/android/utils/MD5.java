/*
 * Produces uppercase hex MD5 digests of strings, optionally repeated, and checks a string against
 * a stored digest. getMD5ofStr hashes the string's platform-default bytes and converts each digest
 * byte through byte2HexStr. The repeated form feeds each hex result back in as the next input.
 * verifyPassword compares by exact, case-sensitive equality.
 */
package com.galterix.android.utils;

import java.security.MessageDigest;

public class MD5 {

    /**
     * 此方法可以将字节转换为十六进制数
     */
    private static String byte2HexStr(byte b) {
        int i = b;
        if (i < 0) {
            // Masking maps a negative byte to 128..255, so -1 becomes 255, which splits into 15
            // and 15 and gives FF.
            i &= 0xFF;
        }
        return (Integer.toHexString(i / 16) + Integer.toHexString(i % 16)).toUpperCase();
    }

    /**
     * 此方法可以将字节数组转换为十六进制字符串
     */
    private static String byteArray2HexStr(byte[] bs) {
        StringBuffer sb = new StringBuffer();
        for (byte b : bs) {
            sb.append(byte2HexStr(b));
        }
        return sb.toString();
    }

    /**
     * 此方法可以将字符串转换为MD5加密过后的字符串
     */
    public static String getMD5ofStr(String str) {
        MessageDigest md5 = null;
        String valueString = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            // 得到将字符串转换为MD5标准过后的字节数组
            byte[] digest = md5.digest(str.getBytes());
            //然后将字节数组转换为字符串
            valueString = byteArray2HexStr(digest);
        } catch (Exception e) {
            // The exception is printed and null is returned.
            e.printStackTrace();
        }
        return valueString;

    }

    /**
     * 此方法将字符串重复进行MD5加密（共iterations+1遍，iterations小于1时为2遍）
     */
    public static String getMD5ofStr(String str, int iterations) {
        String valueString = getMD5ofStr(str);
        for(int i = 0; i < iterations-1; i++) {
            valueString = getMD5ofStr(valueString);
        }
        return getMD5ofStr(valueString);
    }

    /**
     * 核对字符串与密码是否匹配
     */
    public static boolean verifyPassword(String inputstring, String passwordMD5) {
        return getMD5ofStr(inputstring).equals(passwordMD5);
    }
    /**
     * Use the same iterations value that produced passwordMD5, because each extra pass changes the
     * digest.
     */
    public static boolean verifyPassword(String inputstring, String passwordMD5, int iterations) {
        return getMD5ofStr(inputstring, iterations).equals(passwordMD5);
    }

}

/*
 * Converts bytes to uppercase hex text.
 */
package com.galterix.android.iso8583;

/**
 * ISO8583 报文用的工具
 */
public class IsoUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 字节转大写十六进制串，每字节两位
     */
    public static String hexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift selects the high nibble and the mask drops the sign bits, so byte -1
            // (0xFF) gives 'F','F'. An empty array yields an empty string.
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }
}

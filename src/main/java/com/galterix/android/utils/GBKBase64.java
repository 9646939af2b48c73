/*
 * Encodes a string's GBK bytes as single-line Base64. It throws if the GBK charset is not
 * available.
 */
package com.galterix.android.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * 先按GBK取字节，再做Base64（不换行）
 */
public class GBKBase64 {

    public static String encode(String src) throws UnsupportedEncodingException {
        return Base64.encodeToString(src.getBytes("GBK"), Base64.NO_WRAP);
    }
}

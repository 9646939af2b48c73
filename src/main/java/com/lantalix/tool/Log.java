/*
 * Logging facade in which println, i, d and w drop everything, and only the two e overloads write
 * to the Android error log under the MyLog tag.
 */
package com.lantalix.tool;

import java.util.MissingFormatArgumentException;

/**
 * 日志，只输出错误级别
 *
 */
public class Log {

    public static final String TAG = "MyLog";
    public static final String DEBUG_TAG = "debug.my";

    public static void println(String msg, Object... args) {
    }

    public static void i(String msg, Object... args) {
    }

    public static void d(String msg, Object... args) {
    }

    public static void e(String msg, Object... args) {
        // msg is a format pattern filled from args. If args are too few, the exception and the
        // unformatted pattern are logged instead.
        try {
            android.util.Log.e(TAG, String.format(msg, args));
        } catch (MissingFormatArgumentException e) {
            android.util.Log.e(TAG, "my.Log", e);
            android.util.Log.e(TAG, msg);
        }
    }

    public static void e(String msg, Throwable e) {
        android.util.Log.e(TAG, msg, e);
    }

    public static void w(String msg, Object... args) {
    }

}

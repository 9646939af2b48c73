/*
 * Forwards info-level logs to android.util.Log only while MyApplication.isOpenLog() is true, and
 * that flag is checked on every call.
 */
package com.lantalix.tool;

/**
 * 日志，只在配置文件 is_log=1 时输出
 */
public class MyLog {

	public static void i(String tag, String msg) {
		if (MyApplication.isOpenLog()) {
			android.util.Log.i(tag, msg);
		}
	}
}

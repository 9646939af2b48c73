/*
 * Static helpers that share no state. The toaster overloads chain down to Toast.makeText. The
 * class also reads the resources' display metrics, builds a timestamped camera file Uri under the
 * public Pictures directory, and chooses a cache directory that falls back from external to
 * internal storage.
 */
package com.lantalix.tool;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 常用小工具：提示、屏幕尺寸、拍照文件、缓存目录
 */
public class Util {

	/**
	 * 用应用的Context弹出短提示
	 */
	public static void toaster(String msg) {
		// Using the application context lets this be called where no Activity is at hand.
		toaster(MyApplication.getAppContext(), msg);
	}

	public static void toaster(Context context, String msg) {
		toaster(context, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * duration 为 Toast.LENGTH_SHORT(0) 或 Toast.LENGTH_LONG(1)
	 */
	public static void toaster(Context context, String msg, int duration) {
		Toast.makeText(context, msg, duration).show();
	}

	/**
	 * 屏幕的宽高（像素）
	 */
	public static DisplayMetrics getMetrics(Context context) {
		// These are the resources' own metrics; widthPixels and heightPixels give the size.
		return context.getResources().getDisplayMetrics();
	}

	/**
	 * 在SD卡的图片目录下建一个新的jpg文件名，返回它的file:// Uri（目录不存在时创建）
	 * type 写进文件名，区分用途
	 */
	public static Uri getOutputMediaFile(int type) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "camera");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Type 1 gives IMG_1_ followed by this timestamp. Because the time resolves only to
		// seconds, two calls with the same type within one second return the same Uri.
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
		return Uri.fromFile(new File(dir, "IMG_" + type + "_" + time + ".jpg"));
	}

	/**
	 * 缓存目录：SD卡可用时用外部缓存，否则用内部缓存
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File cacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = context.getExternalCacheDir();
		}
		// getExternalCacheDir can return null even when storage reports mounted, so this check
		// covers both that case and unmounted storage.
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		// Only the File object is built; the subdirectory is not created here.
		return new File(cacheDir, uniqueName);
	}
}

/*
 * Static bitmap helpers with no shared state. drawableToBitmap rasterises a Drawable at its
 * intrinsic size, and saveBmpToSd writes a bitmap to a file as JPEG. readPictureDegree maps a
 * photo's EXIF orientation to a clockwise angle, and zoomBitmap rescales with filtering.
 */
package com.lantalix.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理：转换、保存、旋转角度、缩放
 */
public class ImageTools {

	/**
	 * Drawable 画到一张新的 Bitmap 上（调用方可以回收它，不影响原图）
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Drawables with no intrinsic size report -1 here, and createBitmap throws
		// IllegalArgumentException for a width or height that is not positive.
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		// Anything not fully opaque gets ARGB_8888 to keep alpha. Opaque drawables get RGB_565,
		// which uses half the memory per pixel.
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(w, h, config);
		Canvas canvas = new Canvas(bitmap);
		// Without these bounds the drawable would draw into its previous bounds instead of
		// covering the new bitmap.
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 把图片以jpg存到path（覆盖原文件，目录不存在时创建）
	 */
	public static void saveBmpToSd(Bitmap bitmap, String path) {
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			// Quality 100 is the highest JPEG quality.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
		} catch (IOException e) {
			// A write failure is only logged, and the caller gets no signal that the file is
			// missing or partial.
			e.printStackTrace();
		}
	}

	/**
	 * 读取照片exif里的旋转角度：0、90、180、270
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Any other orientation, including NORMAL, the flips and the default when the tag is
			// absent, leaves degree at 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			// A file that cannot be read also yields 0.
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 缩放到给定的宽高
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		// Passing true turns on bilinear filtering. The aspect ratio is not preserved, so callers
		// must pass proportional sizes.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}

/*
 * Picks a power-of-two BitmapFactory sample size from bounds read with inJustDecodeBounds, so the
 * decoded image is still at least the requested size.
 */
package com.lantalix.tool;

import android.graphics.BitmapFactory;

/**
 * 图片按显示尺寸压缩
 */
public class BitmapCompression {

	/**
	 * 由 inJustDecodeBounds 读出的原图宽高算出 inSampleSize（2的幂），使缩小后的图不小于要求的宽高
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// An image already within the requested size in both directions gets 1, which means no
		// subsampling.
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// For example, 4000x3000 against 400x300 gives halves of 2000 and 1500. Sizes 1, 2 and
			// 4 all pass and double, and 8 fails because 1500/8 is 187, which is below 300. The
			// result is 8, which decodes to 500x375.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}

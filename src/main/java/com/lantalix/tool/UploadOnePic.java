/*
 * Delegates to ImageTools.saveBmpToSd, so JPEG quality, directory creation and the logging-only
 * handling of write errors are all that method's.
 */
package com.lantalix.tool;

import android.graphics.Bitmap;

/**
 * 单张图片上传前先存到SD卡
 */
public class UploadOnePic {

	/**
	 * 把图片存为jpg文件（目录不存在时创建），之后按这个路径上传
	 */
	public static void saveBmpToSd(Bitmap bitmap, String path) {
		ImageTools.saveBmpToSd(bitmap, path);
	}
}

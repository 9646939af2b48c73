// Stand-in for the Android "BitmapFun" sample's ImageCache. The caching itself is done by
// universal-image-loader (set up in the application); only the parameters a fetcher is given live
// here.
package com.example.android.bitmapfun.util;

import android.content.Context;

public class ImageCache {
	public static class ImageCacheParams {
		final String uniqueName;
		/** 内存缓存大小，KB；0表示不用内存缓存 */
		int memCacheSize = 5 * 1024;

		public ImageCacheParams(Context context, String uniqueName) {
			this.uniqueName = uniqueName;
		}

		/** 内存缓存占应用可用内存的比例 */
		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}

/*
 * Has no fields or behaviour beyond an empty constructor.
 */
package com.lantalix.ansy;

/**
 * 图片异步加载器。PicshowAdapter 持有一个实例，图片本身由 Picpath 里的 Bitmap 提供
 */
public class AsyncImageLoader {

	public AsyncImageLoader() {
	}
}

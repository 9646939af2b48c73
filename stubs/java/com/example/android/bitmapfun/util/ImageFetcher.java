// Stand-in for the Android "BitmapFun" sample's ImageFetcher: hands each load on to
// universal-image-loader (initialised by the application), asking for the fetcher's image size.
package com.example.android.bitmapfun.util;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class ImageFetcher {
	private static final int FADE_IN_TIME = 200;

	private int mImageWidth;
	private int mImageHeight;
	private int mLoadingImage;
	private boolean mFadeInBitmap = true;
	private ImageCache.ImageCacheParams mCacheParams;
	private boolean mExitTasksEarly;

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		setImageSize(imageWidth, imageHeight);
	}

	public ImageFetcher(Context context, int imageSize) {
		setImageSize(imageSize);
	}

	public void setImageSize(int size) {
		setImageSize(size, size);
	}

	private void setImageSize(int width, int height) {
		mImageWidth = width;
		mImageHeight = height;
	}

	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	/**
	 * The FragmentManager is ignored, unlike the sample, which keeps its ImageCache through it;
	 * only the params are stored, for loadImage's cache flags.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mCacheParams = cacheParams;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/** data：图片地址（toString()） */
	public void loadImage(Object data, ImageView imageView) {
		if (data == null) {
			return;
		}
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
				.showImageOnLoading(mLoadingImage)
				.cacheInMemory(mCacheParams != null && mCacheParams.memCacheSize > 0)
				.cacheOnDisc(mCacheParams != null)
				.displayer(mFadeInBitmap
						? new FadeInBitmapDisplayer(FADE_IN_TIME) : new SimpleBitmapDisplayer());
		// 按本fetcher的尺寸解码，而不是按ImageView当时的尺寸
		ImageLoader.getInstance().displayImage(String.valueOf(data), new ImageViewAware(imageView) {
			@Override
			public int getWidth() {
				return mImageWidth;
			}

			@Override
			public int getHeight() {
				return mImageHeight;
			}
		}, options.build());
	}

	public void setPauseWork(boolean pauseWork) {
		if (pauseWork) {
			ImageLoader.getInstance().pause();
		} else {
			ImageLoader.getInstance().resume();
		}
	}

	/** true：停掉进行中和排队的加载 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		setPauseWork(false);
		if (exitTasksEarly) {
			ImageLoader.getInstance().stop();
		}
	}

	public void clearCache() {
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiscCache();
	}

	/** universal-image-loader写盘即落盘，没有要刷的 */
	public void flushCache() {
	}

	/**
	 * Only forgets the params, so later loads skip memory and disc caching; the sample's version
	 * closes its disk cache instead.
	 */
	public void closeCache() {
		mCacheParams = null;
	}
}

/*
 * Application subclass that runs once per process. onCreate sets the static instance, starts the
 * location service, initialises the Baidu map SDK and the global ImageLoader, and loads settings
 * from the conf.properties asset. The static accessors and isOpenLog depend on onCreate having
 * run, because before that instance and mProperties are null. The class also holds shared state
 * for the whole process, namely the SaveAct list, a download flag and an update URL, which other
 * classes read and set.
 */
package com.lantalix.tool;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.lantalix.entity.SaveAct;
import com.lantalix.server.LocationService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MyApplication extends Application {

	public List<SaveAct> getActList() {
		return actList;
	}

	public void setActList(List<SaveAct> actList) {
		this.actList = actList;
	}

	private List<SaveAct> actList;
	// 静态实例
	private static MyApplication instance;
	private boolean isDownload;
	private static Properties mProperties;
	
	private String DownloadUrl;
	
	@Override
	public void onCreate() {
		// The list is created first, so getActList returns an empty list rather than null after
		// start-up, unless setActList replaces it.
		this.actList = new ArrayList<SaveAct>(); 
		super.onCreate();
		// 初始化静态实例
		instance = this;
		startService(new Intent(this, LocationService.class));
		SDKInitializer.initialize(getApplicationContext());

		// 初始化ImageLoader
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).delayBeforeLoading(100)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)// 缩放类型
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()) // default
				.handler(new Handler())
				.build();
		DisplayMetrics dm = Util.getMetrics(this);
		// Images kept in memory and written to disk are capped at the screen width and height, and
		// they are stored on disk as PNG at quality 100.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.memoryCacheExtraOptions(dm.widthPixels, dm.heightPixels)
				// max width,
				// height,默认为设备的屏幕的宽高
				.discCacheExtraOptions(dm.widthPixels, dm.heightPixels,
						Bitmap.CompressFormat.PNG, 100, null)
				.threadPoolSize(3)
				// 线程池大小
				.threadPriority(Thread.NORM_PRIORITY - 1)
				// 线程级别
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				// 先进先出
				.denyCacheImageMultipleSizesInMemory()
				// 当同一个Uri获取不同大小的图片，缓存到内存时，只存在一个缓存图片
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024)).memoryCacheSize(2 * 1024 * 1024).memoryCacheSizePercentage(13)
				// 可以通过占用可用内存的百分比设置
				.discCache(
						new UnlimitedDiscCache(Util.getDiskCacheDir(this, "http")))
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				// 设置缓存的大小,50M
				.discCacheSize(50 * 1024 * 1024)
				// 设置缓存的最大文件数量
				.discCacheFileCount(100)
				.writeDebugLogs()
				.defaultDisplayImageOptions(defaultOptions) // 使用默认的
				.build();

		// ImageLoader must be initialised once before any image is displayed. Doing it in onCreate
		// makes it ready before the first Activity starts.
		ImageLoader.getInstance().init(config);

		// The config file is loaded last. A missing or unreadable asset is only printed, and
		// mProperties is left empty.
		loadConfigFile();
	}

	/**
	 * 加载配置文件
	 */
	private void loadConfigFile () {
		mProperties = new Properties();
		try (InputStream ins = getAssets().open("conf.properties")) {
			mProperties.load(ins);
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取是否打开日志配置
	 * @return
	 */
	public static boolean isOpenLog () {
		// This returns true only when the is_log value, trimmed of spaces, is exactly 1.
		// mProperties is filled in onCreate, so this must not be called before onCreate has run.
		String isOpenLog = mProperties.getProperty("is_log").trim();
		return "1".equals(isOpenLog);
	}
	
	public boolean isDownload() {
		return isDownload;
	}

	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}
	
	public void setUpdateUrl(String url) {
		this.DownloadUrl = url;
	}
	
	public String getUpdateUrl() {
		return DownloadUrl;
	}

	@Override
	public void onTerminate() {
		actList.clear();
		super.onTerminate();
	}

	/**
	 * 获取静态实例
	 * 
	 * @return
	 */
	public static MyApplication getAppContext() {
		return instance;
	}

	/**
	 * 获取资源
	 * 
	 * @return
	 */
	public static Resources getAppResources() {
		// This returns null instead of failing when called before onCreate has set instance.
		return instance == null ? null : instance.getResources();
	}
}

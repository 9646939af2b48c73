// Stand-in for the Baidu map SDK's SDKInitializer: keeps the application context the map classes use.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	private static Context sContext;

	public static void initialize(Context context) {
		// This stub only stores the application context. The SDK's initializer also loads its
		// native map engine.
		sContext = context.getApplicationContext();
	}

	/** 替身自己的：给地图各类取应用资源用 */
	public static Context getContext() {
		return sContext;
	}
}

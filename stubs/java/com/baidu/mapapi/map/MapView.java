// Stand-in for the Baidu map SDK's MapView: a plain View that owns one BaiduMap and passes it the
// activity's lifecycle. It draws no map tiles.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final BaiduMap mMap = new BaiduMap();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BaiduMap getMap() {
		return mMap;
	}

	/** 这个替身不画地图，暂停、恢复时没有要停的渲染 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		// Here this only stops the status callbacks. The SDK's MapView also releases its map
		// engine on destroy.
		mMap.destroyed = true;
	}
}

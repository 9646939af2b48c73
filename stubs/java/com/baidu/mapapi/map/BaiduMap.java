// Stand-in for the Baidu map SDK's BaiduMap: keeps the map status (centre, zoom), the
// my-location layer and its data, and tells the status listener about every change on the main
// looper, as the real map does once it has moved. Panning the map = setMapStatus/animateMapStatus.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {
	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	// 初始中心点：天安门，缩放12级
	private MapStatus mStatus = new MapStatus(new LatLng(39.915071, 116.403907), 12.0f);
	private OnMapStatusChangeListener mListener;
	private boolean mMyLocationEnabled;
	private MyLocationData mMyLocationData;
	boolean destroyed;

	BaiduMap() {
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		mListener = listener;
	}

	public void setMapStatus(MapStatusUpdate update) {
		changeStatus(update);
	}

	public void animateMapStatus(MapStatusUpdate update) {
		// This stub applies the change at once with no animation frames, so the listener gets
		// exactly one start, change and finish call. The SDK reports intermediate changes while
		// the map animates.
		changeStatus(update);
	}

	private void changeStatus(MapStatusUpdate update) {
		if (destroyed) {
			return;
		}
		final MapStatus from = mStatus;
		final MapStatus to = update.applyTo(from);
		mStatus = to;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				OnMapStatusChangeListener l = mListener;
				if (l == null || destroyed) {
					return;
				}
				l.onMapStatusChangeStart(from);
				l.onMapStatusChange(to);
				l.onMapStatusChangeFinish(to);
			}
		});
	}

	/** 清除地图上的覆盖物（这个替身不画覆盖物，定位图层不受影响） */
	public void clear() {
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		if (!enabled) {
			mMyLocationData = null;
		}
	}

	public void setMyLocationData(MyLocationData data) {
		if (mMyLocationEnabled) {
			mMyLocationData = data;
		}
	}
}

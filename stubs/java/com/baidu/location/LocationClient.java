// Stand-in for the Baidu location SDK's LocationClient, a location device. The device's position is
// a setting: setTestLocation(lat, lng) from a test, else the system property "baidu.location"
// ("lat,lng"), else the first place of PlaceTable. Coordinates are bd09ll whatever coorType asks.
// The address comes from the nearest place of PlaceTable when the option asks for it. Fixes reach
// the listeners on the main looper: one on start(), one per requestLocation(), and one every
// scanSpan ms while started when scanSpan >= 1000.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.geocode.PlaceTable;

import java.util.ArrayList;
import java.util.List;

public final class LocationClient {
	private static volatile double[] sTestLocation;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	/** start()后的第一次定位，scanSpan>=1000时按周期重复 */
	private final Runnable mScheduledFix = new Runnable() {
		@Override
		public void run() {
			if (mStarted) {
				deliver();
				if (mOption.scanSpan >= 1000) {
					mHandler.postDelayed(this, mOption.scanSpan);
				}
			}
		}
	};

	/** 测试用：设定设备所在的位置（bd09ll） */
	public static void setTestLocation(double latitude, double longitude) {
		sTestLocation = new double[] { latitude, longitude };
	}

	/**
	 * This stub ignores the context. The SDK's LocationClient uses it to bind to its own location
	 * service.
	 */
	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		if (option != null) {
			mOption = option;
		}
	}

	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		mHandler.post(mScheduledFix);
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mScheduledFix);
	}

	/** 0：已发起请求；1：未start */
	public int requestLocation() {
		if (!mStarted) {
			return 1;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mStarted) {
					deliver();
				}
			}
		});
		return 0;
	}

	private void deliver() {
		BDLocation location = fix();
		for (BDLocationListener l : new ArrayList<BDLocationListener>(mListeners)) {
			l.onReceiveLocation(location);
		}
	}

	private BDLocation fix() {
		double[] position = devicePosition();
		BDLocation location = new BDLocation();
		location.latitude = position[0];
		location.longitude = position[1];
		// GPS定位约10米，网络定位约40米
		location.radius = mOption.openGps
				&& mOption.locationMode != LocationClientOption.LocationMode.Battery_Saving ? 10f : 40f;
		if (mOption.isNeedAddress) {
			PlaceTable.Place p = PlaceTable.nearest(position[0], position[1]);
			if (p != null) {
				location.addrStr = p.address();
				location.province = p.province;
				location.city = p.city;
				location.district = p.district;
			}
		}
		return location;
	}

	private static double[] devicePosition() {
		double[] test = sTestLocation;
		if (test != null) {
			return test;
		}
		String property = System.getProperty("baidu.location");
		if (property != null) {
			String[] parts = property.split(",");
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		}
		PlaceTable.Place first = PlaceTable.first();
		return new double[] { first.latitude, first.longitude };
	}
}

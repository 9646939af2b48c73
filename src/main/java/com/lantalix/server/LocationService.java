/*
 * Asks for one location fix when the service is created, then stores it and shuts everything down.
 * onCreate builds the client and its options and registers the listener before calling start, so a
 * fix cannot arrive with no listener in place. The listener shares mLocationClient with onCreate
 * so that it can stop it. The first non-null fix writes latitude, longitude, address, province,
 * city and district to OperateSharePreferences, then stops the client and the service.
 */
package com.lantalix.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lantalix.tool.OperateSharePreferences;

/**
 * 应用启动时定位一次，把坐标和地址存到本地，之后停止
 */
public class LocationService extends Service {

	private LocationClient mLocationClient;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationClient = new LocationClient(getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setIsNeedAddress(true);	// 需要地址信息
		option.setCoorType("bd09ll");	// 与地图相同的坐标系
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// A null fix is ignored and the client keeps running, so a later fix can still be
				// stored and end the service.
				if (location == null) {
					return;
				}
				OperateSharePreferences sp = OperateSharePreferences.getInstance();
				// The coordinates are stored as String.valueOf of the doubles, so readers must
				// parse them back.
				sp.setUserLocationLatitude(String.valueOf(location.getLatitude()));
				sp.setUserLocationLongitude(String.valueOf(location.getLongitude()));
				sp.setUserLocationAddress(location.getAddrStr());
				sp.setUserLocationProvince(location.getProvince());
				sp.setUserLocationCity(location.getCity());
				sp.setUserLocationDistrict(location.getDistrict());
				// 只定位一次
				mLocationClient.stop();
				stopSelf();
			}
		});
		mLocationClient.start();
	}
}

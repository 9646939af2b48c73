// Stand-in for the Baidu search SDK's GeoCoder, a geocoding web service: resolves a point to the
// address of the nearest place in PlaceTable, and an address or keyword to a place's point.
// Results reach the listener asynchronously on the main looper.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener mListener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		mListener = listener;
	}

	public boolean geocode(GeoCodeOption option) {
		if (option == null || option.address == null) {
			return false;
		}
		final GeoCodeResult result = new GeoCodeResult();
		PlaceTable.Place p = PlaceTable.find(option.city, option.address);
		if (p == null) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			result.location = new LatLng(p.latitude, p.longitude);
			result.address = p.address();
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (option == null || option.location == null) {
			return false;
		}
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
		result.location = option.location;
		PlaceTable.Place p = PlaceTable.nearest(option.location.latitude, option.location.longitude);
		if (p == null) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			ReverseGeoCodeResult.AddressComponent c = new ReverseGeoCodeResult.AddressComponent();
			c.province = p.province;
			c.city = p.city;
			c.district = p.district;
			c.street = p.street;
			c.streetNumber = p.streetNumber;
			result.addressDetail = c;
			result.address = p.address();
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}
}

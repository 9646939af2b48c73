// Stand-in for the Baidu map SDK's BitmapDescriptorFactory: decodes a drawable resource of the app.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.mapapi.SDKInitializer;

public final class BitmapDescriptorFactory {
	/** 资源解不出图片时返回null */
	public static BitmapDescriptor fromResource(int resourceId) {
		Bitmap bitmap = BitmapFactory.decodeResource(
				SDKInitializer.getContext().getResources(), resourceId);
		return bitmap == null ? null : new BitmapDescriptor(bitmap);
	}
}

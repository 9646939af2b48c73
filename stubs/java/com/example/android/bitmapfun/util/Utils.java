// Stand-in for the Android "BitmapFun" sample's Utils: platform version checks.
package com.example.android.bitmapfun.util;

import android.os.Build;

public class Utils {
	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
}

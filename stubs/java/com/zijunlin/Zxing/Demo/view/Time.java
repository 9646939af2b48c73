// Stand-in for the scanner library's Time helper: formats a timestamp for log lines.
package com.zijunlin.Zxing.Demo.view;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Time {
	public static String getTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date(millis));
	}
}

// Stand-in for the Baidu location SDK's LocationClientOption: the settings LocationClient reads.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	boolean openGps;
	/** 小于1000毫秒时只定位一次 */
	int scanSpan;
	LocationMode locationMode = LocationMode.Hight_Accuracy;
	String coorType = "gcj02";
	boolean isNeedAddress;
	boolean needDeviceDirect;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setLocationMode(LocationMode mode) {
		this.locationMode = mode;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
		this.needDeviceDirect = needDeviceDirect;
	}
}

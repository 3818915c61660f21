// Stand-in for Baidu's location SDK, which no registry here serves: the client's options. Only
// setOpenGps, setIsNeedAddress and setLocationMode change what LocationClient does; the other
// setters are accepted and ignored.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Battery_Saving, Device_Sensors, Hight_Accuracy
	}

	private boolean openGps;
	private boolean needAddress;
	private LocationMode locationMode = LocationMode.Hight_Accuracy;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setLocationMode(LocationMode locationMode) {
		this.locationMode = locationMode;
	}

	/** Device_Sensors always uses GPS, Battery_Saving never; Hight_Accuracy uses it when GPS is opened. */
	boolean usesGps() {
		return locationMode == LocationMode.Device_Sensors || (locationMode != LocationMode.Battery_Saving && openGps);
	}

	boolean needsAddress() {
		return needAddress;
	}

	public void setCoorType(String coorType) {
	}

	public void setEnableSimulateGps(boolean enable) {
	}

	public void setIgnoreKillProcess(boolean ignore) {
	}

	public void setIsNeedLocationDescribe(boolean need) {
	}

	public void setIsNeedLocationPoiList(boolean need) {
	}

	public void setLocationNotify(boolean notify) {
	}

	public void setNeedDeviceDirect(boolean need) {
	}

	public void setNeedNewVersionRgc(boolean need) {
	}

	public void setProdName(String prodName) {
	}

	public void disableCache(boolean disable) {
	}

	public void setWifiCacheTimeOut(int timeOut) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setTimeOut(int timeOut) {
	}

	public void setPriority(int priority) {
	}
}

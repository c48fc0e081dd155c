/*
 * Stand-in for LocationClientOption of the Baidu location SDK (com.baidu.location), an outside
 * library that is not in this tree: the settings LocationClient locates with.
 */
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Battery_Saving
	}

	LocationMode locationMode = LocationMode.Battery_Saving;
	String coorType;
	/** Milliseconds between fixes; 0 gives one fix per start. */
	int scanSpan;
	boolean isNeedAddress;

	public void setLocationMode(LocationMode mode) {
		locationMode = mode;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}
}

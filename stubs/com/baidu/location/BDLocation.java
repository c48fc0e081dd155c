/*
 * Stand-in for BDLocation of the Baidu location SDK (com.baidu.location), an outside library that
 * is not in this tree: one fix as LocationClient reports it.
 */
package com.baidu.location;

public class BDLocation {
	/** The fix came from network location. */
	public static final int TypeNetWorkLocation = 161;
	/** No fix: no location is set. */
	static final int TypeNone = 0;

	int locType = TypeNone;
	String time;
	double latitude;
	double longitude;
	String province;
	String city;
	String cityCode;
	String district;
	String street;
	String streetNumber;
	String floor;
	String addrStr;

	public int getLocType() {
		return locType;
	}

	public String getTime() {
		return time;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getCityCode() {
		return cityCode;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	public String getFloor() {
		return floor;
	}

	public String getAddrStr() {
		return addrStr;
	}
}

// Stand-in for Baidu LocSDK's fix (com.baidu.location.BDLocation): Android's last known location
// and the city Android's Geocoder names for it.
package com.baidu.location;

/**
 * One fix. getLocType() tells what it is: TypeLastKnownLocation (coordinates, and the city when
 * the option asked for the address), TypeNoLocation (the device knows no location, e.g. location
 * off or not permitted; no city) or TypeServerError (a location, but no city could be resolved
 * for it). TypeServerError has Baidu's number; the other two numbers are this stand-in's own.
 */
public class BDLocation {

	public static final int TypeLastKnownLocation = 1;
	public static final int TypeNoLocation = 2;
	public static final int TypeServerError = 167;

	private int locType;
	private double latitude;
	private double longitude;
	private String city;

	BDLocation(int locType, double latitude, double longitude, String city) {
		this.locType = locType;
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** The city with Baidu's trailing "市" (e.g. "广州市"), or null. */
	public String getCity() {
		return city;
	}
}

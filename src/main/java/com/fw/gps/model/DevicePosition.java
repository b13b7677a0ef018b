package com.fw.gps.model;

/**
 * The selected device's last position from GetTracking, as WMain shows it.
 */
public class DevicePosition {
	public int deviceId;
	public String deviceName;
	public String positionTime;
	/**
	 * lat and lng are the map position. Navigation uses originalLat and originalLng instead.
	 */
	public double lat;
	public double lng;
	/**
	 * olat/olng: the unconverted position, used for the navigation link.
	 */
	public double originalLat;
	public double originalLng;
	public String course;
	public double speed;
	public boolean stopped;
	/**
	 * 0 LBS, 1 GPS, 2 WIFI.
	 */
	public int gpsMode;
	public int status;
	public String statusDetail;
}

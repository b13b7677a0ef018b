package com.fw.gps.model;

/**
 * One history point of a device (GetDevicesHistory), as DeviceHistoryView draws it.
 */
public class DeviceInfo {
	public int id;
	public String name;
	public String positionTime;
	public double lat;
	public double lng;
	public String course;
	public double speed;
	/**
	 * When isStop is true, stopTime gives the length of the stop.
	 */
	public boolean isStop;
	/**
	 * Stop time in minutes, as text.
	 */
	public String stopTime;
	/**
	 * 0 LBS, 1 GPS, 2 WIFI.
	 */
	public int locationType;
	public int status;
}

package com.fw.gps.model;

/**
 * A device position on the older map screens (tracking, history, monitoring).
 */
public class Location {
	public int deviceid;
	public String name;
	public String time;
	public double lat;
	public double lng;
	/**
	 * course stays text, so callers parse it when they need a number.
	 */
	public String course;
	public double speed;
	public boolean isStop;
	/**
	 * 0 LBS, 1 GPS, 2 WIFI.
	 */
	public int isGPS;
	/**
	 * Stop time in minutes, as text.
	 */
	public String StopTime;
	/**
	 * The status code and the text after it in a "code-text" status.
	 */
	public int intStatus;
	public String strStatus;
}

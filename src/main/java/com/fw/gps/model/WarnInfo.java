package com.fw.gps.model;

/**
 * One alarm of GetWarnList.
 */
public class WarnInfo {
	public int id;
	public String createDate;
	public String deviceDate;
	public String name;
	public String warn;
	public boolean read;
}

package com.fw.gps.model;

/**
 * A phone book slot (1 to 15) of the PHBX settings; avatar is the image path under PHBXURL.
 */
public class PhoneBookEntry {
	public int index;
	public String name;
	public String phone;
	public String avatar;
}

package com.fw.gps.model;

/**
 * A remembered login (table Login); loginType is the login tab, "0" device, "1" user account.
 */
public class LoginInfo {
	public String account;
	public String password;
	public String loginType;
}

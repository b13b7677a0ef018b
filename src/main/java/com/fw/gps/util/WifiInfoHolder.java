/*
 * Fetches the Wi-Fi system service and a snapshot of its current connection info once, at
 * construction; neither is refreshed afterwards.
 */
package com.fw.gps.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiInfoHolder {

	private WifiManager wifiManager;
	private WifiInfo wifiInfo;
	
	public WifiInfoHolder(Context context){
		
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		wifiInfo = wifiManager.getConnectionInfo();
		
	}
}

// Stand-in for the Baidu map SDK (older API): the map engine's general events.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}

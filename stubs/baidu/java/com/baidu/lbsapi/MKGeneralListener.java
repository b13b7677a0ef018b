// Stand-in for the Baidu panorama SDK: the engine's permission event.
package com.baidu.lbsapi;

public interface MKGeneralListener {
	void onGetPermissionState(int iError);
}

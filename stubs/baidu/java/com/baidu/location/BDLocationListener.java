// Stand-in for the Baidu location SDK: receives the phone's position.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}

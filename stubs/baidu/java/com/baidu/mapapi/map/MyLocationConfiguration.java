// Stand-in for the Baidu map SDK: how the map shows the phone's position.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
	final boolean enableDirection;

	public enum LocationMode {
		NORMAL
	}

	// the stand-in draws one plain dot, whatever the mode and marker
	public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
		this.enableDirection = enableDirection;
	}
}

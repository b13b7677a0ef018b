// Stand-in for the Baidu map SDK: a change of map status, applied by BaiduMap.setMapStatus.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {
	final MapStatus status;
	final LatLngBounds bounds;
	final float zoom;

	MapStatusUpdate(MapStatus status, LatLngBounds bounds, float zoom) {
		this.status = status;
		this.bounds = bounds;
		this.zoom = zoom;
	}
}

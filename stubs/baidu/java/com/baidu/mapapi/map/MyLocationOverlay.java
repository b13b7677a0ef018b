// Stand-in for the Baidu map SDK (older API): draws the phone's position, with its heading once the compass is on.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

public class MyLocationOverlay extends Overlay {
	private LocationData data;
	private boolean compass;

	public MyLocationOverlay(MapView view) {
		map = view.getMap();
	}

	public void setData(LocationData data) {
		this.data = data;
		map.view.postInvalidate();
	}

	public void enableCompass() {
		compass = true;
	}

	@Override
	void draw(Canvas canvas, BaiduMap map) {
		if (data != null)
			drawLocation(canvas, map, data.latitude, data.longitude, data.accuracy, data.direction, compass);
	}
}

// Stand-in for the Baidu map SDK (older API): moves and zooms a MapView's map.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	public void enableClick(boolean enable) {
		view.setClickable(enable);
	}

	public void setZoom(float zoom) {
		view.getMap().setMapStatus(MapStatusUpdateFactory.zoomTo(zoom));
	}

	public void setCenter(GeoPoint center) {
		view.getMap().setMapStatus(MapStatusUpdateFactory
				.newMapStatus(new MapStatus.Builder().target(BaiduMap.latLng(center)).build()));
	}
}

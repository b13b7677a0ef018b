// Stand-in for the Baidu map SDK: how to build a Marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
	private final Marker marker = new Marker();

	public MarkerOptions position(LatLng position) {
		marker.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		marker.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float anchorX, float anchorY) {
		marker.anchorX = anchorX;
		marker.anchorY = anchorY;
		return this;
	}

	public MarkerOptions rotate(float rotate) {
		marker.rotate = rotate;
		return this;
	}

	public MarkerOptions zIndex(int zIndex) {
		marker.zIndex = zIndex;
		return this;
	}

	public MarkerOptions title(String title) {
		marker.title = title;
		return this;
	}

	// the stand-in map has no drag gesture and no tilt, so these two change nothing
	public MarkerOptions draggable(boolean draggable) {
		return this;
	}

	public MarkerOptions flat(boolean flat) {
		return this;
	}

	@Override
	Overlay create() {
		Marker created = new Marker();
		created.position = marker.position;
		created.icon = marker.icon;
		created.anchorX = marker.anchorX;
		created.anchorY = marker.anchorY;
		created.rotate = marker.rotate;
		created.zIndex = marker.zIndex;
		created.title = marker.title;
		return created;
	}
}

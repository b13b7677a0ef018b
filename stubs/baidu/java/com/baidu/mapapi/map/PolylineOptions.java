// Stand-in for the Baidu map SDK: how to build a line.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions extends OverlayOptions {
	private final Polyline line = new Polyline();

	public PolylineOptions points(List<LatLng> points) {
		line.points = new ArrayList<LatLng>(points);
		return this;
	}

	public PolylineOptions color(int color) {
		line.color = color;
		return this;
	}

	public PolylineOptions width(int width) {
		line.width = width;
		return this;
	}

	public PolylineOptions dottedLine(boolean dotted) {
		line.dotted = dotted;
		return this;
	}

	public PolylineOptions customTexture(BitmapDescriptor texture) {
		line.texture = texture;
		return this;
	}

	public PolylineOptions zIndex(int zIndex) {
		line.zIndex = zIndex;
		return this;
	}

	@Override
	Overlay create() {
		Polyline created = new Polyline();
		created.points = line.points;
		created.color = line.color;
		created.width = line.width;
		created.dotted = line.dotted;
		created.texture = line.texture;
		created.zIndex = line.zIndex;
		return created;
	}
}

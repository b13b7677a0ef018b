// Stand-in for the Baidu map SDK (older API): an overlay of lines drawn from Graphics.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GraphicsOverlay extends Overlay {
	private final List<Graphic> graphics = new CopyOnWriteArrayList<Graphic>();

	public GraphicsOverlay(MapView view) {
		map = view.getMap();
	}

	public void setData(Graphic graphic) {
		graphics.add(graphic);
		map.view.postInvalidate();
	}

	public void removeAll() {
		graphics.clear();
		map.view.postInvalidate();
	}

	@Override
	void draw(Canvas canvas, BaiduMap map) {
		for (Graphic graphic : graphics) {
			List<LatLng> points = new ArrayList<LatLng>();
			for (int i = 0; i < graphic.geometry.polyLine.length; i++)
				points.add(BaiduMap.latLng(graphic.geometry.polyLine[i]));
			Paint paint = new Paint();
			paint.setColor(graphic.symbol.lineArgb);
			paint.setStrokeWidth(graphic.symbol.lineWidth);
			drawLine(canvas, map, points, paint);
		}
	}
}

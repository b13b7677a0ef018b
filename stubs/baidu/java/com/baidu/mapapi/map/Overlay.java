// Stand-in for the Baidu map SDK: anything drawn on a map; remove() takes it off its map.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class Overlay {
	BaiduMap map;
	int zIndex;

	public void remove() {
		if (map != null) {
			map.overlays.remove(this);
			map.view.postInvalidate();
			map = null;
		}
	}

	void draw(Canvas canvas, BaiduMap map) {
	}

	static void drawLine(Canvas canvas, BaiduMap map, List<LatLng> points, Paint paint) {
		Path path = new Path();
		for (int i = 0; i < points.size(); i++) {
			PointF p = map.toScreen(points.get(i).latitude, points.get(i).longitude);
			if (i == 0)
				path.moveTo(p.x, p.y);
			else
				path.lineTo(p.x, p.y);
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		canvas.drawPath(path, paint);
	}

	static void drawLocation(Canvas canvas, BaiduMap map, double latitude, double longitude, float accuracy,
			float direction, boolean showDirection) {
		PointF p = map.toScreen(latitude, longitude);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0x332B7DE9);
		canvas.drawCircle(p.x, p.y, map.metresToPixels(accuracy, latitude), paint);
		paint.setColor(0xFF2B7DE9);
		canvas.drawCircle(p.x, p.y, 12, paint);
		if (showDirection) {
			double a = Math.toRadians(direction);
			paint.setStrokeWidth(4);
			canvas.drawLine(p.x, p.y, p.x + (float) (30 * Math.sin(a)), p.y - (float) (30 * Math.cos(a)), paint);
		}
	}
}

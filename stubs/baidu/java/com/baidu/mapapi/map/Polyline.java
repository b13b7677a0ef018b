// Stand-in for the Baidu map SDK: a line through points on the map.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Shader;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

class Polyline extends Overlay {
	List<LatLng> points;
	int color = 0xFF000000;
	int width = 5;
	boolean dotted;
	BitmapDescriptor texture;

	@Override
	void draw(Canvas canvas, BaiduMap map) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStrokeWidth(width);
		if (dotted)
			paint.setPathEffect(new DashPathEffect(new float[] { width * 2, width * 2 }, 0));
		Bitmap bitmap = texture == null ? null : texture.getBitmap(map.view.getContext());
		if (bitmap != null && !bitmap.isRecycled())
			paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		drawLine(canvas, map, points, paint);
	}
}

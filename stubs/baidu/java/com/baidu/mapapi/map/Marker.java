// Stand-in for the Baidu map SDK: an icon at a point on the map.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
	LatLng position;
	BitmapDescriptor icon;
	float anchorX = 0.5f;
	float anchorY = 1f;
	float rotate;
	String title;

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		invalidate();
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		invalidate();
	}

	public void setRotate(float rotate) {
		this.rotate = rotate;
		invalidate();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	private void invalidate() {
		if (map != null)
			map.view.postInvalidate();
	}

	RectF frame(BaiduMap map) {
		Bitmap bitmap = icon == null ? null : icon.getBitmap(map.view.getContext());
		if (bitmap == null || bitmap.isRecycled() || position == null)
			return null;
		PointF p = map.toScreen(position.latitude, position.longitude);
		float left = p.x - anchorX * bitmap.getWidth(), top = p.y - anchorY * bitmap.getHeight();
		return new RectF(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
	}

	@Override
	void draw(Canvas canvas, BaiduMap map) {
		RectF frame = frame(map);
		if (frame == null)
			return;
		PointF p = map.toScreen(position.latitude, position.longitude);
		canvas.save();
		canvas.rotate(rotate, p.x, p.y);
		canvas.drawBitmap(icon.getBitmap(map.view.getContext()), frame.left, frame.top, null);
		canvas.restore();
	}
}

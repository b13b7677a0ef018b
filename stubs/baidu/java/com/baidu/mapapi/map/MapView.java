// Stand-in for the Baidu map SDK: a plain map view that draws its map's overlays and places map-anchored children.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.List;
import java.util.Locale;

public class MapView extends FrameLayout {
	private final BaiduMap map = new BaiduMap(this);
	private MapController controller;
	private boolean scaleShown = true;

	// align bits: 1 left, 2 right, 4 centre across; 8 top, 16 centre, 32 bottom up and down
	public static class LayoutParams extends FrameLayout.LayoutParams {
		public static final int BOTTOM_CENTER = 4 | 32;
		public GeoPoint point;
		public int x;
		public int y;
		final int align;

		public LayoutParams(int width, int height, GeoPoint point, int align) {
			super(width, height);
			this.point = point;
			this.align = align;
		}
	}

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setClickable(true);
		map.setMapType(BaiduMap.MAP_TYPE_NORMAL);
	}

	public BaiduMap getMap() {
		return map;
	}

	public MapController getController() {
		if (controller == null)
			controller = new MapController(this);
		return controller;
	}

	public List<Overlay> getOverlays() {
		return map.overlays;
	}

	public void showScaleControl(boolean show) {
		scaleShown = show;
		invalidate();
	}

	// the stand-in has no zoom buttons of its own
	public void showZoomControls(boolean show) {
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean satellite) {
		map.setMapType(satellite ? BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL);
	}

	public void refresh() {
		requestLayout();
		invalidate();
	}

	public float getZoomLevel() {
		return map.zoom();
	}

	public float getMaxZoomLevel() {
		return map.getMaxZoomLevel();
	}

	public float getMinZoomLevel() {
		return map.getMinZoomLevel();
	}

	public int getZoomToBound(GeoPoint southwest, GeoPoint northeast) {
		float zoom = map.zoomToFit(BaiduMap.latLng(northeast), BaiduMap.latLng(southwest));
		return (int) Math.max(map.getMinZoomLevel(), Math.min(map.getMaxZoomLevel(), zoom));
	}

	/**
	 * Empty in this stub, while the SDK's MapView pauses and resumes its map drawing here along
	 * with the activity.
	 */
	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
		map.clear();
		removeAllViews();
	}

	public void destroy() {
		onDestroy();
	}

	public void onSaveInstanceState(Bundle outState) {
		MapStatus status = map.getMapStatus();
		outState.putDouble("mapview.lat", status.target.latitude);
		outState.putDouble("mapview.lng", status.target.longitude);
		outState.putFloat("mapview.zoom", status.zoom);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey("mapview.zoom"))
			map.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
					.target(new LatLng(savedInstanceState.getDouble("mapview.lat"),
							savedInstanceState.getDouble("mapview.lng")))
					.zoom(savedInstanceState.getFloat("mapview.zoom")).build()));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable())
			return false;
		// Only a finger lifting counts, as a tap. This stub has no drag or pinch, unlike the SDK
		// map, which pans and zooms under gestures.
		if (event.getAction() == MotionEvent.ACTION_UP)
			map.tap(event.getX(), event.getY());
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!(child.getLayoutParams() instanceof LayoutParams))
				continue;
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			if (params.point == null)
				continue;
			PointF p = map.toScreen(params.point.getLatitudeE6() / 1e6, params.point.getLongitudeE6() / 1e6);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int x = (int) p.x + params.x - ((params.align & 1) != 0 ? 0 : (params.align & 2) != 0 ? w : w / 2);
			int y = (int) p.y + params.y - ((params.align & 8) != 0 ? 0 : (params.align & 32) != 0 ? h : h / 2);
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : map.byZIndex())
			overlay.draw(canvas, map);
		MyLocationData data = map.myLocationData;
		if (map.myLocationEnabled && data != null)
			Overlay.drawLocation(canvas, map, data.latitude, data.longitude, data.accuracy, data.direction,
					map.myLocationConfiguration != null && map.myLocationConfiguration.enableDirection);
		if (scaleShown) {
			// a 100 px bar and the ground distance it spans at the map's centre
			double lat = map.getMapStatus().target.latitude;
			double metres = 100 / map.metresToPixels(1, lat);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStrokeWidth(3);
			paint.setTextSize(24);
			canvas.drawLine(20, getHeight() - 20, 120, getHeight() - 20, paint);
			canvas.drawText(metres < 1000 ? String.format(Locale.US, "%d m", (int) metres)
					: String.format(Locale.US, "%.1f km", metres / 1000), 20, getHeight() - 28, paint);
		}
	}
}

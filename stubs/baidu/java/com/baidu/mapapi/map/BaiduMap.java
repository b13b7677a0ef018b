// Stand-in for the Baidu map SDK: a map's status, type, overlays and my-location data, with its listeners.
package com.baidu.mapapi.map;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	private static final double R = 6378137;

	final MapView view;
	final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LatLng target = new LatLng(39.915, 116.404);
	private float zoom = 12;
	MyLocationData myLocationData;
	boolean myLocationEnabled;
	MyLocationConfiguration myLocationConfiguration;
	private OnMapStatusChangeListener statusListener;
	private OnMarkerClickListener markerListener;

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChangeStart(MapStatus status, int reason);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	BaiduMap(MapView view) {
		this.view = view;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.create();
		overlay.map = this;
		overlays.add(overlay);
		view.postInvalidate();
		return overlay;
	}

	public void clear() {
		overlays.clear();
		view.postInvalidate();
	}

	public void showInfoWindow(InfoWindow window) {
		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, geoPoint(window.position), MapView.LayoutParams.BOTTOM_CENTER);
		params.y = window.yOffset;
		if (window.view.getParent() == view) {
			view.updateViewLayout(window.view, params);
		} else {
			if (window.view.getParent() != null)
				((ViewGroup) window.view.getParent()).removeView(window.view);
			view.addView(window.view, params);
		}
	}

	public void hideInfoWindow(InfoWindow window) {
		view.removeView(window.view);
	}

	public MapStatus getMapStatus() {
		return new MapStatus(target, zoom, bounds());
	}

	public void setMapStatus(MapStatusUpdate update) {
		LatLng newTarget = target;
		float newZoom = zoom;
		if (update.bounds != null) {
			LatLng ne = update.bounds.northeast, sw = update.bounds.southwest;
			newTarget = new LatLng(lat((y(ne.latitude) + y(sw.latitude)) / 2), lng((x(ne.longitude) + x(sw.longitude)) / 2));
			newZoom = zoomToFit(ne, sw);
		} else if (update.status != null) {
			if (update.status.target != null)
				newTarget = update.status.target;
			if (!Float.isNaN(update.status.zoom))
				newZoom = update.status.zoom;
		} else {
			newZoom = update.zoom;
		}
		newZoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), newZoom));
		if (newZoom == zoom && newTarget.latitude == target.latitude && newTarget.longitude == target.longitude)
			return;
		target = newTarget;
		zoom = newZoom;
		final MapStatus status = getMapStatus();
		handler.post(new Runnable() {
			@Override
			public void run() {
				view.requestLayout();
				view.invalidate();
				if (statusListener != null) {
					statusListener.onMapStatusChangeStart(status);
					statusListener.onMapStatusChange(status);
					statusListener.onMapStatusChangeFinish(status);
				}
			}
		});
	}

	public float getMaxZoomLevel() {
		return 21;
	}

	public float getMinZoomLevel() {
		return 3;
	}

	public void setMapType(int type) {
		view.setBackgroundColor(type == MAP_TYPE_SATELLITE ? 0xFF2F3B2C : 0xFFF2EFE9);
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
		view.postInvalidate();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.postInvalidate();
	}

	public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
		myLocationConfiguration = configuration;
		view.postInvalidate();
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerListener = listener;
	}

	float zoom() {
		return zoom;
	}

	List<Overlay> byZIndex() {
		List<Overlay> sorted = new ArrayList<Overlay>(overlays);
		Collections.sort(sorted, new Comparator<Overlay>() {
			@Override
			public int compare(Overlay a, Overlay b) {
				return a.zIndex - b.zIndex;
			}
		});
		return sorted;
	}

	void tap(float x, float y) {
		if (markerListener == null)
			return;
		List<Overlay> sorted = byZIndex();
		for (int i = sorted.size() - 1; i >= 0; i--) {
			if (sorted.get(i) instanceof Marker) {
				Marker marker = (Marker) sorted.get(i);
				if (marker.frame(this) != null && marker.frame(this).contains(x, y)) {
					markerListener.onMarkerClick(marker);
					return;
				}
			}
		}
	}

	// Web Mercator on screen: at zoom z one pixel is 2^(19 - z) metres.
	PointF toScreen(double latitude, double longitude) {
		double m = Math.pow(2, 19 - zoom);
		return new PointF((float) ((x(longitude) - x(target.longitude)) / m + width() / 2.0),
				(float) (height() / 2.0 - (y(latitude) - y(target.latitude)) / m));
	}

	float metresToPixels(double metres, double latitude) {
		return (float) (metres / Math.cos(Math.toRadians(latitude)) / Math.pow(2, 19 - zoom));
	}

	float zoomToFit(LatLng northeast, LatLng southwest) {
		double m = Math.max((x(northeast.longitude) - x(southwest.longitude)) / width(),
				(y(northeast.latitude) - y(southwest.latitude)) / height());
		return m > 0 ? (float) (19 - Math.log(m) / Math.log(2)) : getMaxZoomLevel();
	}

	private LatLngBounds bounds() {
		double m = Math.pow(2, 19 - zoom), cx = x(target.longitude), cy = y(target.latitude);
		double halfWidth = width() * m / 2, halfHeight = height() * m / 2;
		return new LatLngBounds.Builder().include(new LatLng(lat(cy + halfHeight), lng(cx + halfWidth)))
				.include(new LatLng(lat(cy - halfHeight), lng(cx - halfWidth))).build();
	}

	private int width() {
		return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
	}

	private int height() {
		return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
	}

	private static double x(double longitude) {
		return R * Math.toRadians(longitude);
	}

	private static double y(double latitude) {
		return R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	private static double lng(double x) {
		return Math.toDegrees(x / R);
	}

	private static double lat(double y) {
		return Math.toDegrees(2 * Math.atan(Math.exp(y / R)) - Math.PI / 2);
	}

	static GeoPoint geoPoint(LatLng point) {
		return new GeoPoint((int) Math.round(point.latitude * 1e6), (int) Math.round(point.longitude * 1e6));
	}

	static LatLng latLng(GeoPoint point) {
		return new LatLng(point.getLatitudeE6() / 1e6, point.getLongitudeE6() / 1e6);
	}
}

/*
 * Declares the map operations that callers use and the nested callback interfaces through which a
 * map implementation, such as GoogleMapView, reports loading, camera status, location fixes,
 * info-window taps and reverse-geocode results.
 */
package com.fw.map;

import java.util.List;

public interface MapController {
	/**
	 * 设置地图状态
	 *
	 * @param mapStatus
	 */
	public void setMapStatus(MapStatus2 mapStatus);

	/**
	 * Adds a marker, or updates the one already added under the same id.
	 */
	public void addOverlay(Marker2 overlay);

	public void setZoomLevel(float zoomLevel);

	/**
	 * 逆地理编码，需要设置逆地理编码的回调
	 */
	public void reverseGeocode(CoordinatePoint location);

	/**
	 * Replaces whatever line is stored under the polyline's id.
	 */
	public void updatePolyline(Polyline2 polyline);

	public void clearOverlays();

	public void showInfoWindow(Marker2 marker);

	public MapStatus2 getMapStatus();

	public float getMaxZoomLevel();

	public float getMinZoomLevel();

	public void zoomToPoints(List<CoordinatePoint> points);

	public void hideInfoWindow();

	/**
	 * GoogleMapView decides the look from tileType alone.
	 */
	public void setMapType(int renderType, int tileType);

	/**
	 * 地图第一次渲染完成的回调
	 */
	public void setOnFMapLoadedListener(MapLoadedListener listener);

	/**
	 * 设置map状态改变触发回调处理
	 *
	 * @param listener
	 */
	public void setOnFMapStatusChangedListener(MapStatusChangedListener listener);

	/**
	 * 设置地理位置改变触发的回调处理
	 *
	 * @param listener
	 */
	public void setOnFMyLocationListener(MyLocationListener listener);

	/**
	 * 设置逆地理编码回调方法
	 */
	public void setOnGeocodeListener(GeocodeListener listener);

	/**
	 * 设置点击标注框触发回调事件处理
	 *
	 * @param listener
	 */
	public void setOnPopClickListener(PopClickListener listener);

	/**
	 * Lifecycle calls the host passes on; in GoogleMapView, pause and resume stop and restart
	 * location and sensor updates.
	 */
	public void onDestroy();

	public void onPause();

	public void onResume();

	public void setMyLocationEnabled(boolean enabled);

	interface MapLoadedListener {
		void onMapLoaded();
	}

	/**
	 * 地图状态改变回调处理接口
	 */
	interface MapStatusChangedListener {
		void onStatusChanged(MapStatus2 status);
	}

	interface MyLocationListener {
		void onLocationChanged(CoordinatePoint point);
	}

	interface PopClickListener {
		/**
		 * Receives the Marker2 whose info window was tapped; it can be null.
		 */
		void onPopClick(Marker2 overlay);
	}

	interface GeocodeListener {
		void onGeocode(String location);
	}
}

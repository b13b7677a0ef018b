/*
 * Adapts the Baidu map SDK to the MapController interface. onActivityCreated attaches a child
 * MapFragment, and a timer polls it every 100 ms until its MapView and BaiduMap exist. Then
 * mapReadyHandler wires the SDK listeners, re-applies the stored location setting and status, and
 * reports the map as loaded. Caller markers and polylines are kept by id in overlaysById, and
 * itemsByMarker maps SDK markers back to caller items for clicks. Zoom levels are converted
 * between the caller's scale and Baidu's. Location fixes, sensor headings and reverse-geocode
 * results are passed on to the registered listeners.
 */
package com.fw.map;

import com.fw.devicesettings.R;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapFragment;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.fw.abl.activity.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 百度地图实现
 */
public class BaiduMapFragment extends BaseFragment implements MapController {

	/**
	 * Child fragment that owns the SDK map; mapView and baiduMap are read from it by the polling
	 * timer and stay null until it is ready.
	 */
	private MapFragment mapFragment;
	private BaiduMap baiduMap;
	private MapView mapView;
	LocationClient locationClient;
	private BDLocation lastLocation; // 上次定位的 Location
	private boolean locationEnabled; // 是否启动 MyLocation
	private boolean orientationEnabled; // 是否启用旋转
	private Marker myLocationMarker; // 我的位置的图标
	/**
	 * Marker whose info window is open; addOverlay re-shows the window when this marker is
	 * updated, and hideInfoWindow clears it.
	 */
	private Marker selectedMarker;
	private InfoWindow infoWindow;
	View infoView;
	BitmapDescriptor roadTexture;
	private TextView infoTitle;
	// 默认第一次启动时为朝北
	private Double lastHeading = Double.valueOf(0);
	/**
	 * Last heading applied from the orientation sensor, also used as the direction of each new
	 * location fix.
	 */
	private int heading = 0;
	/**
	 * Last status the caller requested or that was derived from the map; when the map becomes
	 * ready, mapReadyHandler applies it.
	 */
	private MapStatus2 fMapStatus = new MapStatus2();
	private Timer timer;
	private MapStatusChangedListener mapStatusListener;
	private MapLoadedListener mapLoadedListener;
	private MyLocationListener myLocationListener;
	private PopClickListener popClickListener;
	private GeocodeListener geocodeListener;
	/**
	 * pi times this radius is half the equator length of the Mercator projection, about 20037508
	 * m, which both zoom conversions use.
	 */
	private int earthRadius = 6378137; // 地球半径 6378137 米
	private double pi = 3.1415926536;

	/**
	 * Converts a Baidu zoom level to the caller's scale: log2(pi*R / (256 * 2^(19-b))) + 1
	 * simplifies to about b - 1.744, so Baidu zoom 19 becomes about 17.26.
	 */
	private float toFMapZoom(float baiduZoom) {
		double mcZoom = Math.pow(2, 19 - baiduZoom);
		return (float) (Math.log((pi * earthRadius) / (256 * mcZoom)) / Math
				.log(2) + 1);
	}

	/**
	 * Measures the view with no size limits and lays it out at its measured size, so that a view
	 * which was never attached can be drawn into its drawing cache for use as a marker icon.
	 */
	public static Bitmap viewToBitmap(View view) {
		view.measure(
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(),
				view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	/**
	 * Inverse of toFMapZoom, about f + 1.744, so caller zoom 15 becomes about 16.74 before it is
	 * clamped to the map's limits.
	 */
	private float toBaiduZoom(float fZoom) {
		double mcZoom = Math.pow(2, fZoom - 1) * 256;
		return (float) (19 - (Math.log((pi * earthRadius) / (mcZoom)) / Math
				.log(2)));
	}

	public static BaiduMapFragment newInstance() {
		return new BaiduMapFragment();
	}

	/**
	 * The centre is the midpoint of the visible bounds rather than the status target. Each point
	 * gets the first argument 3, as location points do. The zoom is converted back to the caller's
	 * scale before the listener is told.
	 */
	private void dispatchMapStatus(MapStatus status) {
		LatLng ne = status.bound.northeast;
		CoordinatePoint northeast = new CoordinatePoint(
				3, ne.latitude, ne.longitude);
		LatLng sw = status.bound.southwest;
		CoordinatePoint southwest = new CoordinatePoint(
				3, sw.latitude, sw.longitude);
		LatLngBounds bounds = status.bound;
		CoordinatePoint center = new CoordinatePoint(
				3,
				(bounds.northeast.latitude + bounds.southwest.latitude) / 2,
				(bounds.northeast.longitude + bounds.southwest.longitude) / 2);
		fMapStatus.setZoom(toFMapZoom(status.zoom));
		fMapStatus.setNorthEast(northeast);
		fMapStatus.setSouthWest(southwest);
		fMapStatus.setCenter(center);
		if (Application.debuggable)
			Log.i("MapView", "BDMapView.OnFMapStatusChanged:"
					+ fMapStatus.toString());
		if (mapStatusListener != null)
			mapStatusListener.onStatusChanged(fMapStatus);
	}

	/**
	 * Rounds to the nearest pixel: 25 dp at density 2.0 gives 50.5, which truncates to 50.
	 */
	public int dpToPx(float dp) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * 启用方向 (同时旋转图标)
	 */
	public void setSensorEnabled(boolean enabled) {
		this.orientationEnabled = enabled;
		// Requires baiduMap to be ready. Turning off also removes the vehicle marker so that the
		// location callback creates it again the next time this is turned on.
		if (enabled) {
			MyLocationConfiguration config = new MyLocationConfiguration(
					MyLocationConfiguration.LocationMode.NORMAL, true, null); // 平常模式，显示方向
			baiduMap.setMyLocationConfiguration(config);
			sensorManager.registerListener(orientationListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_GAME);
		} else {
			if (myLocationMarker != null) {
				myLocationMarker.remove();
				myLocationMarker = null;
			}
			sensorManager.unregisterListener(orientationListener);
		}
	}

	/**
	 * 设置方向传感器监听器
	 */
	private SensorEventListener orientationListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// 旋转的时候，更新位置上面的方向
			double x = event.values[SensorManager.DATA_X];
			// lastHeading is set on every event, so the 1-degree test compares consecutive
			// readings. The map is only updated once a location fix exists.
			if (Math.abs(x - lastHeading) > 1.0) {
				heading = (int) x;
				if (lastLocation != null) {
					MyLocationData locData = new MyLocationData.Builder()
							.accuracy(lastLocation.getRadius())
							// 此处设置开发者获取到的方向信息，顺时针0-360
							.direction(heading)
							.latitude(lastLocation.getLatitude())
							.longitude(lastLocation.getLongitude()).build();
					// 设置定位数据
					baiduMap.setMyLocationData(locData);
				}
			}
			lastHeading = x;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	@Override
	public void setMapStatus(MapStatus2 mapStatus) {
		if (Application.debuggable)
			Log.i("MapView", "BDMapView.setMapStatus:" + mapStatus.toString());
		// Stored before the readiness check, so a status set early is applied by mapReadyHandler
		// once the map exists.
		this.fMapStatus = mapStatus;
		if (baiduMap == null)
			return;
		MapStatus.Builder builder = new MapStatus.Builder();

		if (mapStatus.getCenter() != null)
			builder.target(new LatLng(mapStatus.getCenter().getBd09Lat(),
					mapStatus.getCenter().getBd09Lng()));
		// A zoom of zero or less leaves the map's zoom unchanged. Otherwise the zoom is clamped to
		// the map's range and written back into the caller's object in caller units.
		if (mapStatus.getZoom() > 0) {
			float baiduZoom = toBaiduZoom(mapStatus.getZoom());
			if (baiduZoom > baiduMap.getMaxZoomLevel())
				baiduZoom = baiduMap.getMaxZoomLevel();
			else if (baiduZoom < baiduMap.getMinZoomLevel())
				baiduZoom = baiduMap.getMinZoomLevel();
			mapStatus.setZoom(toFMapZoom(baiduZoom));
			builder.zoom(baiduZoom);
		}
		baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
	}

	@Override
	public void addOverlay(Marker2 item) {
		// Nothing is drawn or stored while the map is not ready.
		if (baiduMap != null) {
			// 替换已存在点
			Marker2 oldItem = (Marker2) overlaysById.get(item.getId());
			// An existing item with an SDK marker is updated in place rather than redrawn. Its
			// icon is compared with the resource id last shown, so an unchanged icon is not
			// decoded again.
			if (oldItem != null && oldItem.getInternalData() != null) {
				Marker marker = (Marker) oldItem.getInternalData();
				if (item.getType() == Marker2.TYPE_POINT
						|| item.getType() == Marker2.TYPE_LINE) {
					if (item.getIcon() != oldItem.getShownIcon()) {
						marker.setIcon(BitmapDescriptorFactory.fromResource(item.getIcon()));
					}
					// A rotation of -1 means the current angle is kept.
					if (item.getRotation() != -1.0f){
						// 设置角度
						marker.setRotate(item.getRotation());
					}
				} else if (item.getType() == Marker2.TYPE_CIRCLE
						|| item.getType() == Marker2.TYPE_POLYGON) { // 气泡
					if (item.getIcon() != oldItem.getShownIcon()) {
						// Bubble markers keep their inflated view in the user data. The new icon
						// is set on that view and the view is rendered again, because a marker
						// only holds a bitmap.
						View v = (View) oldItem.getUserData();
						ImageView iconImage = (ImageView) v
								.findViewById(R.id.iConImage);
						iconImage.setImageResource(item.getIcon());
						marker.setIcon(BitmapDescriptorFactory
								.fromBitmap(viewToBitmap(v)));
					}
					item.setUserData(oldItem.getUserData());
				}
				// An empty or null snippet leaves the marker's previous title in place.
				if (item.getSnippet() != null && item.getSnippet().length() > 0) {
					marker.setTitle(item.getSnippet());
				}
				marker.setPosition(new LatLng(item.getPosition()
						.getBd09Lat(), item.getPosition().getBd09Lng()));
				// The same SDK marker is the key, so the new item replaces the old one for click
				// lookup.
				itemsByMarker.put(marker, item);
				item.setInternalData(marker);
			} else { // 新点
				MarkerOptions options = new MarkerOptions();
				// Markers use z-index 200, above the polylines at 100, so lines never cover them.
				options.zIndex(200); // 置顶
				options.position(new LatLng(item.getPosition().getBd09Lat(), item.getPosition()
						.getBd09Lng()));
				if (item.getType() == Marker2.TYPE_POINT) {
					options.icon(BitmapDescriptorFactory.fromResource(item.getIcon())).anchor(0.5f, 0.5f);
					if(item.getRotation() != -1.0f){
						// 设置角度
						options.rotate(item.getRotation());
					}
				} else if (item.getType() == Marker2.TYPE_LINE) {
					// Anchored at the bottom centre so the tip of the icon sits on the position.
					// showInfoWindow raises the window by a larger offset for this type.
					options.icon(BitmapDescriptorFactory.fromResource(item.getIcon())).anchor(0.5f, 1);
				} else if (item.getType() == Marker2.TYPE_CIRCLE) {// 气泡
					View v = LayoutInflater.from(getActivity()).inflate(
							R.layout.layout_bubble, null);
					TextView tv = (TextView) v.findViewById(R.id.tv_des);
					ImageView iconImage = (ImageView) v
							.findViewById(R.id.iConImage);
					Drawable drawable = appContext.getResources().getDrawable(
							item.getIcon());
					iconImage.setImageDrawable(drawable);
					tv.setText(item.getTitle());
					item.setUserData(v);
					Bitmap bitmap = viewToBitmap(v);
					// The x anchor places the icon's centre, not the bubble's centre, on the
					// position. An icon 40 px wide in a 200 px bitmap gives 20/200 = 0.1.
					options.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(
									(float) ((drawable.getIntrinsicWidth() / 2d)
											/ bitmap.getWidth()), 0.5f);
				} else if (item.getType() == Marker2.TYPE_POLYGON) {// 气泡
					View v = LayoutInflater.from(getActivity()).inflate(
							R.layout.layout_bubble, null);
					TextView tv = (TextView) v.findViewById(R.id.tv_des);
					ImageView iconImage = (ImageView) v
							.findViewById(R.id.iConImage);
					Drawable drawable = appContext.getResources().getDrawable(
							item.getIcon());
					iconImage.setImageDrawable(drawable);
					tv.setText(item.getTitle());
					item.setUserData(v);
					Bitmap bitmap = viewToBitmap(v);
					// Same as the circle bubble, but with the bottom edge at the position instead
					// of the vertical middle.
					options.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(
							(float) ((drawable.getIntrinsicWidth() / 2d)
									/ bitmap.getWidth()), 1f);
				}
				if (item.getSnippet() != null && item.getSnippet().length() > 0)
					options.title(item.getSnippet());
				Marker marker =  (Marker) baiduMap.addOverlay(options);
				itemsByMarker.put(marker, item);
				item.setInternalData(marker);
			}
			// Records the icon now drawn, which the next update compares against.
			item.setShownIcon(item.getIcon());
			overlaysById.put(item.getId(), item);
			// Keeps an open info window in step with the marker's new position and snippet.
			if (selectedMarker == item.getInternalData())
				showInfoWindow(item);
		}

	}

	@Override
	public void setZoomLevel(float zoomLevel) {
		// Dropped while the map is not ready.
		if (baiduMap == null)
			return;
		// Applied and reported only when the clamped zoom differs from the current one, so
		// repeated calls cause no status events.
		float baiduZoom = toBaiduZoom(zoomLevel);
		if (baiduZoom > baiduMap.getMaxZoomLevel())
			baiduZoom = baiduMap.getMaxZoomLevel();
		else if (baiduZoom < baiduMap.getMinZoomLevel())
			baiduZoom = baiduMap.getMinZoomLevel();
		if (baiduZoom != baiduMap.getMapStatus().zoom) {
			baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(baiduZoom));
			fMapStatus.setZoom(toFMapZoom(baiduZoom));
			dispatchMapStatus(baiduMap.getMapStatus());
		}
	}

	@Override
	public void reverseGeocode(final CoordinatePoint point) {
		// Each request uses a new GeoCoder on its own thread. The answer arrives in
		// geoCoderListener, which passes the text to geocodeHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 新建反地理编码管理器
				GeoCoder geoCoder = GeoCoder.newInstance();
				geoCoder.setOnGetGeoCodeResultListener(geoCoderListener);
				// 设置反地理编码地址坐标参数
				ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
				LatLng latLng = new LatLng(point.getBd09Lat(), point.getBd09Lng());
				reverseGeoCodeOption.location(latLng);
				// 发起反地理编码请求
				geoCoder.reverseGeoCode(reverseGeoCodeOption);
			}
		}).start();

	}

	@Override
	public void updatePolyline(Polyline2 polyline) {
		if (baiduMap != null) {
			// A polyline is never changed in place: the old SDK overlay is removed and a new one
			// is built from the full point list.
			Polyline2 oldLine = (Polyline2) overlaysById.get(polyline.getId());
			if (oldLine != null && oldLine.getInternalData() != null) {
				Overlay overlay = (Overlay) oldLine.getInternalData();
				// 移除旧线
				overlay.remove();
			}
			List<LatLng> points = new ArrayList<LatLng>();
			for (int i = 0; i < polyline.getPoints().size(); i++) {
				points.add(new LatLng(polyline.getPoints().get(i).getBd09Lat(),
						polyline.getPoints().get(i).getBd09Lng()));
			}

			PolylineOptions options;
			if (polyline.isDotted()) { // 虚线
				// The arrow texture is loaded once, shared by all dotted lines, and recycled in
				// onDestroy.
				if (roadTexture == null) {
					roadTexture = BitmapDescriptorFactory
							.fromAsset("map_bd_road_green_arrow.png");
				}
				options = new PolylineOptions().points(points).dottedLine(true)
						.customTexture(roadTexture).width(15).zIndex(100);
			} else {
				options = new PolylineOptions().points(points)
						.color(polyline.getColor())
						.width(polyline.getWidth()).zIndex(100);
			}
			Overlay overlay = baiduMap.addOverlay(options);
			polyline.setInternalData(overlay);
		}
		// Stored even when the map is not ready, though it then has no SDK overlay.
		overlaysById.put(polyline.getId(), polyline);
	}

	@Override
	public void clearOverlays() {
		if (baiduMap != null){
			// clear() also removes the vehicle marker, so its reference is dropped and the next
			// location fix creates it again.
			baiduMap.clear();
			myLocationMarker = null;
		}
		overlaysById.clear();
		itemsByMarker.clear();
	}

	@Override
	public void showInfoWindow(Marker2 item) {
		// The lookup goes through the stored item by id, so only items already added with an SDK
		// Marker can show a window; polylines and unknown ids do nothing.
		Overlay2 storedItem = overlaysById.get(item.getId());
		if (storedItem != null && storedItem.getInternalData() != null
				&& storedItem.getInternalData().getClass() == Marker.class) {
			Marker marker = (Marker) storedItem.getInternalData();
			// One info view is inflated and reused. Its tag holds the current item id, so a click
			// reports whichever item is shown now.
			if (infoWindow == null) {
				// 创建InfoWindow的图层
				infoView = LayoutInflater.from(getActivity()).inflate(
						R.layout.maps_infowindow, null);
				infoTitle = (TextView) infoView.findViewById(R.id.infoTitle);
				infoTitle.setText(item.getSnippet());
				infoView.setTag(item.getId());
				infoView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						hideInfoWindow();
						if (popClickListener != null)
							popClickListener.onPopClick((Marker2) overlaysById
									.get(v.getTag()));
					}
				});
				// 创建InfoWindow , 传入 view， 地理坐标， y 轴偏移量
				if(item.getType() == Marker2.TYPE_LINE)
					infoWindow = new InfoWindow(infoView, marker.getPosition(),
							-dpToPx(25f));
				else
					infoWindow = new InfoWindow(infoView, marker.getPosition(),
							-dpToPx(10f));
				// 显示InfoWindow
				baiduMap.showInfoWindow(infoWindow);
			} else {
				infoTitle.setText(item.getSnippet());
				infoView.setTag(item.getId());
				// 显示InfoWindow
				infoWindow.setPosition(marker.getPosition());
				baiduMap.showInfoWindow(infoWindow);
			}
			// addOverlay compares against this to refresh the window.
			selectedMarker = marker;
		}
	}

	@Override
	public MapStatus2 getMapStatus() {
		if (baiduMap != null) {
			// Missing or partial status is filled from the live map. When the map is not ready,
			// the stored value is returned.
			if (fMapStatus == null || fMapStatus.getCenter() == null
					|| fMapStatus.getNorthEast() == null
					|| fMapStatus.getSouthWest() == null) {
				dispatchMapStatus(baiduMap.getMapStatus());
			}
		}
		return fMapStatus;
	}

	@Override
	public float getMaxZoomLevel() {
		// Both zoom limits need the map to be ready, because baiduMap is read without a null
		// check.
		return toFMapZoom(baiduMap.getMaxZoomLevel());
	}

	@Override
	public float getMinZoomLevel() {
		return toFMapZoom(baiduMap.getMinZoomLevel());
	}

	@Override
	public void zoomToPoints(List<CoordinatePoint> points) {
		if (baiduMap != null) {
			// Fewer than two points cannot form bounds to fit, so the call is ignored.
			if (points.size() < 2)
				return;
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
			for (int i = 0; i < points.size(); i++) {
				boundsBuilder.include(new LatLng(points.get(i).getBd09Lat(),
						points.get(i).getBd09Lng()));
			}
			baiduMap.setMapStatus(MapStatusUpdateFactory
					.newLatLngBounds(boundsBuilder.build()));
			// Reports the status at once rather than waiting for the SDK's change callback.
			dispatchMapStatus(baiduMap.getMapStatus());
		}
	}

	@Override
	public void hideInfoWindow() {
		// Clearing selectedMarker stops later addOverlay calls from reopening the window.
		if (infoWindow != null) {
			baiduMap.hideInfoWindow(infoWindow);
			selectedMarker = null;
		}
	}

	@Override
	public void setMapType(int mapTypeId, int baseMapType) {
		// 卫星地图和普通地图的切换
		if (baiduMap == null)
			return;
		// Only baseMapType 2 selects satellite; any other value selects the normal map.
		if (baseMapType == 2) {
			baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
		} else {
			baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 申请一个mapFragment与resId关联
		mapFragment = new MapFragment();
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.mapViewContainer, mapFragment);
		transaction.commit();
		timer = new Timer();
		// Polls on the timer thread, starting after 100 ms and repeating every 100 ms, until the
		// child fragment exposes both objects. The rest of the setup runs through mapReadyHandler,
		// not on the timer thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// 通过mapFragment获得对应fragment的实例。
				mapView = mapFragment.getMapView();
				baiduMap = mapFragment.getBaiduMap();
				if (mapView != null && baiduMap != null) {
					timer.cancel();
					timer = null;
					mapReadyHandler.sendEmptyMessage(0);
				}
			}
		}, 100, 100);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_basemap, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the polling if the map never became ready before the fragment was destroyed.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (roadTexture != null)
			roadTexture.recycle();
	}
	@Override
	public void onPause() {
		super.onPause();
		// Location updates and sensor events stop while the fragment is paused and resume in
		// onResume, which starts the client only if location is still enabled.
		if (locationClient != null)
			locationClient.stop();
		if (orientationEnabled)
			sensorManager.unregisterListener(orientationListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 启动定位
		if (locationClient != null && locationEnabled) {
			locationClient.start();
		}
		if (orientationEnabled)
			sensorManager.registerListener(orientationListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_GAME);
	}
	@Override
	public void setMyLocationEnabled(boolean enabled) {
		locationEnabled = enabled;
		if(enabled) {
			// The client is created only on the first enable, and started on every enable.
			if (locationClient == null) {
				locationClient = new LocationClient(appContext);
				locationClient
						.registerLocationListener(new BDLocationListener() {
							@Override
							public void onReceiveLocation(
									final BDLocation location) {
								// 要检查Location是否为空
								if (location == null
										|| (location.getLongitude() == 0.0 && location
												.getLatitude() == 0.0))
									return;
								// 过滤接近 (0,0) 的无效坐标
								if (location.getLongitude() < 0.00000001
										&& location.getLatitude() < 0.00000001
										&& location.getLongitude() > -0.00000001
										&& location.getLatitude() > -0.00000001)
									return;
								lastLocation = location;
								if (myLocationListener != null) {
									CoordinatePoint point = new CoordinatePoint(
											3,
											location.getLatitude(),
											location.getLongitude());
									myLocationListener
											.onLocationChanged(point);
								}
								if (baiduMap != null) {
									// 构造定位数据
									MyLocationData locData = new MyLocationData.Builder()
											.accuracy(location.getRadius())
											// 此处设置开发者获取到的方向信息，顺时针0-360
											.direction(heading)
											.latitude(location.getLatitude())
											.longitude(location.getLongitude())
											.build();
									// 设置定位数据
									baiduMap.setMyLocationData(locData);
									// 记录图片的Marker 
									if (orientationEnabled) {
										// The vehicle marker is flat and takes the map's rotation,
										// and onMapStatusChange keeps it turned with the map.
										if (myLocationMarker == null) {
											BitmapDescriptor vehicleIcon = BitmapDescriptorFactory
													.fromResource(R.drawable.icon_vehicle);
											MarkerOptions options = new MarkerOptions()
													.position(
															new LatLng(
																	lastLocation
																			.getLatitude(),
																	lastLocation
																			.getLongitude()))
													.icon(vehicleIcon).zIndex(9)
													.anchor(0.5f, 0.5f)
													.draggable(true)
													.flat(true)
													.rotate(baiduMap
															.getMapStatus().rotate);
											myLocationMarker = (Marker) baiduMap
													.addOverlay(options);
										} else { // 更新位置与方向
											myLocationMarker
													.setPosition(new LatLng(
															lastLocation
																	.getLatitude(),
															lastLocation
																	.getLongitude()));
											myLocationMarker.setRotate(baiduMap.getMapStatus().rotate);
										}
									}
								}											
							}
						});
				LocationClientOption option = new LocationClientOption();
				option.setOpenGps(true);
				// 可选，默认gcj02，设置返回的定位结果坐标系
				option.setCoorType("bd09ll");
				// 可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
				// Repeats every 10 s. Per the option comment, intervals below 1000 ms do not take
				// effect.
				option.setScanSpan(10000);
				locationClient.setLocOption(option);
			}
			locationClient.start();
			// Before the map is ready this step is skipped; mapReadyHandler calls this method
			// again with the stored flag.
			if(baiduMap != null){
				baiduMap.setMyLocationEnabled(true);
			}
		} else {
			if (locationClient != null){
				locationClient.stop();
			}
			if(baiduMap != null){
				baiduMap.setMyLocationEnabled(false);
			}
		}
	}

	@Override
	public void setOnFMapLoadedListener(MapLoadedListener listener) {
		// Each setter keeps a single listener and replaces the previous one; null turns the
		// callback off.
		this.mapLoadedListener = listener;
	}

	@Override
	public void setOnFMapStatusChangedListener(
			MapStatusChangedListener listener) {
		this.mapStatusListener = listener;
	}

	@Override
	public void setOnFMyLocationListener(MyLocationListener listener) {
		this.myLocationListener = listener;
	}

	@Override
	public void setOnGeocodeListener(GeocodeListener listener) {
		this.geocodeListener = listener;
	}

	@Override
	public void setOnPopClickListener(PopClickListener listener) {
		this.popClickListener = listener;
	}

	/**
	 * Created without an explicit Looper, so it runs on the thread that built the fragment. Any
	 * exception during setup is printed and ends setup, so later steps such as the loaded callback
	 * may not run.
	 */
	private Handler mapReadyHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				mapView.showScaleControl(true);
				mapView.showZoomControls(false);
				baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
					@Override
					public void onMapStatusChange(MapStatus mapStatus) {
						if (myLocationMarker != null) {
							myLocationMarker.setRotate(mapStatus.rotate);
						}
					}

					@Override
					public void onMapStatusChangeFinish(MapStatus mapStatus) {
						if (myLocationMarker != null) {
							myLocationMarker.setRotate(mapStatus.rotate);
						}
						// Only finished changes are reported, so drags and animations report their
						// end state once.
						dispatchMapStatus(mapStatus);
					}

					@Override
					public void onMapStatusChangeStart(MapStatus mapStatus, int reason) {

					}

					@Override
					public void onMapStatusChangeStart(MapStatus mapStatus) {

					}
				});
				baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						Marker2 item = itemsByMarker.get(marker);
						if(item != null && item.clickListener != null){
							item.clickListener.onMarkerClick(item);
						}
						// Returning false leaves the SDK's default marker-click handling in place
						// after the item's own listener runs.
						return false;
					}

				});
				// The order matters: location and the stored status are applied after the
				// listeners are attached and before the caller hears that the map has loaded.
				setMyLocationEnabled(locationEnabled);
				if (fMapStatus != null)
					setMapStatus(fMapStatus);
				if (mapLoadedListener != null)
					mapLoadedListener.onMapLoaded();
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {

		// 地理编码查询结果回调函数
		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			}
		}

		// 反地理编码查询结果回调函数
		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR)
				return;
			// Builds the address followed by up to two nearby points of interest. Each is written
			// as name, direction and distance: in metres below 2000, otherwise divided by 1000
			// with a km suffix.
			StringBuilder sb = new StringBuilder();
			sb.append(result.getAddress());
			if (result.getPoiList() != null && result.getPoiList().size() > 0) {
				for (int i = 0; i < 2 && i < result.getPoiList().size(); i++) {
					sb.append(",");
					if (result.getPoiList().get(i).getDistance() < 2000) {
						sb.append(result.getPoiList().get(i).getName()
								+ result.getPoiList().get(i).getDirection()
								+ result.getPoiList().get(i).getDistance()
								+ "m");
					} else {
						sb.append(result.getPoiList().get(i).getName()
								+ result.getPoiList().get(i).getDirection()
								+ result.getPoiList().get(i).getDistance()
								/ 1000 + "km");
					}

				}
			}
			Message msg = new Message();
			msg.obj = sb.toString();
			// The geocoder calls back off the handler's thread, so the text is passed to
			// geocodeHandler to reach the listener.
			geocodeHandler.sendMessage(msg);
		}
	};

	private Handler geocodeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				if (geocodeListener != null)
					geocodeListener.onGeocode((String) msg.obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	/**
	 * Application context used for drawables, the location client and the sensor service. Unlike
	 * getActivity(), it does not depend on the fragment being attached.
	 */
	private Context appContext = Application.getInstance();
	/**
	 * Keyed by the caller's overlay id and holding both markers and polylines; clearOverlays
	 * empties it along with itemsByMarker.
	 */
	private ConcurrentMap<String, Overlay2> overlaysById = new ConcurrentHashMap<String, Overlay2>();
	/**
	 * Maps an SDK marker back to the caller's item so that marker clicks can be routed to the
	 * item's listener.
	 */
	private ConcurrentMap<Marker, Marker2> itemsByMarker = new ConcurrentHashMap<Marker, Marker2>();
	private SensorManager sensorManager = (SensorManager) appContext
			.getSystemService(Context.SENSOR_SERVICE);
}

/*
 * Wraps a Google Maps MapFragment behind the MapController interface. It adds the inner map
 * fragment once the activity exists and keeps the GoogleMap when it is ready; until then several
 * map calls return without effect. Markers and polylines are stored by their own ids in
 * overlayById, and each Google Marker is also indexed back to its Marker2 so click callbacks can
 * reach the caller's object. Camera changes refresh the shared MapStatus2 and are passed to the
 * status listener; setMapStatus detaches that listener while it moves the camera and reattaches it
 * about 100 ms later through a timer and a handler. When enabled, an orientation sensor supplies a
 * heading that rotates a location marker drawn on each location fix.
 */
package com.fw.map;

import com.fw.devicesettings.R;
import android.Manifest;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.abl.activity.Application;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class GoogleMapView extends BaseFragment implements MapController,
		GoogleMap.OnMyLocationChangeListener,
		GoogleMap.OnCameraChangeListener,
		GoogleMap.OnMarkerClickListener,
		GoogleMap.OnInfoWindowClickListener,
		GoogleMap.OnMapLoadedCallback {
	/**
	 * The application context is used for resources, geocoding, permission checks and sensors, so
	 * these do not depend on the fragment being attached.
	 */
	private Context context = Application.getInstance();
	/**
	 * Last known camera state. setMapStatus replaces it, onCameraChange and getMapStatus refresh
	 * it in place, and the status listener is handed this same object.
	 */
	private MapStatus2 mapStatus = new MapStatus2();
	private MapStatusChangedListener statusListener;
	private MyLocationListener locationListener;
	private MapLoadedListener mapLoadedListener;
	/**
	 * Holds the most recently added Marker2 or Polyline2 for each id, with its Google object in
	 * getInternalData.
	 */
	private ConcurrentMap<String, Overlay2> overlayById;
	/**
	 * Reverse index from the Google Marker to the Marker2 that last updated it, used by the click
	 * callbacks. It is emptied only by clearOverlays.
	 */
	private ConcurrentMap<Marker, Marker2> markerOverlayMap;
	/**
	 * Marker whose info window was last opened by showInfoWindow. addOverlay reopens the window
	 * when it updates this marker, and onInfoWindowClick clears it.
	 */
	private Marker selectedMarker;
	private PopClickListener popClickListener;
	private GoogleMap map;
	/**
	 * Requested my-location setting, kept so it can be applied when the map becomes ready and
	 * again on each resume.
	 */
	private boolean myLocationEnabled;
	private Timer timer;
	private MapController.GeocodeListener geocodeListener;
	/**
	 * Reattaches the camera listener on the looper of the thread that created this fragment,
	 * because the timer in setMapStatus fires on its own thread.
	 */
	private Handler cameraChangeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			map.setOnCameraChangeListener(GoogleMapView.this);
		}
	};
	private SensorManager sensorManager;


	/**
	 * Previous raw sensor reading, compared with each new one.
	 */
	private Double lastSensorValue = 0.0;
	/**
	 * Whole-degree heading used to rotate the location marker. Example: 10.4 followed by 11.8 sets
	 * it to 11, while 10.4 followed by 10.9 leaves it unchanged.
	 */
	private int compassHeading = 0;
	private boolean sensorEnabled;
	private Marker locationMarker;
	private SensorEventListener sensorListener = new SensorEventListener(){
		@Override
		public void onSensorChanged(SensorEvent sensorEvent) {
			// For the orientation sensor registered below, values[0] is the azimuth in degrees.
			double direction = sensorEvent.values[0];
			if(Math.abs(direction - lastSensorValue) > 1){
				compassHeading = (int)direction;
			}
			// Stored on every reading, so the 1 degree test compares consecutive readings, not the
			// new reading against the heading last kept.
			lastSensorValue = direction;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};
	/**
	 * Passes reverse-geocode results from the worker thread in reverseGeocode to geocodeListener
	 * on this handler's thread; msg.obj is the first address line.
	 */
	private Handler geocodeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
				super.handleMessage(msg);
				if(geocodeListener!=null){
					geocodeListener.onGeocode((String)msg.obj);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Initializes the Maps SDK and both overlay indexes up front, so overlay calls made before the
	 * map is ready find empty maps rather than null.
	 */
	public GoogleMapView() {
		MapsInitializer.initialize(context);
		overlayById = new ConcurrentHashMap<>();
		markerOverlayMap = new ConcurrentHashMap<>();
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Renders a view that is not attached to any window into a bitmap at its natural,
	 * unconstrained size. The returned bitmap is the view's own drawing cache.
	 */
	public static Bitmap viewToBitmap(View view) {
		//由于View需要布局过程，需要先measure获得控件真实宽高，然后进行layout布局，布局完成才可以得到正确的bitmap
		view.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED));
		//layout这一句赋予了View一个真实的宽高并且渲染到Canvas中，不然bitmap都是空的。
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		//创建DrawingCache并获取位图
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	/**
	 * GoogleMapView 工厂方法
	 *
	 * @return GoogleMapView被创建后的实例
	 */
	public static GoogleMapView create() {
		return new GoogleMapView();
	}

	/**
	 * The status is stored even without a map, and onMapReady calls this again with it. With a
	 * map, the first matching case picks the camera move: both corners fit bounds with no padding;
	 * otherwise a center with zoom above 0; otherwise a center alone; otherwise zoom alone around
	 * the current target. A center with zoom 0, for example, pans without changing the zoom.
	 */
	public void setMapStatus(final MapStatus2 mapStatus) {
		if (Application.debuggable) {
			Log.i("MapView", "GGMapView.setMapStatus:" + mapStatus.toString());
		}
		this.mapStatus = mapStatus;
		if (map != null) {
			// Detaches the camera listener so this programmatic move does not come back through
			// onCameraChange and overwrite the status just set.
			map.setOnCameraChangeListener(null);
			if (mapStatus.getNorthEast() != null && mapStatus.getSouthWest() != null) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				builder.include(new LatLng(mapStatus.getNorthEast().getGcj02Lat(), mapStatus.getNorthEast().getGcj02Lng()));
				builder.include(new LatLng(mapStatus.getSouthWest().getGcj02Lat(), mapStatus.getSouthWest().getGcj02Lng()));
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
			} else if (mapStatus.getCenter() != null && mapStatus.getZoom() > 0) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mapStatus.getCenter().getGcj02Lat(),
						mapStatus.getCenter().getGcj02Lng()), mapStatus.getZoom()));
			} else if (mapStatus.getCenter() != null) {
				map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mapStatus.getCenter().getGcj02Lat(),
						mapStatus.getCenter().getGcj02Lng())));
			} else if (mapStatus.getZoom() > 0) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(map.getCameraPosition().target.latitude,
						map.getCameraPosition().target.longitude), mapStatus.getZoom()));
			}
			// Cancels any reattach still pending from an earlier call, so only the latest one
			// fires, 100 ms after the last setMapStatus.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Posts to the handler instead of calling the map from the timer thread.
					cameraChangeHandler.sendEmptyMessage(0);
					// Cancelling inside its own task ends the timer after this single run.
					timer.cancel();
					timer = null;
				}
			}, 100);

		}
	}

	/**
	 * Creates the marker for an id, or updates it in place. A previous entry under the same id
	 * whose internal data is null, for example after clearOverlays, is treated as new. The icon is
	 * a drawable resource id taken from getIcon, and rotation is applied only when getRotation is
	 * not -1.
	 */
	public void addOverlay(final Marker2 overlay) {
		if (map == null) {
			return;
		}
		// Entry left by an earlier call for this id. Only its Google marker, shown icon and
		// rendered view are reused.
		Marker2 old = (Marker2) overlayById.get(overlay.getId());
		Marker marker = null;
		if (old == null || old.getInternalData() == null) {
			MarkerOptions options = new MarkerOptions();
			options.position(new LatLng(overlay.getPosition().getGcj02Lat(), overlay.getPosition().getGcj02Lng()));
			// Point markers are centred on the position. Line markers below stand with their
			// bottom edge on it.
			if (overlay.getType() == Overlay2.TYPE_POINT) {
				options.icon(BitmapDescriptorFactory.fromResource(overlay.getIcon()))
						.anchor(0.5f, 0.5f).
						infoWindowAnchor(0.5f, 0f);
				if(overlay.getRotation()!=-1){
					options.rotation(overlay.getRotation());
				}
			} else if (overlay.getType() == Overlay2.TYPE_LINE) {
				options.icon(BitmapDescriptorFactory.fromResource(overlay.getIcon()))
						.anchor(0.5f, 1f).
						infoWindowAnchor(0.5f, 0f);
			} else if (overlay.getType() == Overlay2.TYPE_CIRCLE) {
				// Circle markers draw the icon and title together from a layout into one bitmap.
				// The view is kept in user data so an update can swap only the icon image and
				// redraw.
				View contentView = LayoutInflater.from(this.getActivity()).inflate(R.layout.marker_windows, null);
				TextView txt = (TextView) contentView.findViewById(R.id.txtTitile);
				ImageView img = (ImageView) contentView.findViewById(R.id.imgIcon);
				Drawable drawable = context.getResources().getDrawable(overlay.getIcon());
				img.setImageDrawable(drawable);
				txt.setText(overlay.getTitle());
				overlay.setUserData(contentView);
				Bitmap bitmap = GoogleMapView.viewToBitmap(contentView);
				// The horizontal anchor is the middle of the icon as a fraction of the whole
				// bitmap width, so the icon, not the title, sits over the position. A 40 px icon
				// in a 200 px bitmap gives 40 / 2 / 200 = 0.1.
				options.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
						.anchor((float) (drawable.getIntrinsicWidth() / 2.0 / bitmap.getWidth()), 0.5f).
						infoWindowAnchor((float) (drawable.getIntrinsicWidth() / 2.0 / bitmap.getWidth()), 0f);

			} else if (overlay.getType() == Overlay2.TYPE_POLYGON) {
				View contentView = LayoutInflater.from(this.getActivity()).inflate(R.layout.marker_windows, null);
				TextView txt = (TextView) contentView.findViewById(R.id.txtTitile);
				ImageView img = (ImageView) contentView.findViewById(R.id.imgIcon);
				Drawable drawable = context.getResources().getDrawable(overlay.getIcon());
				img.setImageDrawable(drawable);
				txt.setText(overlay.getTitle());
				overlay.setUserData(contentView);
				Bitmap bitmap = GoogleMapView.viewToBitmap(contentView);
				// Same as the circle case, but anchored at the bottom so the icon's lower edge
				// rests on the position.
				options.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
						.anchor((float) (drawable.getIntrinsicWidth() / 2.0 / bitmap.getWidth()), 1f).
						infoWindowAnchor((float) (drawable.getIntrinsicWidth() / 2.0 / bitmap.getWidth()), 0f);
			}
			// The snippet, not getTitle, becomes the Google marker title that MarkerInfoAdapter
			// shows. An empty snippet leaves no title, and the adapter then returns no custom
			// view.
			if (overlay.getSnippet() != null && overlay.getSnippet().length() > 0) {
				options.title(overlay.getSnippet());
			}
			marker = map.addMarker(options);
			// The new Marker2 becomes the click target, and so does each later update.
			markerOverlayMap.put(marker, overlay);
			overlay.setInternalData(marker);

		} else {
			// The update path changes the existing Google marker in place instead of adding a new
			// one.
			marker = (Marker) old.getInternalData();
			if (overlay.getType() == Overlay2.TYPE_POINT || overlay.getType() == Overlay2.TYPE_LINE) {
				// The icon is rebuilt only when the resource id differs from the one recorded for
				// the previous Marker2 under this id.
				if (overlay.getIcon() != old.getShownIcon()) {
					marker.setIcon(BitmapDescriptorFactory.fromResource(overlay.getIcon()));
				}
				// A rotation of -1 keeps the marker's current rotation.
				if (overlay.getRotation() != -1) {
					marker.setRotation(overlay.getRotation());
				}
			} else if (overlay.getType() == Overlay2.TYPE_CIRCLE || overlay.getType() == Overlay2.TYPE_POLYGON) {
				if (overlay.getIcon() != old.getShownIcon()) {
					View contentView = (View) old.getUserData();
					ImageView img = (ImageView) contentView.findViewById(R.id.imgIcon);
					img.setImageResource(overlay.getIcon());
					Bitmap bitmap = GoogleMapView.viewToBitmap(contentView);
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
				}
				// Passes the rendered view on to the new Marker2 so the next update can find it.
				overlay.setUserData(old.getUserData());

			}
			// An empty snippet keeps the title set earlier rather than clearing it.
			if (overlay.getSnippet() != null && overlay.getSnippet().length() > 0) {
				marker.setTitle(overlay.getSnippet());
			}
			marker.setPosition(new LatLng(overlay.getPosition().getGcj02Lat(), overlay.getPosition().getGcj02Lng()));
			// The newest Marker2 replaces the old one as the click target for this marker.
			markerOverlayMap.put(marker, overlay);
			overlay.setInternalData(marker);
		}
		// Remembered so that the next update can skip rebuilding the icon when it is
		// unchanged.
		overlay.setShownIcon(overlay.getIcon());
		// Replaces the stored object, so later calls compare against this Marker2.
		overlayById.put(overlay.getId(), overlay);
		// If this marker's info window is the selected one, reopening it shows the new title and
		// position.
		if (this.selectedMarker == overlay.getInternalData()) {
			showInfoWindow(overlay);
		}
	}

	public void setZoomLevel(float zoomLevel) {
		if (map == null) {
			return;
		}
		// Clamps to the map's zoom range; with a maximum of 21, a request for 25 becomes 21.
		if (zoomLevel > map.getMaxZoomLevel()) {
			zoomLevel = map.getMaxZoomLevel();
		} else if (zoomLevel < map.getMinZoomLevel()) {
			zoomLevel = map.getMinZoomLevel();
		}
		// A level equal to the maximum, whether requested or reached by clamping, leaves both the
		// camera and the stored zoom unchanged.
		if (zoomLevel != map.getMaxZoomLevel()) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, zoomLevel));
			mapStatus.setZoom(zoomLevel);
		}
	}

	public void reverseGeocode(final CoordinatePoint point) {
		// Each call starts a new thread for the blocking Geocoder lookup. Only the first line of
		// the first of up to 5 results is sent on; no results or an I/O error produce no callback.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Geocoder geocoder = new Geocoder(context);
				try {
					List<Address> addresses = geocoder.getFromLocation(point.getGcj02Lat(), point.getGcj02Lng(), 5);
					if (addresses.size() > 0) {
						Message message = new Message();
						message.obj = addresses.get(0).getAddressLine(0);
						geocodeHandler.sendMessage(message);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	@Override
	public void updatePolyline(final Polyline2 polyline) {
		// The line is always rebuilt: any Google polyline under this id is removed and a new one
		// is drawn from all points. Without a map the Polyline2 is still recorded under its id,
		// but nothing is drawn.
		if (this.map != null) {
			Polyline2 oldOverlay = (Polyline2) overlayById.get(polyline.getId());
			if (oldOverlay != null) {
				if (oldOverlay.getInternalData() != null) {
					Polyline p = (Polyline) oldOverlay.getInternalData();
					p.remove();
				}

			}
			PolylineOptions opts = new PolylineOptions();
			for (int i = 0; i < polyline.getPoints().size(); i++) {
				opts.add(new LatLng(polyline.getPoints().get(i).getGcj02Lat(), polyline.getPoints().get(i).getGcj02Lng()));
			}
			// Color and width are passed unchanged to the Google polyline options.
			opts.color(polyline.getColor()).width(polyline.getWidth());
			Polyline pl = this.map.addPolyline(opts);
			polyline.setInternalData(pl);
		}
		overlayById.put(polyline.getId(), polyline);
	}

	public void clearOverlays() {
		if (this.map != null) {
			// Removes every marker and line from the map, including locationMarker.
			map.clear();
			// map.clear already removed it; the next location fix creates a new one if the sensor
			// is enabled.
			locationMarker = null;
		}
		// The indexes are emptied even without a map.
		overlayById.clear();
		markerOverlayMap.clear();
	}

	public void showInfoWindow(Marker2 overlay) {
		// Works from the stored entry for the id, not from the argument, so the overlay must
		// already have been added. The exact class check skips polyline entries, and hiding the
		// previous window keeps at most one open.
		Overlay2 old = overlayById.get(overlay.getId());
		if (old != null) {
			if (old.getInternalData() != null && old.getInternalData().getClass() == Marker.class) {
				Marker marker = (Marker) old.getInternalData();
				if (this.selectedMarker != null && this.selectedMarker != marker) {
					this.selectedMarker.hideInfoWindow();
				}
				this.selectedMarker = marker;
				marker.showInfoWindow();
			}
		}
	}

	/**
	 * Fills in any missing status parts from the current camera. It also does this when both
	 * corner latitudes are 0, which counts as an unset bounds.
	 */
	public MapStatus2 getMapStatus() {
		if (map != null && (mapStatus == null || mapStatus.getCenter() == null || mapStatus.getNorthEast() == null || mapStatus.getSouthWest() == null
				|| (mapStatus.getNorthEast().getWgs84Lat() == 0 && mapStatus.getSouthWest().getWgs84Lat() == 0))) {
			// Coordinate type 2 matches what onCameraChange uses for the same values.
			CoordinatePoint northEast = new CoordinatePoint(2,map.getProjection().getVisibleRegion().latLngBounds.northeast.latitude,
					map.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
			CoordinatePoint southWest = new CoordinatePoint(2,map.getProjection().getVisibleRegion().latLngBounds.southwest.latitude,
					map.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
			CoordinatePoint center = new CoordinatePoint(2,map.getCameraPosition().target.latitude,
					map.getCameraPosition().target.longitude);
			mapStatus.setZoom(map.getCameraPosition().zoom);
			mapStatus.setCenter(center);
			mapStatus.setNorthEast(northEast);
			mapStatus.setSouthWest(southWest);
		}
		return mapStatus;
	}

	public float getMaxZoomLevel() {
		// These two read the map directly and need it to be ready.
		return map.getMaxZoomLevel();
	}

	public float getMinZoomLevel() {
		return map.getMinZoomLevel();
	}

	public void zoomToPoints(List<CoordinatePoint> points) {
		// Fewer than two points leaves the camera alone; otherwise every point is fitted with 100
		// px of padding.
		if (this.map != null && points.size() >= 2) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (int i = 0; i < points.size(); i++) {
				builder.include(new LatLng(points.get(i).getGcj02Lat(), points.get(i).getGcj02Lng()));
			}
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
		}

	}

	public void hideInfoWindow() {
		// Hides the window but keeps selectedMarker, so a later addOverlay for that marker reopens
		// it.
		if (this.selectedMarker != null) {
			this.selectedMarker.hideInfoWindow();
		}
	}

	@Override
	public void setMapType(int renderType, int tileType) {
		if (map == null) {
			return;
		}
		// Only tileType chooses the look: 2 gives hybrid and any other value gives normal.
		// renderType is not read.
		if(tileType == 2){
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		}else{
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//获取MapFragment的实例
		MapFragment fragment = new MapFragment();
		FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
		transaction.replace(R.id.maps, fragment);
		transaction.commit();
		fragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// From here on the map-dependent calls take effect. The stored location setting
				// and status are replayed below so calls made earlier are not lost.
				map = googleMap;
				map.setInfoWindowAdapter(new MarkerInfoAdapter());
				map.setOnMyLocationChangeListener(GoogleMapView.this);
				map.setOnCameraChangeListener(GoogleMapView.this);
				// 设置是否显示 定位按钮
				map.getUiSettings().setMyLocationButtonEnabled(false);
				map.getUiSettings().setZoomControlsEnabled(false);
				map.setOnMarkerClickListener(GoogleMapView.this);
				map.setOnInfoWindowClickListener(GoogleMapView.this);
				map.setOnMapLoadedCallback(GoogleMapView.this);
				setMyLocationEnabled(myLocationEnabled);
				if(mapStatus!=null){
					setMapStatus(mapStatus);
				}

			}
		});
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		if(locationMarker!=null){
			// Points the location marker along the compass heading relative to the rotated map;
			// heading 90 with bearing 30 gives 60.
			locationMarker.setRotation(compassHeading - cameraPosition.bearing);
		}

		// Rewrites the shared status from the visible region and the camera, then hands the same
		// object to the listener.
		CoordinatePoint northEast = new CoordinatePoint(2,map.getProjection().getVisibleRegion().latLngBounds.northeast.latitude,
				map.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
		CoordinatePoint southWest = new CoordinatePoint(2,map.getProjection().getVisibleRegion().latLngBounds.southwest.latitude,
				map.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
		CoordinatePoint center = new CoordinatePoint(2,cameraPosition.target.latitude, cameraPosition.target.longitude);
		mapStatus.setZoom(cameraPosition.zoom);
		mapStatus.setCenter(center);
		mapStatus.setNorthEast(northEast);
		mapStatus.setSouthWest(southWest);

		if (Application.debuggable) {
			Log.i("MapView", "GGMapView.OnFMapStatusChanged:" + mapStatus.toString());
		}
		if (statusListener != null) {
			statusListener.onStatusChanged(mapStatus);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.maplayout, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Closes the window and clears the selection so later updates do not reopen it. It then
		// reports the Marker2 last stored for this marker, which is null for markers not added
		// through addOverlay.
		marker.hideInfoWindow();
		if (this.selectedMarker != null) {
			this.selectedMarker.hideInfoWindow();
		}
		this.selectedMarker = null;
		if (this.popClickListener != null) {
			this.popClickListener.onPopClick(markerOverlayMap.get(marker));
		}
	}

	@Override
	public void onMapLoaded() {
		if (this.mapLoadedListener != null) {
			this.mapLoadedListener.onMapLoaded();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Marker2 marker2 = markerOverlayMap.get(marker);
		if(marker2!=null && marker2.clickListener!=null){
			marker2.clickListener.onMarkerClick(marker2);
		}
		// Returning false also lets the map run its default click handling, which centres the
		// camera and opens the info window.
		return false;
	}

	@Override
	public void onMyLocationChange(Location location) {
		// Skips null fixes and any fix within 1e-8 degrees of (0, 0) on both axes.
		if (location != null && (location.getLongitude() != 0 || location.getLatitude() != 0)) {
			if (location.getLongitude() < 0.00000001 && location.getLatitude() < 0.00000001
					&& location.getLongitude() > -0.00000001 && location.getLatitude() > -0.00000001) {
				// 忽略(0, 0)附近的定位结果
			} else {
				// The location marker is drawn only while the sensor is enabled, rotated by
				// compass heading minus map bearing.
				if (sensorEnabled) {
					if (locationMarker == null) {
						MarkerOptions options = new MarkerOptions();
						options.position(new LatLng(location.getLatitude(), location.getLongitude()));
						options.icon(BitmapDescriptorFactory.fromResource(R.drawable.locationmarker));
						options.anchor(0.5f, 0.5f);
						options.rotation(compassHeading - map.getCameraPosition().bearing);
						locationMarker = map.addMarker(options);
					} else {
						locationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
						locationMarker.setRotation(compassHeading - map.getCameraPosition().bearing);
					}
				}

				// The listener gets every accepted fix, whether or not the sensor is on.
				if (this.locationListener != null) {
					CoordinatePoint point = new CoordinatePoint(2,location.getLatitude(), location.getLongitude());
					this.locationListener.onLocationChanged(point);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops location and sensor updates while paused; onResume restores both from the stored
		// flags.
		if (map != null) {
			map.setMyLocationEnabled(false);
		}
		if(this.sensorEnabled){
			sensorManager.unregisterListener(sensorListener);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On Android 6.0 and later, both fine and coarse location permission are required; without
		// them the location layer is not turned on.
		if (map != null
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || this.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED
				&& this.context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED)) {
			map.setMyLocationEnabled(myLocationEnabled);
		}
		if(this.sensorEnabled) {
			sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	public void setMyLocationEnabled(boolean enabled) {
		// The flag is stored even without a map or permission, so onMapReady and onResume can
		// apply it later.
		this.myLocationEnabled = enabled;
		if (map!=null && (
				Build.VERSION.SDK_INT < Build.VERSION_CODES.M || this.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED
				&& this.context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED)) {
			map.setMyLocationEnabled(myLocationEnabled);
		}
	}

	@Override
	public void setOnFMapLoadedListener(MapLoadedListener mapLoadedListener) {
		this.mapLoadedListener = mapLoadedListener;
	}

	/**
	 * 设置map状态改变触发回调处理
	 *
	 * @param mapStatusChangedListener
	 */
	public void setOnFMapStatusChangedListener(MapStatusChangedListener mapStatusChangedListener) {
		this.statusListener = mapStatusChangedListener;
	}

	/**
	 * 设置地理位置改变触发的回调处理
	 *
	 * @param myLocationListener
	 */
	public void setOnFMyLocationListener(MyLocationListener myLocationListener) {
		this.locationListener = myLocationListener;
	}

	/**
	 * 设置逆地理编码回调方法
	 */
	public void setOnGeocodeListener(GeocodeListener listener) {
		this.geocodeListener = listener;
	}

	/**
	 * 设置点击标注框触发回调事件处理
	 *
	 * @param popClickListener
	 */
	public void setOnPopClickListener(PopClickListener popClickListener) {
		this.popClickListener = popClickListener;
	}
	/**
	 * Enabling registers the orientation listener at game rate immediately, without waiting for a
	 * resume. Disabling also removes the location marker, which is kept up only while the sensor
	 * is on.
	 */
	public void setSensorEnabled(boolean sensorEnabled){
		this.sensorEnabled = sensorEnabled;
		if(this.sensorEnabled) {
			sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
		}else{
			if(locationMarker!=null){
				locationMarker.remove();
				locationMarker = null;
			}
			sensorManager.unregisterListener(sensorListener);
		}
	}

	/**
	 * Supplies a single info view, inflated once and refilled for each marker with its title.
	 * Markers without a title get null.
	 */
	class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
		private final View infoView;
		MarkerInfoAdapter() {
			infoView = LayoutInflater.from(GoogleMapView.this.getActivity()).inflate(R.layout.poiinfo, null);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			View view = null;
			if (marker.getTitle() != null && marker.getTitle().length() > 0) {
				fillTitle(marker, this.infoView);
				view = this.infoView;
			}
			return view;
		}
		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
		private void fillTitle(Marker marker, View v) {
			((TextView) v.findViewById(R.id.txtInfo)).setText(marker.getTitle());
		}
	}


}

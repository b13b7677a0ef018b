/*
 * Shows a tracked device and the phone's own position on a Baidu map, refreshing the device from a
 * web service on a countdown. A background thread posts a tick each second to tickHandler; when
 * the countdown reaches zero, GetData sends a GetTracking request. onResponse parses that reply
 * into location and gps, then posts to refreshHandler to move the marker and popup, and to
 * refreshAddressHandler to look up an address. The Baidu LocationClient feeds phone fixes to
 * MyLocationListenner, which updates location_person and redraws. The shared fields gps, distance
 * and the three GeoPoints decide whether the device is drawn at its reported point or at the
 * phone's point, and whether a connecting line is drawn; onResume starts the ticking and location
 * updates and onPause stops them.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.lbsapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.abl.R;
import com.fw.gps.model.Location;
import com.fw.gps.util.AppConfig;
import com.fw.abl.activity.Application;
import com.fw.gps.util.DirectionIcons;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every web service reply arrives in onResponse, which branches on the request id: 0 for tracking,
 * 1 for address, 101 for a command.
 */
public class DeviceTracking extends Activity implements
		WebServiceClient.ResponseListener {
	/**
	 * Sent as DeviceID in each tracking request; onResume re-reads it from AppConfig, so a
	 * selection changed while paused is picked up.
	 */
	private int deviceId = 0;

	private MapView mMapView = null;
	private MapController mMapController = null;
	
	/**
	 * Ticks between fetches; cutdown below holds the ticks still remaining and is the number shown
	 * in textView_timeout.
	 */
	private int cutdowntime = 15;
	private int cutdown = 15;

	/**
	 * Phone fix handed to myLocationOverlay; the same object is overwritten on every location
	 * callback.
	 */
	LocationData locData = null;
	public MyLocationListenner myListener = new MyLocationListenner();

	/**
	 * isFirstLoc is set in onCreate so the first refresh zooms to fit both points; each refresh
	 * clears it.
	 */
	locationOverlay myLocationOverlay = null;
	boolean isRequest = false;
	boolean isFirstLoc = false;

	LocationClient mLocClient;
	/**
	 * Posts one tick per second to tickHandler; a new thread is made in each onResume and
	 * interrupted in onPause.
	 */
	private Thread tickThread = null;

	private TextView popupText = null;
	private View mPopupW = null;

	/**
	 * Metres between the device's reported point and the phone, as last computed by setDistance;
	 * with gps 0 the start value of 1000 is above 500, so the reported point is used.
	 */
	double distance = 1000;
	/**
	 * Created in a field initializer, so it is bound to the thread that builds the activity, and
	 * its view updates run there.
	 */
	private Handler tickHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// Counts down once per tick; tickThread posts a tick every second, so with
				// cutdowntime 15 a fetch runs about every 15 s. Setting cutdown to 1 before
				// posting makes the very next tick fetch at once.
				cutdown--;

				if (cutdown <= 0) {
					GetData();
					cutdown = cutdowntime;
				}

				// The "#n" placeholder in refresh_timeout is replaced by the remaining tick count.
				textView_timeout.setText(getResources().getString(
						R.string.refresh_timeout).replace("#n", String.valueOf(cutdown)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * firstLoad is passed to the next GetTracking client and then cleared; getAddressFistLoad
	 * makes the next address lookup show the loading text first; the refresh button sets both back
	 * to true.
	 */
	private boolean firstLoad = true;
	private boolean getAddressFistLoad = true;

	private Handler refreshAddressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// Runs after each tracking reply; location is read here, so it must already be set
				// by onResponse.
				GetAddress(location.lat, location.lng);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Redraws marker, popup, line and zoom from the last parsed location.
	 */
	private Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// GeoPoint takes integer microdegrees: a latitude of 35.915 becomes 35915000, with
				// any further fraction truncated.
				location_odevice = new GeoPoint((int) (location.lat * 1E6),
						(int) (location.lng * 1E6));
				// Run first so the rule below uses a distance to the new point.
				setDistance();
				// && binds before ||, so this reads (LBS and over 500 m) or GPS or (WIFI and over
				// 200 m); an LBS fix 300 m away fails and the device is drawn at the phone's
				// point. The same test is repeated in setDistance, the location listener and
				// drawLine, and all copies must change together.
				if (gps == 0 && distance > 500 || gps == 1
						|| gps == 2 && distance > 200) {
					location_device = location_odevice;
				} else {
					location_device = location_person;
				}

				// If course is not an integer, parseInt throws and the catch below skips the rest
				// of this refresh.
				Drawable image = getResources().getDrawable(
						DirectionIcons.getDirectionArrowForType(
								Integer.parseInt(location.course),
								location.intStatus));
				mMark.setImageDrawable(image);
				// x and y are reset before use because the same layout params object is reused on
				// every refresh; y is then shifted by half the drawable's bounds width.
				MapView.LayoutParams geoLm = (MapView.LayoutParams) mMark.getLayoutParams();
				geoLm.x=0;
                geoLm.y=0;
				geoLm.point = location_device;
				geoLm.y += image.getBounds().width() / 2;
				mMapView.updateViewLayout(mMark, geoLm);

				String status = "";
				// intStatus values 0 to 4 pick a label; any other value leaves the status text
				// empty.
				switch (location.intStatus) {
				case 0:
					status = getResources().getString(R.string.notenabled) + " "
							+ location.strStatus;
					break;
				case 1:
					status = getResources().getString(R.string.movement) + " "
							+ location.strStatus;
					break;
				case 2:
					status = getResources().getString(R.string.stationary) + " "
							+ location.strStatus;
					break;
				case 3:
					status = getResources().getString(R.string.offline) + " "
							+ location.strStatus;
					break;
				case 4:
					status = getResources().getString(R.string.arrears) + " "
							+ location.strStatus;
					break;
				}

				String strLocation = "";
				// isGPS 0, 1 and 2 give LBS, GPS and WIFI; any other value leaves this part empty.
				switch (location.isGPS) {
				case 0:
					strLocation = "LBS";
					break;
				case 1:
					strLocation = "GPS";
					break;
				case 2:
					strLocation = "WIFI";
					break;
				}
				String viewText = location.name + " " + strLocation + " " + status + "\n" + location.time
						+ "\n" + getResources().getString(R.string.speed)
						+ ":" + location.speed + "Km/h "
						+ " "
						+ getResources().getString(R.string.course)
						+ ":"
						+ getResources().getString(
								DirectionIcons.getDirectionName(Integer
										.parseInt(location.course)));
				popupText.setText(viewText);

				MapView.LayoutParams geoLp = (MapView.LayoutParams) mPopupW.getLayoutParams();
				geoLp.x=0;
                geoLp.y=0;
				geoLp.point = location_device;
				// The popup shares the marker's point and is lifted by 10 dp, converted to pixels
				// by dip2px.
				geoLp.y = -dip2px(10);
				mMapView.updateViewLayout(mPopupW, geoLp);

				// Zooming to fit happens only on the first refresh after onCreate or when
				// isRequest is set, so the user's own zoom is kept on later refreshes.
				if (isRequest || isFirstLoc) {
					isRequest = false;
					showAllPoint();
				}
				isFirstLoc = false;

				// Drawn after location_device is settled so the line starts at the point where the
				// marker is drawn.
				drawLine();
				mMark.setVisibility(View.VISIBLE);
				mPopupW.setVisibility(View.VISIBLE);
				mMapView.refresh();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Either location_odevice or location_person, per the distance rule; it is where the marker
	 * and popup are anchored.
	 */
	private GeoPoint location_device;// 车位置
	private GeoPoint location_person;// 自己位置
	private GeoPoint location_odevice;// GPS 跟 LBS 定位的车位置
	int gps;// 用于记录设备 GPS 定位的状态0为LBS定位,1为GPS定位,2为WIFI定位

	private GraphicsOverlay graphicsOverlay;
	private Location location;
	private ImageView mMark;
	private TextView textview_address;
	private TextView textView_timeout;

	/**
	 * True between onResume and onPause; a phone fix that arrives while it is false stops the
	 * location client.
	 */
	private boolean start;

	/**
	 * Posted by the refresh button for models 150, 155 and 156 instead of fetching a new position.
	 */
	private Handler commandHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				sendCommand();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Device model, found in onCreate; it decides what the refresh button does.
	 */
	int model;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Makes the first refresh call showAllPoint.
		isFirstLoc = true;

		gps = 0;
		// 地图初始化

		Application app = (Application) this.getApplication();
		// The map manager lives on the Application and is created and initialized at most once,
		// before setContentView inflates the layout holding the MapView.
		if (app.mapManager == null) {
			app.mapManager = new BMapManager(this);
			/**
			 * 如果BMapManager没有初始化则初始化BMapManager
			 */
			app.mapManager.init(new Application.MyGeneralListener());
		}
		setContentView(R.layout.devicetracking);

		// With login type 0, the Application's device array is searched for the selected id; if
		// nothing matches, model stays 0.
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			// 根据设备id获取设备型号
			for (int i = 0; i < Application.getArrayData().length(); i++) {
				JSONObject device;
				try {
					device = Application.getArrayData()
							.getJSONObject(i);
					if (AppConfig.getInstance(this).getSelectedDevice() == device
							.getInt("id")) {
						model = device.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = AppConfig.getInstance(this).getSelectedDeviceModel();
		}
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.button_refresh).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// For other models, cutdown 1 plus an immediate tick drops the count to 0,
						// so a fetch runs at once and the countdown restarts.
						if (model == 150 || model == 155 || model == 156) {
							commandHandler.sendEmptyMessage(0);
						} else {
							firstLoad = true;
							getAddressFistLoad = true;
							cutdown = 1;
							tickHandler.sendEmptyMessage(0);
						}
					}
				});
		if (model == 150 || model == 155 || model == 156) {
			findViewById(R.id.button_refresh).setBackgroundResource(
					R.drawable.updata_locat);
		}

		textview_address = (TextView) findViewById(R.id.textView_address);

		textview_address.setText(AppConfig.getInstance(this)
				.getSelectedDeviceName()
				+ ":"
				+ getResources().getString(R.string.loading));
		
		textView_timeout = (TextView)findViewById(R.id.textView_timeout);

		
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mMapController = mMapView.getController();
		mMapView.getController().enableClick(true);
		mMapView.setBuiltInZoomControls(false);
		mMapView.showScaleControl(true);
		mMapController.setZoom(10);// 设置地图zoom级别
		// Fixed starting center in microdegrees, used until a first fix re-centres the map.
		mMapController.setCenter(new GeoPoint(35915000, 112403500));

		deviceId = AppConfig.getInstance(this).getSelectedDevice();

		// 定位初始化

		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		locData = new LocationData();

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Requests a phone fix about every 10000 ms, that is every 10 s.
		option.setScanSpan(10000);
		mLocClient.setLocOption(option);

		graphicsOverlay = new GraphicsOverlay(mMapView);
		mMapView.getOverlays().add(graphicsOverlay);

		// 定位图层
		myLocationOverlay = new locationOverlay(mMapView);
		myLocationOverlay.setData(locData);
		mMapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableCompass();

		// Both the marker and the popup are added with a null point and stay hidden until
		// refreshHandler gives them the device point.
		mMark = new ImageView(this);
		mMapView.addView(mMark, new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER));
		mMark.setVisibility(View.GONE);

		mPopupW = getLayoutInflater().inflate(R.layout.pop_view, null);
		popupText = (TextView) mPopupW.findViewById(R.id.textcache);

		mMapView.addView(mPopupW, new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER));

		mPopupW.setVisibility(View.GONE);
		mMapView.refresh();

		findViewById(R.id.button_zoomin).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// After each step the zoom-in button is disabled at the maximum level and
						// zoom-out is enabled again; the zoom-out handler mirrors this.
						mMapController.setZoom(mMapView.getZoomLevel() + 1);
						if (mMapView.getZoomLevel() >= mMapView
								.getMaxZoomLevel()) {
							findViewById(R.id.button_zoomin).setEnabled(false);
						}
						findViewById(R.id.button_zoomout).setEnabled(true);
					}
				});
		findViewById(R.id.button_zoomout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mMapController.setZoom(mMapView.getZoomLevel() - 1);
						if (mMapView.getZoomLevel() <= mMapView
								.getMinZoomLevel()) {
							findViewById(R.id.button_zoomout).setEnabled(false);
						}
						findViewById(R.id.button_zoomin).setEnabled(true);
					}
				});
		// No points are known yet, so this hides the distance row.
		setDistance();

		findViewById(R.id.btn_watchlocat).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (location_device != null) {
							mMapController.setZoom(15);
							mMapController.setCenter(location_device);
						}
					}
				});

		findViewById(R.id.btn_mlocat).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (location_person != null) {
					mMapController.setZoom(15);
					mMapController.setCenter(location_person);
				}
			}
		});

		((CheckBox) findViewById(R.id.checkBox_maptype))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked()) {
							mMapView.setSatellite(true);
						} else {
							mMapView.setSatellite(false);
						}
					}
				});
	}

	/**
	 * Shows the distance row only when both points exist and neither phone coordinate is 0 or -1.
	 */
	private void setDistance() {
		if (location_odevice != null && location_person != null
				&& location_person.getLatitudeE6() != 0
				&& location_person.getLongitudeE6() != 0
				&& location_person.getLatitudeE6() != -1
				&& location_person.getLongitudeE6() != -1) {
			findViewById(R.id.linearLayout_distance).setVisibility(
					View.VISIBLE);
			// 得到两点之间的距离
			distance = DistanceUtil.getDistance(location_odevice,
					location_person);
			// Over 3000000 m the row is hidden; from 1000 m it shows whole kilometres, truncated,
			// so 2499 m reads "2km".
			if (distance <= 3000000) {
				// Under 1000 m the same gps rule applies: with gps 0, 450 m shows "nearby" and 600
				// m shows "600m".
				if (distance < 1000) {
					if (gps == 0 && distance > 500 || gps == 1
							|| gps == 2 && distance > 200) {// 判断当设备gps为0情况下,车的方位跟自己的方位不能在500米范围内，  而设备GPS为1的情况下,则不会出现在有效的值内,当GPS为2的状况下,车的方位跟自己的定位是不能在200米内
						((TextView) findViewById(R.id.textView_distance))
								.setText(getResources().getString(
										R.string.distance_between_you_and_car)
										+ " "
										+ (int) distance
										+ "m");
					} else {
						((TextView) findViewById(R.id.textView_distance))
								.setText(R.string.nearby);
					}
				} else {
					((TextView) findViewById(R.id.textView_distance))
							.setText(getResources().getString(
									R.string.distance_between_you_and_car)
									+ " "
									+ (int) (distance / 1000)
									+ "km");
				}
			} else {
				findViewById(R.id.linearLayout_distance)
						.setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		}
	}

	/**
	 * Each phone fix updates the overlay and location_person and, while started, re-applies the
	 * distance rule to place the device.
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;

			locData.latitude = location.getLatitude();
			locData.longitude = location.getLongitude();
			locData.accuracy = location.getRadius();
			locData.direction = location.getDerect();
			myLocationOverlay.setData(locData);

			// 定位自己的位置的信息
			location_person = new GeoPoint((int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6));
			if (start) {
				mMapView.refresh();
				setDistance();
				if (gps == 0 && distance > 500 || gps == 1
						|| gps == 2 && distance > 200) {// 判断当设备gps为0情况下,车的方位跟自己的方位不能在500米范围内，  而设备GPS为1的情况下,则不会出现在有效的值内,当GPS为2的状况下,车的方位跟自己的定位是不能在200米内
					// A reference comparison: when the device is already drawn at its reported
					// point, only the line is redrawn; otherwise a full refresh moves the marker.
					if (location_device != location_odevice) {
						location_device = location_odevice;
						refreshHandler.sendEmptyMessage(0);
					} else {
						drawLine();
					}
				} else {
					// Within range, the device is drawn at the phone's point, so a full refresh
					// re-anchors the marker and popup there.
					location_device = location_person;
					refreshHandler.sendEmptyMessage(0);
				}
			} else {
				if (mLocClient != null)
					mLocClient.stop();
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * 画线
	 */
	public void drawLine() {
		// The overlay is cleared on every call, so it holds at most one line, and the line is
		// drawn only when the distance rule places the device at its reported point.
		if (location_device != null && location_person != null) {
			graphicsOverlay.removeAll();
			if (gps == 0 && distance > 500 || gps == 1 || gps == 2
					&& distance > 200) {// 判断当设备gps为0情况下,车的方位跟自己的方位不能在500米范围内，  而设备GPS为1的情况下,则不会出现在有效的值内,当GPS为2的状况下,车的方位跟自己的定位是不能在200米内
				Geometry lineGeometry = new Geometry();
				// 设置坐标
				GeoPoint[] lineCoord = { location_device, location_person };
				lineGeometry.setPolyLine(lineCoord);
				// 线s设置风格
				com.baidu.mapapi.map.Symbol lineSymbol = new com.baidu.mapapi.map.Symbol();
				com.baidu.mapapi.map.Symbol.Color lineColor = lineSymbol.new Color();
				lineColor.red = 0;
				lineColor.green = 255;
				lineColor.blue = 51;
				lineColor.alpha = 255;
				// Green line, RGB 0, 255, 51 at full alpha, width 5.
				lineSymbol.setLineSymbol(lineColor, 5);

				// 生成图形
				Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);
				graphicsOverlay.setData(lineGraphic);
			}
		}
	}

	/**
	 * 全部展示
	 */
	private void showAllPoint() {
		// Builds a box from the two points: phone (30000000, 120000000) and device (31000000,
		// 119000000) give corners (30000000, 119000000) and (31000000, 120000000).
		if (location_person != null && location_device != null) {
			int ptLBLat = location_person.getLatitudeE6();
			int ptLBLng = location_person.getLongitudeE6();
			int ptRTLat = location_person.getLatitudeE6();
			int ptRTLng = location_person.getLongitudeE6();
			if (location_device.getLatitudeE6() > ptRTLat) {
				ptRTLat = location_device.getLatitudeE6();
			}
			if (location_device.getLatitudeE6() < ptLBLat) {
				ptLBLat = location_device.getLatitudeE6();
			}
			if (location_device.getLongitudeE6() > ptRTLng) {
				ptRTLng = location_device.getLongitudeE6();
			}
			if (location_device.getLongitudeE6() < ptLBLng) {
				ptLBLng = location_device.getLongitudeE6();
			}
			GeoPoint ptLB = new GeoPoint(ptLBLat, ptLBLng);
			GeoPoint ptRT = new GeoPoint(ptRTLat, ptRTLng);
			mMapController.setZoom(mMapView.getZoomToBound(ptLB, ptRT));
			// Each coordinate lies within ±180000000, so the sum of two fits in an int before
			// halving.
			mMapController.setCenter(new GeoPoint((ptLBLat + ptRTLat) / 2,
					(ptLBLng + ptRTLng) / 2));

		} else {
			// With only one point known, centres on it at zoom 15, preferring the device.
			if (location_device != null) {
				mMapController.setZoom(15);
				mMapController.setCenter(location_device);
			} else if (location_person != null) {
				mMapController.setZoom(15);
				mMapController.setCenter(location_person);
			}
		}
	}

	/**
	 * 定位图层
	 */
	public class locationOverlay extends MyLocationOverlay {

		public locationOverlay(MapView mapView) {
			super(mapView);
		}

		/**
		 * Returns true and does nothing else when the location layer is tapped.
		 */
		protected boolean dispatchTap() {
			return true;
		}
	}

	/**
	 * Builds the GetTracking request; the reply reaches onResponse with id 0.
	 */
	private void GetData() {
		WebServiceClient ws = new WebServiceClient(this, 0,
				firstLoad, "GetTracking");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", deviceId);
		property.put("Model", 0);
		property.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		property.put("MapType", "Baidu");
		property.put("Language", getResources().getConfiguration().locale
				.getLanguage());
		ws.addListener(this);
		ws.requestAndNotify(property);
		// Cleared after sending, so only the first request after opening or a refresh carries
		// true.
		firstLoad = false;
	}

	private void GetAddress(double lat, double lng) {
		// The loading text shows only on the first lookup after opening or a refresh; later
		// lookups keep the previous address until the reply replaces it.
		if (getAddressFistLoad) {
			textview_address.setText(AppConfig.getInstance(this)
					.getSelectedDeviceName()
					+ ":"
					+ getResources().getString(R.string.loading));
		}

		WebServiceClient ws = new WebServiceClient(this,
				1, false,
				"GetAddressByLatlng");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("Lat", String.valueOf(lat));
		property.put("Lng", String.valueOf(lng));
		property.put("MapType", "Baidu");
		property.put("Language", getResources().getConfiguration().locale
				.getLanguage());
		ws.addListener(this);
		// Reply comes back to onResponse with id 1.
		ws.requestAsync(property);
		getAddressFistLoad = false;
	}

	@Override
	protected void onDestroy() {
		// Overlays are cleared before the map view is destroyed, and super.onDestroy runs last.
		mMapView.clearAnimation();
		mMapView.getOverlays().clear();
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		start = false;
		// Interrupting wakes the thread out of sleep with InterruptedException, which ends its
		// loop.
		if (tickThread != null) {
			tickThread.interrupt();
		}
		mMapView.onPause();// 让地图停止更新
		if (mLocClient != null) {
			mLocClient.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		start = true;
		deviceId = AppConfig.getInstance(this).getSelectedDevice();
		// Together with the tick posted next, this makes a fetch run at once on each resume.
		cutdown = 1;
		tickHandler.sendEmptyMessage(0);
		tickThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {
						tickHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		tickThread.start();
		mMapView.onResume();// 让地图进行更新
		if (mLocClient != null) {
			mLocClient.start();
		}

		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mMapView != null) {
			mMapView.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	public void onResponse(String method, int id, String result) {
		// Both handlers are posted whatever state is, so a non-zero state redraws from the
		// previously parsed location.
		if (id == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {

					location = new com.fw.gps.model.Location();
					location.deviceid = AppConfig.getInstance(this)
							.getSelectedDevice();
					location.name = AppConfig.getInstance(this)
							.getSelectedDeviceName();
					location.time = jsonObject.getString("positionTime");
					location.lng = Double.parseDouble(jsonObject
							.getString("lng"));
					location.lat = Double.parseDouble(jsonObject
							.getString("lat"));
					location.course = jsonObject.getString("course");
					location.speed = Double.parseDouble(jsonObject
							.getString("speed"));
					location.isStop = jsonObject.getInt("isStop") == 1 ? true
							: false;

					location.isGPS = jsonObject.getInt("isGPS");
					gps = location.isGPS;
					location.strStatus = "";
					// A status such as "1-abc" gives intStatus 1 and strStatus "abc"; "2-" splits
					// to one part and leaves strStatus empty.
					if (jsonObject.getString("status").indexOf("-") >= 0) {
						String[] statusArray = jsonObject.getString("status").split("-");
						location.intStatus = Integer.parseInt(statusArray[0]);
						if (statusArray.length > 1) {
							location.strStatus = statusArray[1];
						}
					} else {
						location.intStatus = jsonObject.getInt("status");
					}

				}
				refreshHandler.sendEmptyMessage(0);
				refreshAddressHandler.sendEmptyMessage(0);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == 1) {
			// An empty address reply keeps the text already shown.
			if (result.length() > 0) {
				textview_address.setText(AppConfig
						.getInstance(DeviceTracking.this)
						.getSelectedDeviceName()
						+ ":" + result);
			}
		}else if (id == 101) {// 发送命令返回值
			// Replies -1 to -4 each show a toast; any other reply shows nothing.
			if (result.equals("-1")) {
				Toast.makeText(DeviceTracking.this, R.string.device_notexist,
						3000).show();
			} else if (result.equals("-2")) {
				Toast.makeText(DeviceTracking.this, R.string.device_offline,
						3000).show();
			} else if (result.equals("-3")) {
				Toast.makeText(DeviceTracking.this,
						R.string.command_send_failed, 3000).show();
			} else if (result.equals("-4")) {
				Toast.makeText(DeviceTracking.this, R.string.command_invalid,
						3000).show();
			}
		}

	}

	/**
	 * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
	 */
	public int dip2px(float dpValue) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5
		// + 0.5 = 28.
		final float scale = this.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dip
	 */
	public int px2dip(float pxValue) {
		final float scale = this.getResources().getDisplayMetrics().density;
		// Adds 0.5 before the cast the same way, so the result is rounded to the nearest dip.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Sends command type CR for the selected device, with the model as a string and empty SN and
	 * parameter values.
	 */
	private void sendCommand() {

		// Reply returns to onResponse with id 101.
		WebServiceClient ws = new WebServiceClient(this,
				101, true, "SendCommandByAPP");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("SN", "");
		property.put("DeviceID", AppConfig.getInstance(DeviceTracking.this)
				.getSelectedDevice());
		property.put(
				"CommandType",
				"CR");
		property.put("Model",String.valueOf(model));
		property.put("Paramter", "");

		ws.addListener(this);
		ws.requestAsync(property);
	}

}

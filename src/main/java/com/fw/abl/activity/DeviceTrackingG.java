/*
 * Shows a tracked device on a Google map next to the phone's own location, with the distance
 * between them, the device's address and a status line. onResume starts a background thread that
 * posts to tickHandler once a second. tickHandler counts cutdown down and, at zero, calls GetData,
 * whose "GetTracking" reply reaches onResponse. onResponse parses it into location and posts to
 * refreshHandler (marker, distance, line) and refreshAddressHandler (reverse geocoding on a worker
 * thread, shown through addressHandler). onMyLocationChange feeds location_person into the same
 * distance logic. mMap stays null until onMapReady runs, after setUpMapIfNeeded has requested the
 * map.
 */
package com.fw.abl.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.abl.R;
import com.fw.gps.model.Location;
import com.fw.gps.util.AppConfig;
import com.fw.abl.activity.Application;
import com.fw.gps.util.DirectionIcons;
import com.fw.gps.util.WebServiceClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTrackingG extends FragmentActivity implements OnMapReadyCallback,
		WebServiceClient.ResponseListener,
		GoogleMap.OnMyLocationChangeListener {
	private GoogleMap mMap;

	/**
	 * Reloaded from AppConfig on every onResume and sent as DeviceID in each tracking request.
	 */
	private int deviceId = 0;
	/**
	 * Created on the first successful refresh, then moved and re-iconed in place.
	 */
	private Marker markerCar;
	private View markerView;
	private Location location;
	/**
	 * cutdown holds the seconds left until the next poll and is reset to cutdowntime after each
	 * request.
	 */
	private int cutdowntime = 15;// 刷新时间间隔
	private int cutdown = cutdowntime;
	/**
	 * The position the marker is drawn at: location_odevice (the reported fix) when far apart,
	 * location_person when near.
	 */
	private LatLng location_device;
	private LatLng location_person;
	private LatLng location_odevice;
	private TextView textView_timeout;
	private TextView textview_address;
	/**
	 * Lets the camera be fitted to both positions only on the first refresh.
	 */
	boolean isFirst = true; // 是否第一次获取位置
	/**
	 * Copy of location.isGPS (1 GPS, 0 LBS, 2 WIFI by the labels below) that picks the near
	 * threshold: 500 m for 0, 200 m for 2, never near for 1.
	 */
	int gps;
	int model; // 车辆型号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置界面
		setContentView(R.layout.devicetrackingg);

		// Until the first response, the 500 m LBS threshold applies.
		gps = 0;

		// For login type 0 the model is found by matching the selected device id in the cached
		// device array; with no match it stays 0.
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.getArrayData().length(); i++) {

				try {
					JSONObject jsonObject = Application
							.getArrayData().getJSONObject(i);

					if (AppConfig.getInstance(this).getSelectedDevice() == jsonObject
							.getInt("id")) {
						model = jsonObject.getInt("model");
						break;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} else {	
			model = AppConfig.getInstance(this).getSelectedDeviceModel();
		}

		// 初始化控件
		findViewById(R.id.button_back).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						DeviceTrackingG.this.finish();
					}
				});

		findViewById(R.id.button_refresh).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						// These models ask the device to report by sending a command. Other models
						// force an immediate poll: cutdown 1 is decremented to 0 by the posted
						// tick, so GetData runs, and the loading text is shown again.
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

		textView_timeout = (TextView) findViewById(R.id.textView_timeout);


		// Both positions are still null here, so this only hides the distance row.
		setDistance();

		findViewById(R.id.btn_watchlocat).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Does nothing until a device fix exists.
						if (location_device != null) {
							mMap.moveCamera(CameraUpdateFactory
									.newLatLng(location_device));
						}
					}
				});

		findViewById(R.id.btn_mlocat).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (location_person != null) {
							mMap.moveCamera(CameraUpdateFactory
									.newLatLng(location_person));
						}
					}
				});

		((CheckBox) findViewById(R.id.checkBox_maptype))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked()) {
							mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						} else {
							mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						}

					}
				});

	}

	/**
	 * Called on each resume; while mMap is null it asks again for the map, which arrives in
	 * onMapReady.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMapAsync(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		setUpMap();
		mMap.setMyLocationEnabled(true);
	}

	/**
	 * The built-in my-location button is hidden because btn_mlocat moves the camera to
	 * location_person instead.
	 */
	private void setUpMap() {
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.setOnMyLocationChangeListener(this);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);

	}

	/**
	 * Fits the camera to whichever of the two positions are known, with 50 px padding.
	 */
	private void showAll() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		if (location_person != null) {
			builder.include(location_person);
		}

		if (location_device != null) {
			builder.include(location_device);
		}

		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
	}

	/**
	 * Shows the distance row only when both positions exist and the phone position is not at 0 or
	 * -1 coordinates. The distance field keeps its old value whenever this check fails, and other
	 * methods read it.
	 */
	private void setDistance() {
		if (location_odevice != null && location_person != null
				&& location_person.latitude != 0
				&& location_person.longitude != 0
				&& location_person.latitude != -1
				&& location_person.longitude != -1) {
			findViewById(R.id.linearLayout_distance).setVisibility(
					View.VISIBLE);

			// Coordinates are scaled to integer microdegrees for the Baidu GeoPoint, and the
			// result is in metres.
			distance = DistanceUtil
					.getDistance(
							new GeoPoint((int) (location_odevice.latitude * 1E6),
									(int) (location_odevice.longitude * 1E6)),
							new GeoPoint(
									(int) (location_person.latitude * 1E6),
									(int) (location_person.longitude * 1E6)));

			// Example with gps 0: 750 m gives "…750m", 300 m gives the "nearby" text, 2500 m gives
			// "2km" by integer truncation, and 3,000,000 m or more hides the row.
			if (distance < 3000000.0) {
				if (distance < 1000) {

					if ((gps == 0 && distance > 500) || (gps == 1)
							|| (gps == 2 && distance > 200)) {
						((TextView) findViewById(R.id.textView_distance))
								.setText(getResources().getString(
										R.string.distance_between_you_and_car)
										+ " " + (int) distance + "m");
					} else {
						mMap.getUiSettings().setScrollGesturesEnabled(true);
						((TextView) findViewById(R.id.textView_distance))
								.setText(R.string.nearby);
					}

				} else {
					((TextView) findViewById(R.id.textView_distance))
							.setText(getResources().getString(
									R.string.distance_between_you_and_car)
									+ " "
									+ (int) (distance / 1000.0) + "km");
				}
			} else {
				findViewById(R.id.linearLayout_distance).setVisibility(
						View.GONE);
			}
		} else {
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		}

	}

	/**
	 * Uses request id 0, which onResponse treats as tracking data. firstLoad is passed only on the
	 * first call and after a refresh click.
	 */
	private void GetData() {
		WebServiceClient webService = new WebServiceClient(this, 0, firstLoad,
				"GetTracking");

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", deviceId);
		map.put("Model", 0);
		map.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		map.put("MapType", "Google");
		map.put("Language", getResources().getConfiguration().locale
				.getLanguage());

		webService.addListener(this);
		webService.requestAndNotify(map);

		firstLoad = false;
	}

	/**
	 * Skips the lookup when the coordinates equal the last ones looked up. Geocoder does blocking
	 * I/O, so it runs on a new thread, and its first address line goes to addressHandler to update
	 * the view.
	 */
	private void GetAddress(final double lat, final double lng) {
		if (addressLat != lat || addressLng != lng) {

			addressLat = lat;
			addressLng = lng;

			// Only the first lookup, or the first one after a refresh click, shows the loading
			// text. Later ones keep the old address until the new one arrives.
			if (getAddressFistLoad) {
				textview_address.setText(AppConfig.getInstance(this)
						.getSelectedDeviceName()
						+ ":"
						+ getResources().getString(R.string.loading));
			}

			Thread getAddressThread;

			getAddressThread = new Thread(new Runnable() {
				public void run() {
					Geocoder geocoder = new Geocoder(DeviceTrackingG.this);
					try {
						List<Address> list = geocoder.getFromLocation(lat,
								lng, 5);
						if (list.size() > 0) {
							Message msg = new Message();
							msg.obj = list.get(0).getAddressLine(0);
							addressHandler.sendMessage(msg);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			getAddressThread.start();

			getAddressFistLoad = false;
		}
	}

	private boolean firstLoad = true;
	private boolean getAddressFistLoad = true;
	private double addressLat;
	private double addressLng;
	private Thread tickThread = null;

	/**
	 * Handles each one-second tick. At cutdown ≤ 0 it polls and restarts at 15, then writes the
	 * count into the "#n" placeholder of the timeout text.
	 */
	private Handler tickHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				cutdown--;

				if (cutdown <= 0) {
					GetData();
					cutdown = cutdowntime;
				}

				textView_timeout.setText(getResources().getString(
						R.string.refresh_timeout).replace("#n",
						String.valueOf(cutdown)));

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	};

	@Override
	protected void onPause() {

		// Interrupting makes the tick thread's sleep throw, which breaks its loop and stops
		// polling while paused.
		if (tickThread != null) {
			tickThread.interrupt();
		}

		// The map comes through onMapReady, which may not have been called yet.
		if (mMap != null)
			mMap.setMyLocationEnabled(false); // 关闭我的位置

		super.onPause();
	}

	/**
	 * Posts one tick with cutdown 1 so the poll happens at once, then starts a new tick thread for
	 * this resume.
	 */
	protected void onResume() {

		deviceId = AppConfig.getInstance(this).getSelectedDevice();

		cutdown = 1;
		tickHandler.sendEmptyMessage(0);

		tickThread = new Thread(new Runnable() {
			public void run() {
				// Loops until interrupted by onPause.
				while (true) {
					try {
						tickHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					} catch (InterruptedException e) {

						e.printStackTrace();
						break;
					}
				}
			}
		});

		tickThread.start();

		setUpMapIfNeeded();

		if (mMap != null)
			mMap.setMyLocationEnabled(true);

		super.onResume();
	}

	@Override
	public void onResponse(String methodName, int id, String result) {
		// Id 0 is a tracking reply. A nonzero state leaves location at its previous value, which
		// both handlers posted below then reuse.
		if (id == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int retState = jsonObject.getInt("state");
				if (retState == 0) {
					location = new Location();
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
					// A status of "1-x" gives intStatus 1 and strStatus "x". A plain "3" gives
					// intStatus 3 and an empty strStatus.
					if (jsonObject.getString("status").indexOf("-") >= 0) {
						String[] statusArray = jsonObject.getString("status")
								.split("-");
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
		}

		else if (id == 101) {
			// Id 101 is a command reply. Codes -1 to -4 map to toasts, and any other result shows
			// nothing.
			if (result.equals("-1"))
				Toast.makeText(this, R.string.device_notexist, 3000).show();
			else if (result.equals("-2"))
				Toast.makeText(this, R.string.device_offline, 3000).show();
			else if (result.equals("-3"))
				Toast.makeText(this, R.string.command_send_failed, 3000).show();
			else if (result.equals("-4"))
				Toast.makeText(this, R.string.command_invalid, 3000).show();
		}
	}

	/**
	 * Rebuilds the marker from location. A non-numeric course makes parseInt throw, and the catch
	 * then aborts the whole refresh.
	 */
	private Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				location_odevice = new LatLng(location.lat, location.lng);

				setDistance();

				drawLine();

				// Same near test as setDistance uses: when near, the marker sits on the phone's
				// position.
				if ((gps == 0 && distance > 500) || (gps == 1)
						|| (gps == 2 && distance > 200)) {
					location_device = location_odevice;
				} else {
					location_device = location_person;
				}

				Drawable drawable = getResources().getDrawable(
						DirectionIcons.getDirectionArrowForType(Integer.parseInt(location.course),
								location.intStatus));

				// The marker icon is an inflated layout of arrow and name, rendered to a bitmap by
				// convertViewToBitmap.
				markerView = getLayoutInflater().inflate(
						R.layout.map_item, null);
				TextView textView = (TextView) markerView
						.findViewById(R.id.textView_map_item);
				ImageView imageView = (ImageView) markerView
						.findViewById(R.id.imageView_map_item);
				imageView.setImageDrawable(drawable);
				textView.setText(location.name);

				String strStatus = "";

				switch (location.intStatus) {
				case 0:
					strStatus = getResources()
							.getString(R.string.notenabled) + " "
							+ location.strStatus;
					break;
				case 1:
					strStatus = getResources()
							.getString(R.string.movement) + " "
							+ location.strStatus;
					break;
				case 2:
					strStatus = getResources().getString(
							R.string.stationary) + " " + location.strStatus;
					break;
				case 3:
					strStatus = getResources()
							.getString(R.string.offline) + " "
							+ location.strStatus;
					break;
				case 4:
					strStatus = getResources()
							.getString(R.string.arrears) + " "
							+ location.strStatus;
					break;
				default:
					break;
				}

				String strGPS = "";

				switch (location.isGPS) {
				case 1:
					strGPS = "GPS";
					break;
				case 0:
					strGPS = "LBS";
					break;
				case 2:
					strGPS = "WIFI";
					break;
				default:
					break;
				}

				String text = location.name
						+ " "
						+ strGPS
						+ " "
						+ strStatus
						+ "\n"
						+ location.time
						+ "\n"
						+ getResources().getString(R.string.speed)
						+ ":"
						+ location.speed
						+ "Km/h  "
						+ getResources().getString(R.string.course)
						+ ":"
						+ getResources().getString(
								DirectionIcons.getDirectionName(Integer.parseInt(location.course)));
				
				Bitmap bitmap = convertViewToBitmap(markerView);

				if (markerCar != null) {
					markerCar.setPosition(location_device);
					markerCar.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
					markerCar.setTitle(text);
					markerCar.setVisible(true);

				} else {
					// The anchor x puts the arrow's centre on the point. Example: a 40 px drawable
					// in a 160 px bitmap gives 20/160 = 0.125. The anchor is set only when the
					// marker is first created.
					markerCar = mMap.addMarker(new MarkerOptions()
							.position(location_device)
							.title(text)
							.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
							.anchor((float) (((float) drawable
									.getIntrinsicWidth() / 2.0) / (float) bitmap
									.getWidth()), 0.5f)
							.infoWindowAnchor(
									(float) (((float) drawable.getIntrinsicWidth() / 2.0) / (float) bitmap
											.getWidth()), 0f));

				}

				if (isFirst) {
					isFirst = false;
					showAll();
				}

				// Reopened after each refresh so the status title stays visible.
				markerCar.showInfoWindow();

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	};

	/**
	 * Measures the view with unspecified specs, lays it out at its natural size and returns its
	 * drawing cache as the bitmap.
	 */
	public static Bitmap convertViewToBitmap(View view) {
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		view.measure(w, h);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}


	/**
	 * Starts a reverse geocode for the latest fix. GetAddress skips it when the coordinates are
	 * unchanged.
	 */
	private Handler refreshAddressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				GetAddress(location.lat, location.lng);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	};

	/**
	 * Runs on the handler's thread and replaces the address line with "name:address".
	 */
	private Handler addressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				String address = (String) msg.obj;
				String text = AppConfig.getInstance(
						DeviceTrackingG.this).getSelectedDeviceName()
						+ ":" + address;

				textview_address.setText(text);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Uses one inflated view for every info window and fills its text with the marker title.
	 * Because getInfoWindow returns a view, the Maps API uses it for the whole window and does not
	 * call getInfoContents.
	 */
	class CustomInfoWindowAdapter implements InfoWindowAdapter {

		private final View mWindow = getLayoutInflater().inflate(
				R.layout.pop_view, null);

		@Override
		public View getInfoWindow(Marker marker) {

			render(marker, mWindow);
			return mWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		private void render(Marker marker, View view) {
			TextView titleUi = ((TextView) view.findViewById(R.id.textcache));
			titleUi.setText(marker.getTitle());

		}

	}

	/**
	 * Starting at 1000 m means that, before any distance is measured, the gps 0 test counts as far
	 * and the device's own fix is used.
	 */
	double distance = 1000.0;

	@Override
	public void onMyLocationChange(android.location.Location location) {

		// The first phone fix fits the camera to both points.
		if (location_person == null) {
			location_person = new LatLng(location.getLatitude(),
					location.getLongitude());
			showAll();
		}
		location_person = new LatLng(location.getLatitude(),
				location.getLongitude());

		setDistance();

		// When far, the marker moves back to the device fix with a full refresh if it was on the
		// phone position; otherwise only the line is redrawn. When near, the marker moves to the
		// phone position.
		if ((gps == 0 && distance > 500) || (gps == 1)
				|| (gps == 2 && distance > 200)) {

			// Reference comparison: true only when location_device currently holds a different
			// object from the reported fix.
			if (location_device != location_odevice) {
				location_device = location_odevice;
				refreshHandler.sendEmptyMessage(0);
			} else {
				drawLine();
			}

		} else {
			location_device = location_person;
			refreshHandler.sendEmptyMessage(0);
		}

	}
	
	
	// 测距画线

	private Polyline thePolyline;

	/**
	 * Removes the previous line before each call and draws a new 5 px green line only when far
	 * apart, so being near leaves no line.
	 */
	public void drawLine() {
		if (location_device != null && location_person != null) {
			// The old line is removed from the map before each redraw.
			if (thePolyline != null) {
				thePolyline.remove();
			}
			if ((gps == 0 && distance > 500) || (gps == 1)
					|| (gps == 2 && distance > 200)) {
				int color = Color.rgb(0, 255, 51);
				PolylineOptions polylineOptions = new PolylineOptions()
						.add(location_device).add(location_person);
				thePolyline = mMap
						.addPolyline(polylineOptions.color(color).width(5));
			}
		}

	}
	

	/**
	 * Request id 101 sends a "CR" command for the selected device through requestAsync, and
	 * onResponse reports failures as toasts.
	 */
	private void sendCommand() {
		WebServiceClient webService = new WebServiceClient(this, 101, true,
				"SendCommandByAPP");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("SN", "");
		map.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		map.put("CommandType", "CR");
		map.put("Model", String.valueOf(model));
		map.put("Paramter", "");
		webService.addListener(this);
		webService.requestAsync(map);
	}

	/**
	 * Posted by the refresh button for models 150, 155 and 156.
	 */
	private Handler commandHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				sendCommand();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	};

}

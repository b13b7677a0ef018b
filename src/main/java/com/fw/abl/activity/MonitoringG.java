/*
 * Shows tracked devices as markers on a Google map and refreshes them from a web service on a
 * countdown. A background thread posts a tick to tickHandler every second. When the countdown
 * reaches zero, GetData sends a GetMonitorByUserID request, onResponse parses the reply into
 * listDevice, and refreshhandler turns each device into a bitmap marker, creating or updating it
 * by device id in dictMarker. Tapping a marker or pressing the cycle button goes through
 * showDevice, which stores the selection in AppConfig, picks its command string and starts a
 * reverse geocode whose result addressHandler writes into the address bar. onResume starts the
 * ticker and onPause interrupts it.
 */
package com.fw.abl.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.abl.R;
import com.fw.abl.service.Alert;
import com.fw.abl.service.NewVoiceService;
import com.fw.gps.model.Location;
import com.fw.gps.util.AppConfig;
import com.fw.abl.activity.Application;
import com.fw.gps.util.DirectionIcons;
import com.fw.gps.util.WebServiceClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitoringG extends FragmentActivity implements OnMapReadyCallback, WebServiceClient.ResponseListener,
		GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
		GoogleMap.OnMyLocationChangeListener, GoogleMap.OnCameraChangeListener {
	private GoogleMap mMap;
	/**
	 * Devices from the latest response, in server order; cleared and refilled on each response,
	 * and selectedDeviceIndex indexes into it.
	 */
	private List<Location> listDevice;
	/**
	 * Keyed by the device id as a decimal string; entries are put or replaced on each refresh and
	 * kept across refreshes.
	 */
	private HashMap<String, Location> dictDevice;
	/**
	 * Uses the same string key as dictDevice; each marker's snippet holds that key too, so a
	 * tapped marker maps back to its device.
	 */
	private HashMap<String, Marker> dictMarker;
	/**
	 * Lets the camera fit all markers only after the first handled refresh.
	 */
	boolean isFirst = true;
	/**
	 * Seconds between automatic refreshes, given one tick per second.
	 */
	private int cutdowntime = 15;
	private int cutdown = cutdowntime;
	private Thread tickThread = null;
	/**
	 * -1 means nothing is selected; the cycle button advances it from there.
	 */
	private int selectedDeviceIndex = -1;
	private LatLng location_car;
	private LatLng location_person;
	private int location_type = 0; // 0:全局，2车，1人
	/**
	 * Last coordinates sent to the geocoder, so GetAddress skips a repeat lookup of the same
	 * point.
	 */
	private double addressLat, addressLng;
	private Marker selectedMarker;
	private TextView textView_timeout;
	private LinearLayout linearLayout_address;
	private TextView textview_address;
	/**
	 * Each message decrements the countdown and fetches when it reaches zero. Example: onResume
	 * sets cutdown to 1 and sends a tick, so the count hits 0, GetData runs, and the label then
	 * shows 15.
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
				// Fills the #n placeholder of the localized text with the seconds left.
				textView_timeout.setText(getResources().getString(
						R.string.refresh_timeout)
						.replace("#n", String.valueOf(cutdown)));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	/**
	 * Passed to WebServiceClient for the first request and for the first request after a manual
	 * refresh.
	 */
	private boolean firstLoad = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		listDevice = new LinkedList<Location>();
		dictDevice = new HashMap<String, Location>();
		dictMarker = new HashMap<String, Marker>();
		setContentView(R.layout.monitoringg);
		findViewById(R.id.button_refresh)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Setting cutdown to 1 and sending one tick makes that tick reach zero and
						// fetch at once, without waiting out the countdown.
						firstLoad = true;
						getAddressFistLoad = true;
						cutdown = 1;
						tickHandler.sendEmptyMessage(0);
					}
				});
		textView_timeout = (TextView) findViewById(R.id.textView_timeout);
		linearLayout_address = (LinearLayout) findViewById(R.id.linearLayout_address);
		// The address bar stays hidden until showDevice picks a device.
		linearLayout_address.setVisibility(View.GONE);
		textview_address = (TextView) findViewById(R.id.textView_address);
		textview_address.setText("");
		// The map loads asynchronously, so mMap stays null until onMapReady runs.
		setUpMapIfNeeded();
		((CheckBox) findViewById(R.id.checkBox_maptype))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked()) {
							mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);// 设置地图模式
						} else {
							mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						}
					}
				});
		findViewById(R.id.btn_watchlocat)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cycles through the devices, wrapping past the end to 0. Example: with 3
						// devices, index 2 becomes 3 and wraps to 0, and -1 becomes 0.
						if (listDevice.size() > 0) {
							selectedDeviceIndex = selectedDeviceIndex + 1;
							if (selectedDeviceIndex < 0) {
								selectedDeviceIndex = 0;
							} else if (selectedDeviceIndex > listDevice
									.size() - 1) {
								selectedDeviceIndex = 0;
							}
							showDevice(String.valueOf(listDevice.get(
									selectedDeviceIndex).deviceid));
							// location_car was just set by showDevice to the chosen device.
							if (location_car != null) {
								mMap.moveCamera(CameraUpdateFactory
										.newLatLng(location_car));
							}
							// Looks up the marker by the same string key that showDevice used.
							selectedMarker = dictMarker.get(String
									.valueOf(listDevice
											.get(selectedDeviceIndex).deviceid));
							selectedMarker.showInfoWindow();
						}
					}
				});
		findViewById(R.id.btn_mlocat)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The my-location button drops the selection before centring on the user.
						if (selectedMarker != null) {
							selectedMarker.hideInfoWindow();
							selectedMarker = null;
						}
						selectedDeviceIndex = -1;
						if (location_person != null) {
							mMap.moveCamera(CameraUpdateFactory
									.newLatLng(location_person));
						}
					}
				});
	}

	/**
	 * getMapAsync later calls onMapReady on this activity.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMapAsync(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		setUpMap();
		// Turning on the my-location layer starts the onMyLocationChange callbacks.
		mMap.setMyLocationEnabled(true);
	}

	private void setUpMap() {
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.setOnMarkerClickListener(this);
		mMap.setOnInfoWindowClickListener(this);
		mMap.setOnMyLocationChangeListener(this);
		mMap.setOnCameraChangeListener(this);

		// The built-in button is hidden because btn_mlocat does the same job.
		mMap.getUiSettings().setMyLocationButtonEnabled(false);

	}

	/**
	 * Callback id 0 is the only id onResponse handles, so it ties the reply to this request.
	 */
	private void GetData() {
		WebServiceClient ws = new WebServiceClient(MonitoringG.this, 0, firstLoad,
				"GetMonitorByUserID");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("UserID", AppConfig.getInstance(MonitoringG.this)
				.getUserId());
		property.put("TimeZones", AppConfig
				.getInstance(MonitoringG.this).getTimeZone());
		property.put("MapType", "Google");
		property.put("Language", getResources().getConfiguration().locale
				.getLanguage());
		ws.addListener(this);
		ws.requestAndNotify(property);
		// Only the first request after a load or a manual refresh carries true.
		firstLoad = false;
	}

	/**
	 * When true, GetAddress shows a loading placeholder before the lookup result arrives.
	 */
	private boolean getAddressFistLoad = true;

	private void GetAddress(final double lat, final double lng) {
		// Exact double comparison: the same point twice in a row starts no new lookup.
		if (addressLat != lat || addressLng != lng) {
			addressLat = lat;
			addressLng = lng;
			if (getAddressFistLoad) {
				textview_address.setText(AppConfig.getInstance(
						MonitoringG.this).getSelectedDeviceName()
						+ ":" + getResources().getString(R.string.loading));
			}
			// Geocoding can block on the network, so it runs on its own thread and posts the text
			// to addressHandler, which updates the view on the main thread.
			Thread getAddressThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Geocoder geocoder = new Geocoder(MonitoringG.this);
					try {
						// Asks for up to 5 results but uses only the first line of the first one.
						// An empty list sends nothing, and an IOException is only logged, so the
						// address text is left as it was.
						List<Address> address = geocoder.getFromLocation(lat,
								lng, 5);
						if (address.size() > 0) {
							Message msg = new Message();
							msg.obj = address.get(0).getAddressLine(0);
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

	/**
	 * Created with the activity, so its messages run on the main thread, where the TextView can be
	 * changed.
	 */
	private Handler addressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				textview_address.setText(AppConfig.getInstance(MonitoringG.this)
						.getSelectedDeviceName()
						+ ":"
						+ msg.obj);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	@Override
	protected void onPause() {
		// Stops location updates and the tick thread while the activity is hidden.
		if (mMap != null)
			mMap.setMyLocationEnabled(false);
		if (tickThread != null) {
			// The interrupt wakes the ticker from Thread.sleep, which ends its loop through
			// InterruptedException.
			tickThread.interrupt();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		setUpMapIfNeeded();
		if (mMap != null)
			mMap.setMyLocationEnabled(true);
		// Forces a fetch on the first tick after resuming.
		cutdown = 1;
		tickHandler.sendEmptyMessage(0);
		// A new ticker thread is made on each resume and posts one message per second until it is
		// interrupted.
		tickThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						tickHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		});
		tickThread.start();
		// When following the car and AppConfig's selected device differs from the selected
		// marker's id, the selection moves to that device if the map already knows it.
		if (location_type == 2 && selectedMarker != null
				&& !selectedMarker.getSnippet().equals(String.valueOf(AppConfig.getInstance(MonitoringG.this).getSelectedDevice()))) {
			if (dictDevice.containsKey(String.valueOf(AppConfig.getInstance(MonitoringG.this).getSelectedDevice()))) {
				// Setting the index to the list size makes the next cycle-button press wrap to
				// device 0.
				selectedDeviceIndex = listDevice.size();
				showDevice(String.valueOf(AppConfig.getInstance(MonitoringG.this).getSelectedDevice()));
				if (location_car != null) {
					mMap.moveCamera(CameraUpdateFactory
							.newLatLng(location_car));
				}
				selectedMarker = dictMarker.get(String
						.valueOf(AppConfig.getInstance(MonitoringG.this).getSelectedDevice()));
			}
		}
		super.onResume();
	}

	@Override
	public void onResponse(String methodName, int callBackid,
			String returnResult) {
		try {
			// Only callback id 0, the GetData request, is parsed.
			if (callBackid == 0) {
				JSONObject jobject = new JSONObject(returnResult);
				// If a JSONException is thrown partway, the list keeps only the devices parsed so
				// far and no map refresh is posted.
				listDevice.clear();

				JSONArray jdeviceArray = jobject.getJSONArray("devices");
				for (int i = 0, len = jdeviceArray.length(); i < len; i++) {
					JSONObject item = jdeviceArray.getJSONObject(i);
					Location device = new Location();
					device.deviceid = item.getInt("id");
					device.name = item.getString("name");
					device.time = item.getString("positionTime");
					device.lng = Double.parseDouble(item.getString("lng"));
					device.lat = Double.parseDouble(item.getString("lat"));
					device.course = item.getString("course");
					device.speed = Double.parseDouble(item.getString("speed"));
					device.isGPS = item.getInt("isGPS");
					device.isStop = item.getInt("isStop") == 1;
					device.StopTime = item.getString("stm");
					device.strStatus = "";
					// Status is either a plain number or "number-text". Example: "2-abc" gives
					// intStatus 2 and strStatus "abc"; "2-a-b" keeps only "a".
					if (item.getString("status").indexOf("-") >= 0) {
						String[] statusArray = item.getString("status").split("-");
						device.intStatus = Integer.parseInt(statusArray[0]);
						if (statusArray.length > 1) {
							device.strStatus = statusArray[1];
						}
					} else {
						device.intStatus = item.getInt("status");
					}
					listDevice.add(device);
				}
				// Marker work goes through refreshhandler, which runs on the main thread where the
				// map is used.
				refreshhandler.sendEmptyMessage(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private Handler refreshhandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				for (int i = 0; i < listDevice.size(); i++) {
					String deviceId = String.valueOf(listDevice.get(i).deviceid);
					LatLng p = new LatLng(listDevice.get(i).lat, listDevice
							.get(i).lng);

					// The arrow drawable is chosen from the course, parsed as an int, together
					// with the status code.
					Drawable image = getResources()
							.getDrawable(
									DirectionIcons.getDirectionArrowForType(
											Integer.parseInt(listDevice.get(i).course),
											listDevice.get(i).intStatus));
					// location_car follows the device currently selected in AppConfig.
					if (AppConfig.getInstance(MonitoringG.this).getSelectedDevice() == listDevice.get(i).deviceid) {
						location_car = p;
					}
					// Each device gets a fresh map_item view holding its arrow and name, which is
					// then drawn into the marker's bitmap.
					View itemView = getLayoutInflater().inflate(
							R.layout.map_item, null);
					TextView textview=(TextView)itemView.findViewById(R.id.textView_map_item);
					ImageView imageview=(ImageView)itemView.findViewById(R.id.imageView_map_item);
					imageview.setImageDrawable(image);
					textview.setText(listDevice.get(i).name);
					itemView.setTag(i);
					dictDevice.put(deviceId, listDevice.get(i));
					String statusText = "";
					// An unknown status code leaves statusText empty.
					switch (listDevice.get(i).intStatus) {
					case 0:
						statusText = getResources().getString(R.string.notenabled) + " "
								+ listDevice.get(i).strStatus;
						break;
					case 1:
						statusText = getResources().getString(R.string.movement) + " "
								+ listDevice.get(i).strStatus;
						break;
					case 2:
						statusText = getResources().getString(R.string.stationary)
								+ " " + listDevice.get(i).strStatus;
						break;
					case 3:
						statusText = getResources().getString(R.string.offline) + " "
								+ listDevice.get(i).strStatus;
						break;
					case 4:
						statusText = getResources().getString(R.string.arrears) + " "
								+ listDevice.get(i).strStatus;
						break;
					default:
						break;
					}
					String strLocation = "";
					// Location source codes: 0 is LBS, 1 is GPS and 2 is WIFI; any other value
					// shows nothing.
					switch (listDevice.get(i).isGPS) {
					case 0:
						strLocation = "LBS";
						break;
					case 1:
						strLocation = "GPS";
						break;
					case 2:
						strLocation = "WIFI";
						break;
					default:
						break;
					}
					// This text becomes the marker title, and CustomInfoWindowAdapter shows it as
					// the info window.
					String viewText = listDevice.get(i).name + " "
							+ strLocation + " " + statusText + "\n"
							+ listDevice.get(i).time + "\n"
							+ getResources().getString(R.string.speed) + ":"
							+ listDevice.get(i).speed + "Km/h  "
							+ getResources().getString(R.string.course) + ":"
							+ getResources().getString(DirectionIcons.getDirectionName(Integer.parseInt(listDevice.get(i).course)));
					if (listDevice.get(i).isStop) {
						// StopTime is in minutes. Example: 1570 gives day 1, hour (1570-1440)/60 =
						// 2 and minute 130-120 = 10. Hours are printed whenever days are, even
						// when the hour count is 0.
						int day = Integer.parseInt(listDevice.get(i).StopTime) / (60 * 24);
						int hour = (Integer.parseInt(listDevice.get(i).StopTime) - day * 24 * 60) / 60;
						int minute = Integer.parseInt(listDevice.get(i).StopTime) - day * 24 * 60 - hour * 60;
						viewText += "\n"
								+ getResources().getString(R.string.parkingTime)
								+ ":" + (day > 0 ? day + getResources().getString(R.string.day) : "")
								+ (hour > 0 || day > 0 ? hour + getResources().getString(R.string.hour) : "")
								+ minute + getResources().getString(R.string.minute);
					}
					Bitmap viewImage=convertViewToBitmap(itemView);
					// An existing marker is moved and redrawn instead of being added again, so
					// each device keeps exactly one marker.
					if (dictMarker.containsKey(deviceId)) {
						dictMarker.get(deviceId).setPosition(p);
						dictMarker.get(deviceId)
								.setIcon(BitmapDescriptorFactory.fromBitmap(viewImage));
						dictMarker.get(deviceId).setTitle(viewText);
					} else {
						Marker marker = mMap
								.addMarker(new MarkerOptions()
										.position(p)
										.title(viewText)
										.icon(BitmapDescriptorFactory
												.fromBitmap(viewImage))
										.anchor((float)((float)image.getIntrinsicWidth()/2.0/(float)viewImage.getWidth()), 0.5f)
										.infoWindowAnchor((float)((float)image.getIntrinsicWidth()/2.0/(float)viewImage.getWidth()), 0));
						// The snippet carries the device id for onMarkerClick and onResume.
						marker.setSnippet(deviceId);
						dictMarker.put(deviceId, marker);
					}
					// Reopening the info window makes it show the updated title.
					if (selectedMarker != null) {
						selectedMarker.showInfoWindow();
					} 
				}
				// The camera follows the car in mode 2; otherwise it fits all markers once, after
				// the first refresh.
				if (location_type == 2) {
					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_car));
				} else {
					if (isFirst) {
						isFirst = false;
						showAll();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Fits the camera to the user's position and every marker, with a 50 px margin. With no points
	 * at all, LatLngBounds.Builder.build throws IllegalStateException.
	 */
	private void showAll() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (location_person != null) {
			builder.include(location_person);
		}
		for (Iterator<String> it = dictMarker.keySet().iterator(); it.hasNext();) {
			builder.include(dictMarker.get(it.next()).getPosition());
		}
		int margin = 50;
		mMap.moveCamera(CameraUpdateFactory
				.newLatLngBounds(builder.build(), margin));
	}

	/**
	 * Measures the view with no size limits, lays it out at its natural size and returns its
	 * drawing cache as the bitmap.
	 */
	public static Bitmap convertViewToBitmap(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	/**
	 * One inflated view is reused for every marker and shows only the marker title. Because
	 * getInfoWindow returns a view, the map uses it in place of its default window frame.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private final View mWindow;

		CustomInfoWindowAdapter() {
			mWindow = getLayoutInflater().inflate(R.layout.pop_view, null);
		}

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
			TextView titleUi = (TextView) view.findViewById(R.id.textcache);
			titleUi.setText(marker.getTitle());
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Setting the index to the list size makes the next cycle-button press start again at
		// device 0.
		selectedDeviceIndex = listDevice.size();
		showDevice(marker.getSnippet());
		selectedMarker = marker;
		// Returning false keeps the map's default tap behaviour of centring on the marker and
		// opening its info window.
		return false;
	}

	/**
	 * deviceId must be a key in dictDevice. The device's sendCommand string is read from
	 * Application's array by matching id, and "0-0-0-0-0" is used when no entry matches.
	 */
	private void showDevice(String deviceId) {
		AppConfig.getInstance(MonitoringG.this).setSelectedDevice(dictDevice.get(deviceId).deviceid);
		AppConfig.getInstance(MonitoringG.this).setSelectedDeviceName(dictDevice.get(deviceId).name);
		boolean getCommand=false;
		for (int i = 0; i < Application.getArrayData().length(); i++) {
			try {
				JSONObject device = Application.getArrayData().getJSONObject(i);
				if (AppConfig.getInstance(MonitoringG.this).getSelectedDevice() == device.getInt("id")) {
					AppConfig.getInstance(MonitoringG.this).setCommand(device.getString("sendCommand"));
					getCommand=true;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(!getCommand){
			AppConfig.getInstance(MonitoringG.this).setCommand("0-0-0-0-0");
		}
		// Resetting the flag shows the loading placeholder for the newly chosen device.
		getAddressFistLoad = true;
		textview_address.setText("");
		linearLayout_address.setVisibility(View.VISIBLE);
		GetAddress(dictDevice.get(deviceId).lat,
				dictDevice.get(deviceId).lng);
		location_car = new LatLng(dictDevice.get(deviceId).lat,
				dictDevice.get(deviceId).lng);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Clicking the info window clears the index and hides both the window and the address bar.
		selectedDeviceIndex = -1;
		marker.hideInfoWindow();
		linearLayout_address.setVisibility(View.GONE);
		mMap.getUiSettings().setScrollGesturesEnabled(true);
	}

	@Override
	public void onMyLocationChange(android.location.Location location) {
		// Only the first fix refits the camera to include the user; later fixes just update
		// location_person.
		if (location_person == null) {
			location_person = new LatLng(location.getLatitude(),
					location.getLongitude());
			showAll();
		}
		location_person = new LatLng(location.getLatitude(),
				location.getLongitude());
		if (location_type == 1) {
			mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
		}
	}

	@Override
	public void onCameraChange(CameraPosition cp) {
		// Keeps the camera on the followed point: a centre more than 0.005 degrees away in
		// latitude or longitude snaps back and keeps the zoom. Example: a drift of 0.006 in
		// latitude is pulled back.
		if (location_type == 1&&location_person!=null) {
			if (Math.abs(cp.target.latitude - location_person.latitude) > 0.005
					|| Math.abs(cp.target.longitude
							- location_person.longitude) > 0.005) {
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						location_person, cp.zoom));
			}
		} else if (location_type == 2&&location_car!=null) {
			if (Math.abs(cp.target.latitude - location_car.latitude) > 0.005
					|| Math.abs(cp.target.longitude - location_car.longitude) > 0.005) {
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location_car,
						cp.zoom));
			}
			if (selectedMarker != null) {
				selectedMarker.showInfoWindow();
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down event opens the dialog, so holding Back does not open one dialog
		// per repeat.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dialog();
		}
		// Back is consumed and asks to confirm exit; the other keys go on as usual.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirming stops the Alert and NewVoiceService services and then kills the process; Cancel
	 * only closes the dialog.
	 */
	protected void dialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent sIntent = new Intent(MonitoringG.this,
								Alert.class);
						MonitoringG.this.stopService(sIntent);
						Intent intent = new Intent(MonitoringG.this,
								NewVoiceService.class);
						MonitoringG.this.stopService(intent);
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}
}

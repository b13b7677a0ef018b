package com.fw.abl.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.DirectionIcons;
import com.fw.gps.util.WebServiceClient;
import com.fw.map.CoordinatePoint;
import com.fw.map.MapController;
import com.fw.map.MapFragment2;
import com.fw.map.MapStatus2;
import com.fw.map.Marker2;
import com.fw.map.Overlay2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MonitoringG's screen on MapFragment2: the account's devices as markers, refreshed every 15 s.
 */
public class Monitoring extends Activity implements
		WebServiceClient.ResponseListener, Marker2.OnMarkerClickListener {
	/**
	 * Indexed by isGPS. Values outside 0 to 2 print nothing.
	 */
	private static final String[] GPS_TYPES = { "LBS", "GPS", "WIFI" };
	// Status codes as Home and MonitoringG read them.
	private static final int[] STATUS_TEXTS = { R.string.notenabled,
			R.string.movement, R.string.stationary, R.string.offline,
			R.string.arrears };

	private MapFragment2 mapFragment;
	private List<Marker2> markers = new ArrayList<Marker2>();
	private int selectedIndex = -1;
	private CoordinatePoint myLocation;
	private boolean firstLoad = true;
	private boolean needFit = true;
	private boolean mapLoaded;
	private int countdown;
	private TextView countdownText;
	private Thread pollThread;

	/**
	 * Each message is one second of countdown. Reaching 0 fetches and restarts the count at 15.
	 * Being created on the main thread, it can touch the views.
	 */
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			countdown--;
			// The <= lets the countdown of 1 set in onResume fetch on the first tick.
			if (countdown <= 0) {
				requestDevices();
				countdown = 15;
			}
			countdownText.setText(getResources().getString(
					R.string.refresh_timeout).replace("#n",
					String.valueOf(countdown)));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.monitoring_map);
		countdownText = (TextView) findViewById(R.id.monitoringCountdown);

		mapFragment = MapFragment2.newInstance();
		getFragmentManager().beginTransaction()
				.replace(R.id.monitoringMap, mapFragment).commit();
		mapFragment.setMyLocationEnabled(true);
		mapFragment.setOnFMapLoadedListener(new MapController.MapLoadedListener() {
			public void onMapLoaded() {
				mapLoaded = true;
				fitAll();
			}
		});
		mapFragment.setOnFMyLocationListener(new MapController.MyLocationListener() {
			public void onLocationChanged(CoordinatePoint point) {
				myLocation = point;
			}
		});

		findViewById(R.id.monitoringNext).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (markers.size() > 0) {
							// Wraps back to the first marker after the last. Starting from -1, the
							// first press picks marker 0.
							selectedIndex = (selectedIndex + 1) % markers.size();
							onMarkerClick(markers.get(selectedIndex));
						}
					}
				});
		findViewById(R.id.monitoringMe).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (myLocation != null) {
							center(myLocation);
						}
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first tick fetches at once; then one tick a second until onPause.
		countdown = 1;
		countdownHandler.sendEmptyMessage(0);
		// A new thread on every resume. The interrupt in onPause ends the loop through the
		// InterruptedException from sleep.
		pollThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Thread.sleep(1000);
						countdownHandler.sendEmptyMessage(0);
					}
				} catch (InterruptedException e) {
				}
			}
		});
		pollThread.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pollThread.interrupt();
	}

	private void requestDevices() {
		// firstLoad is true for the first request only and is cleared below.
		WebServiceClient client = new WebServiceClient(this, 0, firstLoad,
				"GetMonitorByUserID");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserID", AppConfig.getInstance(this).getUserId());
		params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		params.put("MapType", MapFragment2.getMapTypeName());
		params.put("Language", getResources().getConfiguration().locale
				.getLanguage());
		client.addListener(this);
		client.requestAsync(params);
		firstLoad = false;
	}

	private void center(CoordinatePoint point) {
		MapStatus2 mapStatus = new MapStatus2();
		// The same zoom is used for the phone and for a chosen device.
		mapStatus.setZoom(15.0f);
		mapStatus.setCenter(point);
		mapFragment.setMapStatus(mapStatus);
	}

	/**
	 * Selects the marker's device, as the other screens read it from AppConfig, and centres it.
	 */
	@Override
	public void onMarkerClick(Marker2 marker) {
		// The map engine keeps its own view in the marker's user data; the id names the device.
		AppConfig.getInstance(this).setSelectedDevice(Integer.parseInt(marker.getId().substring("marker_".length())));
		// The title is the device name, as onResponse sets it.
		AppConfig.getInstance(this).setSelectedDeviceName(marker.getTitle());
		center(marker.getPosition());
		mapFragment.showInfoWindow(marker);
	}

	@Override
	public void onResponse(String method, int requestId, String result) {
		try {
			JSONArray devices = new JSONObject(result).getJSONArray("devices");
			List<Marker2> list = new ArrayList<Marker2>();
			for (int i = 0; i < devices.length(); i++) {
				JSONObject device = devices.getJSONObject(i);
				// Splits at the first dash only, so "3-a-b" gives code 3 and text "a-b". A status
				// without a dash has no text part.
				String[] status = device.getString("status").split("-", 2);
				int statusCode = Integer.parseInt(status[0]);
				int course = Integer.parseInt(device.getString("course"));
				int gps = device.getInt("isGPS");
				String text = device.getString("name") + " "
						+ (gps >= 0 && gps < 3 ? GPS_TYPES[gps] : "") + " "
						+ (statusCode >= 0 && statusCode < 5 ? getString(STATUS_TEXTS[statusCode]) : "")
						+ (status.length > 1 ? " " + status[1] : "") + "\n"
						+ device.getString("positionTime") + "\n"
						+ getString(R.string.speed) + ":"
						+ Double.parseDouble(device.getString("speed")) + "Km/h  "
						+ getString(R.string.course) + ":"
						+ getString(DirectionIcons.getDirectionName(course));
				// Only a stopped device shows its stop time.
				if (device.getInt("isStop") == 1) {
					text += "\n" + getString(R.string.parkingTime) + ":"
							+ device.getString("stm") + getString(R.string.minute);
				}
				Marker2 marker = new Marker2();
				// Ids take the form "marker_42" for device 42. onMarkerClick parses the number
				// back, so the prefix must match there.
				marker.setId("marker_" + device.getInt("id"));
				marker.setType(Overlay2.TYPE_CIRCLE);
				marker.setTitle(device.getString("name"));
				marker.setSnippet(text);
				marker.setIcon(DirectionIcons.getDirectionArrowForType(course, statusCode));
				marker.setPosition(MapFragment2.createCoordinate(
						Double.parseDouble(device.getString("lat")),
						Double.parseDouble(device.getString("lng"))));
				marker.setOnMarkerClickListener(this);
				mapFragment.addOverlay(marker);
				list.add(marker);
			}
			// The next button cycles through this latest list.
			markers = list;
			fitAll();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fits all devices (and the phone) into view once, when both the map and the first answer are there.
	 */
	private void fitAll() {
		// Called from both map-loaded and each answer, so whichever arrives second does the single
		// fit.
		if (needFit && mapLoaded && markers.size() > 0) {
			List<CoordinatePoint> points = new ArrayList<CoordinatePoint>();
			for (Marker2 marker : markers) {
				points.add(marker.getPosition());
			}
			// The phone counts only if a fix has arrived by then.
			if (myLocation != null) {
				points.add(myLocation);
			}
			mapFragment.zoomToPoints(points);
			needFit = false;
		}
	}
}

/*
 * Shows the selected tracker device on a map next to the phone's own location, refreshing the
 * device's position on a countdown and its status once a second while the screen is resumed.
 * onResume starts a PollingPositions thread that posts to countdownHandler and statusHandler each
 * second. When the countdown reaches zero, requestTracking asks the web service for the latest
 * position, and onResponse parses the reply into devicePosition before posting to locationHandler
 * and reverseGeocodeHandler on the main thread. locationHandler and the my-location listener share
 * deviceLocation, myLocation and displayLocation to choose where the marker sits, and they redraw
 * the connecting line and the distance label. onPause interrupts the poll thread.
 */
package com.fw.abl.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.fw.devicesettings.DeviceSettingsManager;
import com.fw.devicesettings.R;
import com.fw.abl.service.Alert;
import com.fw.gps.model.DevicePosition;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.DirectionIcons;
import com.fw.gps.util.WebServiceClient;
import com.fw.map.CoordinatePoint;
import com.fw.map.MapFragment2;
import com.fw.map.MapController;
import com.fw.map.MapStatus2;
import com.fw.map.Marker2;
import com.fw.map.Overlay2;
import com.fw.map.Polyline2;
import com.fw.map.utils.DistanceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity acts as its own click, web-service and marker listener. Every WebServiceClient
 * built here reports to onResponse, which tells the replies apart only by the action id given to
 * the client's constructor.
 */
@TargetApi(Build.VERSION_CODES.O)
public class WMain extends Activity implements View.OnClickListener,
		WebServiceClient.ResponseListener, Marker2.OnMarkerClickListener {
	/**
	 * Action ids passed to each WebServiceClient and compared in onResponse; they must stay
	 * distinct so each reply reaches its own branch.
	 */
	private final int REQUEST_LOCATION_UPDATE = 0;
	private final int REQUEST_ADDRESS_UPDATE = 1;
	private final int REQUEST_STATUS_UPDATE = 3;
	private final int REQUEST_DEVICE_DETAIL = 4;

	/**
	 * Set to this in onCreate and used as the context for AppConfig in the status branch and for
	 * launching the external map app; it is null before onCreate runs.
	 */
	public Activity activityContext;
	private DevicePosition devicePosition;
	/**
	 * Stays 0 until onResume copies the selected device from AppConfig. Tracking and detail
	 * requests send this value, while the status poll reads the selected device from AppConfig on
	 * every tick.
	 */
	private int deviceId = 0;
	/**
	 * The device's last position, rebuilt by locationHandler from devicePosition.
	 */
	private CoordinatePoint deviceLocation;
	/**
	 * The phone's last accepted fix from the map fragment; it stays null until the first fix that
	 * is not at or near 0,0.
	 */
	private CoordinatePoint myLocation;
	/**
	 * The point the device marker is placed on: deviceLocation or myLocation, chosen by
	 * locationType and zoomDistanceThreshold.
	 */
	private CoordinatePoint displayLocation;
	private Marker2 deviceMarker;
	private MapFragment2 mapFragment = null;
	/**
	 * Seconds between tracking requests; countdown is reset to this after each request.
	 */
	private int refreshInterval = 15;

	/**
	 * Lowered by one on each countdownHandler message. onResume sets it to 1, so the first tick
	 * brings it to 0 and requests tracking at once, then it is reset to 15.
	 */
	private int countdown = 15;

	private TextView statusText;

	private TextView addressText;

	/**
	 * Set in onCreate and cleared by the first locationHandler run, which opens the marker's info
	 * window and fits the map once.
	 */
	boolean needCenter = false;

	/**
	 * Set in onCreate and cleared by the first accepted my-location fix, which fits the map once.
	 */
	boolean needFitBounds = false;

	/**
	 * True between onResume and onPause; the my-location listener only moves the marker or redraws
	 * while this is set.
	 */
	private boolean resumed;

	private Thread pollThread = null;

	private TextView titleText = null;

	int deviceModel;

	private View contentView = null;

	/**
	 * Copied from the last position's gpsMode. The handlers treat 0, 1 and 2 specially; any other
	 * value makes the marker follow the phone.
	 */
	int locationType;

	/**
	 * Never changed in this class, so with 1000 the device point is shown for types 0, 1 and 2
	 * (1000 > 500, type 1 unconditional, 1000 > 200), and myLocation is shown for any other type.
	 */
	double zoomDistanceThreshold = 1000;

	private TextView statusLabel = null;

	private ImageView statusIcon = null;

	/**
	 * Set in onResume from the device model and screen flags. It decides whether the status button
	 * opens VoiceComm, after a record-audio check, or DeviceZone.
	 */
	private boolean needVoicePermission = false;

	
	private LinearLayout callButtonLayout = null;

	DeviceSettingsManager deviceService;


	
	private LinearLayout phoneButtonLayout = null;


	private long lastBackPressTime;
	/**
	 * Asks GetDeviceDetail for the current deviceId and time zone. The reply is handled in
	 * onResponse's REQUEST_DEVICE_DETAIL branch, which builds the call dialog.
	 */
	private void requestDeviceDetail()
	{

		WebServiceClient wsc = new WebServiceClient(this,
				REQUEST_DEVICE_DETAIL, true, "GetDeviceDetail");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());

		wsc.addListener(this);
		wsc.requestAndNotify(params);
	}

	/**
	 * Phone number from the last successful detail reply; when it is empty, the dialog's positive
	 * button opens DeviceInfo instead of the dialer.
	 */
	private String phoneNumber = "";

	/**
	 * Dialog message: the phone number, or the unavailable text when the reply had no number. It
	 * is empty if no successful reply has arrived yet.
	 */
	private String phoneDisplayText = "";


	/**
	 * Returns true when RECORD_AUDIO is granted or the platform is below API 23. Otherwise it
	 * starts the permission request and returns false, so the caller skips VoiceComm and the user
	 * must tap again after granting.
	 */
	private boolean checkRecordAudioPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {

				requestPermissions(new String[] {
						Manifest.permission.RECORD_AUDIO, }, permissionRequestCode);
				return false;
			}
		} else {
			return true;
		}
	}

	private int defaultInterval = 60;

	/**
	 * Shared by both permission requests in this class.
	 */
	private int permissionRequestCode = 1;

	/**
	 * Returns without prompting only when all six checked permissions are granted; otherwise it
	 * asks for seven. CALL_PHONE is asked for but not checked, so on its own it never triggers a
	 * prompt. Below API 23 nothing happens.
	 */
	private void requestAllPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if ((ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					&& (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					&& (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
					&& (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)

					&& (ContextCompat.checkSelfPermission(this,
					Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED)

					&& (ContextCompat.checkSelfPermission(this,
					Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {

				return;
			} else {

				requestPermissions(
								new String[] {
										Manifest.permission.ACCESS_FINE_LOCATION,
										Manifest.permission.ACCESS_COARSE_LOCATION,
										Manifest.permission.WRITE_EXTERNAL_STORAGE,
										Manifest.permission.READ_PHONE_STATE,
										Manifest.permission.CALL_PHONE,
										Manifest.permission.VIBRATE,
										Manifest.permission.RECORD_AUDIO, },
								permissionRequestCode);
			}

		}
	}

	/**
	 * Created on the main thread during construction, so its messages from the poll thread run on
	 * the UI thread and may touch views. The countdown text swaps the #n placeholder in the
	 * resource string for the seconds left.
	 */
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				countdown--;
				// Uses <= rather than == so a countdown already at or below zero still fires and
				// resets instead of running negative.
				if (countdown <= 0) {
					requestTracking();

					countdown = refreshInterval;
				}
				countdownText.setText(getResources()
						.getString(R.string.fw_refresh_coundown)
						.replace("#n", String.valueOf(countdown)));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	private TextView countdownText;

	/**
	 * Sends the "CR" command through deviceService. deviceService is only created in onResume, so
	 * this must not run before the first resume.
	 */
	private void sendFeedback() {

		deviceService.sendCommandOnActivity(this, "CR", "", 10);
	}

	/**
	 * Passed to the first GetTracking client and then cleared, so only the first request of the
	 * activity's life gets true.
	 */
	private boolean firstTracking = true;
	@Override
	public void onMarkerClick(Marker2 marker) {
		mapFragment.showInfoWindow(marker);

	}

	// Ticks the countdown and polls the device status once per second until interrupted
	private class PollingPositions implements Runnable {
		public void run() {
			try {
				// Each iteration posts one countdown tick and one status poll. An interrupt from
				// onPause surfaces as InterruptedException at the sleep and ends the loop;
				// onResume starts a fresh thread.
				while (true) {
					WMain.this.countdownHandler.sendEmptyMessage(0);
					WMain.this.statusHandler.sendEmptyMessage(0);
					Thread.sleep(1000L);
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Runs once per second on the main thread and fires GetDeviceStatus for the selected device
	 * with its time zone, alarm filter and locale. The reply lands in onResponse's
	 * REQUEST_STATUS_UPDATE branch.
	 */
	private Handler statusHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

				WebServiceClient wsc = new WebServiceClient(WMain.this,
						REQUEST_STATUS_UPDATE, null,
						"GetDeviceStatus");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("DeviceID", AppConfig.getInstance(WMain.this)
						.getSelectedDevice());
				params.put("TimeZones", AppConfig.getInstance(WMain.this)
						.getTimeZone());
				params.put("FilterWarn", AppConfig.getInstance(WMain.this)
						.getAlarmSet());
				params.put("Language", Locale.getDefault().toString());

				wsc.addListener(WMain.this);
				wsc.requestAsync(params);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	/**
	 * Cleared after the first lookup, so the "looking up" placeholder is written only before the
	 * first address request and later lookups keep the old address visible.
	 */
	private boolean firstAddress = true;

	
	/**
	 * Writes the message's obj as the address line, prefixed by the selected device name and a
	 * colon.
	 */
	private Handler trackHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				addressText.setText(AppConfig.getInstance(WMain.this)
						.getSelectedDeviceName()
						+ ":"
						+ String.valueOf(msg.obj));

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Locales whose name contains "zh" (such as zh_CN) ask the server's GetAddressByLatlng using
	 * the input coordinates, and the text comes back through onResponse. Any other locale (such as
	 * en_US) uses the map fragment's geocoder, whose result arrives in the onGeocode listener set
	 * in onCreate.
	 */
	private void reverseGeocode(CoordinatePoint coord) {

		
		if (firstAddress)
		{
			addressText.setText(AppConfig.getInstance(this).getSelectedDeviceName() + ":"+getResources().getString(R.string.fw_map_reverse_message));
		}
		if (Locale.getDefault().toString().contains("zh")) {

			WebServiceClient wsc = new WebServiceClient(this,
					REQUEST_ADDRESS_UPDATE, false,
					"GetAddressByLatlng");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Lat", String.valueOf(coord.getInputLat()));
			params.put("Lng", String.valueOf(coord.getInputLng()));
			params.put("MapType", MapFragment2.getMapTypeName());
			params.put("Language", Locale.getDefault().toString());
			wsc.addListener(this);
			wsc.requestAsync(params);
		} else {
			mapFragment.reverseGeocode(coord);
		}

		firstAddress = false;

	}

	/**
	 * Builds the GetTracking request for the current deviceId, map type and locale. The reply is
	 * parsed in onResponse's REQUEST_LOCATION_UPDATE branch.
	 */
	private void requestTracking() {

		WebServiceClient wsc = new WebServiceClient(this, REQUEST_LOCATION_UPDATE, firstTracking,
				"GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("Model", 0);
		params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());

		params.put("MapType", MapFragment2.getMapTypeName());
		params.put("Language", Locale.getDefault().toString());

		wsc.addListener(this);
		wsc.requestAndNotify(params);

		firstTracking = false;
	}

	/**
	 * Draws a single green line from the marker's displayed point to the phone. It returns early
	 * until both points exist. When displayLocation is myLocation, the line collapses to a single
	 * point.
	 */
	public void drawTrackRoute() {
		if ((displayLocation == null) || (myLocation == null)) {
			return;
		}
		
		// The polyline is created once and reused, so each call only replaces its two points and
		// asks the map fragment to update it.
		if (mapOverlay == null) {
			mapOverlay = new Polyline2();
			mapOverlay.setWidth(5);
			mapOverlay.setColor(Color.rgb(0x00, 0xff, 0x33));
		}
		List<CoordinatePoint> points = new ArrayList<CoordinatePoint>();
		points.add(displayLocation);
		points.add(myLocation);
		
		mapOverlay.setPoints(points);

		
		mapFragment.updatePolyline(mapOverlay);
	
	}

	/**
	 * Lazily created by drawTrackRoute and reused for every redraw.
	 */
	Polyline2 mapOverlay;

	/**
	 * Dispatches replies by actionId. Only JSONException is caught here, so a malformed number in
	 * lng, lat, speed or status escapes to the caller.
	 */
	@Override
	public void onResponse(String action, int actionId, String result) {
		try {
			if (actionId == REQUEST_LOCATION_UPDATE) {
				JSONObject jo = new JSONObject(result);
				int state = jo.getInt("state");
				if (state == 0) {

					devicePosition = new DevicePosition();
					devicePosition.deviceId = AppConfig.getInstance(this)
							.getSelectedDevice();
					devicePosition.deviceName = AppConfig.getInstance(this)
							.getSelectedDeviceName();
					devicePosition.positionTime = jo.getString("positionTime");
					devicePosition.lng = Double.parseDouble((jo
							.getString("lng")));
					devicePosition.lat = Double
							.parseDouble((jo.getString("lat")));
					devicePosition.originalLng = Double.parseDouble((jo
							.getString("olng")));
					devicePosition.originalLat = Double
							.parseDouble((jo.getString("olat")));
					devicePosition.course = jo.getString("course");
					devicePosition.speed = Double.parseDouble((jo
							.getString("speed")));
					
					devicePosition.stopped = (jo.getInt("isStop") == 1);
					devicePosition.gpsMode = jo.getInt("isGPS");
					locationType = devicePosition.gpsMode;

					devicePosition.statusDetail = "";
					// A status such as "3-xyz" gives code 3 with detail "xyz", and "2" gives code
					// 2 with no detail. "3-" splits to a single part, so its detail stays empty.
					if (jo.getString("status").indexOf("-") >= 0) {
						String[] statusParts = jo.getString("status").split("-");
						devicePosition.status = Integer.parseInt(statusParts[0]);
						if (statusParts.length > 1) {
							devicePosition.statusDetail = statusParts[1];
						}
					} else {
						devicePosition.status = jo.getInt("status");
					}

				} else if (state == 3001) {

					stopService(new Intent(WMain.this,
							Alert.class));

					Application.getInstance().finishActivities();
					
					Intent intent = new Intent();
					intent.setClass(this, Login.class);
					startActivity(intent);
					finish();
					Application.getInstance().clearCache();
					android.os.Process.killProcess(android.os.Process.myPid());

				}

				// Posted for every state, so a non-zero state redraws from the previous
				// devicePosition. locationHandler's message is queued first on the same looper, so
				// deviceLocation is refreshed before reverseGeocodeHandler reads it.
				locationHandler.sendEmptyMessage(0);
				reverseGeocodeHandler.sendEmptyMessage(0);
			} else if (actionId == REQUEST_ADDRESS_UPDATE) {
				
				// An empty address reply leaves the previous text in place.
				if (result.length() > 0) {
					
					addressText.setText(AppConfig.getInstance(this).getSelectedDeviceName() + ":"+ result);
				}
			} else if (actionId == REQUEST_STATUS_UPDATE) {
				JSONObject jo = new JSONObject(result);
				int state = jo.getInt("state");
				if (state == 0) {

					DevicePosition deviceStatus = new DevicePosition();
					int deviceStatusCode = 0;
					String statusDetail = "";
					if (jo.getString("status").indexOf("-") >= 0) {
						String[] statusParts = jo.getString("status").split("-");
						deviceStatusCode = Integer.parseInt(statusParts[0]);
						if (statusParts.length > 1) {
							statusDetail = statusParts[1];
						}
					} else {
						deviceStatusCode = jo.getInt("status");
					}
					// Kept for feedbackHandler, which warns before sending a command when the code
					// is 1 or 2.
					queryStatus = deviceStatusCode;
					AppConfig.getInstance(activityContext).setInstructionsUrl(
							jo.getString("url"));

					String statusTextValue = "";
					// Codes 0 to 4 get a label followed by the detail; any other code leaves the
					// text empty, so only the device name is shown.
					switch (deviceStatusCode) {
						case 0 :
							statusTextValue = getResources().getString(
									R.string.fw_status_online)
									+ " " + statusDetail;
							break;
						case 1 :
							statusTextValue = getResources().getString(
									R.string.fw_status_offline)
									+ " " + statusDetail;
							break;
						case 2 :
							statusTextValue = getResources().getString(
									R.string.fw_status_sleep)
									+ " " + statusDetail;
							break;
						case 3 :
							statusTextValue = getResources().getString(
									R.string.fw_status_warn)
									+ " " + statusDetail;
							break;
						case 4 :
							statusTextValue = getResources().getString(
									R.string.fw_status_expire)
									+ " " + statusDetail;
							break;
					}
					if (TextUtils.isEmpty(statusTextValue)) {
						statusText.setText(AppConfig.getInstance(this)
								.getSelectedDeviceName());
					} else {
						statusText.setText(AppConfig.getInstance(this)
								.getSelectedDeviceName()
								+ "\n" + statusTextValue);
					}
				}
			} else if (actionId == REQUEST_DEVICE_DETAIL) {

				JSONObject jo = new JSONObject(result);
				int state = jo.getInt("state");
				if (state == 0) {

					phoneNumber = jo.getString("phone");
					if (TextUtils.isEmpty(phoneNumber))

					{
						phoneDisplayText = getResources().getString(
								R.string.fw_device_phone_unavailable);
					} else {
						phoneDisplayText = phoneNumber;
					}
				}

				// The dialog is built for every detail reply, even when state is non-zero, and
				// then shows the previous phoneDisplayText.
				runOnUiThread(new Runnable() {
					public void run() {
						LinearLayout layout = new LinearLayout(WMain.this);

						layout.setOrientation(LinearLayout.VERTICAL);

						AlertDialog.Builder builder = new AlertDialog.Builder(
								WMain.this, AlertDialog.THEME_HOLO_LIGHT);

						builder.setTitle(R.string.fw_device_option_call)
								.setMessage(phoneDisplayText)

								.setNegativeButton(
										getResources().getString(
												R.string.fw_layer_no),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

												dialog.dismiss();
											}
										})
								.setPositiveButton(
										getResources()
												.getString(
														TextUtils
																.isEmpty(phoneNumber) ? R.string.fw_device_call_setting
																: R.string.fw_layer_yes),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (TextUtils
														.isEmpty(phoneNumber)) {
													WMain.this.startActivity(new Intent(
															WMain.this,
															DeviceInfo.class));
													dialog.dismiss();
												} else {
													// ACTION_DIAL only fills the dialer with the number;
													// the user still places the call.
													Intent intent = new Intent(
															Intent.ACTION_DIAL,
															Uri.parse("tel:"
																	+ phoneNumber));
													intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													WMain.this
															.startActivity(intent);
													dialog.dismiss();
												}

											}
										});

						builder.create().show();
					}
				});

			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs after locationHandler on the main looper and looks up the address of the freshly built
	 * deviceLocation.
	 */
	private Handler reverseGeocodeHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				reverseGeocode(deviceLocation);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Routes toolbar and map buttons by view id. Each case either launches another screen, changes
	 * the map, or sends a request whose reply or handler does the rest.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {

				case R.id.web_main_bar_menu_status :
					// Devices that need the voice screen open VoiceComm only once RECORD_AUDIO is
					// granted; a tap that triggers the permission prompt opens nothing.
					if (needVoicePermission) {
						if (checkRecordAudioPermission()) {
							intent = new Intent();
							intent.setClass(this, VoiceComm.class);
							startActivity(intent);
						}
					} else {

						intent = new Intent();
						intent.setClass(this, DeviceZone.class);
						startActivity(intent);
					}
					break;

				case R.id.web_main_bar_menu_tracks :
					intent = new Intent();
					intent.setClass(this, DeviceHistory.class);
					startActivity(intent);
					break;
				
				case R.id.web_main_bar_menu_message :
					// Login type 0 opens Message, and any other login type opens DeviceMessage.
					if (AppConfig.getInstance(this).getLoginType() == 0) {
						intent = new Intent();
						intent.setClass(this, Message.class);
						startActivity(intent);
					} else {
						intent = new Intent();
						intent.setClass(this, DeviceMessage.class);
						startActivity(intent);
					}

					break;

				case R.id.main_control_bar_settings :
					intent = new Intent();
					intent.setClass(this, More.class);
					startActivity(intent);
					break;

				case R.id.web_main_bar_menu_lowe : {
					// Centers the map at zoom 15 on the marker's point; the tap does nothing until
					// a position has been shown.
					if (displayLocation != null) {
						MapStatus2 mapStatus = new MapStatus2();
						mapStatus.setZoom(15.0f);
						mapStatus.setCenter(displayLocation);
						mapFragment.setMapStatus(mapStatus);

					}

					break;
				}

				case R.id.web_main_bar_menu_lowe2 : {
					if (myLocation != null) {
						MapStatus2 mapStatus = new MapStatus2();
						mapStatus.setZoom(15.0f);
						mapStatus.setCenter(myLocation);
						mapFragment.setMapStatus(mapStatus);

					}
					break;
				}

				case R.id.web_main_bar_menu_lowe4 : {
					// Opens an external map app with a geo:lat,lng?q=lat,lng URI built from the
					// original, unconverted coordinates rather than the map-converted ones.
					if (devicePosition != null) {
						Uri uri = Uri.parse("geo:" + devicePosition.originalLat
								+ "," + devicePosition.originalLng + "?q="

								+ devicePosition.originalLat + ","
								+ devicePosition.originalLng);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);

						activityContext.startActivity(it);
					}
					break;
				}

				case R.id.web_main_bar_menu_lowe5 : {
					intent = new Intent(this, PanoView.class);
					startActivity(intent);
					break;

				}

			


			case R.id.main_control_bar_vcall :
				requestDeviceDetail();
				break;

			case R.id.main_control_bar_feedback :
				feedbackHandler.sendEmptyMessage(0);
				break;
				
			// Raises the zoom by one step and disables zoom-in at the maximum. Zoom-out is
			// re-enabled because stepping in always leaves room to step back out; the zoom-out
			// case mirrors this at the minimum.
			case R.id.main_map_icon_zoomin :
				mapFragment.setZoomLevel(mapFragment.getMapStatus().getZoom()
						+ 1);
				if (mapFragment.getMapStatus().getZoom() >= mapFragment
						.getMaxZoomLevel()) {
					WMain.this.findViewById(R.id.main_map_icon_zoomin)
							.setEnabled(false);
				}
				WMain.this.findViewById(R.id.main_map_icon_zoomout).setEnabled(
						true);

				break;

			case R.id.main_control_bar_phonebook :
				deviceService
						.showSettingDialog(
								this,
								R.string.family_number);

				break;
			case R.id.main_map_icon_zoomout :
				mapFragment.setZoomLevel(mapFragment.getMapStatus().getZoom()
						- 1);
				if (mapFragment.getMapStatus().getZoom() <= mapFragment
						.getMinZoomLevel()) {
					WMain.this.findViewById(R.id.main_map_icon_zoomout)
							.setEnabled(false);
				}
				WMain.this.findViewById(R.id.main_map_icon_zoomin).setEnabled(
						true);

				break;
		}
	}

	/**
	 * Rebuilds deviceLocation from devicePosition, chooses the displayed point, updates the single
	 * device marker's position, direction icon and snippet, and redraws the line. An exception,
	 * such as a non-numeric course, stops the update partway through and is printed.
	 */
	private Handler locationHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				deviceLocation = MapFragment2
						.createCoordinate(devicePosition.lat,
								devicePosition.lng);


				updateDistanceLabel();
				// This is the same rule the my-location listener applies; the two copies must stay
				// in step or the marker will jump between points.
				if ((locationType == 0 && zoomDistanceThreshold > 500)
						|| (locationType == 1)
						|| (locationType == 2 && zoomDistanceThreshold > 200)) {

					displayLocation = deviceLocation;
				} else {
					displayLocation = myLocation;
				}

				// The marker is created once, with id "marker_" plus deviceId, and reused, so
				// later positions move it instead of adding new markers.
				if (deviceMarker == null) {
					deviceMarker = new Marker2();
					deviceMarker.setId("marker_" + deviceId);
					deviceMarker.setType(Overlay2.TYPE_POINT);
					deviceMarker.setOnMarkerClickListener(WMain.this);
				}
				deviceMarker.setPosition(displayLocation);

				deviceMarker.setIcon(DirectionIcons.getDirectionArrowForType(
						Integer.parseInt(devicePosition.course),
						devicePosition.status));
				String positionString, positionStatus, message;

				positionStatus = "";
				switch (devicePosition.status) {
					case 0 :
						positionStatus = getResources().getString(
								R.string.fw_status_online);
						break;
					case 1 :
						positionStatus = getResources().getString(
								R.string.fw_status_offline);
						break;
					case 2 :
						positionStatus = getResources().getString(
								R.string.fw_status_sleep);
						break;
					case 3 :
						positionStatus = getResources().getString(
								R.string.fw_status_warn);
						break;
					case 4 :
						positionStatus = getResources().getString(
								R.string.fw_status_expire);
						break;

				}

				if (!TextUtils.isEmpty(devicePosition.statusDetail)) {
					positionStatus += "\n" + devicePosition.statusDetail;
				}

				positionString = "";
				// gpsMode 0 gives "LBS", 1 the GPS label and 2 "WIFI". Any other mode gives an
				// empty label and falls into the branch that includes speed and course.
				switch (devicePosition.gpsMode) {

					case 0 :
						positionString = "LBS";

						break;

					case 1 :
						positionString = getResources().getString(R.string.fw_position_gps);

						break;
					case 2 :
						positionString = "WIFI";
						break;

				}
				// Example: device "A" on WIFI and online gives "A WIFI <online>\n<time>\n". GPS
				// fixes also append speed in Km/h and the course name.
				if (positionString.equals("LBS") || positionString.equals("WIFI")) {
					message = devicePosition.deviceName
							+ " "
							+ positionString
							+ " "
							+ positionStatus
							+ "\n"
							+ devicePosition.positionTime
							+ "\n";
				}
				else {
					message = devicePosition.deviceName
							+ " "
							+ positionString
							+ " "
							+ positionStatus
							+ "\n"
							+ devicePosition.positionTime
							+ "\n"
							+ getResources().getString(R.string.fw_device_speed)
							+ ":"
							+ devicePosition.speed
							+ "Km/h  "
							+ getResources().getString(
							R.string.fw_device_course)
							+ ":"
							+ getResources().getString(
							DirectionIcons.getDirectionName(Integer
									.parseInt(devicePosition.course)));
				}


				deviceMarker.setSnippet(message);

				mapFragment.addOverlay(deviceMarker);

				// Only the first update after onCreate opens the info window and fits the map;
				// later updates leave the user's view alone.
				if (needCenter) {
					mapFragment.showInfoWindow(deviceMarker);
					needCenter = false;

					fitMapToLocations();

				}
				drawTrackRoute();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * With both points present, the map zooms to show both. With one point, it centers at zoom 16
	 * on it. With neither, it does nothing.
	 */
	private void fitMapToLocations() {

		if (myLocation != null && displayLocation != null) {
			List<CoordinatePoint> points = new LinkedList<CoordinatePoint>();
			points.add(displayLocation);
			points.add(myLocation);
			mapFragment.zoomToPoints(points);

		} else if (displayLocation != null) {
			MapStatus2 mapStatus = new MapStatus2();
			mapStatus.setZoom(16.0f);
			mapStatus.setCenter(displayLocation);
			mapFragment.setMapStatus(mapStatus);

		} else if (myLocation != null) {
			MapStatus2 mapStatus = new MapStatus2();
			mapStatus.setZoom(16.0f);
			mapStatus.setCenter(myLocation);
			mapFragment.setMapStatus(mapStatus);
		}
	}
	/**
	 * The label is hidden while either point is missing, or while the phone's WGS84 latitude or
	 * longitude is exactly 0.0 or -1.0.
	 */
	private void updateDistanceLabel() {
		if (deviceLocation == null
				|| myLocation == null
				|| myLocation.getWgs84Lat() == 0.0
				|| myLocation.getWgs84Lng() == 0.0
				|| myLocation.getWgs84Lat() == -1.0
				|| myLocation.getWgs84Lng() == -1.0
				) {
			findViewById(R.id.web_main_distance_to_object).setVisibility(
					View.GONE);
		} else {

			

			findViewById(R.id.web_main_distance_to_object).setVisibility(
					View.VISIBLE);
			// The result is treated as metres. For example, 850.7 shows "850m" and 12345.0 shows
			// "12km", because both values are truncated by the int cast.
			double distance = DistanceUtils.getDistance(
					deviceLocation.getWgs84Lat(), deviceLocation.getWgs84Lng(),
					myLocation.getWgs84Lat(), myLocation.getWgs84Lng());

			// Distances over 3000 km are not shown
			if (distance > 3000 * 1000.0) {
				findViewById(R.id.web_main_distance_to_object).setVisibility(
						View.GONE);
				return;
			}

			if (distance < 1000.0) {
				((TextView) findViewById(R.id.web_main_distance_to_object))
						.setText(getResources().getString(
								R.string.fw_device_distance_title_new)
								+ " " + (int) distance + "m");

			} else {
				((TextView) findViewById(R.id.web_main_distance_to_object))
						.setText(getResources().getString(
								R.string.fw_device_distance_title_new)
								+ " "
								+ (int) (distance / 1000.0d) + "km");
			}
		}

	}

	/**
	 * requestWindowFeature must come before setContentView, or the platform rejects it. The map
	 * fragment's listeners are attached right after the transaction is committed.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main_control);

		activityContext = this;

		// Registered so the session-end branch in onResponse can finish it together with the other
		// tracked activities; onDestroy removes it.
		Application.getInstance().addActivity(this);

		findViewById(R.id.web_main_bar_menu_message).setOnClickListener(this);

		findViewById(R.id.main_control_bar_feedback).setOnClickListener(this);
		findViewById(R.id.web_main_bar_menu_status).setOnClickListener(this);

		findViewById(R.id.web_main_bar_menu_tracks).setOnClickListener(this);
		findViewById(R.id.main_control_bar_settings).setOnClickListener(this);

		findViewById(R.id.web_main_bar_menu_lowe).setOnClickListener(this);

		findViewById(R.id.web_main_bar_menu_lowe2).setOnClickListener(this);

		findViewById(R.id.web_main_bar_menu_lowe5).setOnClickListener(this);
		
		findViewById(R.id.main_map_icon_zoomin).setOnClickListener(this);
		findViewById(R.id.main_map_icon_zoomout).setOnClickListener(this);
		findViewById(R.id.web_main_bar_menu_lowe3).setOnClickListener(this);
		findViewById(R.id.web_main_bar_menu_lowe4).setOnClickListener(this);

		// Both one-shot fit flags start set, so the first device position and the first phone fix
		// each frame the map once.
		needFitBounds = true;
		needCenter = true;

		locationType = 0;

		callButtonLayout = (LinearLayout) findViewById(R.id.main_control_bar_vcall);
		phoneButtonLayout = (LinearLayout) findViewById(R.id.main_control_bar_phonebook);

		phoneButtonLayout.setOnClickListener(this);
		callButtonLayout.setOnClickListener(this);

		statusLabel = (TextView) findViewById(R.id.main_status_label);
		statusIcon = (ImageView) findViewById(R.id.main_status_icon);

		statusText = (TextView) findViewById(R.id.web_main_device_status);
		statusText.setText(AppConfig.getInstance(activityContext)
				.getSelectedDeviceName());
		addressText = (TextView) findViewById(R.id.web_main_device_address);
		addressText.setText(AppConfig.getInstance(this).getSelectedDeviceName()
				+ ":" + getResources().getString(R.string.fw_map_reverse_message));
		countdownText = (TextView) findViewById(R.id.fw_map_control_handle_countdown);

		mapFragment = MapFragment2.newInstance();
		android.app.FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.main_control_body, mapFragment);
		transaction.commit();

		mapFragment.setMyLocationEnabled(true);
		// Receives the phone's fixes. It drops fixes at or within 1e-8 degrees of 0,0, then, while
		// resumed, recomputes which point the marker shows.
		mapFragment.setOnFMyLocationListener(new MapController.MyLocationListener() {

			@Override
			public void onLocationChanged(CoordinatePoint location) {

				if (location == null
						|| (location.getWgs84Lat() == 0.0 && location.getWgs84Lng() == 0.0)) {
					return;
				}


				// Ignore fixes that lie practically at 0,0
				boolean nearZero = ((location.getWgs84Lat() < 0.00000001&& location
						.getWgs84Lng() < 0.00000001) && (location.getWgs84Lat() > -0.00000001&& location
						.getWgs84Lng() > -0.00000001));
				if (nearZero) {
					return;
				}

				myLocation = location;

				if (resumed) {
					updateDistanceLabel();

					if ((locationType == 0 && zoomDistanceThreshold > 500)
							|| (locationType == 1)
							|| (locationType == 2 && zoomDistanceThreshold > 200)) {
						// Before any tracking reply both points are null, so this only calls
						// drawTrackRoute, which returns early. When the marker must switch points,
						// locationHandler is posted to move it.
						if (displayLocation != deviceLocation) {
							displayLocation = deviceLocation;
							locationHandler.sendEmptyMessage(0);
						} else {
							drawTrackRoute();

						}
					} else {

						displayLocation = myLocation;
						locationHandler.sendEmptyMessage(0);
					}

				}

				// Runs on the first accepted fix whether or not the activity is resumed.
				if (needFitBounds) {
					needFitBounds = false;
					fitMapToLocations();
				}
			}
		});

		mapFragment.setOnGeocodeListener(new MapController.GeocodeListener() {
			@Override
			public void onGeocode(String coord) {
				// An empty geocode result hides the address line, and a later non-empty result
				// shows it again.
				if (coord.length() > 0) {
					addressText.setVisibility(View.VISIBLE);

					addressText.setText(AppConfig.getInstance(WMain.this)
							.getSelectedDeviceName()
							+ ":" + coord);
				} else {
					addressText.setVisibility(View.GONE);
				}
			}
		});

		updateDistanceLabel();

		((CheckBox) findViewById(R.id.web_main_traffic_selector))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Keeps the current map type and passes 2 when the box is checked and 1
						// when it is not.
						if (((CheckBox) findViewById(R.id.web_main_traffic_selector))
								.isChecked()) {
							mapFragment.setMapType(mapFragment.getMapType(),
									2);
						} else {
							mapFragment.setMapType(mapFragment.getMapType(),
									1);
						}

					}
				});

		Intent intent = new Intent();
		intent.setClass(this, Alert.class);
		// Starting from API 26, startForegroundService is used; the platform then expects the
		// service to call startForeground shortly after starting.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		}
		else {
			startService(intent);
		}

		requestAllPermissions();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Application.getInstance().removeActivity(this);
		
	}

	/**
	 * Back is handled as a double-press exit. The first press shows a toast and records the time;
	 * a second press within 2000 ms stops Alert and kills the process. For example, presses at 0
	 * and 1500 ms exit, while a second press at 2500 ms only toasts again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// lastBackPressTime starts at 0, so the first press ever always takes the toast
			// branch.
			if (System.currentTimeMillis() - lastBackPressTime > 2000) {
				Toast.makeText(WMain.this,
						R.string.fw_login_message_exit_confirm,
						Toast.LENGTH_LONG).show();
				lastBackPressTime = System.currentTimeMillis();
				return true;
			} else {

				stopService(new Intent(WMain.this,
						Alert.class));
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);

				super.onBackPressed();
				return true;
			}
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clearing resumed stops the my-location listener from moving the marker. The interrupt ends
	 * the poll thread at its next sleep, so no further countdown or status messages are posted.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;

		if (pollThread != null) {
			pollThread.interrupt();
		}

		mapFragment.onPause();
		
	}

	/**
	 * Codes 1 and 2 map to the offline and sleep labels in the status branch. The warning toast is
	 * shown, but the command is still sent.
	 */
	private Handler feedbackHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				if (queryStatus == 1 || queryStatus == 2) {
					Toast.makeText(WMain.this, R.string.status_offline,
							3000).show();
				}
				sendFeedback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Last status code from the status poll; it stays 0 until the first successful reply.
	 */
	private int queryStatus = 0;
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (grantResults.length == 1) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			}
		}
	}

	
	/**
	 * Syncs deviceId with the selected device and rebinds deviceService to it. It then fires an
	 * immediate tracking request, starts a new poll thread, and sets up the status button and
	 * feedback button for the device model.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		resumed = true;

		if (deviceId != AppConfig.getInstance(this).getSelectedDevice()) {
			deviceId = AppConfig.getInstance(this).getSelectedDevice();

		}

		deviceService = DeviceSettingsManager.getInstance(this, deviceId);

		// Tracing this: 1 becomes 0 on this tick, so requestTracking runs now and countdown resets
		// to refreshInterval. The new thread's first tick then lowers it again.
		countdown = 1;
		countdownHandler.sendEmptyMessage(0);

		pollThread = new Thread(new PollingPositions());
		pollThread.start();

		mapFragment.onResume();

		deviceModel = AppConfig.getInstance(this)
				.getSelectedDeviceModel();

		// The listed model codes get the voice button unless both screen flags are set; every
		// other model always gets the status-functions button.
		if (deviceModel == 155 || deviceModel == 156
										|| deviceModel == 157 || deviceModel == 162 || deviceModel == 163
										|| deviceModel == 165 || deviceModel == 166 || deviceModel == 167
										|| deviceModel == 174 || deviceModel == 168 || deviceModel == 169
				) {

			if (AppConfig.getInstance(this).isVoiceScreen()
					&& AppConfig.getInstance(this).isTapeScreen()) {

				needVoicePermission = false;
				statusIcon.setImageResource(R.drawable.status_icon_status);

				statusLabel.setText(R.string.fw_device_status_functions);

			}

			else {

				findViewById(R.id.web_main_bar_menu_status).setVisibility(
						View.VISIBLE);

				statusIcon.setImageResource(R.drawable.status_icon_voice);

				statusLabel
						.setText(R.string.fw_device_status_options_call);

				needVoicePermission = true;

			}

		} else {

				findViewById(R.id.web_main_bar_menu_status).setVisibility(
						View.VISIBLE);
				
				needVoicePermission = false;

				statusIcon.setImageResource(R.drawable.status_icon_status);

				statusLabel.setText(R.string.fw_device_status_functions);


		}

		// These three models repeat the same flag test but set their own label resources,
		// overriding the label chosen above.
		if (deviceModel == 167) {
			if (AppConfig.getInstance(this).isTapeScreen()
					&& AppConfig.getInstance(this).isVoiceScreen()) {
				((ImageView) findViewById(R.id.main_status_icon))
						.setImageResource(R.drawable.status_icon_status);
				((TextView) findViewById(R.id.main_status_label))
						.setText(R.string.fw_device_status_functions);
				needVoicePermission = false;
			} else {
				needVoicePermission = true;
				((ImageView) findViewById(R.id.main_status_icon))
						.setImageResource(R.drawable.status_icon_voice);
				((TextView) findViewById(R.id.main_status_label))
						.setText(R.string.fw_device_status_options);
			}
		} else if (deviceModel == 174) {
			if (AppConfig.getInstance(this).isTapeScreen()
					&& AppConfig.getInstance(this).isVoiceScreen()) {
				((ImageView) findViewById(R.id.main_status_icon))
						.setImageResource(R.drawable.status_icon_status);
				((TextView) findViewById(R.id.main_status_label))
						.setText(R.string.fw_device_status_functions);
				needVoicePermission = false;
			} else {
				needVoicePermission = true;
				((ImageView) findViewById(R.id.main_status_icon))
						.setImageResource(R.drawable.status_icon_voice);
				((TextView) findViewById(R.id.main_status_label))
						.setText(R.string.fw_device_status_options_intercom);
			}
		} else if (deviceModel == 168) {
			if (AppConfig.getInstance(this).isTapeScreen()
					&& AppConfig.getInstance(this).isVoiceScreen()) {
				((ImageView) findViewById(R.id.main_status_icon))
						.setImageResource(R.drawable.status_icon_status);
				((TextView) findViewById(R.id.main_status_label))
						.setText(R.string.fw_device_status_functions);
				needVoicePermission = false;
			} else {
				needVoicePermission = true;
				((ImageView) findViewById(R.id.main_status_icon))
						.setImageResource(R.drawable.status_icon_voice);
				((TextView) findViewById(R.id.main_status_label))
						.setText(R.string.fw_device_status_options_call);
			}
		}


		// The feedback button is shown only when the flag equals "1". Otherwise it is made
		// INVISIBLE, which keeps its space in the layout.
		if (AppConfig.getInstance(this).getShowDw().equals("1")) {
			findViewById(R.id.main_control_bar_feedback).setVisibility(View.VISIBLE);

		}
		else {
			findViewById(R.id.main_control_bar_feedback).setVisibility(View.INVISIBLE);
		}
	}
}

/*
 * Lets the user place or edit a circular geofence on a Google map. The fence centre is the point
 * under a ring fixed in the middle of the map, and the radius comes from a seek bar in 100 m
 * steps. On create it reads an existing fence from the intent, wires the buttons, and asks the web
 * service for the selected device's latest position as request id 1. onResponse parses that reply
 * and hands it to a Handler that draws or moves the device marker, while onMapReady and camera
 * changes drive setRadius to rescale the ring to the current zoom. Saving sends the camera target,
 * radius and name as request id 0, and a shared isFirst flag lets the camera be positioned once,
 * either from a stored point or from the first tracking reply.
 */
package com.fw.abl.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.abl.R;
import com.fw.gps.model.Location;
import com.fw.gps.model.RingView;
import com.fw.gps.util.AppConfig;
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

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for map readiness, web service replies, own-location fixes and
 * camera moves, so all of these callbacks share the fields below.
 */
public class DeviceZonePointG extends FragmentActivity implements OnMapReadyCallback,
		WebServiceClient.ResponseListener, GoogleMap.OnMyLocationChangeListener,
		GoogleMap.OnCameraChangeListener {

	private EditText edtit_name;
	private Button button_back, button_save;

	/**
	 * Zero marks a new fence; an edited fence carries the server id from the intent, and that id
	 * is sent back on save.
	 */
	private int GeofenceID;
	/**
	 * Stored centre of an edited fence; it stays 0 for a new one, and showMap and
	 * onMyLocationChange treat a zero value as no stored point.
	 */
	private double lat, lng;
	private TextView textView_Radius;
	private RelativeLayout relativeLayout_map;
	private RingView ringView;

	private SeekBar seekBar_Radius;

	private GoogleMap mMap;

	/**
	 * Latest device fix built in onResponse; it stays null until a tracking reply with state 0
	 * arrives.
	 */
	private Location location;
	private Marker markerCar;
	/**
	 * Cleared by whichever of showMap or the first tracking message positions the camera first, so
	 * later updates no longer move it.
	 */
	private boolean isFirst = true;
	/**
	 * In onCameraChange and onMyLocationChange, 1 pins the camera to the user's position and 2
	 * pins it to the device; any other value leaves the camera free.
	 */
	private int location_type = 0;
	private LatLng location_person;
	private LatLng location_car;
	/**
	 * Last zoom seen, written by setRadius and onCameraChange, so the ring is rescaled only when
	 * the zoom really changes.
	 */
	private float zoom;
	Button button_location;

	/**
	 * Created with no looper argument on the activity's thread, so messages from onResponse are
	 * handled on the UI thread, where markers may be changed.
	 */
	private Handler refreshhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// If no fix has arrived yet, location is null here and the resulting exception is
				// caught and printed below.
				location_car = new LatLng(location.lat, location.lng);
				// The arrow icon is chosen from the parsed course and the integer status; a
				// non-numeric course throws NumberFormatException, which the same catch absorbs.
				Drawable myDrawable = getResources()
						.getDrawable(
								DirectionIcons.getDirectionArrowForType(
										Integer.parseInt(location.course),
										location.intStatus));
				View itemView = getLayoutInflater().inflate(R.layout.map_item,
						null);
				TextView textView_map_item = (TextView) itemView
						.findViewById(R.id.textView_map_item);
				ImageView imageView_map_item = (ImageView) itemView
						.findViewById(R.id.imageView_map_item);
				imageView_map_item.setImageDrawable(myDrawable);
				textView_map_item.setText(location.name);

				Bitmap bmPopup = convertViewToBitmap(itemView);

				// The marker is created once and later only moved and re-iconed, so repeated
				// replies never stack markers.
				if (markerCar != null) {
					markerCar.setPosition(location_car);
					markerCar.setIcon(BitmapDescriptorFactory
							.fromBitmap(bmPopup));
				} else
					markerCar = mMap
							.addMarker(new MarkerOptions()
									.position(location_car)
									.icon(BitmapDescriptorFactory
											.fromBitmap(bmPopup))
									.anchor((float) ((float) myDrawable.getIntrinsicWidth() / 2.0 / (float) bmPopup.getWidth()),
											0.5f)
									.infoWindowAnchor((float) ((float) myDrawable.getIntrinsicWidth() / 2.0 / (float) bmPopup.getWidth()),
                                            0f));

				// On the first fix, and only if showMap has not already centred on a stored point,
				// the camera is fitted to the device and, once known, the user.
				if (isFirst) {
					isFirst = false;
					showAll();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.devicezonepointg);
		TextView textView_Title = (TextView) findViewById(R.id.textView_Title);
		edtit_name = (EditText) findViewById(R.id.editText_name);
		Intent intent = getIntent();
		GeofenceID = 0;
		// "New" defaults to true, so only an explicit false loads the stored point, id and name;
		// an empty or missing lat or lng string leaves that value at 0.
		if (!intent.getBooleanExtra("New", true)) {
			if (intent.getStringExtra("lat") != null
					&& intent.getStringExtra("lat").length() > 0)
				lat = Double.parseDouble(intent.getStringExtra("lat"));
			if (intent.getStringExtra("lng") != null
					&& intent.getStringExtra("lng").length() > 0)
				lng = Double.parseDouble(intent.getStringExtra("lng"));
			GeofenceID = intent.getIntExtra("id", 0);
			edtit_name.setText(intent.getStringExtra("name"));
			textView_Title.setText(getResources().getString(
					R.string.editelEctronic));
		} else {
			textView_Title.setText(getResources().getString(
					R.string.addElectronic));
		}

		// radius seekBar
		textView_Radius = (TextView) findViewById(R.id.textView_radius);
		seekBar_Radius = (SeekBar) findViewById(R.id.seekBar_Radius);

		// This is the inverse of the save formula: a stored radius of "500" gives 500 / 100 - 1 =
		// progress 4.
		if (intent.getStringExtra("radius") != null
				&& intent.getStringExtra("radius").length() > 0)
			seekBar_Radius.setProgress((int) (Double.parseDouble(intent
					.getStringExtra("radius")) / 100 - 1));

		button_back = (Button) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Result 0 tells the caller nothing was saved; a successful save finishes with 1
				// in onResponse.
				setResult(0);
				finish();
			}
		});
		button_save = (Button) findViewById(R.id.button_save);
		button_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (edtit_name.getText().toString().trim() == null
						|| edtit_name.getText().toString().trim().length() == 0) {
					Toast.makeText(DeviceZonePointG.this, R.string.name_empty,
							3000).show();
				} else {
					double lat, lng;
					try {
						// The fence centre is the camera target, the point under the centred ring;
						// if the map is not ready yet the save stops with a toast.
						lat = mMap.getCameraPosition().target.latitude;
						lng = mMap.getCameraPosition().target.longitude;
					} catch (Exception ex) {
						Toast.makeText(DeviceZonePointG.this,
								R.string.point_error, 3000).show();
						return;
					}
					double radius;
					try {
						// Progress p maps to (p + 1) * 100 metres, so progress 0 is 100 m and
						// progress 4 is 500 m.
						radius = (seekBar_Radius.getProgress() + 1) * 100;
						if (radius < 100) {
							Toast.makeText(DeviceZonePointG.this,
									R.string.radius_error_100, 3000).show();
							return;
						}

					} catch (Exception ex) {
						Toast.makeText(DeviceZonePointG.this,
								R.string.radius_error, 3000).show();
						return;
					}

					WebServiceClient ws = new WebServiceClient(DeviceZonePointG.this, 0,
							true, "SaveGeofence");
					HashMap<String, Object> property = new HashMap<String, Object>();
					// Login type 0 sends the stored user id; any other login type sends -1.
					if (AppConfig.getInstance(DeviceZonePointG.this)
							.getLoginType() == 0)
						property.put("UserID", AppConfig
								.getInstance(DeviceZonePointG.this).getUserId());
					else
						property.put("UserID", -1);
					property.put("DeviceID", AppConfig
							.getInstance(DeviceZonePointG.this)
							.getSelectedDevice());
					property.put("GeofenceName", edtit_name.getText()
							.toString().trim());
					property.put("Lat", String.valueOf(lat));
					property.put("Lng", String.valueOf(lng));
					property.put("Radius", String.valueOf(radius));
					property.put("GeofenceID", GeofenceID);
					property.put("MapType", "Baidu");

					// Request id 0 routes the reply to the save branch of onResponse.
					ws.addListener(DeviceZonePointG.this);
					ws.requestAsync(property);
				}

			}
		});

		// The ring is added over the map and centred on it, so it always marks the camera target
		// that save uses.
		ringView = new RingView(this);

		findViewById(R.id.button_increase).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Bounded by the seek bar's maximum; the reduce button below stops at 0.
						if (seekBar_Radius.getProgress() < seekBar_Radius
								.getMax()) {
							seekBar_Radius.setProgress(seekBar_Radius
									.getProgress() + 1);
							setRadius();
						}
					}
				});
		findViewById(R.id.button_reduce).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (seekBar_Radius.getProgress() > 0) {
							seekBar_Radius.setProgress(seekBar_Radius
									.getProgress() - 1);
							setRadius();
						}

					}
				});

		relativeLayout_map = (RelativeLayout) findViewById(R.id.relativeLayout_map);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Centres the ring vertically as well, over the map's centre point.
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		relativeLayout_map.addView(ringView, layoutParams);

		findViewById(R.id.btn_watchlocat).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// These buttons centre on the device or the user only once a position for
						// it is known.
						if (location_car != null)
							mMap.moveCamera(CameraUpdateFactory
									.newLatLng(location_car));

					}
				});
		findViewById(R.id.btn_mlocat).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (location_person != null)
							mMap.moveCamera(CameraUpdateFactory
									.newLatLng(location_person));

					}
				});

		// Because this listener is attached after the initial setProgress above, restoring a
		// stored radius does not call setRadius, which needs mMap.
		seekBar_Radius
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						setRadius();

					}
				});

		// The tracking request is started in onCreate, so its reply may come before or after
		// onMapReady.
		GetData();
	}

	/**
	 * The map is delivered asynchronously to onMapReady; while mMap is null each call asks again.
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
		showMap();
	}

	/**
	 * The built-in my-location button is hidden; the btn_mlocat button centres on the user
	 * instead.
	 */
	private void setUpMap() {
		mMap.setOnMyLocationChangeListener(this);
		mMap.setOnCameraChangeListener(this);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);

	}

	/**
	 * Fits the camera to whichever of the two points are known, with 50 px padding; every caller
	 * has set at least one point, because an empty builder throws on build.
	 */
	private void showAll() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (location_person != null)
			builder.include(location_person);
		if (location_car != null)
			builder.include(location_car);
		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
	}

	/**
	 * Needs mMap, as it reads the zoom and projection. It turns metres into pixels from the ground
	 * distance between screen points (0, 0) and (0, layout width). For example, with 2000 m over a
	 * 1000 px wide layout and a radius of 500 m, the ring radius is 500 / 2000 * 1000 = 250 px and
	 * the ring becomes 500 × 500 px.
	 */
	private void setRadius() {
		zoom = mMap.getCameraPosition().zoom;
		int radius = (seekBar_Radius.getProgress() + 1) * 100;
		textView_Radius.setText(getResources().getString(R.string.radius)
				+ " " + radius + " m");

		// Measure how many metres the map layout's width spans, then scale the ring to the radius
		LatLng lcLatLng = mMap.getProjection().fromScreenLocation(
				new Point(0, 0));
		LatLng rcLatLng = mMap.getProjection().fromScreenLocation(
				new Point(0, relativeLayout_map.getWidth()));
		GeoPoint lcPoint = new GeoPoint((int) (lcLatLng.latitude * 1e6),
				(int) (lcLatLng.longitude * 1e6));
		GeoPoint rcPoint = new GeoPoint((int) (rcLatLng.latitude * 1e6),
				(int) (rcLatLng.longitude * 1e6));
		double resolution = DistanceUtil.getDistance(lcPoint, rcPoint);
		resolution = radius / resolution * relativeLayout_map.getWidth();
		// The pixel radius is capped at the layout height, so at low zoom the ring no longer grows
		// with the radius.
		if (resolution > relativeLayout_map.getHeight()) {
			resolution = relativeLayout_map.getHeight();
		}
		ringView.radius = resolution;
		Log.i("radius", String.valueOf(resolution));
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ringView
				.getLayoutParams();
		lp.width = (int) resolution * 2;
		lp.height = (int) resolution * 2;
		// Equal margins on opposite sides keep the resized ring centred in the map layout.
		lp.setMargins((relativeLayout_map.getWidth() - lp.width) / 2,
				(relativeLayout_map.getHeight() - lp.height) / 2,
				(relativeLayout_map.getWidth() - lp.width) / 2,
				(relativeLayout_map.getHeight() - lp.height) / 2);
	}

	/**
	 * Request id 1; its reply fills location in onResponse.
	 */
	private void GetData() {
		WebServiceClient ws = new WebServiceClient(this, 1, true, "GetTracking");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		property.put("Model", 0);
		property.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		property.put("MapType", "Google");
		property.put("Language",
				this.getResources().getConfiguration().locale.getLanguage());
		ws.addListener(this);
		ws.requestAndNotify(property);

	}

	@Override
	protected void onPause() {
		// This must be balanced with onResume, which enables the location layer again after
		// setUpMapIfNeeded. The map comes through onMapReady, which may not have been called yet.
		if (mMap != null)
			mMap.setMyLocationEnabled(false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();
		if (mMap != null)
			showMap();
	}

	/**
	 * Turns on the location layer, which feeds onMyLocationChange, and sizes the ring; when
	 * editing, the first call centres on the stored point at zoom 13.
	 */
	private void showMap() {
		mMap.setMyLocationEnabled(true);
		setRadius();
		if (isFirst && lat != 0 && lng != 0) {
			isFirst = false;
			LatLng p = new LatLng(lat, lng);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(p, 13));
		}

	}

	/**
	 * The id given to each WebServiceClient selects the branch: 0 is the save reply, 1 the
	 * tracking reply.
	 */
	@Override
	public void onResponse(String method, int id, String result) {
		try {
			if (id == 0) {
				// The save succeeds only when the server returns a positive number. Zero, a
				// negative number, or a non-numeric or missing result shows a failure.
				if (Integer.parseInt(result) > 0) {
					Toast.makeText(this, R.string.saveSucess, 3000).show();
					setResult(1);
					finish();
				} else
					Toast.makeText(this, R.string.savefailed, 3000).show();
			} else if (id == 1) {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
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
					location.isStop = jsonObject.getInt("isStop") == 1;
					location.strStatus = "";
					// A status such as "3-abc" gives intStatus 3 and strStatus "abc"; a status
					// without a dash is read as a plain integer.
					if (jsonObject.getString("status").indexOf("-") >= 0) {
						String status[] = jsonObject.getString("status")
								.split("-");
						location.intStatus = Integer.parseInt(status[0]);
						if (status.length > 1)
							location.strStatus = status[1];
					} else
						location.intStatus = jsonObject.getInt("status");
				}
				// This message is sent even when state is not 0; the handler then reuses the
				// previous fix or, if there is none, fails inside its own catch.
				refreshhandler.sendEmptyMessage(0);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			// Only the save reply reports a parse failure to the user; a bad tracking reply is
			// just printed.
			if (id == 0)
				Toast.makeText(this, R.string.savefailed, 3000).show();
		}

	}

	/**
	 * Measuring with UNSPECIFIED lets the inflated view take its natural size before it is laid
	 * out and drawn into its drawing cache, which becomes the marker icon.
	 */
	public static Bitmap convertViewToBitmap(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	@Override
	public void onCameraChange(CameraPosition cp) {
		// Zoom changes alter metres per pixel, so the ring is rescaled; panning alone keeps the
		// same scale.
		if (cp.zoom != zoom) {
			zoom = cp.zoom;
			setRadius();
		}

		// When pinned, a drift of more than 0.005 degrees in either latitude or longitude snaps
		// the camera back while keeping the new zoom.
		if (location_type == 1) {
			if (location_person != null) {
				if (Math.abs(cp.target.latitude
						- location_person.latitude) > 0.005
						|| Math.abs(cp.target.longitude
								- location_person.longitude) > 0.005)
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							location_person, cp.zoom));
			}
		} else if (location_type == 2) {
			if (location_car != null
					&& (Math.abs(cp.target.latitude - location_car.latitude) > 0.005 || Math
							.abs(cp.target.longitude - location_car.longitude) > 0.005))
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location_car,
						cp.zoom));
		}

	}

	@Override
	public void onMyLocationChange(android.location.Location location) {
		// Get latitude of the current location
		if (location_person == null && (lat == 0 || lng == 0)) {
			location_person = new LatLng(location.getLatitude(),
					location.getLongitude());
			showAll();
		}
		location_person = new LatLng(location.getLatitude(),
				location.getLongitude());
		if (location_type == 1)
			mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a touch-down outside the focused text field, the soft keyboard is hidden before the
		// event is dispatched normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Returns true only for an EditText hit outside its window bounds; the comparison is strict,
	 * so a field at left 10 with width 100 keeps the keyboard for x from 11 to 109 and hides it at
	 * x = 10 or x = 110.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
}

/*
 * Shows a panorama and a Baidu map for the selected tracked device and repositions both when its
 * reported location changes. onCreate wires the views and sends one GetTracking request. onResume
 * starts a thread that posts a tick to countdownHandler every second; every refreshCycle ticks the
 * request is sent again, until onPause interrupts the thread. onResponse parses each reply into
 * the shared position, course and status fields. Only when one of them differs from the last drawn
 * values does it post to markerHandler, which turns the panorama, adds or moves the
 * direction-arrow marker and recentres the map.
 */
package com.fw.abl.activity;

import com.fw.devicesettings.R;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.lbsapi.panoramaview.PanoramaViewListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.model.LatLng;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.DirectionIcons;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PanoView extends Activity implements View.OnClickListener, WebServiceClient.ResponseListener {
	private TextView loadingText;
	private PanoramaView panoramaView;
	private Activity activity;
	/**
	 * Makes loadingText visible when the panorama listener reports a load error; the listener
	 * reaches the view only through this handler.
	 */
	private Handler loadErrorHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingText.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	private BaiduMap baiduMap;
	private LatLng position;
	private String course;
	private int status;
	private MapView mapView;
	private Thread refreshThread = null;
	private ImageView markerView;
	private LatLng lastPosition;
	final int baseOffset = 0;
	private String lastCourse;
	private int lastStatus;
	/**
	 * Redraws from position, course and status, which onResponse must have set first; course must
	 * parse as an integer, or parseInt throws here.
	 */
	private Handler markerHandler = new Handler() {
		public void handleMessage(Message msg) {
			panoramaView.setPanorama(position.longitude, position.latitude);
			// 将航向取整到最近的 45 度方向
			float heading = 0;
			int courseValue = Integer.parseInt(course);
			// Example: course 100 falls in (67.5, 112.5] and gives 90, and 350 is above 337.5 and
			// gives 0. A value that matches no band, such as a negative one, ends in the last
			// branch and gives 315.
			if (courseValue >= 0 && courseValue <= 22.5 || courseValue > 337.5) {
				heading = 0;
			} else if (courseValue > 22.5 && courseValue <= 67.5) {
				heading = 45;
			} else if (courseValue > 67.5 && courseValue <= 112.5) {
				heading = 90;
			} else if (courseValue > 112.5 && courseValue <= 157.5) {
				heading = 135;
			} else if (courseValue > 157.5 && courseValue <= 202.5) {
				heading = 180;
			} else if (courseValue > 202.5 && courseValue <= 247.5) {
				heading = 225;
			} else if (courseValue > 247.5 && courseValue <= 292.5) {
				heading = 270;
			} else {
				heading = 315;
			}
			panoramaView.setPanoramaHeading(heading);
			// The arrow drawable is chosen from the raw course and status, not from the rounded
			// heading.
			Drawable icon = getResources().getDrawable(DirectionIcons.getDirectionArrowForType(Integer.parseInt(course), status));
			MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
			builder.position(position);
			builder.align(4, 32);
			builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
			// The marker view is added to the map only once and afterwards only gets a new
			// drawable and new layout params, so repeated refreshes never stack extra markers.
			if (markerView == null) {
				markerView = new ImageView(PanoView.this);
				markerView.setImageDrawable(icon);
				mapView.addView(markerView, builder.build());
			} else {
				markerView.setImageDrawable(icon);
				mapView.updateViewLayout(markerView, builder.build());
			}
			MapStatus.Builder statusBuilder = new MapStatus.Builder();
			statusBuilder.target(position).zoom(18.0f);
			baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(statusBuilder.build()));
			panoramaView.setVisibility(View.VISIBLE);
		}

	};

	/**
	 * Asks the GetTracking service for the selected device's latest position, passing its time
	 * zone and the default locale. The reply arrives through onResponse because this activity is
	 * added as listener before the asynchronous call.
	 */
	private void requestTracking() {
		WebServiceClient client = new WebServiceClient(this, 0, false, "GetTracking");
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		args.put("Model", 0);
		args.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		args.put("MapType", "Baidu");
		args.put("Language", Locale.getDefault().toString());
		client.addListener(this);
		client.requestAsync(args);
	}

	@Override
	public void onResponse(String url, int statusCode, String data) {
		// A nonzero status code or a reply whose state is not 0 is ignored, leaving the last drawn
		// values in place; a JSON error is only printed.
		if (statusCode == 0) {
			try {
				JSONObject json = new JSONObject(data);
				if (json.getInt("state") == 0) {
					course = json.getString("course");
					// A hyphenated status uses only the part before the first hyphen, so "3-1"
					// gives 3; otherwise status is read as an int.
					if (json.getString("status").indexOf("-") >= 0) {
						String[] array = json.getString("status").split("-");
						status = Integer.parseInt(array[0]);
					} else {
						status = json.getInt("status");
					}
					LatLng newPos = new LatLng(json.getDouble("lat"), json.getDouble("lng"));
					position = newPos;
					// The first reply always redraws because lastPosition starts null. The
					// last-drawn values are updated right after posting, so a later identical
					// reply is skipped.
					if (lastPosition == null || lastPosition.latitude != newPos.latitude || lastPosition.longitude != newPos.longitude || !course.equals(lastCourse) || status != lastStatus) {
						markerHandler.sendEmptyMessage(0);
						lastPosition = position;
						lastCourse = course;
						lastStatus = status;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_left) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pano_view);
		activity = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		loadingText = (TextView) findViewById(R.id.pano_loading);
		panoramaView = (PanoramaView) findViewById(R.id.panorama);
		panoramaView.setShowTopoLink(true);
		panoramaView.setPanoramaImageLevel(PanoramaView.ImageDefinition.ImageDefinitionMiddle);
		panoramaView.setPanoramaViewListener(new PanoramaViewListener() {

			@Override
			public void onLoadPanoramaError(String error) {
				loadErrorHandler.sendMessage(new Message());
			}

			@Override
			public void onCustomMarkerClick(String key) {

			}

			@Override
			public void onDescriptionLoadEnd(String description) {

			}

			@Override
			public void onLoadPanoramaBegin() {

			}

			@Override
			public void onLoadPanoramaEnd(String result) {

			}

			@Override
			public void onMessage(String message, int type) {

			}

			@Override
			public void onMoveEnd() {

			}

			@Override
			public void onMoveStart() {

			}

		});
		mapView = (MapView) findViewById(R.id.mapView);
		baiduMap = mapView.getMap();
		mapView.showScaleControl(false);
		mapView.showZoomControls(false);
		requestTracking();
	}

	@Override
	protected void onDestroy() {
		panoramaView.destroy();
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		panoramaView.onPause();
		// Stops the tick thread; its loop ends through the InterruptedException thrown by sleep.
		if (refreshThread != null) {
			refreshThread.interrupt();
		}
		mapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		panoramaView.onResume();
		mapView.onResume();
		// One tick is posted here, then the new thread posts one at once and one after each
		// second. On the first resume the next request therefore comes about 13 seconds later (15
		// → 14 → 13, then 13 more ticks), and later ones every 15.
		countdownHandler.sendEmptyMessage(0);
		refreshThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {
						countdownHandler.sendEmptyMessage(0);
						Thread.sleep(1000L);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		refreshThread.start();
	}

	/**
	 * Number of one-second ticks between tracking requests; countdown is reset to it after each
	 * request and keeps its value across pause and resume.
	 */
	private int refreshCycle = 15;
	private int countdown = 15;
	private Handler countdownHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				countdown--;
				if (countdown <= 0) {
					requestTracking();
					countdown = refreshCycle;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}

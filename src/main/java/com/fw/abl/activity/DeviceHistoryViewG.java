/*
 * Plays back a device's recorded track on a Google map. On resume a background ticker starts and
 * the map is requested; once the map is ready, the history points are fetched through
 * WebServiceClient and parsed into Location objects, and each point gets a marker whose snippet
 * holds its list index. The play seek bar's progress is that index, and every change goes through
 * moveToPoint, which centres the camera and opens that marker's info window. The ticker's messages
 * make playHandler advance the seek bar while the play box is checked, and marker clicks and
 * camera changes feed back into the same index and window.
 */
package com.fw.abl.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.abl.R;
import com.fw.gps.model.Location;
import com.fw.gps.util.AppConfig;
import com.fw.abl.activity.Application;
import com.fw.gps.util.DirectionIcons;
import com.fw.gps.util.WebServiceClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备历史轨迹回放类
 */
public class DeviceHistoryViewG extends FragmentActivity implements OnMapReadyCallback,
		WebServiceClient.ResponseListener,
		GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {
	private CheckBox checkBox_play;
	private SeekBar seekBar_play;//范围时间条
	private SeekBar seekBar_speed;//回放速度
	private Button button_back;
	/**
	 * Stays true until the first moveToPoint, which zooms to level 15; later moves keep the user's
	 * zoom.
	 */
	private boolean isFirst = true;
	/**
	 * The marker of the current point, whose info window onCameraChange reopens.
	 */
	private Marker markerCar;// 当前车位置标记
	private View markerView ;//标记的view
	private List<Location> list;//轨迹点的列表
	/**
	 * Parallel to list: the marker at index i belongs to the point at index i, which moveToPoint
	 * relies on.
	 */
	private List<Marker> listMarker;//标记的列表
	private Polyline thePolyline;//路线

	private Thread playThread = null;//回放的线程

	private String start;
	private String end;
	private GoogleMap mMap;
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Passed unchanged to the service as StartTime and EndTime.
		start = getIntent().getStringExtra("start");
		end = getIntent().getStringExtra("end");

		list = new LinkedList<Location>();// 初始化列表
		listMarker = new LinkedList<Marker>();

		setContentView(R.layout.devicehistoryviewg);

		button_back = (Button) findViewById(R.id.mylocation_button_back);// 返回
		button_back.setOnClickListener(new View.OnClickListener() {// 返回
					public void onClick(View v) {
						finish();
					}
				});


		checkBox_play = (CheckBox) findViewById(R.id.checkBox_play);//开始/暂停播放
		checkBox_play
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						// Starting playback at the last point rewinds to 0 first, so a finished
						// playback can be replayed; manual seeking is disabled while playing.
						if (checkBox_play.isChecked()) {
							if(seekBar_play.getProgress()>=seekBar_play.getMax())
								seekBar_play.setProgress(0);
							seekBar_play.setEnabled(false);
						} else {
							seekBar_play.setEnabled(true);
						}
					}
				});
		// The play box's listener above reads this field only when it fires, so assigning it after
		// registration is fine.
		seekBar_play = (SeekBar) findViewById(R.id.seekBar_play);
		seekBar_speed = (SeekBar) findViewById(R.id.seekBar_Speed);
		seekBar_play.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {//进度条的监听处理
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {

				// Changes from the user, from playHandler and from onMarkerClick all end up here,
				// so the camera and info window follow the index.
				moveToPoint(progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onStopTrackingTouch(SeekBar seekBar) {

			}

		});
		((CheckBox) findViewById(R.id.checkBox_maptype))//地图类型
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked())//卫星地图
							mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						else
							//街道地图
							mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					}
				});

	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onPause()
	 */
	@Override
	protected void onPause() {
		// Unchecking stops playHandler from advancing; the interrupt wakes the ticker from its
		// sleep, and its catch block ends the loop.
		checkBox_play.setChecked(false);
		if (playThread != null) {
			playThread.interrupt();
		}
		super.onPause();
	}


	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onResume()
	 */
	@Override
	protected void onResume() {

		// A new ticker thread is started on every resume and stopped by interrupt in onPause; it
		// only posts messages, so all view access stays on the UI thread inside playHandler.
		playThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						playHandler.sendEmptyMessage(0);
						// 速度越大，间隔越短（20ms 到 640ms）
						Thread.sleep((long) (Math.pow(2, (100.0
								- seekBar_speed.getProgress()) / 100 * 5) * 20));
					} catch (InterruptedException e) {
						e.printStackTrace();
						// Leaving the loop ends the thread; without the break an interrupted
						// ticker would keep posting.
						break;
					}
				}
			}
		});
		playThread.start();

		// After the first onMapReady mMap is set, so later resumes neither request the map nor
		// fetch data again.
		setUpMapIfNeeded();
		super.onResume();
	}


	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		setUpMap();
		// The points are drawn on the map, so they are fetched once it is there.
		GetData();// 取设备历史数据
	}

	private void setUpMap() {
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.setOnMarkerClickListener(this);
		mMap.setOnCameraChangeListener(this);
	}

	/**
	 * 取设备的轨迹
	 */
	private void GetData() {
		list.clear();// 列表请空
		// This activity is added as listener just below, so the parsed reply arrives in
		// onResponse.
		WebServiceClient ws = new WebServiceClient(this, 0, true, "GetDevicesHistory");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppConfig.getInstance(this)
				.getSelectedDevice());
		property.put("StartTime", start);
		property.put("EndTime", end);
		property.put("TimeZones", AppConfig.getInstance(this)
				.getTimeZone());
		// The intent extra defaults to true, so LBS points are requested unless the caller passes
		// false.
		property.put("ShowLBS", getIntent()
				.getBooleanExtra(
						"showlbs",
						true) ? 1 : 0);
		property.put("MapType", "Google");
		property.put("SelectCount", 10000);
		ws.addListener(this);
		ws.requestAsync(property);

	}

	/**
	 * 链接数据返回结果处理函数
	 */
	@Override
	public void onResponse(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			list.clear();
			int state = jsonObject.getInt("state");//判断结果
			// Any state other than 0 leaves the list empty, which leads to the no-result toast and
			// finish below.
			if (state == 0) {
				JSONArray arr = jsonObject.getJSONArray("devices");//取出点数组
				for (int i = 0, len = arr.length(); i < len; i++) {//对数组进行处理
					JSONObject point = arr.getJSONObject(i);
					Location location = new Location();
					location.deviceid = AppConfig.getInstance(
							this).getSelectedDevice();
					location.name = AppConfig.getInstance(this)
							.getSelectedDeviceName();
					location.time = point.getString("pt");
					location.lng = Double.parseDouble(point.getString("lng"));
					location.lat = Double.parseDouble(point.getString("lat"));
					location.course = point.getString("c");
					location.speed = Double.parseDouble(point.getString("s"));
					location.isStop = point.getInt("stop") == 1;
					location.isGPS = point.getInt("g");
					location.StopTime = point.getString("stm");
					if (location.isStop)
						location.intStatus = 2;// 停
					else
						location.intStatus = 1;// 正常
					list.add(location);
				}
			}
			if (list.size() != 0) {//判断后再处理。
				for (int i = 0; i < list.size(); i++) {//画每个点的标记
					MarkerOptions options = new MarkerOptions();
					options.position(
							new LatLng(list.get(i).lat, list.get(i).lng));
					String strLocation = "";
					// A value outside 0 to 2 leaves the source label empty.
					switch (list.get(i).isGPS) {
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
					String viewText = list.get(i).name + " "
							+ strLocation
							+ "\n" + list.get(i).time + "\n"
							+ getResources().getString(R.string.speed)
							+ ":"
							+ list.get(i).speed
							+ "Km/h  "
							+ getResources().getString(R.string.course)
							+ ":"
							+ getResources().getString(
							DirectionIcons.getDirectionName(Integer.parseInt(list
									.get(i).course)));
					if (list.get(i).isStop) {
						// StopTime is in minutes and is split into days, hours and minutes: 1505
						// gives day 1, hour (1505 - 1440) / 60 = 1 and minute 5. The hour part is
						// shown whenever the day is shown, so 1445 reads as 1 day 0 hours 5
						// minutes.
						int day = Integer.parseInt(list.get(i).StopTime) / 1440;
						int hour = (Integer.parseInt(list.get(i).StopTime) - day
								* 24 * 60)
								/ 60;
						int minute = Integer.parseInt(list.get(i).StopTime)
								- day * 24 * 60 - hour * 60;

						viewText = viewText
								+ "\n"
								+ getResources().getString(
								R.string.parkingTime)
								+ ":"
								+ (day > 0 ? day
								+ getResources().getString(
								R.string.day) : "")
								+ (hour > 0 || day > 0 ? hour
								+ getResources()
								.getString(
										R.string.hour)
								: "") + minute
								+ getResources().getString(R.string.minute);
					}
					options.title(viewText);
					Marker marker = mMap.addMarker(options);
					// The index is read back by onMarkerClick to find the point.
					marker.setSnippet(String.valueOf(i));
					listMarker.add(marker);
				}

				seekBar_play.setProgress(0);
				// A max of size - 1 makes each progress value a valid list index; with a single
				// point the max is 0.
				seekBar_play.setMax(list.size() - 1);//设置range
				// setMax moves to the first point only when it changes the max; otherwise it is done here.
				if (isFirst)
					moveToPoint(0);
			} else {
				Toast.makeText(this, R.string.no_result, 3000).show();
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.no_result, 3000).show();
			finish();
		}
	}

	/**
	 * 移动标记到相应的点
	 * @param i 列表中的第i个点
     */
	private void moveToPoint(int i) {
		// With no points there is nothing to show, and list.get would throw.
		if (list.size() > 0) {
			LatLng p = new LatLng(list.get(i).lat, list.get(i).lng);
			if (isFirst) {
				isFirst = false;
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(p, 15));
			} else
				mMap.moveCamera(CameraUpdateFactory.newLatLng(p));
			markerCar = listMarker.get(i);
			markerCar.showInfoWindow();
		}
	}


	/**
	 * Builds a single polyline through the points in list order, so the line follows the recorded
	 * sequence.
	 */
	public void drawLine() {
		// The old line is removed from the map before each redraw.
		if (thePolyline != null) {// 每次先清空
			thePolyline.remove();
		}
		int color = Color.rgb(0, 255, 51);// 设置颜色
		PolylineOptions polyOptions = new PolylineOptions();// 初始化参数
		for (int i = 0; i < list.size(); i++)
			polyOptions.add(new LatLng(list.get(i).lat, list.get(i).lng));// 添加每个坐标
		thePolyline = mMap.addPolyline(polyOptions.color(color).width(5));// 把线加入地图
	}


	/**
	 * Both methods fill the same inflated pop_view with the marker title. Because getInfoWindow
	 * returns a view, the map uses it as the whole window and does not call getInfoContents.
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
			TextView titleUi = ((TextView) view.findViewById(R.id.textcache));
			titleUi.setText(marker.getTitle());
		}
	}

	/**
	 * 回放线程定义
	 */
	private Handler playHandler = new Handler() {
		// Each tick moves one point forward; at the last point it unchecks the play box, whose
		// listener enables the seek bar again.
		public void handleMessage(android.os.Message msg) {
			try {
				if (checkBox_play.isChecked()) {
					if (seekBar_play.getProgress() < seekBar_play.getMax())
						seekBar_play.setProgress(seekBar_play.getProgress() + 1);
					else
						checkBox_play.setChecked(false);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	};
	
	/**
	 * Measures the view with no size limits, lays it out at its measured size, and returns the
	 * drawing cache built from that layout.
	 */
	public static Bitmap convertViewToBitmap (View view) {
		
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		
		view.layout(0,0,view.getMeasuredWidth(),view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	/**
	 * Camera moves can close the open info window, so the current point's window is shown again
	 * after each change.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
		//地图改变事件，显示标志
		if(markerCar!=null)
			markerCar.showInfoWindow();

	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Markers added in onResponse carry indices from 0 up. Setting the progress also calls
		// moveToPoint through the seek bar listener when the value changes. Returning true stops
		// the map's default click handling.
		if(Integer.parseInt(marker.getSnippet()) != -1)//选中的点，标记不等于-1，
		{
			moveToPoint(Integer.parseInt(marker.getSnippet()));//选中点，移动到这个点
			seekBar_play.setProgress(Integer.parseInt(marker.getSnippet()));//移动进度条
		}
		return true;
	}
}

/*
 * Replays a device's recorded track on a map. When the map fragment reports it has loaded, the
 * JSON reply left in AppConfig.lastValue is parsed into the points list; the route is drawn if
 * requested and each point is marked. The progress seek bar then indexes that list, and each
 * progress change moves one reusable marker through showPoint. Playback runs a background thread
 * that only posts messages at a speed-dependent pace; the handler advances the seek bar on the UI
 * thread and unchecks the play box at the end, which stops the thread.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.fw.devicesettings.R;
import com.fw.gps.model.DeviceInfo;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.DirectionIcons;
import com.fw.map.CoordinatePoint;
import com.fw.map.MapController;
import com.fw.map.MapFragment2;
import com.fw.map.MapStatus2;
import com.fw.map.Marker2;
import com.fw.map.Overlay2;
import com.fw.map.Polyline2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistoryView extends Activity implements Marker2.OnMarkerClickListener
{
	private Button closeButton;
	
	private CheckBox playCheckBox;
	
	private SeekBar progressBar;
	private SeekBar speedBar;
	
	private MapFragment2 mapFragment=null;
	
	/**
	 * Taken from the intent's drawLine extra; decides whether loadHistory draws the route.
	 */
	boolean drawLine;
	/**
	 * When set, the next showPoint also zooms to 16 and opens the info window, then clears the
	 * flag. Only loadHistory and index-marker clicks set it, so playback steps just recenter.
	 */
	boolean pendingZoom=false;
	private Thread playThread=null;
	
	/**
	 * Parsed history in reply order; the seek bar's progress is an index into this list.
	 */
	private List<DeviceInfo> points;
	/**
	 * The single moving marker with id "marker", created on the first showPoint and reused
	 * afterwards.
	 */
	Marker2 marker;
	Polyline2 routeOverlay;
	
	private Handler progressHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			try
			{
				// Ticks that arrive after the play box was unchecked are ignored. At the last
				// index the handler unchecks the box instead, and its listener stops the thread.
				if(playCheckBox.isChecked())
				{
					if(progressBar.getProgress()<progressBar.getMax())
						progressBar.setProgress(progressBar.getProgress()+1);
					else playCheckBox.setChecked(false);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
		}
		
	};
	
	private void loadHistory(String json)
	{
		try{
			JSONObject jsonObject=new JSONObject(json);
			// Cleared first so that a reload does not append to earlier points.
			points.clear();
			if(jsonObject.getInt("state")==0)
			{
				JSONArray jsonArray=jsonObject.getJSONArray("devices");
				int length=jsonArray.length();
				for(int i=0;i<length;i++)
				{
					JSONObject point=jsonArray.getJSONObject(i);
					DeviceInfo dev=new DeviceInfo();
					dev.id=AppConfig.getInstance(this).getSelectedDevice();
					dev.name=AppConfig.getInstance(this).getSelectedDeviceName();
					dev.positionTime=point.getString("pt");
					dev.lng=Double.parseDouble(point.getString("lng"));
					dev.lat=Double.parseDouble(point.getString("lat"));
					dev.course=point.getString("c");
					dev.speed=Double.parseDouble(point.getString("s"));
					// Coordinates and speed arrive as strings and are parsed. The stop flag is 1
					// for stopped, and status follows from it: 2 for stopped, 1 for moving.
					dev.isStop=point.getInt("stop")==1;
					dev.locationType=point.getInt("g");
					dev.stopTime=point.getString("stm");
					if(dev.isStop)
						dev.status=2;
					else
						dev.status=1;
					points.add(dev);
				}
			}
			// An empty or non-zero-state reply closes the screen after the toast.
			if(points.size()==0)
			{
				Toast.makeText(this, R.string.no_history_data, 3000).show();
				finish();
			}else{
				// The route is drawn before the markers, and pendingZoom is raised so the first
				// point shown also zooms.
				if(drawLine)drawRoute();
				addMarkers();
				pendingZoom=true;
				progressBar.setProgress(0);
				// Max is size minus one, so progress maps directly onto indices 0 through the last
				// point.
				progressBar.setMax(points.size()-1);
				// setMax shows the first point only when it changes the max; otherwise it is shown here.
				if(pendingZoom)showPoint(0);
			}
		}catch(JSONException ex)
		{
			ex.printStackTrace();
			Toast.makeText(this, R.string.no_history_data, 3000).show();
			finish();
		}
	}
	
	private void addMarkers()
	{
		// A single point gets no index marker; the moving marker covers it. Each marker's id and
		// title hold its index, which onMarkerClick parses back.
		if(points.size()<2)return;
		for(int i=0;i<points.size();i++)
		{
			Marker2 mk=new Marker2();
			mk.setId(String.valueOf(i));
			mk.setTitle(String.valueOf(i));
			mk.setType(Overlay2.TYPE_POINT);
			mk.setOnMarkerClickListener(this);
			mk.setPosition(MapFragment2.
					createCoordinate(points.get(i).lat, points.get(i).lng));
			mk.setIcon(R.drawable.default_pot);
			mapFragment.addOverlay(mk);
		}
	}
	private void showPoint(int i)
	{
		// Out-of-range indices are ignored.
		if(points.size()>0 && i>=0 && i<points.size()){
			CoordinatePoint cp=MapFragment2.
					createCoordinate(points.get(i).lat, points.get(i).lng);
			if(marker==null)
			{
				marker = new Marker2();
				marker.setId("marker");
				marker.setTitle(String.valueOf(i));
				marker.setIcon(R.drawable.default_pot);
				marker.setType(Overlay2.TYPE_POINT);
				marker.setOnMarkerClickListener(this);
			}
			
			marker.setPosition(cp);
			String type = "";
			// Location type codes 0, 1, 2, 4 and 5 map to the labels below; any other code,
			// including 3, leaves the label empty.
			switch (points.get(i).locationType) {
			case 0:
				type = "LBS";
				break;
			case 1:
				type = "GPS";
				break;
			case 2:
				type = "WIFI";
				break;
			case 4:
				type = "北斗";
				break;
			case 5:
				type = "GLONASS";
				break;
			default:
				break;
			}
			String txt = points.get(i).name + " " + type + "\n" + points.get(i).positionTime;
			if(points
					.get(i).isStop)
			{
				// stop time is given in minutes
				int day=Integer.parseInt(points
						.get(i).stopTime)/1440;

				// With stm 1565, day is 1565/1440 = 1, hour is (1565-1440)/60 = 2 and mins is
				// 125-120 = 5. The day part appears only when day is above 0 and the hour part
				// when hour or day is, so 1445 minutes reads as 1 day, 0 hours, 5 minutes.
				int hour =(Integer.parseInt(points
						.get(i).stopTime)-(day*24*60))/60;

				int mins = Integer.parseInt(points
						.get(i).stopTime)-(day*24*60)-hour*60;
				txt+="\n"+getResources().getString(
						R.string.lable_stoptime)+":"
				+ ((day > 0)?day+getResources().getString(
						R.string.day):"") 
				+ ((hour > 0 || day > 0)?hour+getResources().getString(R.string.hour):"")
				+ mins+getResources().getString(R.string.min);
			}else{
				// Moving points show speed in km/h and the direction name looked up from the
				// course, which must parse as an integer.
				txt+="\n"+getResources().getString(R.string.lable_velocity)+":"+points
						.get(i).speed+"Km/h"+"  "+getResources()
						.getString(R.string.lable_directionL)+":"+getResources().getString(DirectionIcons.getDirectionName(Integer.parseInt(points.get(i).course)));
			}
			marker.setSnippet(txt);
			
			// The map always recenters on the point; the zoom and the info window follow only when
			// pendingZoom is set, and the flag is cleared afterwards.
			MapStatus2 ms=new MapStatus2();
			ms.setCenter(cp);
			if(pendingZoom)ms.setZoom(16.0f);
			mapFragment.setMapStatus(ms);
			mapFragment.addOverlay(marker);
			if(pendingZoom)mapFragment.showInfoWindow(marker);
			pendingZoom=false;
		}
	}
	private void startPlayback()
	{
		playThread=new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					// Loops until interrupted: the interrupt ends the sleep with
					// InterruptedException, which leaves the loop.
					while(true)
					{
						// delay between 20ms (fastest) and 640ms (slowest)
						double ratio=100-speedBar.getProgress();
						ratio/=100;
						ratio*=5;
						// With speed progress 50 the ratio is 2.5 and the delay about 113 ms. The
						// delay is recomputed on every tick, so moving the speed bar takes effect
						// at once.
						long delay=(long)(20*Math.pow(2, ratio));
						// The thread never touches views itself; it posts an empty message that
						// the handler processes on the UI thread where it was created.
						progressHandler.sendEmptyMessage(0);
						Thread.sleep(delay);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}});
		playThread.start();
	}
	private void stopPlayback()
	{
		if(playThread!=null)
		{
			// Interrupts the thread and forgets it; the next start creates a new thread.
			playThread.interrupt();
		}
		playThread=null;
	}

	@Override
	public void onMarkerClick(Marker2 marker) {
		// The moving marker only reopens its info window. An index marker sets pendingZoom and
		// jumps the seek bar to its index, so showPoint zooms and opens the window through the
		// progress listener.
		if(marker.getId().equals("marker"))
		mapFragment.showInfoWindow(marker);
		else{
			pendingZoom=true;
			progressBar.setProgress(Integer.parseInt(marker.getTitle()));
		}
	}

	public void drawRoute() {
		if(points.size()<2){
			return;
		}
		// The polyline is created once, green and 5 wide, and then reused with new points.
		if(routeOverlay==null){
			routeOverlay=new Polyline2();
			routeOverlay.setColor(Color.rgb(0,255,51));
			routeOverlay.setWidth(5);
			
		}
		// Consecutive points with identical WGS84 coordinates are collapsed, so A, A, B, B, A
		// becomes A, B, A; a route needs at least two positions left after this.
		List<CoordinatePoint> coordinates=new ArrayList<CoordinatePoint>();
		for(int i=0;i<points.size();i++)
		{
			CoordinatePoint cp=MapFragment2.createCoordinate(points.get(i).lat,
					points.get(i).lng);
			// skip consecutive duplicate positions
			if((coordinates.size()<=0) ||
				(coordinates.get(coordinates.size()-1).getWgs84Lat()!=cp.getWgs84Lat() ||
				coordinates.get(coordinates.size()-1).getWgs84Lng()!=cp.getWgs84Lng()))
			coordinates.add(cp);
		}
		if(coordinates.size()<2){
			return;
		}
		routeOverlay.setPoints(coordinates);
		mapFragment.updatePolyline(routeOverlay);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The list must exist before the map-loaded callback calls loadHistory.
		points=new LinkedList<DeviceInfo>();
		
		setContentView(R.layout.dev_histroy_view);
		
		drawLine=getIntent().getBooleanExtra("drawLine", false);
		
		closeButton=(Button)findViewById(R.id.historyViewCloseButton);

		closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mapFragment=MapFragment2.newInstance();
        FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.mapViewContainer, mapFragment);
		ft.commit();
		
		mapFragment.setOnFMapLoadedListener(new MapController.MapLoadedListener() {
			
			@Override
			public void onMapLoaded() {				
				// The handed-over reply is read once and cleared so it is not reused.
				loadHistory(AppConfig.getInstance(DeviceHistoryView.this).lastValue);
				AppConfig.getInstance(DeviceHistoryView.this).lastValue=null;
			}
		});
		playCheckBox=(CheckBox)findViewById(R.id.playCheckBox);
		
		playCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(playCheckBox.isChecked())
				{
					// Starting at the end rewinds to the first point. The bar is locked during
					// playback so that only the handler moves it.
					if(progressBar.getProgress()>=progressBar.getMax())progressBar.setProgress(0);
					progressBar.setEnabled(false);
					startPlayback();
				}else{
					progressBar.setEnabled(true);
					stopPlayback();
				}
			}
		});
		
		progressBar=(SeekBar)findViewById(R.id.progressBar1);
		speedBar=(SeekBar)findViewById(R.id.speedBar);
		progressBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
		
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				
			}
		
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
				
			}
		
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Every change, whether from the user, the handler or code, goes through
				// showPoint.
				showPoint(progress);
			}
		});
		
		
		
		
		findViewById(R.id.imageButton4).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each zoom button steps one level, disables itself at the map's limit and
				// re-enables the other button.
				mapFragment.setZoomLevel(mapFragment.getMapStatus().getZoom()+1.0f);
				if(mapFragment.getMapStatus().getZoom()>=mapFragment.getMaxZoomLevel())
				{
					findViewById(R.id.imageButton4).setEnabled(false);
				}
				findViewById(R.id.imageButton3).setEnabled(true);
			}
		});
		findViewById(R.id.imageButton3).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mapFragment.setZoomLevel(mapFragment.getMapStatus().getZoom()-1.0f);
				if(mapFragment.getMapStatus().getZoom()<=mapFragment.getMinZoomLevel())
				{
					findViewById(R.id.imageButton3).setEnabled(false);
				}
				findViewById(R.id.imageButton4).setEnabled(true);
			}
		});
		((CheckBox)findViewById(R.id.checkBox2)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Keeps the current map type and passes 2 when checked, 1 otherwise.
				mapFragment.getMapStatus();		
				if(((CheckBox)findViewById(R.id.checkBox2)).isChecked())
				{
					mapFragment.setMapType(mapFragment.getMapType(), 2);
				}else{
					mapFragment.setMapType(mapFragment.getMapType(), 1);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Unchecking the play box runs its listener, which stops a running playback; the map
		// fragment's pause and resume are forwarded by hand.
		playCheckBox.setChecked(false);
		if(playThread!=null)
		{
			playThread.interrupt();
		}
		mapFragment.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapFragment.onResume();
		super.onResume();
	}
}

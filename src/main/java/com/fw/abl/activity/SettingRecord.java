/*
 * Lists the selected device's sent commands 30 per page and follows a newly sent command until the
 * device answers. loadCommands requests page pageNo of GetCommandList, and the scroll listener
 * bumps pageNo and loads again when the list rests on its last row. All replies land in
 * onResponse, which branches on responseCode. Code 0 appends a page of records, code 1 carries
 * either a negative error code or a command id, and code 2 is a GetResponse poll result. A command
 * id shows a progress dialog, arms a 50 s timeout and starts polling through requestHandler. A
 * final poll result cancels the timer and closes the dialog, and success also reloads the list
 * from page 1.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.ToastLooper;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingRecord extends Activity implements WebServiceClient.ResponseListener {
	
	/**
	 * Rows in page order. Because it is a LinkedList, each records.get(position) in RecordAdapter
	 * walks the list from one end.
	 */
	private List<JSONObject> records;
	
	private ListView listView;
	private RecordAdapter adapter;
	/**
	 * firstVisibleItem + visibleItemCount from the last onScroll; it equals adapter.getCount()
	 * exactly when the last row is on screen.
	 */
	private int lastVisibleEnd;
	
	/**
	 * 1-based page requested next; onResponse steps it back when that page fails, so the same page
	 * is asked for again.
	 */
	private int pageNo=1;
	/**
	 * Total pages, recomputed from resSize on each good page; it stays 0 until the first page
	 * arrives, so scrolling loads nothing before then.
	 */
	private int pageCount;
	
	/**
	 * Id taken from a code 1 reply and sent as CommandID with every poll.
	 */
	private int commandId;
	
	private int retryCount;
	
	private int unusedIndex=-1;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Only one timeout is armed at a time: a new command cancels the old timer, a final poll
	 * result cancels it, and the task nulls the field when it fires.
	 */
	Timer timeoutTimer;
	
	/**
	 * A no-argument Handler binds to the looper of the thread creating the activity, so the timer
	 * thread can show and dismiss dialogs through these handlers.
	 */
	private Handler showProgressHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			try{
				super.handleMessage(msg);
				
				// Each message creates a new dialog. progressDialog always refers to the latest
				// one, which dismissProgressHandler closes.
				progressDialog=new ProgressDialog(SettingRecord.this);
				progressDialog.setMessage(getResources().getString(R.string.processing));
		        progressDialog.setCancelable(false);
		        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        progressDialog.show();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		};
	};
	
private Handler dismissProgressHandler=new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			try{
				super.handleMessage(msg);
				
				if(progressDialog!=null){
					progressDialog.dismiss();
					// Null means no dialog is showing; the timeout task checks this before
					// toasting.
					progressDialog=null;
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		};
	};
	
	private Handler requestHandler=new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			try{
				super.handleMessage(msg);
				
				// A fresh client per poll; its reply, carrying state and isResponse, comes back to
				// onResponse.
				WebServiceClient wsc=new WebServiceClient(SettingRecord.this,2,false ,"GetResponse");
				HashMap<String, Object> map=new HashMap<String, Object>();
				map.put("CommandID", commandId);
				map.put("TimeZones", AppConfig.getInstance(SettingRecord.this).getTimeZone());
				wsc.addListener(SettingRecord.this);
				wsc.requestAndNotify(map);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		};
	};
	
	private Handler refreshHandler=new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			try{
				super.handleMessage(msg);
				
				// Same reset as the refresh button: rows are dropped and loading restarts at page
				// 1, because onResponse only appends.
				records.clear();
				pageNo=1;
				loadCommands();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		};
	};
	
	private void loadCommands(){
		// Set before each page request and cleared at the top of onResponse for any reply, so the
		// scroll listener will not start a second page load meanwhile.
		loading=true;
		
		WebServiceClient wsc=new WebServiceClient(this, 0, true, "GetCommandList",true);
		
		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("SN", "");
		map.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		map.put("PageNo", pageNo);
		// This 30 must match the divisor in onResponse that turns resSize into pageCount.
		map.put("PageCount", 30);
		map.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		map.put("Language", Locale.getDefault().toString());
		
		wsc.addListener(this);
		wsc.requestAsync(map);
	}

	@Override
	public void onResponse(String event, int responseCode, String responseText) {
		loading=false;
		
		if(responseCode==0){
			try {
				JSONObject json=new JSONObject(responseText);
				
				int state=json.getInt("state");
				
				if(state==0){
					JSONArray array=json.getJSONArray("commandArr");
					
					pageCount=json.getInt("resSize");
					// Ceiling division: resSize 61 gives (61+29)/30 = 3 pages, 60 gives 2, and 0
					// gives 0.
					pageCount=(pageCount+29)/30;
					int count=array.length();
					
					for(int i=0;i<count;i++){
						JSONObject record=array.getJSONObject(i);
						// Pages accumulate here, so any reload from page 1 must clear records
						// first.
						records.add(record);
					}
					
					adapter.notifyDataSetChanged();
				}else if(state==2002){
					// a failed page is asked for again on the next scroll
					pageNo--;
					Toast.makeText(this, R.string.session_time_out, 3000).show();
				}else{
					pageNo--;
					Toast.makeText(this, R.string.response_error, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(responseCode==1){
			// The negative codes each map to an error toast; any other text is taken as the new
			// command id below.
			if(responseText.equals("-1")){
				Toast.makeText(this, R.string.parameters_error, 3000).show();
			}else if(responseText.equals("-2")){
				Toast.makeText(this, R.string.parse_error, 3000).show();
			}else if(responseText.equals("-3")){
				Toast.makeText(this, R.string.network_error, 3000).show();
			}else if(responseText.equals("-4")){
				Toast.makeText(this, R.string.format_error, 3000).show();
			}else{
				// Command sent: show progress and poll for the device's response
				showProgressHandler.sendEmptyMessage(0);
				
				// Cancels a timer left from an earlier command so the dialog is timed against this
				// command only.
				if(timeoutTimer!=null){
					timeoutTimer.cancel();
					timeoutTimer.purge();
				}
				
				timeoutTimer=new Timer();
				
				timeoutTimer.schedule(new TimerTask(){

					@Override
					public void run() {
						// The timer thread has no looper, and the Toast needs one. Looper.loop()
						// keeps this thread until it quits, once the toast has had its time.
						Looper.prepare();
						// progressDialog is still set only if no final poll result closed the
						// dialog within the 50 s.
						if(progressDialog!=null){
							Toast.makeText(SettingRecord.this, R.string.response_timeout, 3000).show();
							
							dismissProgressHandler.sendEmptyMessage(0);
						}
						
						// Nulled so later cancel checks skip a timer that has already fired.
						timeoutTimer=null;
						
						ToastLooper.loopWhileToastShows();
					}
					
				}, 50000);
				
				try {
					// Gives the device 5 s before the first poll; later polls wait the same, so
					// three polls take about 15 s, well inside the 50 s timer.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// retryCount is compared against 3 before each further poll and counts each one,
				// so after the third unanswered poll the wait ends with a timeout.
				retryCount=1;
				commandId=Integer.parseInt(responseText);
				
				requestHandler.sendEmptyMessage(0);
			}
		}else if(responseCode==2){
			try {
				JSONObject json=new JSONObject(responseText);
				int state=json.getInt("state");
				
				if(state==0){
					int isResponse=json.getInt("isResponse");
					
					// isResponse 0 means the device has not answered yet; any other value counts
					// as answered.
					if(isResponse==0){
						if(retryCount<3){
							retryCount++;
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							requestHandler.sendEmptyMessage(0);
						}else{
							// Third unanswered poll: stop the timer and close the dialog so the
							// timeout toast is not shown twice.
							Toast.makeText(this, R.string.response_timeout, 3000).show();
							
							if(timeoutTimer!=null){
								timeoutTimer.cancel();
								timeoutTimer.purge();
							}
							
							dismissProgressHandler.sendEmptyMessage(0);
						}
					}else{
						Toast.makeText(this, R.string.response_success, 3000).show();
						
						if(timeoutTimer!=null){
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}
						
						dismissProgressHandler.sendEmptyMessage(0);
						
						// Reloads from page 1 so the answered command's new state and text appear.
						refreshHandler.sendEmptyMessage(0);
					}
				}else if(state==2002){
					// A session time-out ends the wait at once, without further polls.
					if(timeoutTimer!=null){
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.session_time_out, 3000).show();
				}else{
					if(timeoutTimer!=null){
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.response_error, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	
	
	private boolean loading=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.setting_record);
		
		records=new LinkedList<JSONObject>();
		
		listView=(ListView)findViewById(R.id.listView);
		adapter=new RecordAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Recorded on every scroll so the idle check below knows whether the last row is
				// showing.
				lastVisibleEnd=firstVisibleItem+visibleItemCount;
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Load the next page once the list rests at its end
				if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					// Example: 30 rows loaded, pageCount 3, last row visible and no load running:
					// pageNo becomes 2 and that page is requested. Once pageNo reaches pageCount,
					// nothing more loads.
					if(lastVisibleEnd==adapter.getCount() && pageNo<pageCount && !loading){
						pageNo++;
						
						loadCommands();
					}
				}
			}
		});
		
		findViewById(R.id.settingRecordActivity_buttonRefresh).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Rows are cleared before reloading because onResponse appends each page.
				records.clear();
				pageNo=1;
				loadCommands();
			}
		});
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.button_switch).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent();
				i.setClass(SettingRecord.this,Setting.class);
				startActivity(i);
			}
		});
		
		// Loads page 1 at start; pageCount is set only when that reply arrives.
		loadCommands();
	}
	
	/**
	 * Draws one row per JSON record, reading each field by key.
	 */
	private class RecordAdapter extends BaseAdapter{
		
		private Context context;
		
		public RecordAdapter(Context context) {
			this.context=context;
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout layout;
			
			if(convertView==null){
				layout=(LinearLayout)LayoutInflater.from(context).inflate(R.layout.setting_record_item, parent,false);
			}else{
				layout=(LinearLayout)convertView;
			}
			
			TextView textViewCommand=(TextView)layout.findViewById(R.id.recordItem_textViewCommand);
			TextView textViewState=(TextView)layout.findViewById(R.id.recordItem_textViewState);
			TextView textViewSendTime=(TextView)layout.findViewById(R.id.recordItem_textViewSendTime);
			TextView textViewResponseTime=(TextView)layout.findViewById(R.id.recordItem_textViewResponseTime);
			TextView textViewResponseText=(TextView)layout.findViewById(R.id.recordItem_textViewResponseText);
			
			try {
				// A missing key throws JSONException, and the remaining fields of this row are
				// skipped.
				textViewCommand.setText(records.get(position).getString("commandName"));
				
				// An empty date blanks the label so a recycled row does not keep another record's
				// date.
				if(records.get(position).getString("sendDate").length()>0)
				textViewSendTime.setText(""+getResources().getString(R.string.send_date)+":"+records.get(position).getString("sendDate"));
				else
					textViewSendTime.setText("");
				
				if(records.get(position).getString("responseDate").length()>0)
				textViewResponseTime.setText(""+getResources().getString(R.string.response_date)+":"+records.get(position).getString("responseDate"));
				else
					textViewResponseTime.setText("");
				
				// State precedence: answered wins over sent, and a record neither answered nor
				// sent shows as missing.
				if(records.get(position).getInt("isResponse")==1){
					textViewState.setText(R.string.response_success);
				}else if(records.get(position).getInt("isSend")==1){
					textViewState.setText(R.string.send_success);
				}else{
					textViewState.setText(R.string.response_missing);
				}
				
				// An empty response text hides the line (GONE) so the row takes no space for it.
				if(records.get(position).getString("responseText").length()>0){
					textViewResponseText.setVisibility(View.VISIBLE);
					textViewResponseText.setText(records.get(position).getString("responseText"));
				}else
					textViewResponseText.setVisibility(View.GONE);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return layout;
		}
		
	}

}

/*
 * Lists the user's devices under an all/online/offline filter and lets the user pick one as the
 * selected device. The device array is cached on the Application object. applyFilter rebuilds the
 * shown list from that cache, or requests the list from the web service when the cache is empty.
 * onResponse caches the reply, and applyFilter then runs again through refreshHandler on the
 * thread that owns the views. Tapping a row copies that device's fields into AppConfig and closes
 * the screen; the adapter reads the same devices list and highlights the selected device.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceClient;
import com.fw.gps.util.WebServiceClient.ResponseListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends Activity implements OnClickListener, ResponseListener {

	private ListView deviceListView;
	/**
	 * Filtered copy of the cached array that the adapter shows. applyFilter refills it, and the
	 * click handler reads it by position.
	 */
	private List<JSONObject> devices;
	private DeviceListAdapter adapter;
	private Button tabAll;
	private Button tabOnline;
	private Button tabOffline;
	private Button refreshButton;
	
	/**
	 * Current tab: 0 shows all devices, 1 shows online devices (status 1 or 2), and 2 shows every
	 * other status. It is kept so that a refresh reapplies the same tab.
	 */
	private int filterType = 0;

	/**
	 * Reapplies the current filter after onResponse has cached a fresh list.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				applyFilter(filterType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Shows the server error on the UI thread; replies arrive on the web client's thread.
	 */
	private Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				Toast.makeText(DeviceList.this, R.string.server_error_msg, 3000).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Asks GetDeviceList for all of the user's devices in one page (page 1, up to 10000 entries),
	 * in the device's language. The reply comes back to onResponse.
	 */
	private void loadDeviceList() {
		WebServiceClient cli = new WebServiceClient(this, 1,
				(String) getResources().getText(R.string.service_path), "GetDeviceList", true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", AppConfig.getInstance(this).getUserId());
		params.put("PageNo", 1);
		params.put("PageCount", 10000);
		params.put("TypeID", 0);
		params.put("IsAll", true);
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		cli.addListener(this);
		cli.requestAndNotify(params);
	}

	/**
	 * The list is cleared first. When the cache is empty, the adapter shows no rows until the load
	 * started below returns and refreshHandler calls this method again.
	 */
	private void applyFilter(int filterType) {
		devices.clear();
		this.filterType = filterType;
		// reset button style
		tabAll.setBackgroundResource(R.drawable.tab_btn_left_sl);
		tabOnline.setBackgroundResource(R.drawable.tab_btn_left_sl);
		tabOffline.setBackgroundResource(R.drawable.tab_btn_left_sl);
		tabAll.setTextColor(Color.rgb(0x00, 0x00, 0x00));
		tabOnline.setTextColor(Color.rgb(0x00, 0x00, 0x00));
		tabOffline.setTextColor(Color.rgb(0x00, 0x00, 0x00));

		switch (filterType) {
		case 0:
			tabAll.setBackgroundResource(R.drawable.tab_btn_right_sl);
			tabAll.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
			break;
		case 1:
			tabOnline.setBackgroundResource(R.drawable.tab_btn_right_sl);
			tabOnline.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
			break;
		case 2:
			tabOffline.setBackgroundResource(R.drawable.tab_btn_right_sl);
			tabOffline.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
			break;
		}

		Application app = (Application) getApplication();
		try {
			if (app.getArrayData() != null) {
				for (int i = 0; i < app.getArrayData().length(); ++i) {
					JSONObject device = app.getArrayData().getJSONObject(i);
					int status = -1;
					// A status is either a plain number or a string such as "2-abc". Only the
					// number before the first dash decides the filter; "2-abc" gives 2, which
					// counts as online.
					if (device.getString("status").indexOf("-") >= 0) {
						status = Integer.parseInt(device.getString("status").split("-")[0]);
					} else {
						status = device.getInt("status");
					}
					switch (filterType) {
					case 0:
						devices.add(device);
						break;
					case 1:
						if (status == 1 || status == 2) {
							devices.add(device);
						}
						break;
					case 2:
						// Offline here means any status other than 1 or 2, so 0, 3 and 4 all land
						// in this tab.
						if (status == 1 || status == 2) {
						} else {
							devices.add(device);
						}
						break;
					}

				}
			} else {
				loadDeviceList();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This also runs when a load was just started, so the adapter redraws with the now empty
		// list.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only touches the cache and the two handlers, never the views. With state 0 it caches the
	 * array together with the raw reply and posts to refreshHandler; otherwise it posts to
	 * errorHandler.
	 */
	@Override
	public void onResponse(String requestUrl, int reqId, String response) {
		try {
			JSONObject result = new JSONObject(response);
			if (result.getInt("state") == 0) {
				Application app = (Application) getApplication();
				app.cacheArray(result.getJSONArray("arr"), response);
				refreshHandler.sendEmptyMessage(0);
			} else {
				errorHandler.sendEmptyMessage(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == tabAll) {
			applyFilter(0);
		} else if (view == tabOnline) {
			applyFilter(1);
		} else if (view == tabOffline) {
			applyFilter(2);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_list);

		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		tabAll = (Button) findViewById(R.id.all);
		tabOnline = (Button) findViewById(R.id.onlines);
		tabOffline = (Button) findViewById(R.id.offlines);
		refreshButton = (Button) findViewById(R.id.refresh);
		refreshButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				loadDeviceList();
			}
		});

		tabAll.setOnClickListener(this);
		tabOnline.setOnClickListener(this);
		tabOffline.setOnClickListener(this);

		// The list and the adapter must exist before applyFilter(0) at the end, which fills the
		// list and notifies the adapter.
		devices = new LinkedList<JSONObject>();
		deviceListView = (ListView) findViewById(R.id.deviceList);
		adapter = new DeviceListAdapter(this);
		deviceListView.setAdapter(adapter);
		deviceListView.setCacheColorHint(0);
		deviceListView.setTextFilterEnabled(true);
		deviceListView.setCacheColorHint(0);
		deviceListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				try {
					// The row position indexes devices directly; this works because the adapter
					// shows that same list in the same order.
					int deviceId = devices.get(position).getInt("id");
					AppConfig.getInstance(DeviceList.this).setSelectedDevice(deviceId);
					AppConfig.getInstance(DeviceList.this).setSelectedDeviceName(devices.get(position).getString("name"));
					AppConfig.getInstance(DeviceList.this).setSelectedDeviceModel(devices.get(position).getInt("model"));
					AppConfig.getInstance(DeviceList.this).setSelectedDeviceModelName(devices.get(position).getString("modelName"));
					AppConfig.getInstance(DeviceList.this).setCommand(devices.get(position).getString("sendCommand"));
					AppConfig.getInstance(DeviceList.this).setShowDw(devices.get(position).getString("showDw"));
					
					// A non-empty pingbi value must hold at least three dash-separated numbers,
					// each a flag where 1 means on. For example, "1-0-1" turns voice monitor on,
					// voice screen off and tape screen on. An empty value leaves the three
					// settings as they were.
					String pingbi = devices.get(position).getString("pingbi");
					if(!TextUtils.isEmpty(pingbi)){
						String[] arr = pingbi.split("-");
						AppConfig.getInstance(DeviceList.this).setVoiceMonitor(Integer.parseInt(arr[0])==1);
						AppConfig.getInstance(DeviceList.this).setVoiceScreen(Integer.parseInt(arr[1])==1);
						AppConfig.getInstance(DeviceList.this).setTapeScreen(Integer.parseInt(arr[2])==1);
					}

					adapter.notifyDataSetChanged();
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		applyFilter(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and other keys go on as usual; only the first Back press finishes the
		// activity, and key repeats are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				this.finish();
			}
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows so the selected-device highlight matches AppConfig whenever the screen
		// comes back.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Shows the devices list. getItem returns the position rather than the device, so callers read
	 * devices themselves.
	 */
	private class DeviceListAdapter extends BaseAdapter {
		private Context context;

		public DeviceListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return devices.size();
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
			RelativeLayout view = null;
			// Rows are recycled, so every call sets the background and both text colours in both
			// branches; otherwise a reused row would keep the previous device's look.
			if (convertView == null) {
				view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false);
			} else {
				view = (RelativeLayout) convertView;
			}

			try {
				// The row of the device stored as selected in AppConfig gets an orange background.
				if (devices.get(position).getInt("id") == AppConfig.getInstance(DeviceList.this).getSelectedDevice()) {
					view.setBackgroundColor(Color.rgb(0xff, 0x75, 0x00));
				} else {
					view.setBackgroundColor(Color.WHITE);
				}
				TextView carName = (TextView) view.findViewById(R.id.car_name);
				carName.setText(devices.get(position).getString("name"));
				TextView status = (TextView) view.findViewById(R.id.status);
				String fixStr = "";
				int statusNum = 0;
				// Uses the same dash format as applyFilter, but here the text after the dash is
				// kept and shown after the status word. For example, "0-abc" shows the offline
				// string followed by " abc". A status outside 0 to 4 shows only that suffix, or
				// nothing when there is no suffix.
				if (devices.get(position).getString("status").indexOf("-") >= 0) {
					String[] statusMessage = devices.get(position).getString("status").split("-");
					statusNum = Integer.parseInt(statusMessage[0]);
					if(statusMessage.length > 1){
						fixStr = statusMessage[1];
					}
				} else {
					statusNum = devices.get(position).getInt("status");
				}

				switch (statusNum) {
				case 0:
					fixStr = getResources().getString(R.string.device_status_offline) + " " + fixStr;
					break;
				case 1:
					fixStr = getResources().getString(R.string.device_status_online) + " " + fixStr;
					break;
				case 2:
					fixStr = getResources().getString(R.string.device_status_stop) + " " + fixStr;
					break;
				case 3:
					fixStr = getResources().getString(R.string.device_status_heartbeat) + " " + fixStr;
					break;
				case 4:
					fixStr = getResources().getString(R.string.device_status_atp) + " " + fixStr;
					break;

				}
				status.setText(fixStr);

				// Colours follow applyFilter's online rule: 1 and 2 are green, every other status
				// is grey.
				if (statusNum == 1 || statusNum == 2) {
					carName.setTextColor(Color.GREEN);
					status.setTextColor(Color.GREEN);
				} else {
					carName.setTextColor(Color.GRAY);
					status.setTextColor(Color.GRAY);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return view;
		}

	}

}

package com.fw.abl.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.devicesettings.R;
import com.fw.gps.model.WarnInfo;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceClient;
import com.fw.gps.util.WebServiceClient.ResponseListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The warnings of one device (the "deviceId" extra, else the selected device), paged like Message.
 */
public class DeviceMessage extends Activity implements ResponseListener {
	private BaseAdapter warnAdapter;
	private List<WarnInfo> warnList = new LinkedList<WarnInfo>();
	private int deviceId;
	private int pageNo = 1;
	private int pageTotal;
	private int selectedIndex = -1;
	private int lastVisibleIndex;
	private boolean loading = false;

	private void requestWarnList() {
		loading = true;
		WebServiceClient client = new WebServiceClient(this, 0, true,
				"GetWarnList", true);
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("ID", deviceId);
		properties.put("PageNo", pageNo);
		properties.put("PageCount", 30);
		properties.put("TypeID", 1);
		properties.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		properties.put("Language", Locale.getDefault().toString());
		client.addListener(this);
		client.requestAsync(properties);
	}

	private void setText(View row, int id, String text, boolean read) {
		TextView view = (TextView) row.findViewById(id);
		view.setText(text);
		view.setTextColor(read ? Color.rgb(96, 96, 96) : Color.rgb(0, 0, 0));
	}

	@Override
	public void onResponse(String method, int requestId, String result) {
		loading = false;
		if (requestId == 0) {
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0) {
					JSONArray array = json.getJSONArray("arr");
					pageTotal = (json.getInt("resSize") + 29) / 30;
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.getJSONObject(i);
						WarnInfo warn = new WarnInfo();
						warn.id = jsonObject.getInt("id");
						warn.createDate = jsonObject.getString("createDate");
						warn.deviceDate = jsonObject.getString("deviceDate");
						warn.name = jsonObject.getString("name");
						warn.warn = jsonObject.getString("warn");
						warnList.add(warn);
					}
					warnAdapter.notifyDataSetChanged();
				} else if (state == 2002) {
					Toast.makeText(this, R.string.upgrade_tip, 3000).show();
				} else {
					Toast.makeText(this, R.string.server_error_500, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// The delete reply: the row goes whatever the answer.
			warnList.remove(selectedIndex);
			selectedIndex = -1;
			warnAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_activity);
		deviceId = getIntent().getIntExtra("deviceId",
				AppConfig.getInstance(this).getSelectedDevice());
		findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.list);
		warnAdapter = new BaseAdapter() {
			public int getCount() {
				return warnList.size();
			}

			public Object getItem(int position) {
				return warnList.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(DeviceMessage.this)
							.inflate(R.layout.warn_item, parent, false);
				}
				WarnInfo warn = warnList.get(position);
				setText(convertView, R.id.nameText, warn.name, warn.read);
				setText(convertView, R.id.warnText, warn.warn, warn.read);
				setText(convertView, R.id.dateText, warn.createDate, warn.read);
				return convertView;
			}
		};
		listView.setAdapter(warnAdapter);
		listView.setOnScrollListener(new OnScrollListener() {
			public void onScroll(AbsListView view, int first, int visible, int total) {
				lastVisibleIndex = first + visible;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The next page loads when scrolling stops at the last row.
				if (scrollState == 0 && lastVisibleIndex == warnAdapter.getCount()
						&& pageNo < pageTotal && !loading) {
					pageNo++;
					requestWarnList();
				}
			}
		});
		findViewById(R.id.refreshButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				warnList.clear();
				pageNo = 1;
				requestWarnList();
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedIndex = position;
				new AlertDialog.Builder(DeviceMessage.this,
						AlertDialog.THEME_HOLO_LIGHT)
						.setTitle(R.string.delete)
						.setMessage(R.string.delete_hint)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										WebServiceClient client = new WebServiceClient(
												DeviceMessage.this, 1, true,
												"ClearExceptionMessageByID");
										HashMap<String, Object> properties = new HashMap<String, Object>();
										properties.put("ID", deviceId);
										properties.put("TypeID", 1);
										properties.put("ExceptionID",
												warnList.get(selectedIndex).id);
										client.addListener(DeviceMessage.this);
										client.requestAsync(properties);
									}
								})
						.setNegativeButton(R.string.cancel, null).show();
				return true;
			}
		});
		requestWarnList();
	}
}

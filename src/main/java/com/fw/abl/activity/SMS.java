package com.fw.abl.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.devicesettings.DeviceSettingsManager;
import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the selected device's SMS records and deletes one on long press and confirmation.
 */
public class SMS extends Activity implements WebServiceClient.ResponseListener {
	private List<JSONObject> records;
	private ListView listView;
	private SmsAdapter adapter;
	/**
	 * Holds the row chosen for deletion from the long press until the delete reply removes it; -1
	 * means none.
	 */
	private int pendingDeleteIndex = -1;
	private boolean loading = false;
	DeviceSettingsManager service;

	private class SmsAdapter extends BaseAdapter {
		private Context context;

		public SmsAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than a record, and getView reads from records directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout linearLayout;
			if (convertView == null) {
				linearLayout = (LinearLayout) LayoutInflater.from(context)
						.inflate(R.layout.sms_item, parent, false);
			} else {
				linearLayout = (LinearLayout) convertView;
			}
			TextView timeText = (TextView) linearLayout.findViewById(R.id.time);
			TextView numberText = (TextView) linearLayout.findViewById(R.id.number);
			TextView contentText = (TextView) linearLayout.findViewById(R.id.content);
			try {
				timeText.setText(records.get(position).getString("time"));
				numberText.setText(records.get(position).getString("phone"));
				contentText.setText(records.get(position).getString("content"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return linearLayout;
		}
	}

	private void loadRecords() {
		loading = true;
		WebServiceClient client = new WebServiceClient(this, 0, true,
				"GetDeviceSMSList", true);
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		param.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		client.addListener(this);
		client.requestAsync(param);
	}

	@Override
	public void onResponse(String methodName, int requestCode, String jsonResult) {
		loading = false;

		// Code 0 is the list load; every other code is taken as the reply to the delete request,
		// code 1.
		if (requestCode == 0) {
			try {
				JSONObject json = new JSONObject(jsonResult);

				int state = json.getInt("state");
				if (state == 0) {
					JSONArray list = json.getJSONArray("arr");
					int len = list.length();
					for (int i = 0; i < len; i++) {
						// Rows are appended to the existing list, so each load adds to what is
						// already shown.
						records.add(list.getJSONObject(i));
					}
					adapter.notifyDataSetChanged();
				} else if (state == 2002) {
					Toast.makeText(this, R.string.session_invalid, 3000).show();
				} else {
					Toast.makeText(this, R.string.fail, 3000).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// The row is removed once the delete reply says state 0.
			try {
				if (new JSONObject(jsonResult).getInt("state") == 0)
					records.remove(pendingDeleteIndex);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			pendingDeleteIndex = -1;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sms);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		records = new LinkedList<JSONObject>();
		listView = (ListView) findViewById(R.id.listview1);
		adapter = new SmsAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		findViewById(R.id.btn_setting).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// service is set in onResume, which runs before the user can tap this
						// button.
						service.showSettingDialog(SMS.this,
								R.string.collect_SMS_switch);
					}
				});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				pendingDeleteIndex = position;
				AlertDialog dialog = new AlertDialog.Builder(SMS.this, AlertDialog.THEME_HOLO_LIGHT)
						.setTitle(R.string.delete_title)
						.setMessage(R.string.delete_message)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						}).create();
				dialog.setButton(getResources().getString(R.string.delete),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								WebServiceClient client = new WebServiceClient(
										SMS.this, 1, true, "DelDeviceSMS");
								HashMap<String, Object> param = new HashMap<String, Object>();
								param.put("DeviceID", AppConfig
										.getInstance(SMS.this)
										.getSelectedDevice());
								try {
									param.put("SMSID",
											records.get(pendingDeleteIndex)
													.getString("ID"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								client.addListener(SMS.this);
								client.requestAsync(param);
								dialog.dismiss();
							}
						});
				dialog.setButton2(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				dialog.show();
				// Returns false, so the long press is not marked as consumed.
				return false;
			}
		});
		loadRecords();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and other keys go on as usual; only the first back press, not a repeat,
		// closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetched again on each resume so the settings use the device selected at that time.
		service = DeviceSettingsManager.getInstance(this, AppConfig
				.getInstance(this).getSelectedDevice());
	}
}

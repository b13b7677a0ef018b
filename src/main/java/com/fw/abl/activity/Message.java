/*
 * Lists warnings for the account or the selected device in pages of 30, loads the next page when
 * the list is scrolled to its end, and lets a long press delete one entry. requestWarnList sends
 * the page request and sets the loading flag. onResponse clears that flag, appends the parsed rows
 * to warnList and refreshes WarnAdapter, which draws straight from that list. Replies built with
 * code 0 are page results, and every other code is handled as the delete reply, which removes the
 * row at selectedIndex. The refresh button clears the list and starts again from page 1.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

public class Message extends Activity implements ResponseListener {
	private ListView listView;
	private WarnAdapter warnAdapter;
	private List<WarnInfo> warnList;
	/**
	 * 1-based page to request next; raised by the scroll listener and reset to 1 by refresh.
	 */
	private int pageNo = 1;
	/**
	 * Page count derived from the server's record total; it stays 0 until the first reply, so no
	 * scroll load can start before then.
	 */
	private int pageTotal;
	/**
	 * Row picked by the last long press, -1 when there is none; the delete request and its reply
	 * both use it.
	 */
	private int selectedIndex = -1;
	/**
	 * Index one past the last visible row, kept by onScroll for the idle check.
	 */
	private int lastVisibleIndex;
	/**
	 * True while a page request is out, so the scroll listener does not send a second one.
	 */
	private boolean loading = false;

	/**
	 * Whose warnings: login type 0 lists the account's by user id; any other type the selected
	 * device's, and the type is also sent as TypeID.
	 */
	protected int ownerId() {
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			return AppConfig.getInstance(this).getUserId();
		} else {
			return AppConfig.getInstance(this).getSelectedDevice();
		}
	}

	protected int ownerType() {
		return AppConfig.getInstance(this).getLoginType();
	}

	/**
	 * Requests page pageNo of 30 rows. The rows are appended in onResponse, so starting over needs
	 * warnList cleared first, as refresh does.
	 */
	private void requestWarnList() {
		loading = true;
		WebServiceClient client = new WebServiceClient(this, 0, true,
				"GetWarnList", true);
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("ID", ownerId());
		properties.put("PageNo", pageNo);
		properties.put("PageCount", 30);
		properties.put("TypeID", ownerType());
		properties.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		properties.put("Language", Locale.getDefault().toString());
		client.addListener(Message.this);
		client.requestAsync(properties);
	}

	/**
	 * Rows come straight from warnList by position; getItem returns the position itself, not the
	 * WarnInfo.
	 */
	private class WarnAdapter extends BaseAdapter {

		public WarnAdapter(Context context) {
			this.context = context;
		}

		private Context context;

		public int getCount() {
			return warnList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when one is given. Every text and colour is set on each call, so a
		 * recycled row never keeps the previous item's values.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout rowView;
			if (convertView == null) {
				rowView = (RelativeLayout) LayoutInflater.from(context)
						.inflate(R.layout.warn_item, parent, false);
			} else {
				rowView = (RelativeLayout) convertView;
			}
			TextView nameText = (TextView) rowView
					.findViewById(R.id.nameText);
			nameText.setText(warnList.get(position).name);
			// Read items are drawn grey (96,96,96) and unread ones black; the same rule repeats
			// for all three texts.
			if (warnList.get(position).read) {
				nameText.setTextColor(Color.rgb(96, 96, 96));
			} else {
				nameText.setTextColor(Color.rgb(0, 0, 0));
			}
			TextView warnText = (TextView) rowView
					.findViewById(R.id.warnText);
			warnText.setText(warnList.get(position).warn);
			if (warnList.get(position).read) {
				warnText.setTextColor(Color.rgb(96, 96, 96));
			} else {
				warnText.setTextColor(Color.rgb(0, 0, 0));
			}
			TextView dateText = (TextView) rowView
					.findViewById(R.id.dateText);
			dateText.setText(warnList.get(position).createDate);
			if (warnList.get(position).read) {
				dateText.setTextColor(Color.rgb(96, 96, 96));
			} else {
				dateText.setTextColor(Color.rgb(0, 0, 0));
			}
			return rowView;
		}

	}

	@Override
	public void onResponse(String method, int responseCode, String result) {

		// Cleared before parsing, so a reply with a bad state or bad JSON still lets the next
		// scroll load.
		loading = false;
		if (responseCode == 0) {
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0) {
					JSONArray array = json.getJSONArray("arr");
					int recordTotal = json.getInt("resSize");
					// Ceiling division by the page size: 61 records give (61+29)/30 = 3 pages, 60
					// give 2, and 0 give 0.
					pageTotal = (recordTotal + 29) / 30;
					int count = array.length();
					// Rows are appended after those from earlier pages, in the order the server
					// sent them.
					for (int i = 0; i < count; i++) {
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
					Toast.makeText(this, R.string.server_error_500, 3000)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Any other code is the delete reply, which removes the row only when its state is 0;
			// selectedIndex must still be the item that was long-pressed, or remove throws.
			try {
				if (new JSONObject(result).getInt("state") == 0)
					warnList.remove(selectedIndex);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			selectedIndex = -1;
			warnAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.message_activity);
		findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		// warnList must exist before the adapter is attached, since getCount reads it.
		warnList = new LinkedList<WarnInfo>();
		listView = (ListView) findViewById(R.id.list);
		warnAdapter = new WarnAdapter(this);
		listView.setAdapter(warnAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		// 滚动到底部时加载下一页
		listView.setOnScrollListener(new OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With 10 rows shown from index 20 this is 30, which equals getCount only when the
				// last row is on screen.
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A page loads only when scrolling stops with the last row visible, more pages
				// remain and no request is out; pageNo is raised before the request so the reply
				// fills the next page.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == warnAdapter.getCount()
						&& pageNo < pageTotal && loading == false) {
					pageNo++;
					requestWarnList();
				}
			}
		});
		findViewById(R.id.refreshButton).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						// The list is emptied and redrawn before the request so the new page-1
						// rows are not appended after the old ones.
						warnList.clear();
						warnAdapter.notifyDataSetChanged();
						pageNo = 1;
						requestWarnList();
					}
				});
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stored so the confirm button and the delete reply act on the same row; confirm
				// sends that row's id with code 1, whose reply takes the delete branch of
				// onResponse.
				selectedIndex = position;
				Builder builder = new Builder(Message.this,
						AlertDialog.THEME_HOLO_LIGHT)
						.setTitle(R.string.delete)
						.setMessage(R.string.delete_hint)
						.setOnCancelListener(new OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						});
				AlertDialog ad = builder.create();
				ad.setButton(getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								WebServiceClient client = new WebServiceClient(
										Message.this, 1, true,
										"ClearExceptionMessageByID");
								HashMap<String, Object> properties = new HashMap<String, Object>();
								properties.put("ID", ownerId());
								properties.put("TypeID", ownerType());
								properties.put("ExceptionID",
										warnList.get(selectedIndex).id);
								client.addListener(Message.this);
								client.requestAsync(properties);
								dialog.dismiss();
							}
						});
				ad.setButton2(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				ad.show();
				return false;
			}
		});
		requestWarnList();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen only on the first press, not on a key repeat; Back is consumed
		// and other keys go on as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}

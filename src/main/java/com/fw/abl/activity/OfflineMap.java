/*
 * Shows the Baidu offline-map SDK's list of offline cities and its list of local downloads, and
 * lets the user start, pause, update or delete those downloads. onCreate creates the MKOfflineMap
 * manager and initialises it with this activity as listener before setupViews fills both lists
 * from it. The two adapters read the activity's cityRecords and updateElements fields on every
 * call. refreshUpdateList swaps in a fresh updateElements from the manager when the SDK reports a
 * state change or a row is deleted. The two tab buttons choose which list layout is visible.
 */
package com.fw.abl.activity;

import com.fw.devicesettings.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;

import java.util.ArrayList;
import java.util.HashMap;

public class OfflineMap extends Activity implements MKOfflineMapListener {
	/**
	 * Created and initialised in onCreate and released in onDestroy; every other member assumes it
	 * is non-null.
	 */
	private MKOfflineMap mapManager = null;
	/**
	 * Backs UpdateListAdapter and is never null after setupViews, because a null from the SDK is
	 * replaced by an empty list.
	 */
	private ArrayList<MKOLUpdateElement> updateElements = null;
	/**
	 * Holds the same elements as updateElements, keyed by the decimal string of cityID, and is
	 * rebuilt alongside it in setupViews and refreshUpdateList.
	 */
	private HashMap<String, MKOLUpdateElement> updateElementsByCityId = null;
	/**
	 * Backs CityListAdapter; a null from the SDK becomes an empty list, so getCount returns 0
	 * instead of failing.
	 */
	private ArrayList<MKOLSearchRecord> cityRecords = null;
	private UpdateListAdapter updateAdapter = null;
	private CityListAdapter cityAdapter;

	/**
	 * Builds both lists once, after mapManager has been initialised, and leaves the city list
	 * showing with the download list hidden.
	 */
	private void setupViews() {
		// 初始化离线城市列表
		ListView cityList = (ListView) findViewById(R.id.hotcitylist);
		cityRecords = mapManager.getOfflineCityList();
		if (cityRecords == null) {
			cityRecords = new ArrayList<MKOLSearchRecord>();
		}
		cityAdapter = new CityListAdapter(this);
		cityList.setAdapter(cityAdapter);
		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Asks for confirmation before downloading; position is final so the dialog's button
			// callback, which runs later, still picks the same record.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(OfflineMap.this, AlertDialog.THEME_HOLO_LIGHT);
				builder.setMessage("确定要下载" + cityRecords.get(position).cityName + "的离线地图吗");
				builder.setTitle("提示");
				builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Starts the download by city id; the download list is only refreshed when
						// onGetOfflineMapState reports a change, not by this call.
						mapManager.start(cityRecords.get(position).cityID);
					}
				});
				builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});

		// 初始化下载列表
		updateElementsByCityId = new HashMap<String, MKOLUpdateElement>();
		// Loads the entries the manager already knows about, so earlier downloads appear when the
		// screen opens.
		updateElements = mapManager.getAllUpdateInfo();
		if (updateElements == null) {
			updateElements = new ArrayList<MKOLUpdateElement>();
		}

		for (MKOLUpdateElement e : updateElements) {
			updateElementsByCityId.put(String.valueOf(e.cityID), e);
		}
		ListView updateList = (ListView) findViewById(R.id.updatelist);
		updateAdapter = new UpdateListAdapter();
		updateList.setAdapter(updateAdapter);
		LinearLayout cityListLayout = (LinearLayout) findViewById(R.id.hotcitylistlayout);
		LinearLayout updateListLayout = (LinearLayout) findViewById(R.id.userlistlayout);
		// Starts on the city-list tab, the same layout state that clickCityListButton sets.
		updateListLayout.setVisibility(View.GONE);
		cityListLayout.setVisibility(View.VISIBLE);
	}

	// 选择查看城市列表
	public void clickCityListButton(View view) {
		// Shows the city list and hides the download list, then marks the city tab active (btn_on,
		// white text) and the download tab inactive (btn_off, black text).
		LinearLayout cityListLayout = (LinearLayout) findViewById(R.id.hotcitylistlayout);
		LinearLayout updateListLayout = (LinearLayout) findViewById(R.id.userlistlayout);
		updateListLayout.setVisibility(View.GONE);
		cityListLayout.setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.btn_hot_city)).setBackgroundResource(R.drawable.btn_on);
		((Button) findViewById(R.id.btn_download)).setBackgroundResource(R.drawable.btn_off);
		((Button) findViewById(R.id.btn_hot_city)).setTextColor(Color.rgb(255, 255, 255));
		((Button) findViewById(R.id.btn_download)).setTextColor(Color.rgb(0, 0, 0));
	}

	// 选择查看已下载离线地图
	public void clickLocalMapListButton(View view) {
		// Mirror image of clickCityListButton: the download list is shown, the city list is
		// hidden, and the two tabs' backgrounds and text colours are swapped.
		LinearLayout cityListLayout = (LinearLayout) findViewById(R.id.hotcitylistlayout);
		LinearLayout updateListLayout = (LinearLayout) findViewById(R.id.userlistlayout);
		updateListLayout.setVisibility(View.VISIBLE);
		cityListLayout.setVisibility(View.GONE);
		((Button) findViewById(R.id.btn_hot_city)).setBackgroundResource(R.drawable.btn_off);
		((Button) findViewById(R.id.btn_download)).setBackgroundResource(R.drawable.btn_on);
		((Button) findViewById(R.id.btn_hot_city)).setTextColor(Color.rgb(0, 0, 0));
		((Button) findViewById(R.id.btn_download)).setTextColor(Color.rgb(255, 255, 255));
	}

	/**
	 * Row adapter over cityRecords; each row shows a city's name and its size as formatted by
	 * formatSize.
	 */
	private class CityListAdapter extends BaseAdapter {
		private Context context;

		public CityListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return cityRecords.size();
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
		public View getView(int index, View view, ViewGroup parent) {
			RelativeLayout cachedView;
			// Inflates a row only when the ListView has none to recycle; a recycled row is
			// refilled, so every field must be set on each call.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				cachedView = (RelativeLayout) inflater.inflate(R.layout.item_city_list, parent, false);
			} else {
				cachedView = (RelativeLayout) view;
			}
			((TextView) cachedView.findViewById(R.id.text_city_name)).setText(cityRecords.get(index).cityName);
			((TextView) cachedView.findViewById(R.id.text_city_size)).setText(formatSize(cityRecords.get(index).size));
			return cachedView;
		}
	}

	/**
	 * Below 1,048,576 the result is whole kilobytes by integer division, so 512000 gives "500K"
	 * and 1023 gives "0K"; otherwise it is megabytes to one decimal place, so 1500000 gives
	 * "1.4M".
	 */
	public String formatSize(int size) {
		if (size < 1024 * 1024) {
			return String.format("%dK", size / 1024);
		} else {
			return String.format("%.1fM", size / (1024 * 1024.0));
		}
	}

	/**
	 * Because getCount and getItem read the updateElements field on every call, replacing the list
	 * and calling notifyDataSetChanged is enough to show new data.
	 */
	public class UpdateListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return updateElements.size();
		}

		@Override
		public Object getItem(int position) {
			return updateElements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			MKOLUpdateElement updateElement = (MKOLUpdateElement) getItem(position);
			// A recycled row is reused as it is, but bindUpdateItem rebinds every text and both
			// click listeners, so the row never acts on the element it showed before.
			if (convertView == null) {
				view = View.inflate(OfflineMap.this, R.layout.item_update_list, null);
			}
			bindUpdateItem(view, updateElement);
			return view;
		}

		void bindUpdateItem(View view, final MKOLUpdateElement updateElement) {
			Button startBtn = (Button) view.findViewById(R.id.start);
			Button delBtn = (Button) view.findViewById(R.id.btn_delete);
			TextView nameText = (TextView) view.findViewById(R.id.text_view_city_name);
			TextView statusText = (TextView) view.findViewById(R.id.text_view_status);
			TextView ratioText = (TextView) view.findViewById(R.id.text_view_city_ratio);
			ratioText.setText(updateElement.ratio + "%");
			nameText.setText(updateElement.cityName);
			if (updateElement.update) {
				statusText.setText("可更新");
			} else {
				statusText.setText("最新");
			}
			// Label rule: status 3 gives an enabled 开始 and status 1 an enabled 暂停. Any other
			// status gives an enabled 更新 when update is set, an enabled 开始 when ratio is under
			// 100, and a disabled 更新 at ratio 100 with nothing to update.
			if (updateElement.status == 3) {
				startBtn.setText("开始");
				startBtn.setEnabled(true);
			} else if (updateElement.status == 1) {
				startBtn.setText("暂停");
				startBtn.setEnabled(true);
			} else {
				if (updateElement.update) {
					startBtn.setText("更新");
					startBtn.setEnabled(true);
				} else if (updateElement.ratio < 100) {
					startBtn.setText("开始");
					startBtn.setEnabled(true);
				} else {
					startBtn.setText("更新");
					startBtn.setEnabled(false);
				}
			}
			delBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletes the city's data, then re-reads the whole list from the manager so
					// the row disappears at once.
					mapManager.remove(updateElement.cityID);
					refreshUpdateList();
				}
			});
			startBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Action order: status 3 calls start and status 1 calls pause. Otherwise a
					// ratio under 100 calls start, and a finished map with update set is removed
					// and then started again.
					if (updateElement.status == 3) {
						mapManager.start(updateElement.cityID);
					} else if (updateElement.status == 1) {
						mapManager.pause(updateElement.cityID);
					} else if (updateElement.ratio < 100) {
						mapManager.start(updateElement.cityID);
					} else if (updateElement.update) {
						mapManager.remove(updateElement.cityID);
						mapManager.start(updateElement.cityID);
					}
					// Redraws from the current list without re-reading it from the manager; new
					// state is picked up only when refreshUpdateList runs.
					updateAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Re-reads all download entries, keeps the rule that the list is never null, rebuilds the
	 * city-id map and redraws the list. It must not run before setupViews, which creates
	 * updateAdapter and the map.
	 */
	public void refreshUpdateList() {
		updateElements = mapManager.getAllUpdateInfo();
		if (updateElements == null) {
			updateElements = new ArrayList<MKOLUpdateElement>();
		}
		updateElementsByCityId.clear();
		for (MKOLUpdateElement e : updateElements) {
			updateElementsByCityId.put(String.valueOf(e.cityID), e);
		}
		updateAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_off_line_map);
		// Created and initialised before setupViews, which reads both lists from it; init receives
		// this activity as the listener that gets onGetOfflineMapState.
		mapManager = new MKOfflineMap();
		mapManager.init(this);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setupViews();
	}

	@Override
	protected void onDestroy() {
		// Releases the manager before the activity is torn down; nothing may call mapManager
		// afterwards.
		mapManager.destroy();
		super.onDestroy();
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		// Only types 0 and 6 are handled and any other type is ignored. For type 0, state is
		// looked up with getUpdateInfo and the list is refreshed only when an entry comes back;
		// type 6 only logs the value.
		switch (type) {
			case 0:
				MKOLUpdateElement update = mapManager.getUpdateInfo(state);
				if (update != null) {
					refreshUpdateList();
				}
				break;
			case 6:
				Log.d("OfflineDemo", String.format("add offlinemap num:%d", state));
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
